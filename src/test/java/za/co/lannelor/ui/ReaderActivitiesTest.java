/*
 * Robolectric tests that open downloaded EPUB and PDF items from the detail's view and check the
 * reader screens. The EPUB reader loads spine documents into a WebView and enables previous and
 * next by the position in the spine. The PDF reader receives the library item in its intent and
 * shows an error text when it cannot render. StandInApi serves the downloads; it starts before
 * each test and stops after it.
 */
package za.co.lannelor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;

/** The EPUB and PDF readers, opened from the detail's "view" on a downloaded item. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivitiesTest {

    private StandInApi api;

    @Before
    public void startApi() {
        api = StandInApi.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private static String shown(WebView webView) throws Exception {
        // The reader loads a file url, so the shown document's markup is read from disk through
        // that url's path.
        File file = new File(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getPath());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void epubOpensAtFirstSpineDocumentAndMovesThroughSpine() throws Exception {
        Phone phone = Library.launchAndOpen("Bedside Basics");
        Library.download(phone, "Bedside Basics");
        Library.tapAction(phone);

        Activity reader = phone.current();
        assertTrue("on " + reader, reader instanceof ReaderEpubActivity);
        assertEquals("Bedside Basics", reader.getTitle().toString());
        WebView webView = reader.findViewById(R.id.reader_web_view);
        assertTrue(shown(webView).contains("<h1>Taking a History</h1>"));
        // The first spine document has no previous one, so its button is disabled.
        assertFalse(reader.findViewById(R.id.reader_previous_button).isEnabled());

        Library.tap(phone, R.id.reader_next_button);
        assertTrue(shown(webView).contains("<h1>Examining the Patient</h1>"));
        assertFalse("last document", reader.findViewById(R.id.reader_next_button).isEnabled());
        Library.tap(phone, R.id.reader_previous_button);
        // Previous returns to the first document, so navigation works in both directions.
        assertTrue(shown(webView).contains("<h1>Taking a History</h1>"));
    }

    /** Robolectric has no PdfRenderer: the reader gets the downloaded PDF and reports it cannot render it. */
    @Test
    public void pdfReaderGetsDownloadedFile() throws Exception {
        Phone phone = Library.launchAndOpen("Reading the ECG");
        Library.download(phone, "Reading the ECG");
        Library.tapAction(phone);

        Activity reader = phone.current();
        assertTrue("on " + reader, reader instanceof ReaderPdfActivity);
        assertEquals("Reading the ECG", reader.getTitle().toString());
        // The item travels as the serializable extra libraryItem, and its file must be the
        // downloaded PDF, recognised by its %PDF header.
        LibraryItem item = (LibraryItem) reader.getIntent().getSerializableExtra("libraryItem");
        assertTrue(new String(Files.readAllBytes(item.getFile().toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
        TextView pageText = reader.findViewById(R.id.reader_page_text);
        assertEquals(reader.getString(R.string.reader_error_opening), pageText.getText().toString());
        assertFalse(reader.findViewById(R.id.reader_next_button).isEnabled());
        // Failing to render leaves the reader open with its error text and next disabled, rather
        // than closing it.
        assertFalse(reader.isFinishing());
    }
}
