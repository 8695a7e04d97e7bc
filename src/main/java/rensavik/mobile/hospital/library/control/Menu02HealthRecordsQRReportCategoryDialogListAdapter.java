/*
 * Supplies rows for a list of report categories shown in a dialog, with each row displaying one
 * entry's CategoryName. getView inflates a fresh row on every call, applies the app font to it,
 * fills in the name and stores a holder in the row's tag. getItem returns the data object at the
 * position. getItemId reports 0 for every row, so a click handler has to identify the chosen
 * category through the position or getItem, which also carries its LibraryCategoryID.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class Menu02HealthRecordsQRReportCategoryDialogListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Menu02HealthRecordsQRReportCategoryDialogListData> list;
    private final JobManager jobManager = JobManager.getInstance();

    public Menu02HealthRecordsQRReportCategoryDialogListAdapter(Context context, ArrayList<Menu02HealthRecordsQRReportCategoryDialogListData> list) {
        this.context = context;
        this.list = list;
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
        // Every row reports id 0; a selected category has to be found through its position or
        // getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Menu02HealthRecordsQRReportCategoryDialogListData menu02HealthRecordsQRReportCategoryDialogListData = list.get(position);
        // A new row is inflated on each call, so nothing from a previously shown category can
        // carry over into this one.
        convertView = Objects.requireNonNull(inflater).inflate(R.layout.item_qrreport_category, parent, false);
        final ViewGroup layout = convertView.findViewById(R.id.item_qrreport_category2);
        // The font is applied to the inner layout group, which covers the category text inside it.
        jobManager.SetFont(layout);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.m_tvCategoryName = convertView.findViewById(R.id.tv_CategoryName);
        viewHolder.m_tvCategoryName.setText(menu02HealthRecordsQRReportCategoryDialogListData.CategoryName);

        convertView.setTag(viewHolder);

        return convertView;
    }

    private static class ViewHolder {
        private TextView m_tvCategoryName;
    }
}
