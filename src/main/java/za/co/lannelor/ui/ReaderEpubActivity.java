package za.co.lannelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.common.io.ByteStreams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.LogUtils;

/**
 * Reader for EPUB library items, started by OpenReaderActivity. The item's file is unpacked into
 * the cache directory, its package document is found through META-INF/container.xml, and the
 * documents of its spine are shown one at a time in a WebView, moved through with the previous and
 * next buttons.
 */
public class ReaderEpubActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(ReaderEpubActivity.class);

    /**
     * Saved state key of the spine position shown
     */
    private static final String STATE_POSITION = "position";

    @Bind(R.id.reader_web_view)
    WebView webView;

    @Bind(R.id.reader_previous_button)
    Button previousButton;

    @Bind(R.id.reader_next_button)
    Button nextButton;

    /**
     * Licence key of an encrypted item, already checked by OpenReaderActivity; null otherwise
     */
    @Nullable
    private LicenceKey licenceKey;

    /**
     * Unpacked spine documents in reading order
     */
    private final List<File> spine = new ArrayList<>();

    /**
     * Index in the spine of the document shown
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_epub);

        Intent intent = getIntent();
        Product product = (Product) intent.getSerializableExtra("product");
        LibraryItem libraryItem = (LibraryItem) intent.getSerializableExtra("libraryItem");
        licenceKey = (LicenceKey) intent.getSerializableExtra("licenceKey");
        setTitle(product.getLabel());

        try {
            openBook(libraryItem.getFile());
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "Could not open EPUB " + libraryItem.getFile(), e);
            Toast.makeText(this, R.string.reader_error_opening, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        showDocument(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_POSITION));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    @OnClick(R.id.reader_previous_button)
    void onPreviousClicked() {
        showDocument(position - 1);
    }

    @OnClick(R.id.reader_next_button)
    void onNextClicked() {
        showDocument(position + 1);
    }

    /**
     * Shows the spine document at index, when there is one there
     */
    private void showDocument(int index) {
        if (index < 0 || index >= spine.size()) {
            return;
        }
        position = index;
        webView.loadUrl(Uri.fromFile(spine.get(index)).toString());
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < spine.size() - 1);
    }

    /**
     * Unpacks the EPUB and fills the spine from its package document (OPF)
     */
    private void openBook(File file) throws IOException, XmlPullParserException {
        File dir = new File(getCacheDir(), "epub/" + file.getName());
        unzip(file, dir);

        String opfPath = null;
        try (InputStream in = new FileInputStream(new File(dir, "META-INF/container.xml"))) {
            XmlPullParser parser = newParser(in);
            while (opfPath == null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                    opfPath = parser.getAttributeValue(null, "full-path");
                }
            }
        }
        if (opfPath == null) {
            throw new IOException("No rootfile in container.xml");
        }

        // The manifest maps item ids to hrefs relative to the OPF; the spine lists ids in order.
        File opf = new File(dir, opfPath);
        Map<String, String> manifest = new HashMap<>();
        List<String> itemRefs = new ArrayList<>();
        try (InputStream in = new FileInputStream(opf)) {
            XmlPullParser parser = newParser(in);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(parser.getName())) {
                    manifest.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                } else if ("itemref".equals(parser.getName())) {
                    itemRefs.add(parser.getAttributeValue(null, "idref"));
                }
            }
        }
        for (String idref : itemRefs) {
            String href = manifest.get(idref);
            if (href != null) {
                spine.add(new File(opf.getParentFile(), Uri.decode(href)).getCanonicalFile());
            }
        }
        if (spine.isEmpty()) {
            throw new IOException("Empty spine in " + opfPath);
        }
    }

    private static XmlPullParser newParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        return parser;
    }

    /**
     * Unpacks every entry of the zip file into dir
     */
    private static void unzip(File file, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    ByteStreams.copy(zip, os);
                }
            }
        }
    }
}
