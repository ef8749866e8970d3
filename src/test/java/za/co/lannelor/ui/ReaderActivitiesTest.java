package za.co.lannelor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Intent readerIntent(Class<? extends Activity> reader, File file) {
        Product product = new Product();
        product.setLabel("Sample Book");
        LibraryItem libraryItem = new LibraryItem();
        libraryItem.setFilePath(file);
        return new Intent(RuntimeEnvironment.getApplication(), reader)
                .putExtra("product", product)
                .putExtra("libraryItem", libraryItem);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String shownText(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void epubReaderShowsSpineDocumentsInOrder() throws Exception {
        File epub = tmp.newFile("1_7");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            // Manifest order differs from spine order: the spine decides the reading order
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
                    + "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/text/one.xhtml", "<html><body><p>Chapter one</p></body></html>");
            put(zip, "OEBPS/text/two.xhtml", "<html><body><p>Chapter two</p></body></html>");
        }

        ReaderEpubActivity activity = Robolectric
                .buildActivity(ReaderEpubActivity.class, readerIntent(ReaderEpubActivity.class, epub)).setup().get();
        WebView webView = activity.findViewById(R.id.reader_web_view);

        assertEquals("Sample Book", activity.getTitle().toString());
        assertTrue(shownText(webView).contains("Chapter one"));

        activity.findViewById(R.id.reader_next_button).performClick();
        assertTrue(shownText(webView).contains("Chapter two"));
    }

    @Test
    public void pdfReaderShowsErrorWhenDocumentCannotBeRendered() throws Exception {
        File pdf = tmp.newFile("1_8");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));

        ReaderPdfActivity activity = Robolectric
                .buildActivity(ReaderPdfActivity.class, readerIntent(ReaderPdfActivity.class, pdf)).setup().get();

        TextView pageText = activity.findViewById(R.id.reader_page_text);
        assertEquals(activity.getString(R.string.reader_error_opening), pageText.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
