/*
 * Feeds a drag-to-reorder list from the draglistview library. Each item is a pair of a numeric id
 * and a label. The constructor stores the row layout, the grab-handle view id and the long-press
 * flag, then hands the list to setItemList. Binding shows the label and tags the row view with the
 * whole pair. getUniqueItemId gives the library the pair's id as the item's identity.
 */
package rensavik.mobile.hospital.library.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    private final JobManager jobManager = JobManager.getInstance();

    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base call lets the library set up drag state for this holder before the text is
        // filled in.
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.mText.setText(text);
        // Tagging the row with its pair lets code holding only the view recover the item's id and
        // label.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        // The pair's Long is unboxed here; a null id throws NullPointerException.
        return mItemList.get(position).first;
    }

    /**
     * An inner rather than static class, so the constructor can read the adapter's grab-handle id,
     * drag flag and font manager.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final TextView mText;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = itemView.findViewById(R.id.tv_category_item_name);
            jobManager.SetFont(mText);
        }

        /**
         * Left empty, so tapping a row does nothing; only dragging acts on items.
         */
        @Override
        public void onItemClicked(View view) {
        }
    }

}
