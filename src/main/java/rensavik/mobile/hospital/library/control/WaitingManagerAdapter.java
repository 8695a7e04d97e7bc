/*
 * Binds each WaitingManagerData to a list row that has a collapsed and an expanded layout, and
 * styles the row from its status text, notice flag and information list. Buttons on the row open
 * two dialogs. One lists the item's information strings. The other shows the room's waiting queue,
 * read from the hospital database and split into left and right lists. The active hospital
 * database name comes from the common database, and the handle opened in the constructor serves
 * every status dialog. Each dialog is kept in a field so the shared close listeners can dismiss
 * the one shown last.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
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
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class WaitingManagerAdapter extends BaseAdapter {	
	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Field initializers run before the constructor body, so this common database is already open
	 * when the constructor asks it for the active hospital database name.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	private DBManager dbManager;
	private final Context context;
    private final ArrayList<WaitingManagerData> list;
    /**
     * Passed with the room id to getReceptionQWait when the status dialog is built.
     */
    private final String HWSQMSId;
    
	/**
	 * These hold the most recently shown dialogs. The close listeners dismiss whatever these
	 * fields reference at click time, so each new show replaces the target.
	 */
	private WaitingManagerInformationDialog mWaitingManagerInformationDialog;
	private WaitingManagerStatusDialog mWaitingManagerStatusDialog;
	
    public WaitingManagerAdapter(Context c, ArrayList<WaitingManagerData> listData, String HWSQMSId) {        
        context = c;
        this.list = listData;
        this.HWSQMSId = HWSQMSId;
        
        // The database named by the common database at construction time is the one queried by
        // every status dialog this adapter opens.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),dbCommonManager.getActiveHospitalDBName());
    }
    
    public int getCount() {
        return this.list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    /**
     * Ids are simply positions; no per-item key is used.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Reuses convertView when one is given; otherwise it inflates a row and caches its child views
     * in a ViewHolder tag. It then rebinds every text, color, visibility and listener from the
     * item at this position, because a recycled row still carries the previous item's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        WaitingManagerData testData = list.get(position);
        
        if (v == null) {
        	v = Objects.requireNonNull(vi).inflate(R.layout.listview_item_waiting_manager, parent, false);

            ViewGroup mViewGroup	=	v.findViewById(R.id.listView_item_waiting_manager);
            jobManager.SetFont(mViewGroup);
            
        	holder = new ViewHolder();
        	
        	holder.layoutCollapse = v.findViewById(R.id.layout_waiting_manager_collapsed);
        	holder.layoutExpand = v.findViewById(R.id.layout_waiting_manager_expanded);
        	
        	holder.tvRoomNameCollapse = v.findViewById(R.id.tv_waiting_manager_room_name_collapsed);
        	holder.tvRoomStatusCollapse = v.findViewById(R.id.tv_waiting_manager_room_status_title_collapsed);
        	holder.tvRoomMessageCollapse = v.findViewById(R.id.tv_waiting_manager_room_status_message_collapsed);
        	holder.ivIndicatorCollapse = v.findViewById(R.id.iv_waiting_manager_indicator_collapsed);
        	holder.ivNoticeNewCollapse = v.findViewById(R.id.iv_waiting_manager_notice_new_collapsed);
        	holder.layoutExpandButton = v.findViewById(R.id.layout_btn_waiting_manager_expand_collapsed);
        	holder.layoutExpandButtonImage = v.findViewById(R.id.layout_waiting_manager_expand_btn_collapsed);
        	
        	holder.tvRoomName = v.findViewById(R.id.tv_waiting_manager_room_name_expanded);
        	holder.tvRoomNotice = v.findViewById(R.id.tv_waiting_manager_notice_expanded);
        	holder.tvRoomStatus = v.findViewById(R.id.tv_waiting_manager_room_status_title_expanded);
        	// Captured once at inflation, before any color change, so rows that are not
        	// call-scheduled can later restore the layout's own status color.
        	holder.tvRoomStatusDefaultColors = holder.tvRoomStatus.getTextColors();
        	holder.tvRoomMessage = v.findViewById(R.id.tv_waiting_manager_room_status_message_expanded);
        	holder.tvInformation = v.findViewById(R.id.tv_waiting_manager_information_expanded);
        	holder.ivIndicator = v.findViewById(R.id.iv_waiting_manager_indicator_expanded);
        	holder.ivNoticeNew = v.findViewById(R.id.iv_waiting_manager_notice_new_expanded);
        	holder.tvInformationCount = v.findViewById(R.id.tv_waiting_manager_information_count);
        	holder.btnInquiryStatus = v.findViewById(R.id.btn_waiting_manager_status_expanded);
        	holder.btnInformationMore = v.findViewById(R.id.btn_waiting_manager_information_more);
        	holder.layoutCollapseButton = v.findViewById(R.id.layout_btn_waiting_manager_collapse_expanded);
        	holder.layoutCollapseButtonImage = v.findViewById(R.id.layout_waiting_manager_collapse_btn_expanded);
            
            v.setTag(holder);
        }
        else {
        	// A recycled row may have been left expanded for another item, so each rebind starts
        	// collapsed.
        	holder = (ViewHolder) v.getTag();
        	holder.layoutCollapse.setVisibility(View.VISIBLE);
        	holder.layoutExpand.setVisibility(View.GONE);
        }
        
        holder.tvRoomNameCollapse.setText(testData.getTestRoomName());
        holder.tvRoomStatusCollapse.setText(testData.getTestStatus());
        holder.tvRoomMessageCollapse.setText(testData.getTestMessage());
        		
        // Listeners are set on every bind so they capture this position's holder and item rather
        // than whatever a recycled row showed last.
        holder.layoutExpandButton.setOnClickListener(view -> {
            holder.layoutCollapse.setVisibility(View.GONE);
            holder.layoutExpand.setVisibility(View.VISIBLE);
        });
        
        if (testData.isNoticeNew()) {
            holder.ivNoticeNewCollapse.setVisibility(View.VISIBLE);
            holder.ivNoticeNew.setVisibility(View.VISIBLE);
            holder.tvRoomNotice.setTextColor(ContextCompat.getColor(context,R.color.red_main));
        }
        else {
            holder.ivNoticeNewCollapse.setVisibility(View.GONE);
            holder.ivNoticeNew.setVisibility(View.GONE);
            holder.tvRoomNotice.setTextColor(ContextCompat.getColor(context,R.color.gray_main_text));
        }
                
        // Status is matched against localized captions, so it must equal the string resource text
        // exactly. A completed room is greyed out and cannot be expanded. This block runs after
        // the notice block, so it hides the collapsed new-icon even when isNoticeNew is true.
        if (testData.getTestStatus().equals(context.getString(R.string.caption_waiting_manager_room_status_completed))) {
            holder.ivIndicatorCollapse.setBackgroundResource(R.drawable.circle_indicator_default);
            holder.ivIndicator.setBackgroundResource(R.drawable.circle_indicator_default);
            holder.tvRoomNameCollapse.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
            holder.tvRoomStatusCollapse.setTextColor(ContextCompat.getColor(context, R.color.gray_sub_text));
            holder.layoutExpandButton.setEnabled(false);
            holder.layoutExpandButtonImage.setVisibility(View.GONE);
            holder.ivNoticeNewCollapse.setVisibility(View.GONE);
        }
        else {
            holder.ivIndicatorCollapse.setBackgroundResource(R.drawable.circle_indicator_selected);
            holder.ivIndicator.setBackgroundResource(R.drawable.circle_indicator_selected);
            holder.tvRoomNameCollapse.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
            holder.tvRoomStatusCollapse.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
            holder.layoutExpandButton.setEnabled(true);
            holder.layoutExpandButtonImage.setVisibility(View.VISIBLE);
        }
        
        // Runs after the completed block so turquoise overrides the collapsed status color set
        // there. The else branch resets only the expanded status, because the collapsed one was
        // already colored above.
        if (testData.getTestStatus().equals(context.getString(R.string.caption_waiting_manager_room_status_call_scheduled))) {
            holder.tvRoomStatus.setTextColor(ContextCompat.getColor(context,R.color.turquoise_main));
            holder.tvRoomStatusCollapse.setTextColor(ContextCompat.getColor(context,R.color.turquoise_main));
        }
        else {
            holder.tvRoomStatus.setTextColor(holder.tvRoomStatusDefaultColors);
        }
        
        // The expanded view previews only the first information entry. With no entries, a
        // placeholder caption is shown in the sub-text color.
        if (testData.getTestInformationCount() > 0) {
            holder.tvInformation.setText(testData.getTestInformation().get(0));
            holder.tvInformation.setTextColor(ContextCompat.getColor(context, R.color.gray_main_text));
        }
        else {
            holder.tvInformation.setText(context.getString(R.string.caption_waiting_manager_information_none));
            holder.tvInformation.setTextColor(ContextCompat.getColor(context,R.color.gray_sub_text));
        }
        
        holder.tvRoomName.setText(testData.getTestRoomName());
        holder.tvRoomNotice.setText(testData.getTestNotice());
        holder.tvRoomStatus.setText(testData.getTestStatus());
        holder.tvRoomMessage.setText(testData.getTestMessage());
        // The entry count fills the caption resource's placeholder; for example, three entries put
        // 3 into it.
        holder.tvInformationCount.setText(String.format(context.getString(R.string.caption_waiting_manager_information_count),testData.getTestInformationCount()));

        holder.layoutCollapseButton.setOnClickListener(view -> {
            holder.layoutCollapse.setVisibility(View.VISIBLE);
            holder.layoutExpand.setVisibility(View.GONE);
        });
        
        // Opens the queue for this row's room, reading the database at click time rather than at
        // bind time.
        holder.btnInquiryStatus.setOnClickListener(v1 -> showWaitingManagerStatusDialog(testData.getTestRoomId(), testData.getTestRoomName()));
        
        holder.btnInformationMore.setOnClickListener(view -> showWaitingManagerInformationDialog(testData.getTestInformation()));

        if (testData.isNoticeNew()) {
            holder.ivNoticeNew.setVisibility(View.VISIBLE);
        }
        else {
            holder.ivNoticeNew.setVisibility(View.GONE);
        }
        
        if (testData.isCollapsible()) {
            holder.layoutCollapseButtonImage.setVisibility(View.VISIBLE);
        }
        else {
            holder.layoutCollapseButtonImage.setVisibility(View.GONE);
        }
        
        // With no information entries, the more button is disabled and given the disabled border,
        // matching the placeholder text set above.
        if (testData.getTestInformationCount() == 0) {
            holder.btnInformationMore.setBackgroundResource(R.drawable.layout_border_gray_not_enable);
            holder.btnInformationMore.setEnabled(false);
        }
        else {
            holder.btnInformationMore.setBackgroundResource(R.drawable.layout_border_gray);
            holder.btnInformationMore.setEnabled(true);
        }
        
        return v;
    }
    
    /**
     * Caches the child view lookups for one inflated row. It is stored in the row's tag and
     * fetched back when the row is reused.
     */
    private class ViewHolder {
    	private RelativeLayout layoutCollapse;
    	private RelativeLayout layoutExpand;
    
    	private TextView tvRoomNameCollapse;
    	private TextView tvRoomStatusCollapse;
    	private TextView tvRoomMessageCollapse;
    	private ImageView ivIndicatorCollapse;	
    	private ImageView ivNoticeNewCollapse;
    	private LinearLayout layoutExpandButton;
        private RelativeLayout layoutExpandButtonImage;

    	private TextView tvRoomName;
    	private TextView tvRoomNotice;
    	private TextView tvRoomStatus;
    	private ColorStateList tvRoomStatusDefaultColors;
    	private TextView tvRoomMessage;
    	private TextView tvInformation;
    	private ImageView ivIndicator;
    	private ImageView ivNoticeNew;
    	private TextView tvInformationCount;
    	private Button btnInquiryStatus;
    	private Button btnInformationMore;    	
    	private RelativeLayout layoutCollapseButton;
    	private RelativeLayout layoutCollapseButtonImage;
    }
    
    /**
     * Dismisses whichever information dialog was shown last. The field is assigned before show, so
     * it is set by the time this can be clicked.
     */
    private final View.OnClickListener closeButtonListener01 = new View.OnClickListener() {
        public void onClick(View v) {
        	mWaitingManagerInformationDialog.dismiss();
        }
    };
    
    /**
     * Builds a new dialog for each click over the item's information list. setCancelable(false)
     * stops back from closing it, leaving the close button as the way out.
     */
    private void showWaitingManagerInformationDialog(ArrayList<String> listInformation) {
    	mWaitingManagerInformationDialog = new WaitingManagerInformationDialog(context, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener01, listInformation);
    	mWaitingManagerInformationDialog.setCancelable(false);
    	mWaitingManagerInformationDialog.setCanceledOnTouchOutside(false);
    	// Must be requested before the dialog sets its content, which happens when show first
    	// creates it.
    	mWaitingManagerInformationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mWaitingManagerInformationDialog.show();
    }
    
    private final View.OnClickListener closeButtonListener02 = new View.OnClickListener() {
        public void onClick(View v) {
        	mWaitingManagerStatusDialog.dismiss();
        }
    };
    
    /**
     * Reads the room's waiting rows for HWSQMSId and fills two lists for the status dialog's left
     * and right columns. The wait type decides how rows are split and is also passed on to the
     * dialog.
     */
    private void showWaitingManagerStatusDialog(String testRoomId, String testRoomName) {
		ArrayList<WaitingManagerStatusData> listLeft = new ArrayList<>();
		ArrayList<WaitingManagerStatusData> listRight = new ArrayList<>();
		int idx;

		String strWaitType		= dbManager.getReceptionQWaitType();
		Cursor csrData	=	dbManager.getReceptionQWait(HWSQMSId, testRoomId);
		
		// On an empty result isAfterLast is already true, so both lists stay empty and the dialog
		// opens with no rows.
		csrData.moveToFirst();
		
		if (strWaitType.equals("1")) {
			// Split by the wait type column
			while (!csrData.isAfterLast()) {	
				// When the overall wait type is "1", a row goes left only if its own WaitType
				// column is "1"; every other value goes right.
				if (csrData.getString(csrData.getColumnIndex("WaitType")).equals("1")) {
					listLeft.add(new WaitingManagerStatusData(csrData.getString(csrData.getColumnIndex("WaitTurn")), csrData.getString(csrData.getColumnIndex("WaitName")), csrData.getString(csrData.getColumnIndex("WaitStatus")), csrData.getString(csrData.getColumnIndex("StatusColor"))));
				}
				else {
					listRight.add(new WaitingManagerStatusData(csrData.getString(csrData.getColumnIndex("WaitTurn")), csrData.getString(csrData.getColumnIndex("WaitName")), csrData.getString(csrData.getColumnIndex("WaitStatus")), csrData.getString(csrData.getColumnIndex("StatusColor"))));
				}
				csrData.moveToNext();
			}
			
			if (!csrData.isClosed()){
				csrData.close();
			}
		}
		else {
			// Alternate rows between the two columns
			idx = 0;
			while (!csrData.isAfterLast()) {
				idx += 1;
				if ((idx%2) == 1) {
					listLeft.add(new WaitingManagerStatusData(csrData.getString(csrData.getColumnIndex("WaitTurn")), csrData.getString(csrData.getColumnIndex("WaitName")), csrData.getString(csrData.getColumnIndex("WaitStatus")), csrData.getString(csrData.getColumnIndex("StatusColor"))));
				}
				else {
					listRight.add(new WaitingManagerStatusData(csrData.getString(csrData.getColumnIndex("WaitTurn")), csrData.getString(csrData.getColumnIndex("WaitName")), csrData.getString(csrData.getColumnIndex("WaitStatus")), csrData.getString(csrData.getColumnIndex("StatusColor"))));
				}
				csrData.moveToNext();
			}
			
			if (!csrData.isClosed()){
				csrData.close();
			}
		}
		
		// The cursor is already closed here; the dialog receives only the built lists, the room
		// name and the wait type.
		mWaitingManagerStatusDialog = new WaitingManagerStatusDialog(context, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener02, testRoomName, listLeft, listRight, strWaitType);
    	mWaitingManagerStatusDialog.setCancelable(false);
    	mWaitingManagerStatusDialog.setCanceledOnTouchOutside(false);
    	mWaitingManagerStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mWaitingManagerStatusDialog.show();
        
    }

}
