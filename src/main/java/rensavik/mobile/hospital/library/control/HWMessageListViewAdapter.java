/*
 * Binds HWMessageListItemData entries to rows of the messenger list using the view-holder pattern.
 * A new row is inflated, fonted through JobManager and its views cached in a ViewHolder tag, while
 * a recycled row reuses that tag. Each bind sets the unread badge, the push or chat icon, the
 * texts and the row's id fields from the item at that position. The list is held by reference, so
 * the caller's changes show once the list view redraws.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * 메신저 메시지 리스트 뷰 어댑터
 */

public class HWMessageListViewAdapter extends BaseAdapter {
    private final Activity context;
    /**
     * Shared with the caller, not copied; getCount and getView read it on each call.
     */
    private final ArrayList<HWMessageListItemData> list;
    private final JobManager jobManager = JobManager.getInstance();

    public HWMessageListViewAdapter(Activity context, ArrayList<HWMessageListItemData> list) {
        super();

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
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    /**
     * Cached child views of one inflated row, stored as its tag so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView m_ivHWMessageType;
        TextView m_tvHWMessageFrom;
        TextView m_tvHWMessageReceivedDate;
        TextView m_tvHWMessageContents;

        RelativeLayout m_layoutHWMessageNewCount; // 삭제 시 해당 레이아웃만 따로 visible 변경
        ImageView m_ivHWMessageNewCount;
        TextView m_tvHWMessageNewCount;
        TextView m_tvHWMessageFromId;
        TextView m_tvServerDoctorId;
        TextView m_tvAppCode;
        TextView m_tvHospitalNo;
        TextView m_tvUserId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HWMessageListItemData listItemData = list.get(position);
        if (convertView == null) {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_hwmessage_list, parent, false);

            ViewGroup listviewItemHProfileList = convertView.findViewById(R.id.listview_item_hwmessage_list);
            // Fonts are applied only on inflation; a recycled row already carries them.
            jobManager.SetFont(listviewItemHProfileList);

            holder = new ViewHolder();
            holder.m_ivHWMessageType = convertView.findViewById(R.id.iv_hwmessage_type);
            holder.m_tvHWMessageFrom = convertView.findViewById(R.id.tv_hwmessage_from);
            holder.m_tvHWMessageReceivedDate = convertView.findViewById(R.id.tv_hwmessage_receiveddate);
            holder.m_tvHWMessageContents = convertView.findViewById(R.id.tv_hwmessage_contents);

            holder.m_layoutHWMessageNewCount = convertView.findViewById(R.id.layout_hwmessage_newcount); // 삭제 시 해당 레이아웃만 따로 visible 변경
            holder.m_ivHWMessageNewCount = convertView.findViewById(R.id.iv_hwmessage_newcount);
            holder.m_tvHWMessageNewCount = convertView.findViewById(R.id.tv_hwmessage_newcount);
            holder.m_tvHWMessageFromId = convertView.findViewById(R.id.tv_hwmessage_id);
            holder.m_tvServerDoctorId = convertView.findViewById(R.id.tv_hwmessage_serdoc_id);
            holder.m_tvAppCode = convertView.findViewById(R.id.tv_hwmessage_appcode);
            holder.m_tvHospitalNo = convertView.findViewById(R.id.tv_hwmessage_hospitalno);
            holder.m_tvUserId = convertView.findViewById(R.id.tv_hwmessage_user_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is caught and ignored, and the row is returned with whatever
        // was set before the exception.
        try {
            int iNewCount = listItemData.GetNewCount();
            // new count
            if( iNewCount == 0 )
            {
                // The layout and the image are both set in every branch because a recycled row
                // keeps the visibility from its last item.
                holder.m_layoutHWMessageNewCount.setVisibility(View.GONE);
                holder.m_ivHWMessageNewCount.setVisibility(View.GONE);
            }
            else
            {
                // Counts of 10 or more use the double-digit badge at width 34, counts 1 to 9 the
                // single one at 19; a negative count also falls to the single badge. For 12 the
                // badge is double, for 7 single.
                if( iNewCount > 9 )
                {
                    holder.m_layoutHWMessageNewCount.setVisibility(View.VISIBLE);
                    holder.m_ivHWMessageNewCount.setBackgroundResource(R.drawable.btn_messenger_list_digit_double);
                    holder.m_ivHWMessageNewCount.setVisibility(View.VISIBLE);
                    holder.m_ivHWMessageNewCount.getLayoutParams().width = DataUtil.ApplyDimension( 34 );
                }
                else // single
                {
                    holder.m_layoutHWMessageNewCount.setVisibility(View.VISIBLE);
                    holder.m_ivHWMessageNewCount.setBackgroundResource(R.drawable.btn_messenger__list_digit_single);
                    holder.m_ivHWMessageNewCount.setVisibility(View.VISIBLE);
                    holder.m_ivHWMessageNewCount.getLayoutParams().width = DataUtil.ApplyDimension( 19 );
                }
            }

            // push
            if(listItemData.IsPush()) {
                // Push items get the hospital icon and chat items the doctor icon. The drawable id
                // is also stored as the view's tag, so the chosen icon can be read back from the
                // view.
                holder.m_ivHWMessageType.setImageResource(R.drawable.icon_messenger_list_hospital);
                holder.m_ivHWMessageType.setTag(R.drawable.icon_messenger_list_hospital);
            }
            // chating
            else {
                holder.m_ivHWMessageType.setImageResource(R.drawable.icon_messenger_list_doctor);
                holder.m_ivHWMessageType.setTag(R.drawable.icon_messenger_list_doctor);
            }
            holder.m_tvHWMessageFrom.setText(listItemData.GetFrom());
            holder.m_tvHWMessageReceivedDate.setText(listItemData.GetReceivedDate());
            holder.m_tvHWMessageContents.setText(listItemData.GetContents());

            // The count text is set even at 0, where its layout is hidden.
            holder.m_tvHWMessageNewCount.setText(String.format(Locale.getDefault(), "%d", iNewCount ));

            holder.m_tvHWMessageFromId.setText(listItemData.GetMsgFromId());
            holder.m_tvServerDoctorId.setText(listItemData.GetServerDoctorId());
            holder.m_tvAppCode.setText(listItemData.GetAppCode());
            holder.m_tvHospitalNo.setText(listItemData.GetHospitalNo());
            // The numeric user id is formatted with the default locale, the same way as the count.
            holder.m_tvUserId.setText(String.format( Locale.getDefault(), "%d", listItemData.GetUserId() ));
        } catch (Exception e) {
        }

        return convertView;
    }
}
