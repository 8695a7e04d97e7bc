/*
 * Shows restore candidates as a list of single-text rows, each holding one entry's file name. Rows
 * are inflated through the restore activity's layout inflater and recycled through a holder that
 * caches the title view. Fonts are applied only when a row is first inflated.
 */
package rensavik.mobile.hospital.library.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.GoogleRestoreActivity;
import rensavik.mobile.hospital.library.common.JobManager;

public class RestoreListListViewAdapter extends BaseAdapter {
	private final JobManager jobManager = JobManager.getInstance();
	private final GoogleRestoreActivity activity;
	/**
	 * Public and shared by reference with the caller; getCount reads its size on every call.
	 */
	public final ArrayList<RestoreListItemData> list;
	
	private class ViewHolder {
		private TextView m_tvRestoreTitle;
	}
	
	public RestoreListListViewAdapter(GoogleRestoreActivity activity, ArrayList<RestoreListItemData> list) {
		this.activity = activity;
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
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// The name is read by position before the reuse check, so fresh and recycled rows take the
		// same path for setting text.
		String titleStr = list.get(position).getFileName();
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_restore, parent, false);
			
			final ViewGroup listItem = convertView.findViewById(R.id.listview_item_restore);
			jobManager.SetFont(listItem);
			
			holder = new ViewHolder();
			holder.m_tvRestoreTitle = convertView.findViewById(R.id.tv_restore_item);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Any exception while setting the text is ignored, and the row is returned with whatever
		// text it already had.
		try{
			holder.m_tvRestoreTitle.setText(titleStr);
		} catch (Exception e) {
        }
		
		return convertView;
	}
	
}
