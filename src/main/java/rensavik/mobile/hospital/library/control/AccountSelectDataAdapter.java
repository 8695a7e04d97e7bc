/*
 * Adapts a list of account records to list rows that show the account name and an icon marking a
 * main or a family account. getView reuses recycled rows through a ViewHolder kept in the row tag.
 * It inflates a row and applies the app font only when no recycled row is supplied. The adapter
 * keeps a reference to the caller's list rather than a copy of its own, so later changes to that
 * list appear after notifyDataSetChanged.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class AccountSelectDataAdapter extends BaseAdapter {
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private final ArrayList<AccountSelectData> list;


    public AccountSelectDataAdapter(Context context, ArrayList<AccountSelectData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the row slot and not the account.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AccountSelectData data = this.list.get(position);

        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.listview_item_account_family_select, parent, false);
            ViewGroup itemViewGroup = convertView.findViewById(R.id.listView_item_account_family_select);
            // The font is set only on fresh inflation; recycled rows keep the font they already
            // have.
            jobManager.SetFont(itemViewGroup);

            holder = new ViewHolder();
            holder.ivUserType = convertView.findViewById(R.id.iv_account_family_type);
            holder.tvUserName = convertView.findViewById(R.id.tv_account_family_name);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvUserName.setText(data.getUserName());
        // Only the value 1 marks the main account; 0 or any other value shows the family icon.
        if(data.getIsMainAccount() == 1)
            holder.ivUserType.setBackgroundResource(R.drawable.icon_profile_classification_me);
        else
            holder.ivUserType.setBackgroundResource(R.drawable.icon_profile_classification_family);

        return convertView;
    }

    //ViewHolder
    private class ViewHolder{
        ImageView ivUserType;
        TextView tvUserName;
    }
}
