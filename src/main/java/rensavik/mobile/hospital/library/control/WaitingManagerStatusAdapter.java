/*
 * Binds a list of waiting entries to list rows, picking one of two row layouts from the display
 * type: type "1" shows name and status, and any other value also shows the turn number. Each row's
 * text views are cached in a holder kept in the row's tag, so recycled rows skip the lookups and
 * the font is applied only once, when a row is first inflated. The status text is coloured from
 * the entry's colour string.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

class WaitingManagerStatusAdapter extends BaseAdapter
{
	/**
	 * Holds one row's text views. tvWaitingNumber stays null in the compact layout and is used
	 * only on the full-layout path.
	 */
	private class ViewHolder {
		TextView tvWaitingNumber;
		TextView tvWaitingName;
		TextView tvWaitingStatus;
	}

	private final Context context;
	private final ArrayList<WaitingManagerStatusData> list;
	/**
	 * This value is fixed for the adapter's life, so every recycled convertView comes from the
	 * same layout branch and its tag holds the fields that branch reads.
	 */
	private final String waitDisplayType;

	private final JobManager jobManager = JobManager.getInstance();

	public WaitingManagerStatusAdapter(Context context, ArrayList<WaitingManagerStatusData> list, String waitDisplayType)
	{
		this.context = context;
		this.list = list;
		this.waitDisplayType = waitDisplayType;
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
		// The position is used as the id, so ids follow list order rather than the entries
		// themselves.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final WaitingManagerStatusData data = list.get(position);

		// Only "1" selects the compact layout. Every other value, "2" included, selects the full
		// one, and a null type throws here.
		if(waitDisplayType.equals("1")) {
			if (convertView == null) {
				convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_waiting_manager_status, parent, false);

				ViewGroup viewGroup = convertView.findViewById(R.id.listView_item_waiting_manager_status);

				// Recycled rows keep the font set here, so it is not applied again.
				jobManager.SetFont(viewGroup);

				holder = new ViewHolder();

				holder.tvWaitingName = convertView.findViewById(R.id.tv_waiting_manager_status_name);
				holder.tvWaitingStatus = convertView.findViewById(R.id.tv_waiting_manager_status);

				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvWaitingName.setText(data.getWaitingName());
			holder.tvWaitingStatus.setText(data.getWaitingStatus());
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException for other text, so the colour field must hold such a value.
			holder.tvWaitingStatus.setTextColor(Color.parseColor(data.getWaitingStatusColor()));
		}else {
			if (convertView == null) {
				convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_waiting_manager_status_all, parent, false);

				ViewGroup viewGroup = convertView.findViewById(R.id.listView_item_waiting_manager_status_all);

				jobManager.SetFont(viewGroup);

				holder = new ViewHolder();

				holder.tvWaitingNumber = convertView.findViewById(R.id.tv_waiting_manager_status_number);
				holder.tvWaitingName = convertView.findViewById(R.id.tv_waiting_manager_status_name);
				holder.tvWaitingStatus = convertView.findViewById(R.id.tv_waiting_manager_status);

				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvWaitingNumber.setText(data.getWaitingTurn());
			holder.tvWaitingName.setText(data.getWaitingName());
			holder.tvWaitingStatus.setText(data.getWaitingStatus());
			holder.tvWaitingStatus.setTextColor(Color.parseColor(data.getWaitingStatusColor()));
		}

		return convertView;
	}
}
