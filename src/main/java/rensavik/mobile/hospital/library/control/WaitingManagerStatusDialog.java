/*
 * Shows a dimmed popup for one room with two lists of waiting entries, reservations and
 * receptions. Each list has its own list view and adapter, and both adapters share the caller's
 * display type. The caller supplies the lists and the close listener, and the dialog only renders
 * them. The count row is hidden for display type "2".
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

class WaitingManagerStatusDialog extends Dialog
{
	private final String mRoomName;
	private final View.OnClickListener mCloseButtonListener;
	private final ArrayList<WaitingManagerStatusData> mListReservation;
	private final ArrayList<WaitingManagerStatusData> mListReception;
	private final String mWaitDisplayType;

	private final JobManager jobManager = JobManager.getInstance();

	public WaitingManagerStatusDialog(Context context, 
									  int theme, 
									  View.OnClickListener mCloseButtonListener,
									  String mRoomName, 
									  ArrayList<WaitingManagerStatusData> mListReservation,
									  ArrayList<WaitingManagerStatusData> mListReception,
									  String mWaitDisplayType)
	{
		super(context, theme);

		this.mRoomName = mRoomName;
		this.mCloseButtonListener = mCloseButtonListener;
		this.mListReservation = mListReservation;
		this.mListReception = mListReception;
		this.mWaitDisplayType = mWaitDisplayType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

		// A fresh LayoutParams carrying only the dim flag and a 0.3 dim amount is applied, which
		// darkens the screen behind the dialog by 30%.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		lpWindow.dimAmount = 0.3f;

		Objects.requireNonNull(getWindow()).setAttributes(lpWindow);

		// The content must be set before the findViewById calls below, which otherwise return
		// null.
		setContentView(R.layout.dialog_waiting_manager_status);

		ViewGroup viewGrop = findViewById(R.id.dialog_waiting_manager_status);

		jobManager.SetFont(viewGrop);

		ImageButton ibClose = findViewById(R.id.ib_close);

		TextView tvRoom = findViewById(R.id.tv_waiting_manager_status_title);

		TextView tvTitle1 = findViewById(R.id.tv_waiting_manager_status_reservation);

		TextView tvTitle2 = findViewById(R.id.tv_waiting_manager_status_reception);

		ListView listView1 = findViewById(R.id.lv_waiting_manager_status_reservation);

		ListView listView2 = findViewById(R.id.lv_waiting_manager_status_reception);

		LinearLayout layoutCount = findViewById(R.id.layout_waiting_manager_status_count);

		WaitingManagerStatusAdapter adapter1 = new WaitingManagerStatusAdapter(getContext(), mListReservation, mWaitDisplayType);
		WaitingManagerStatusAdapter adapter2 = new WaitingManagerStatusAdapter(getContext(), mListReception, mWaitDisplayType);

		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);

		ibClose.setOnClickListener(mCloseButtonListener);

		tvRoom.setText(mRoomName);

		// The count string is a format pattern filled with the list's size, so a list of 3 entries
		// puts 3 in its placeholder.
		tvTitle1.setText(String.format(getContext().getString(R.string.dialog_waiting_manager_status_count), mListReservation.size()));

		tvTitle2.setText(String.format(getContext().getString(R.string.dialog_waiting_manager_status_count), mListReception.size()));

		// Type "2" hides the count row. Its adapters still use the full row layout, because only
		// "1" picks the compact one.
		if(mWaitDisplayType.equals("2")) {
			layoutCount.setVisibility(View.GONE);
		}
	}
}
