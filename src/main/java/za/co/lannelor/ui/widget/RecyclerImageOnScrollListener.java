package za.co.lannelor.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * Pauses Picasso's image requests tagged with the context while the list flings, and resumes
 * them once it is dragged or comes to rest.
 */
public class RecyclerImageOnScrollListener extends RecyclerView.OnScrollListener {

    private final Context mContext;

    public RecyclerImageOnScrollListener(Context context) {
        mContext = context;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        Picasso picasso = Picasso.with(mContext);
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            picasso.pauseTag(mContext);
        } else {
            picasso.resumeTag(mContext);
        }
    }
}
