/*
 * Turns a list of simple reservation records into list rows, styles each row by its reservation
 * status, and wires its cancel and delete buttons to confirmation dialogs. Cancelling sends an
 * asynchronous PUT whose path holds the reservation id followed by a JSON body. WCFCallback parses
 * the reply as a JSON array and, when the array is non-empty, refreshes the reserve activity and
 * shows a toast. Deleting removes the record from the hospital database opened in the constructor,
 * then refreshes the same activity. The database is chosen from the hospital that is active when
 * the adapter is built, so later switches of hospital are not seen by an existing adapter.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PutWCFAsyncTask;

public class ReserveSimpleListViewAdapter extends BaseAdapter {
	/**
	 * Request path template: the first %s takes the reservation id and the second takes the JSON
	 * body text, appended directly with no separator, so id "17" gives "api/appointment/17"
	 * followed by the body.
	 */
	private static final String SERVICE_NAME_CANCEL_RESERVE_SIMPLE = "api/appointment/%s%s";
	/**
	 * Field initializers run before the constructor body, so this common database is already open
	 * when the constructor asks it for the active hospital's database name.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	
	private final JobManager jobManager = JobManager.getInstance();
	private final ArrayList<ReserveSimpleListItemData> list;
	private final Context context;
	/**
	 * Per-hospital database, used both for the app classification read while inflating rows and
	 * for deleting a reservation.
	 */
	private DBManager dbManager;

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips every findViewById
	 * lookup.
	 */
	private class ViewHolder {
		private LinearLayout mLayoutListItem;
		private LinearLayout mLayoutConfirmDate;
		
		private TextView mTvApplyDateInfo;
		private TextView mTvReserveStatus;
		private TextView mTvReserveTypeTitle;
		private TextView mTvReserveType;
		private TextView mTvReserveDateTitle;
		private TextView mTvReserveDate;
		private TextView mTvReservePhoneNumberTitle;
		private TextView mTvReservePhoneNumber;
		private TextView mTvConfirmDateTitle;
		private TextView mTvConfirmDate;
		private TextView mTvReserveCancel;
		private TextView mTvReserveDelete;
		
		private ImageView mIvReserveStatus;
	}

	/**
	 * The caller's list is kept by reference; getCount and getView read it on every call, so
	 * changes made through the caller show up once the adapter is redrawn.
	 */
	public ReserveSimpleListViewAdapter(Context context, ArrayList<ReserveSimpleListItemData> list) {
		this.context = context;
		this.list = list;
		this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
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
	public View getView(final int pPosition, View convertView, ViewGroup parent) {
		// Declared final so the click listeners created further down capture this position's item
		// rather than reading the list again later.
		final ReserveSimpleListItemData lisItemData = list.get(pPosition);

		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflation, font setup and view lookups happen only for a brand-new row; a recycled row
		// takes its holder from the tag instead.
		if (convertView == null) {
			convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_hospital_reserve_simple, parent, false);
			final ViewGroup listItem = convertView.findViewById(R.id.listView_item_hospital_reserve_simple);
			jobManager.SetFont(listItem);
			
			holder = new ViewHolder();
			
			holder.mLayoutListItem = convertView.findViewById(R.id.layout_hospital_reserve_simple_content);
			holder.mLayoutConfirmDate = convertView.findViewById(R.id.layout_hospital_reserve_simple_confirm_date);
			
			holder.mTvApplyDateInfo = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_apply_date);
			
			holder.mTvReserveStatus = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_status);
			holder.mTvReserveTypeTitle = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_type_title);
			holder.mTvReserveType = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_type);
			// The date title text is chosen only here, when the row is inflated, because the
			// classification comes from the database fixed at construction and cannot differ
			// between rows.
			holder.mTvReserveDateTitle = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_date_title);
			// 앱 구분 2: 예약 확인 전용
			if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_CHECKUP)
				holder.mTvReserveDateTitle.setText(R.string.caption_hospital_reserve_date_check_only);
			else
				holder.mTvReserveDateTitle.setText(R.string.caption_hospital_reserve_date);
			holder.mTvReserveDate = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_date);
			holder.mTvReservePhoneNumber = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_phone_number);
			
			holder.mIvReserveStatus = convertView.findViewById(R.id.iv_hospital_reserve_simple_item_status);
			
			holder.mTvConfirmDateTitle = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_confirm_date_title);
			holder.mTvConfirmDate = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_confirm_date);
			holder.mTvReservePhoneNumberTitle = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_phone_number_title);
			
			holder.mTvReserveCancel = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_cancel);
			holder.mTvReserveDelete = convertView.findViewById(R.id.tv_hospital_reserve_simple_item_delete);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Status matching compares the record's text with localized string resources, so the
		// stored status must equal those strings exactly. Each of the three branches resets the
		// background, the icon, every text colour and the visibility of the confirm date, cancel
		// and delete views, so a recycled row never keeps the previous row's look. Any status
		// other than apply or cancel takes the confirmed styling.
		if (lisItemData.getReserveStatus().equals(context.getString(R.string.caption_reservation_simple_status_apply))) { //예약 신청
			holder.mLayoutListItem.setBackgroundResource(R.drawable.layout_border_reserve_simple);
			holder.mTvReserveStatus.setText(context.getString(R.string.caption_hospital_reserve_apply));
			holder.mTvReserveStatus.setTextColor(ContextCompat.getColor(context, R.color.turquoise_main));
			holder.mIvReserveStatus.setBackgroundResource(R.drawable.icon_reserve_day);
			holder.mTvApplyDateInfo.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveDate.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvConfirmDate.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReservePhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveType.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvConfirmDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReservePhoneNumberTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveTypeTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mLayoutConfirmDate.setVisibility(View.GONE);
			holder.mTvReserveCancel.setVisibility(View.VISIBLE);
			holder.mTvReserveDelete.setVisibility(View.GONE);
		}
		else if (lisItemData.getReserveStatus().equals(context.getString(R.string.caption_reservation_simple_status_cancel))) { //예약 취소
			holder.mLayoutListItem.setBackgroundResource(R.drawable.layout_border_reserve_simple_cancel);
			holder.mTvReserveStatus.setText(context.getString(R.string.caption_hospital_reserve_cancel));
			holder.mTvReserveStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
			holder.mIvReserveStatus.setBackgroundResource(R.drawable.icon_reserve_cancelled);
			holder.mTvApplyDateInfo.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveType.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumberTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveTypeTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mLayoutConfirmDate.setVisibility(View.GONE);
			holder.mTvReserveCancel.setVisibility(View.GONE);
			holder.mTvReserveDelete.setVisibility(View.GONE);
		}
		else { //예약 확정
			holder.mLayoutListItem.setBackgroundResource(R.drawable.layout_border_reserve_simple);
			holder.mTvReserveStatus.setText(context.getString(R.string.caption_hospital_reserve_confirmed));
			holder.mTvReserveStatus.setTextColor(ContextCompat.getColor(context, R.color.turquoise_main));
			holder.mIvReserveStatus.setBackgroundResource(R.drawable.icon_reserve_day);
			holder.mTvApplyDateInfo.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveDate.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvConfirmDate.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReservePhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveType.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvConfirmDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReservePhoneNumberTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mTvReserveTypeTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
			holder.mLayoutConfirmDate.setVisibility(View.VISIBLE);
			holder.mTvReserveCancel.setVisibility(View.GONE);
			holder.mTvReserveDelete.setVisibility(View.GONE);
		}
		
		// Overrides the apply styling set above when getCompareToday is true: the row is greyed
		// out, relabelled as out of date and loses its cancel button. It must come after the
		// branch chain, or the chain would overwrite it.
		if (lisItemData.getReserveStatus().equals(context.getString(R.string.caption_reservation_simple_status_apply)) && lisItemData.getCompareToday()) { //예약날짜가 지난 예약신청건
			holder.mLayoutListItem.setBackgroundResource(R.drawable.layout_border_reserve_simple_cancel);
			holder.mTvReserveStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
			holder.mTvReserveStatus.setText(context.getString(R.string.caption_reservation_simple_status_out_of_date));
			holder.mIvReserveStatus.setBackgroundResource(R.drawable.icon_reserve_cancelled);
			holder.mTvApplyDateInfo.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveType.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumberTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveTypeTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mLayoutConfirmDate.setVisibility(View.GONE);
			holder.mTvReserveCancel.setVisibility(View.GONE);
			holder.mTvReserveDelete.setVisibility(View.GONE);
		}
		
		// Compares against a different resource from the simple statuses, so a matching record
		// first gets the confirmed styling from the else branch. This block then greys the row and
		// swaps in the completed icon while keeping the confirm date visible and the confirmed
		// label.
		if (lisItemData.getReserveStatus().equals(context.getString(R.string.caption_hospital_reserve_completed)) && lisItemData.getCompareToday()) { //예약날짜(now 이전으로) 구분/예약진료 완료
			holder.mLayoutListItem.setBackgroundResource(R.drawable.layout_border_reserve_simple_cancel);
			holder.mTvReserveStatus.setText(context.getString(R.string.caption_hospital_reserve_confirmed));
			holder.mTvReserveStatus.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mIvReserveStatus.setBackgroundResource(R.drawable.icon_reserve_completed);
			holder.mTvApplyDateInfo.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDate.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveType.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvConfirmDateTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReservePhoneNumberTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mTvReserveTypeTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
			holder.mLayoutConfirmDate.setVisibility(View.VISIBLE);
			holder.mTvReserveCancel.setVisibility(View.GONE);
			holder.mTvReserveDelete.setVisibility(View.GONE);
		}
		
		// Text is written after styling, on every bind, so reused rows always show the current
		// item's values; reservation and confirm date and time are each joined through the
		// two-argument format resource.
		holder.mTvApplyDateInfo.setText(lisItemData.getApplyDateTime());
		holder.mTvReserveDate.setText(String.format(context.getString(R.string.format_common_string_new_line_string), lisItemData.getReserveDateForView(), lisItemData.getReserveTime()));
		holder.mTvReservePhoneNumber.setText(String.format(context.getString(R.string.format_common_blank_string), lisItemData.getReservePhoneNumber()));
		holder.mTvConfirmDate.setText(String.format(context.getString(R.string.format_common_string_new_line_string), lisItemData.getConfirmDateForView(), lisItemData.getConfirmTime()));
		holder.mTvReserveType.setText(String.format(context.getString(R.string.format_common_blank_string), lisItemData.getReserveType()));
		
		// Listeners are reassigned on every bind, so a recycled row's buttons act on the item now
		// shown rather than on the one it was first built for.
		holder.mTvReserveCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
				// Touches outside the dialog do not close it; the OK and cancel buttons dismiss
				// it.
				dialog.setCanceledOnTouchOutside(false);
				
				final ViewGroup layoutBasic = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
				jobManager.SetFont(layoutBasic);

				final TextView tvTitle = dialog.findViewById(R.id.tv_dialog_title);
				tvTitle.setText(context.getString(R.string.dialog_reservation_cancel_title));

				TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
				// The message resource is parsed as HTML; its first argument is the reservation
				// type and the second is the view date and time joined by one space.
				tvMessage.setText(Html.fromHtml(String.format(context.getString(R.string.dialog_reservation_cancel_message), lisItemData.getReserveType(), lisItemData.getReserveDateForView() + " " + lisItemData.getReserveTime())));

				Button btnOk = dialog.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cancel body sends empty date and time values with status code "2".
						JSONObject obj = new JSONObject();
						try {
							obj.put("reserveDate", "");
							obj.put("reserveTime", "");
							obj.put("reserveStatusCode", "2");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// With the template above, the result is the appointment path, the
						// reservation id and then the serialized JSON object in one string.
						String nvp = String.format(SERVICE_NAME_CANCEL_RESERVE_SIMPLE, lisItemData.getReserveId(), obj.toString());
						// The request runs asynchronously and its reply goes to WCFCallback; the
						// dialog is dismissed at once without waiting for that reply.
						new PutWCFAsyncTask(new WCFCallback()).execute("https://ws.service.example/api-root/" + nvp, "Supervisor", "YOUR_SERVICE_PASSWORD");
						
						dialog.dismiss();
					}
				});
				
				Button btnCancel = dialog.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});
		
		holder.mTvReserveDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog.setCanceledOnTouchOutside(false);
				
				final ViewGroup layoutBasic = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(layoutBasic);

				TextView tvMessage = dialog.findViewById(R.id.tv_dialog_msg);
				tvMessage.setText(context.getString(R.string.dialog_reservation_delete));

				Button btnOk = dialog.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//DB에서 삭제
						dbManager.deleteInfoReserve(lisItemData.getReserveId());
						
						// The delete call above runs synchronously, so the record is gone before
						// the dialog closes and the activity is refreshed.
						dialog.dismiss();
						
						// Reaches the reserve activity through its static field, so that activity
						// must have set the field before any delete is confirmed.
						HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
					}
				});
				
				Button btnCancel = dialog.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		return convertView;
	}
	
	/**
	 * WCF 응답 콜백
	 */
	protected class WCFCallback implements PutWCFAsyncTask.OnWCFTaskCompletedPut {
		@Override
		public void onWCFTaskCompletedPut(String response) {
			// Unwraps an array sent back as a quoted string. Example: the reply "[{\"a\":1}]"
			// loses the quote before "[", then the quote after "]", then every backslash, leaving
			// [{"a":1}]. Line separators are removed as well.
			String resultMsg = response.replace("\"[", "[").replace("\"]", "]").replace("\\", "").replace(Objects.requireNonNull(System.getProperty("line.separator")), "");
			
			JSONArray reserveSimple;
			try {
				// Only a non-empty array refreshes the activity and shows the toast; an empty
				// array does nothing, and a reply that fails to parse only prints its stack trace.
				reserveSimple = new JSONArray(resultMsg);
				if (reserveSimple.length() > 0) {
					HospitalReserveActivity.mHospitalReserveActivity.RefreshAll();
					Toast.makeText(context, context.getString(R.string.toast_reservation_add_cancel), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
