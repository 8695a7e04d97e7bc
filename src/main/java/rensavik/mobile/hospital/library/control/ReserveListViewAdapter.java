/*
 * Adapts the same ReserveItemListItemData rows to a hospital-reservation list layout, caching each
 * row's views in a ViewHolder stored in the view's tag. Every row shows the due day, a fixed
 * checkup caption and the test date/time. Only the due-day text size changes with the data. The
 * call button and the test-list dialog use the Context given to the constructor. The Munjin screen
 * is launched through the static HospitalReserveActivity.mHospitalReserveActivity, which must be
 * set before that tap. The database user-id lookup goes through a DBManager opened for the active
 * hospital.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.MunjinActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;

public class ReserveListViewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ReserveItemListItemData> list;
    /**
     * Opened in the constructor with the active hospital database name read from the common
     * database. It is used only by the Munjin tap.
     */
    private DBManager dbManager;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * m_fDueDayTextSize holds the layout's due-day size in pixels, captured once at inflation, so
     * short labels can get it back after a recycled row was set to 11dp.
     */
    private class ViewHolder {
        private RelativeLayout m_layoutCall;
        private RelativeLayout m_layoutTodo;
        private RelativeLayout m_layoutMunjin;
        private RelativeLayout m_layoutPrecautions;
        private TextView m_tvDueDay;
        private TextView m_tvReserveTitle;
        private TextView m_tvTestDateTime;
        private float m_fDueDayTextSize;
    }

    public ReserveListViewAdapter(Context context, ArrayList<ReserveItemListItemData> list) {

        this.context = context;
        this.list = list;

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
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
        // All rows return id 0, so ListView cannot tell items apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ReserveListViewAdapter.ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ReserveItemListItemData data = list.get(i);

        // Inflation, the font pass and holder setup happen only for new rows. Recycled rows bring
        // their holder in the tag.
        if (view == null) {

            view = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_hospital_reserve, viewGroup, false);

            ViewGroup vg = view.findViewById(R.id.listView_item_hospital_reserve);
            jobManager.SetFont(vg);

            holder = new ReserveListViewAdapter.ViewHolder();

            holder.m_layoutCall = view.findViewById(R.id.layout_hospital_reserve_item_call);
            holder.m_layoutTodo = view.findViewById(R.id.layout_hospital_reserve_item_todo);
            holder.m_layoutMunjin = view.findViewById(R.id.layout_hospital_reserve_item_munjin);
            holder.m_layoutPrecautions = view.findViewById(R.id.layout_hospital_reserve_item_precautions);
            holder.m_tvDueDay = view.findViewById(R.id.tv_hospital_reserve_item_due_day);
            holder.m_tvReserveTitle = view.findViewById(R.id.tv_hospital_reserve_item_title);
            holder.m_tvTestDateTime = view.findViewById(R.id.tv_hospital_reserve_item_date);
            holder.m_fDueDayTextSize = holder.m_tvDueDay.getTextSize();

            view.setTag(holder);

        } else {

            holder = (ReserveListViewAdapter.ViewHolder)view.getTag();
        }

        holder.m_tvDueDay.setText(data.GetDueDate());
        // The title is always the same caption_checkup string; no item field feeds it.
        holder.m_tvReserveTitle.setText(context.getString(R.string.caption_checkup));
        holder.m_tvTestDateTime.setText(data.GetTestDateTime());

        // Long labels are shrunk to fit. "TODAY" (5 chars) and any label of 7 or more characters
        // get 11dp. A label of up to 6 characters, such as "D-3", gets the saved original pixel
        // size. Text colour is never set here, so it stays as the layout defines it.
        if (data.GetDueDate().equals("TODAY") || data.GetDueDate().length() > 6) {

            holder.m_tvDueDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        } else {

            holder.m_tvDueDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.m_fDueDayTextSize);
        }

        holder.m_layoutCall.setTag(data.GetHWCheckUpId());
        // Set on every bind so a recycled row calls the current item's hospital number.
        holder.m_layoutCall.setOnClickListener(v -> {

            jobManager.CallTo(context, data.GetHospitalTelNum());
        });

        holder.m_layoutTodo.setOnClickListener(v -> {

            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_checkup_reserve_test_list);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup vg = dialog.findViewById(R.id.dialog_checkup_reserve_test_list);
            LinearLayout layoutTestList = dialog.findViewById(R.id.layout_checkup_reserve_test_list);

            // A null or empty array skips the loop and still shows the dialog with an empty list.
            String[] items = data.GetRItem();

            if (items != null && items.length > 0) {

                for (String record : items) {

                    TextView textView = new TextView(dialog.getContext());

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    textView.setLayoutParams(layoutParams);
                    textView.setPadding(DataUtil.ApplyDimension(19),
                            DataUtil.ApplyDimension(5),
                            DataUtil.ApplyDimension(19),
                            0);
                    // The dash and the test name are passed as the two format arguments; the
                    // string resource controls their layout.
                    textView.setText(String.format(context.getString(R.string.format_common_string_string), "-", record));

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));

                    layoutTestList.addView(textView);
                }
            }

            // Runs after the entries are added, so the font pass over the dialog root also covers
            // them.
            jobManager.SetFont(vg);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v1 -> dialog.dismiss());

            dialog.show();
        });

        holder.m_layoutMunjin.setTag(data.GetHWCheckUpId());
        holder.m_layoutMunjin.setOnClickListener(v -> {

            Intent intent = new Intent(HospitalReserveActivity.mHospitalReserveActivity, MunjinActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("HWCheckupId", data.GetHWCheckUpId());
            // The lookup uses the checkup id with 0 as the second argument. The result travels to
            // MunjinActivity as "selectedUserId".
            bundle.putInt("selectedUserId", dbManager.GetUserIdFromReceptionC(data.GetHWCheckUpId(), 0));

            intent.putExtras(bundle);
            HospitalReserveActivity.mHospitalReserveActivity.startActivity(intent);
            // Must follow startActivity directly for the bottom-slide animation to take effect.
            HospitalReserveActivity.mHospitalReserveActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        });

        holder.m_layoutPrecautions.setTag(data.GetHWCheckUpId());
        holder.m_layoutPrecautions.setOnClickListener(v -> {

            jobManager.HospitalPreCaution(data.GetHospitalNo());
        });

        return view;
    }
}
