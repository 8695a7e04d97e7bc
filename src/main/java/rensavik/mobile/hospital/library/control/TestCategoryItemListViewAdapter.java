/*
 * Supplies the rows of the test category list, each showing the library code, the test name and a
 * checkbox image. Check state lives in a boolean array parallel to the list, indexed by position.
 * It is seeded from each item's IsCategorized, flipped by taps on a row, and read back by the
 * dialog through getItemChecked when saving.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * 대분류 처방 검색 결과 Adapter
 **/

class TestCategoryItemListViewAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<TestCategoryItemListItemData> list;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Its length is fixed at construction to the list size, so positions must keep matching the
     * list for the adapter's whole life.
     */
    private final boolean[] isChecked;

    public TestCategoryItemListViewAdapter(Context context, ArrayList<TestCategoryItemListItemData> list) {
        this.context = context;
        this.list = list;

        isChecked = new boolean[list.size()];
        initChecked();
    }

    private void initChecked() {
        for (int i = 0; i < isChecked.length; i++) {
            isChecked[i] = list.get(i).IsCategorized();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A position outside the array returns false instead of throwing, for example -1 or
     * getCount().
     */
    public boolean getItemChecked(int position) {
        for (int i = 0; i < isChecked.length; i++) {
            if (i == position) {
                return isChecked[i];
            }
        }
        return false;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TestCategoryItemListItemData item = list.get(pos);

        // A recycled view reuses its holder and skips inflation and font setup; a new view gets
        // both and stores the holder as its tag.
        if (convertView == null) {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_testcategory_edit, parent, false);
            ViewGroup mContainer = convertView.findViewById(R.id.listview_item_testcategory_edit);

            jobManager.SetFont(mContainer);

            holder = new ViewHolder();

            holder.m_tvLibraryCode = convertView.findViewById(R.id.tv_item_librarycode);
            holder.m_tvTestName = convertView.findViewById(R.id.tv_testname);
            holder.m_ivTestName = convertView.findViewById(R.id.btn_testname);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image is set on every bind from the array, so a recycled row never keeps the
        // previous row's checkbox state.
        if (isChecked[pos]) holder.m_ivTestName.setBackgroundResource(R.drawable.chb_common_on);
        else holder.m_ivTestName.setBackgroundResource(R.drawable.chb_common_off);

        holder.m_tvLibraryCode.setText(item.GetLibraryCode());
        holder.m_tvTestName.setText(item.GetTestName());
        // The listener is replaced on each bind, so the captured pos always belongs to the row now
        // shown. A tap updates both the array and the image, without refreshing the whole list.
        holder.m_layoutTestName = convertView.findViewById(R.id.layout_testname);
        holder.m_layoutTestName.setOnClickListener(view -> {
            if (isChecked[pos]) {
                holder.m_ivTestName.setBackgroundResource(R.drawable.chb_common_off);
                isChecked[pos] = false;
            } else {
                holder.m_ivTestName.setBackgroundResource(R.drawable.chb_common_on);
                isChecked[pos] = true;
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private TextView m_tvLibraryCode;
        private TextView m_tvTestName;
        private RelativeLayout m_layoutTestName;
        private ImageView m_ivTestName;
    }
}
