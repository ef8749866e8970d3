package za.co.lannelor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.LogUtils;

/**
 * The download queue: the current user's items that are downloading, paused or failed. Tapping
 * one opens its detail screen.
 */
public class DownloadsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(DownloadsActivity.class);

    @Bind(R.id.list_view)
    RecyclerView mListView;
    @Bind(R.id.empty_list_view)
    View mEmptyView;

    private DownloadsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mAdapter = new DownloadsAdapter();
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mAdapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The library join already limits user_library rows to the current user.
        return new CursorLoader(this, LannelorContract.Products.buildLibraryProductsUri(), null,
                "user_library.STATUS IN (?, ?, ?, ?)",
                new String[]{
                        LibraryItem.STATUS.DOWNLOAD_PENDING.toString(),
                        LibraryItem.STATUS.DOWNLOAD_RUNNING.toString(),
                        LibraryItem.STATUS.DOWNLOAD_PAUSED.toString(),
                        LibraryItem.STATUS.DOWNLOAD_FAILED.toString()},
                LannelorContract.Products.getDefaultLibrarySortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        mEmptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private class DownloadsAdapter extends CursorRecyclerAdapter<ProductListFragment.ViewHolder> {

        DownloadsAdapter() {
            super(null);
        }

        @Override
        public ProductListFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DownloadsActivity.this).inflate(R.layout.download_list_item, parent, false);
            return new ProductListFragment.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductListFragment.ViewHolder holder, Cursor cursor) {
            final Product product = LannelorContract.Products.toProduct(cursor);
            LibraryItem.STATUS status = LibraryItem.STATUS.valueOf(
                    cursor.getString(cursor.getColumnIndexOrThrow("STATUS")));

            holder.labelView.setText(product.getLabel());
            switch (status) {
                case DOWNLOAD_RUNNING:
                    holder.subLineView.setText(R.string.list_item_downloading);
                    break;
                case DOWNLOAD_PAUSED:
                    holder.subLineView.setText(R.string.download_item_paused);
                    break;
                case DOWNLOAD_FAILED:
                    holder.subLineView.setText(R.string.download_item_failed);
                    break;
                default:
                    holder.subLineView.setText(R.string.download_item_pending);
                    break;
            }

            int width = getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);
            int height = getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
            Picasso.with(DownloadsActivity.this)
                    .load(LannelorAPIUtils.formatCoverImageUrl(product.getProductImageURL(), width, height))
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fit().centerInside()
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DownloadsActivity.this, ProductDetailActivity.class);
                    intent.setData(LannelorContract.Products.buildLibraryProductUri(product.getProductId()));
                    startActivity(intent);
                }
            });
        }
    }
}
