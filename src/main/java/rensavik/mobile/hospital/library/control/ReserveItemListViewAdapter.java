/*
 * Renders a list of reservation rows from ReserveItemListItemData. Each row's views are cached in
 * a ViewHolder stored in the view's tag so recycled rows skip lookups. Each row shows due day,
 * hospital name and test date/time, and switches its indicator images and due-day text style on
 * whether the due date is "TODAY". Four tap areas are wired per row: a phone call, a dialog
 * listing the row's test items, the MunjinActivity screen (with a user id looked up in the active
 * hospital database), and a precautions action. The dialog and the activity launch go through the
 * static Menu03SmartCheckUpActivity.mSmartCheckUpActivity, so that reference must be set before
 * any row is tapped. refreshEvents swaps the contents in place and redraws.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity;
import rensavik.mobile.hospital.library.activity.MunjinActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;

public class ReserveItemListViewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ReserveItemListItemData> list;
    /**
     * Opened in the constructor against the hospital database name held in the common database;
     * here it is only used by the Munjin tap to find a user id.
     */
    private DBManager dbManager;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * Caches each row's child views. m_fDueDayTextSize keeps the layout's original due-day size,
     * taken once at inflation, so a non-today row can undo the 11dp size a recycled "TODAY" row
     * left behind.
     */
    private class ViewHolder {
        private RelativeLayout m_layoutCall;
        private RelativeLayout m_layoutTodo;
        private RelativeLayout m_layoutMunjin;
        private RelativeLayout m_layoutPrecautions;
        private TextView m_tvDueDay;
        private TextView m_tvHospitalName;
        private TextView m_tvTestDateTime;
        private ImageView m_ivIndicator;
        private ImageView m_ivDueDay;
        private float m_fDueDayTextSize;
    }

    public ReserveItemListViewAdapter(Context context, ArrayList<ReserveItemListItemData> list) {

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
        // Every row reports id 0, so items cannot be told apart by id; BaseAdapter's hasStableIds
        // stays false.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ReserveItemListViewAdapter.ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ReserveItemListItemData data = list.get(i);

        // Only a fresh row is inflated, given the font pass and given a holder. A recycled row
        // already has all three and just reads its holder back from the tag.
        if (view == null) {

            view = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_reserve_item, viewGroup, false);

            ViewGroup vg = view.findViewById(R.id.listview_item_reserve_item);
            jobManager.SetFont(vg);

            holder = new ReserveItemListViewAdapter.ViewHolder();

            holder.m_layoutCall = view.findViewById(R.id.layout_checkup_reserve_item_call);
            holder.m_layoutTodo = view.findViewById(R.id.layout_checkup_reserve_item_todo);
            holder.m_layoutMunjin = view.findViewById(R.id.layout_checkup_reserve_item_munjin);
            holder.m_layoutPrecautions = view.findViewById(R.id.layout_checkup_reserve_item_precautions);
            holder.m_tvDueDay = view.findViewById(R.id.tv_checkup_reserve_item_due_day);
            holder.m_tvHospitalName = view.findViewById(R.id.tv_checkup_reserve_item_hospital_name);
            holder.m_tvTestDateTime = view.findViewById(R.id.tv_checkup_reserve_item_date);
            holder.m_ivIndicator = view.findViewById(R.id.iv_checkup_reserve_item_indicator);
            holder.m_ivDueDay = view.findViewById(R.id.iv_checkup_reserve_item_due_day);
            holder.m_fDueDayTextSize = holder.m_tvDueDay.getTextSize();

            view.setTag(holder);

        } else {

            holder = (ReserveItemListViewAdapter.ViewHolder)view.getTag();
        }

        holder.m_tvDueDay.setText(data.GetDueDate());
        holder.m_tvHospitalName.setText(data.GetHospitalName());
        holder.m_tvTestDateTime.setText(data.GetTestDateTime());

        // GetDueDate must not return null here. Both branches set the images, size and colour, so
        // a recycled row never keeps the previous item's styling.
        if (data.GetDueDate().equals("TODAY")) {

            holder.m_ivIndicator.setImageResource(R.drawable.circle_smart_checkup_today);
            holder.m_ivDueDay.setImageResource(R.drawable.icon_helper__reception_today);

            holder.m_tvDueDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            holder.m_tvDueDay.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        else {

            holder.m_ivIndicator.setImageResource(R.drawable.circle_smart_checkup_future);
            holder.m_ivDueDay.setImageResource(R.drawable.icon_helper__reception_days);

            holder.m_tvDueDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.m_fDueDayTextSize);
            holder.m_tvDueDay.setTextColor(ContextCompat.getColor(context, R.color.violet_main));
        }

        // The click handler below reads the captured data, not this tag.
        holder.m_layoutCall.setTag(data.GetHWCheckUpId());
        // Listeners are set again on every getView call, so a recycled row's taps act on its
        // current item rather than the one it showed before.
        holder.m_layoutCall.setOnClickListener(v -> {

            jobManager.CallTo(Menu03SmartCheckUpActivity.mSmartCheckUpActivity, data.GetHospitalTelNum());
        });

        holder.m_layoutTodo.setOnClickListener(v -> {

            // A new dialog is built on each tap and filled from GetRItem. A null or empty array
            // still shows the dialog, just with no entries.
            final Dialog dialog = new Dialog(Menu03SmartCheckUpActivity.mSmartCheckUpActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_checkup_reserve_test_list);
            // Touches outside do not close it; the OK button (or back, by Dialog's default) does.
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup vg = dialog.findViewById(R.id.dialog_checkup_reserve_test_list);
            LinearLayout layoutTestList = dialog.findViewById(R.id.layout_checkup_reserve_test_list);

            String[] items = data.GetRItem();

            if (items != null && items.length > 0) {

                for (String record : items) {

                    TextView textView = new TextView(dialog.getContext());

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    textView.setLayoutParams(layoutParams);
                    // Each entry gets 19 left/right, 5 top and 0 bottom padding, in whatever units
                    // DataUtil.ApplyDimension returns.
                    textView.setPadding(DataUtil.ApplyDimension(19),
                                        DataUtil.ApplyDimension(5),
                                        DataUtil.ApplyDimension(19),
                                        0);
                    // The dash is passed as the first format argument and the test name as the
                    // second, so the string resource decides how they are joined.
                    textView.setText(String.format(context.getString(R.string.format_common_string_string), "-", record));

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));

                    layoutTestList.addView(textView);
                }
            }

            // The font pass over the dialog root runs after the entries are added, so it can reach
            // the new TextViews as well.
            jobManager.SetFont(vg);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v1 -> dialog.dismiss());

            dialog.show();
        });

        holder.m_layoutMunjin.setTag(data.GetHWCheckUpId());
        holder.m_layoutMunjin.setOnClickListener(v -> {

            Intent intent = new Intent(Menu03SmartCheckUpActivity.mSmartCheckUpActivity, MunjinActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("HWCheckupId", data.GetHWCheckUpId());
            // The user id comes from the reception lookup for this checkup id, with 0 as the
            // second argument. MunjinActivity receives it as "selectedUserId", next to
            // "HWCheckupId".
            bundle.putInt("selectedUserId", dbManager.GetUserIdFromReceptionC(data.GetHWCheckUpId(), 0));

            intent.putExtras(bundle);
            Menu03SmartCheckUpActivity.mSmartCheckUpActivity.startActivity(intent);
            // Called right after startActivity so the slide-from-bottom animation applies to this
            // transition.
            Menu03SmartCheckUpActivity.mSmartCheckUpActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        });

        holder.m_layoutPrecautions.setTag(data.GetHWCheckUpId());
        holder.m_layoutPrecautions.setOnClickListener(v -> {

            jobManager.HospitalPreCaution(data.GetHospitalNo());
        });

        return view;
    }

    /**
     * The constructor kept the caller's list by reference, so this also changes the caller's list.
     * Passing that same list in would be cleared before addAll and end up empty.
     */
    public void refreshEvents(ArrayList<ReserveItemListItemData> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }
}
