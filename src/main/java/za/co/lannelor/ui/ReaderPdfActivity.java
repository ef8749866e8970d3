package za.co.lannelor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.LogUtils;

/**
 * Reader for PDF (and SNAP) library items, started by OpenReaderActivity. Renders one page at a
 * time of the item's file with {@link PdfRenderer} into an ImageView, moved through with the
 * previous and next buttons.
 */
public class ReaderPdfActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(ReaderPdfActivity.class);

    /**
     * Saved state key of the page shown
     */
    private static final String STATE_PAGE = "page";

    @Bind(R.id.reader_page_image)
    ImageView pageImage;

    @Bind(R.id.reader_page_text)
    TextView pageText;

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
     * Renderer of the open document; null when it could not be opened
     */
    @Nullable
    private PdfRenderer renderer;

    /**
     * Index of the page shown
     */
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_pdf);

        Intent intent = getIntent();
        Product product = (Product) intent.getSerializableExtra("product");
        LibraryItem libraryItem = (LibraryItem) intent.getSerializableExtra("libraryItem");
        licenceKey = (LicenceKey) intent.getSerializableExtra("licenceKey");
        setTitle(product.getLabel());

        File file = libraryItem.getFile();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not open PDF " + file, e);
            renderer = null;
            pageText.setText(R.string.reader_error_opening);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            Toast.makeText(this, R.string.reader_error_opening, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, pageIndex);
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) {
            // Also closes the file descriptor
            renderer.close();
            renderer = null;
        }
        super.onDestroy();
    }

    @OnClick(R.id.reader_previous_button)
    void onPreviousClicked() {
        showPage(pageIndex - 1);
    }

    @OnClick(R.id.reader_next_button)
    void onNextClicked() {
        showPage(pageIndex + 1);
    }

    /**
     * Renders the page at index to the width of the screen, when the document has that page
     */
    private void showPage(int index) {
        if (renderer == null || index < 0 || index >= renderer.getPageCount()) {
            return;
        }
        pageIndex = index;

        PdfRenderer.Page page = renderer.openPage(index);
        float scale = getResources().getDisplayMetrics().widthPixels / (float) page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        // Pages are drawn on a transparent bitmap, so give them a white sheet
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();

        pageImage.setImageBitmap(bitmap);
        pageText.setText(getString(R.string.reader_page_indicator, index + 1, renderer.getPageCount()));
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < renderer.getPageCount() - 1);
    }
}
