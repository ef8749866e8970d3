package za.co.lannelor.ui.widget;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * A {@link RecyclerView.Adapter} over the rows of a {@link Cursor}. Subclasses bind a row with
 * {@link #onBindViewHolder(RecyclerView.ViewHolder, Cursor)}, the cursor already moved to it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @Nullable
    private Cursor mCursor;

    public CursorRecyclerAdapter(@Nullable Cursor cursor) {
        mCursor = cursor;
    }

    /**
     * Binds the row the cursor has been moved to.
     *
     * @param holder The view holder to fill.
     * @param cursor The adapter's cursor, positioned on the row.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move cursor to position " + position);
        }
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Replaces the cursor and refreshes the list. The old cursor is not closed.
     *
     * @param newCursor The new cursor, or null for an empty list.
     * @return The previous cursor.
     */
    @Nullable
    public Cursor swapCursor(@Nullable Cursor newCursor) {
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}
