/*
 * Shows the message conversations of one user account, read from the active hospital's database,
 * and lets the user open, delete or start a conversation. onCreate builds the views and listeners,
 * then starts a chain of two web requests: WCFCallback checks the hospital list, WCFCallback2
 * checks the doctor list for the active hospital's app code, and setAppClassification decides
 * whether the inquire button appears only when both are non-empty. SetAll fills the list; onResume
 * posts it after one second, and account selection, deletion and RefreshAll call it directly.
 * mSelectedUserId, shared by all these paths, picks whose messages are loaded.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.HWMessageListItemData;
import rensavik.mobile.hospital.library.control.HWMessageListViewAdapter;

public class DocTocListActivity extends Activity {
	private DBManager dbManager;
	private ApplicationContextProvider globalApplication;

	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Field initializers run before onCreate, so this common database is already open when
	 * onCreate asks it for the active hospital's database name.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

	private final String SERVICE_NAME_GETSERVICEHOSPITALLIST = "api/messengers/hospitals";
	/**
	 * The %s is filled in WCFCallback with the active hospital's app code, parsed as an Integer.
	 */
	private final String SERVICE_NAME_GETSERVICEDOCTORLIST = "api/messengers/hospitals/%s";
	private FlyOutContainer root;
	private HWMessageListViewAdapter mAdapterHWMessageList = null;

    private SwipeMenuListView m_lvDocTocList;
    private ArrayList<HWMessageListItemData> m_lstHWMessageList;


    /**
     * Static handle to the live instance, used as the Context for dialogs, toasts and intents;
     * onCreate and onResume set it, and onDestroy clears it only if it still points to this
     * instance.
     */
    public static DocTocListActivity mDocTocListActivity;

    private FloatingActionButton m_fabInquire;
    private RelativeLayout m_layoutHWMessageNone;
    private ProgressBar m_pbProgress;

    private ScrollView m_svSideMenu = null;

    private AccountSelectDialog mAccountSelectDialog;
    private Integer mSelectedUserId;
    private RelativeLayout m_layoutMainAccount;
    private RelativeLayout m_layoutSubAccount;
    private TextView m_tvMainAccount;
    private TextView m_tvSubAccount;

	/**
	 * The adapter is built over this exact list object, so after the first SetAll the list must be
	 * refilled in place rather than replaced.
	 */
	private ArrayList<HWMessageListItemData> entries = new ArrayList<HWMessageListItemData>();
    private final int RETURN_CHILD_ACTIVITY = 1;
    /**
     * Request code passed to startActivityForResult when the certification guide dialog opens
     * UserAccountSelectionActivity; onActivityResult switches on it.
     */
    private final int RESULT_USER_CERTIFICATION = 3;
	/**
	 * When true, onResume skips its delayed list reload; onResume resets it to false afterwards,
	 * so at most one resume is skipped.
	 */
	private boolean isActivityRestarting = false;
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		// Only the storage request code is handled, and it only shows a toast; the conversation
		// the user tapped is not opened from here. grantResults is checked for length because
		// Android can deliver an empty array when the request is interrupted.
		if(requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE) {
			
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(mDocTocListActivity, String.format(getString(R.string.toast_permission_message_accept), getString(R.string.permission_storage_title)), 
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mDocTocListActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All message and user queries below go to the database of whichever hospital is currently
		// active in the common database.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
		globalApplication = (ApplicationContextProvider)getApplication();

		mDocTocListActivity = this;

		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated without a parent so the FlyOutContainer itself becomes the content view; root
		// is kept for opening the side menu.
		root = (FlyOutContainer) layoutInflater.inflate(R.layout.activity_doctoc_list, null);
		setContentView(root);
		ViewGroup containerLayout = findViewById(R.id.activity_doctoc_list);
		jobManager.SetFont(containerLayout);

		// The list starts on the main account; account selection later replaces this id.
		mSelectedUserId = dbManager.getUserIdMain();
		m_lstHWMessageList = new ArrayList<>();
		m_layoutHWMessageNone = findViewById(R.id.layout_hwmessage_none);
        m_pbProgress = findViewById(R.id.progressBar_loading);

        m_svSideMenu = findViewById(R.id.sv_side_menu);

		m_layoutMainAccount = findViewById(R.id.layout_account_main);
		m_layoutSubAccount = findViewById(R.id.layout_account_sub);
		m_tvMainAccount = findViewById(R.id.tv_account_main);
		m_tvSubAccount = findViewById(R.id.tv_account_sub);

		FloatingActionButton m_fabAccountMain = findViewById(R.id.fab_account_main);
		FloatingActionButton m_fabAccountSub = findViewById(R.id.fab_account_sub);
		// Both account buttons open the same selection dialog, which is rebuilt on every click.
		m_fabAccountMain.setOnClickListener(v -> showAccountSelectDialog());
		m_fabAccountSub.setOnClickListener(v -> showAccountSelectDialog());

		m_fabInquire = findViewById(R.id.fab_inquire);
		m_fabInquire.setOnClickListener(v -> {
			// When the stored flag equals "true", a guide dialog is shown instead of the compose
			// screen; OK leads to account selection and Cancel leaves this screen.
			String isMobileCertification = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
			if(isMobileCertification.equals("true")) {
				final Dialog mDialog = new Dialog(mDocTocListActivity);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.dialog_guide_certification_result);
				mDialog.setCanceledOnTouchOutside(false);
				ViewGroup containerLayout1 = mDialog.findViewById(R.id.dialog_guide_certification_result);
				jobManager.SetFont(containerLayout1);
				Button m_btnOK = mDialog.findViewById(R.id.btn_ok);

				m_btnOK.setOnClickListener(v1 -> {
					mDialog.dismiss();
					Intent intent = new Intent(mDocTocListActivity, UserAccountSelectionActivity.class);
					intent.putExtra("isExecuteSplash", false);
					startActivityForResult(intent, RESULT_USER_CERTIFICATION);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				});

				Button m_btnCancel = mDialog.findViewById(R.id.btn_cancel);
				m_btnCancel.setOnClickListener(v1 -> {
					mDialog.dismiss();
					backButtonProcess();
				});
				mDialog.show();
			} else {
				// Only the main account may start a new message; with a sub account selected, a
				// dialog explains the restriction instead.
				if (mSelectedUserId == dbManager.getUserIdMain()) {
					startActivity(new Intent(mDocTocListActivity, HWMessageAddActivity.class));
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
				} else {
					final Dialog mDialog = new Dialog(mDocTocListActivity);
					mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDialog.setContentView(R.layout.dialog_default_msg_ok);
					mDialog.setCanceledOnTouchOutside(false);
					ViewGroup containerLayout1 = mDialog.findViewById(R.id.dialog_default_msg_ok);
					jobManager.SetFont(containerLayout1);
					((TextView)mDialog.findViewById(R.id.tv_guide_msg)).setText(getString(R.string.dialog_messenger_restrict_sub_account));

					Button m_btnOK = mDialog.findViewById(R.id.btn_ok);
					m_btnOK.setOnClickListener(v1 -> mDialog.dismiss());
					mDialog.show();
				}
			}
		});

		m_lvDocTocList = findViewById(R.id.lv_doctoc_list);
        // Each row gets a single delete item, so it is menu index 0, which the menu click handler
        // checks.
        SwipeMenuCreator creator = menu -> {

            SwipeMenuItem openItem = new SwipeMenuItem(
                    getApplicationContext());
            openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
            		0x25)));
            openItem.setWidth(DataUtil.ApplyDimension(48));
            openItem.setIcon(R.drawable.icon_delete);
            menu.addMenuItem(openItem);
        };
        m_lvDocTocList.setMenuCreator(creator);
        m_lvDocTocList.setOnItemClickListener(MessageListClickListener);

        m_lvDocTocList.setOnMenuItemClickListener((position, menu, index) -> {
            if (index == 0) {
                // position is an adapter position; child views are indexed from the first visible row
                View v = m_lvDocTocList.getChildAt(position - m_lvDocTocList.getFirstVisiblePosition());
                // The row's tv_hwmessage_id text is the key passed to deleteHWMessageAll. For
                // example, adapter position 12 with first visible position 10 reads child view 2.
                final String strSelectedHWMsgFromId = ((TextView)v.findViewById(R.id.tv_hwmessage_id)).getText().toString();
                final Dialog mDialog = new Dialog(mDocTocListActivity);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                mDialog.setCanceledOnTouchOutside(false);
                ViewGroup dialogLayout = mDialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(dialogLayout);
                ((TextView)mDialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_messenger_delete_message));

                mDialog.findViewById(R.id.btn_ok).setOnClickListener(v1 -> {
                    // After the rows are removed, SetAll reloads the selected user's list through
                    // the existing adapter before the dialog closes.
                    dbManager.deleteHWMessageAll(strSelectedHWMsgFromId);
                    SetAll(mSelectedUserId);
                    mDialog.dismiss();
                });
                mDialog.findViewById(R.id.btn_cancel).setOnClickListener(v12 -> mDialog.dismiss());
                mDialog.show();
            }
            return false;
        });


		findViewById(R.id.btn_menu).setOnClickListener(v -> root.ShowSiteMenu());
		findViewById(R.id.v_btn_menu).setOnClickListener(v -> root.ShowSiteMenu());
		findViewById(R.id.btn_back).setOnClickListener(v -> {
			backButtonProcess();
		});
		findViewById(R.id.v_btn_back).setOnClickListener(v -> backButtonProcess());

		jobManager.setAppClassificationLayout(mDocTocListActivity, dbManager);

		setUserInfo();
		// The inquire button stays hidden until the web request chain started next decides whether
		// messaging is available.
		m_fabInquire.setVisibility(View.GONE);
		// Runs the hospital list request in the background; WCFCallback receives the response text
		// when it completes.
		new WCFAsyncTask(new WCFCallback()).execute("https://ws.hospital-messenger.example/service/" + SERVICE_NAME_GETSERVICEHOSPITALLIST, "YOUR_WCF_USER", "YOUR_WCF_PASSWORD");
	}

    @Override
    public void onBackPressed() {
        this.backButtonProcess();
    }

	/**
	 * When this activity is the task root, pressing back would leave the app, so MainActivity is
	 * started with NEW_TASK and CLEAR_TOP before finishing. Otherwise it just finishes. Both paths
	 * use the slide-right transition.
	 */
	private void backButtonProcess() {
		if(isTaskRoot()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else{
			finish();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
	}

	/**
	 * The first call creates the adapter over the freshly loaded list. Later calls clear entries
	 * and copy a new query result into it, so the adapter keeps the same backing object. The
	 * progress bar is then hidden, the list shown, and the adapter notified.
	 */
	private void SetAll(final int userId) {
	    if(mAdapterHWMessageList == null) {
            if(entries.size() > 0)
                entries.clear();
            // After this assignment, entries and m_lstHWMessageList are the same object. This is
            // harmless because GetHWMessageList creates a new list on every call, so clearing
            // entries later never empties the list it returns.
            entries = GetHWMessageList(userId);
            mAdapterHWMessageList = new HWMessageListViewAdapter(this, entries);
            m_lvDocTocList.setAdapter(mAdapterHWMessageList);
        } else {
            entries.clear();
            entries.addAll(GetHWMessageList(userId));
        }

        if (m_pbProgress != null)
            m_pbProgress.setVisibility(View.GONE);
        m_lvDocTocList.setVisibility(View.VISIBLE);
        // Already on the UI thread in every shown caller, so runOnUiThread runs refreshUI
        // immediately.
        runOnUiThread(refreshUI);
    }

	@Override
	protected void onResume() {
		super.onResume();
		mDocTocListActivity = this;
		globalApplication.onActivityResumed();

		// Side menu contents are refreshed on every resume because other screens may change user,
		// hospital or messenger state.
		jobManager.setSideMenuVersion(mDocTocListActivity);
        jobManager.setUserInformation(mDocTocListActivity, dbManager);
        jobManager.setHospitalTelNumber(mDocTocListActivity, dbManager);
        jobManager.setMessengerIconState(mDocTocListActivity, dbManager);
        jobManager.setHospitalBranchName(mDocTocListActivity, dbCommonManager);
        jobManager.setSideMenuRemoteConfig(mDocTocListActivity);

        // The Handler is bound to the main looper, so the reload runs on the UI thread about 1000
        // ms after resume.
        final Runnable r = () -> SetAll(mSelectedUserId);

        if(!isActivityRestarting) {
            new Handler().postDelayed(r, 1000);
        }

		isActivityRestarting = false;
	}

	/**
	 * Public entry for other code to reload the list. The new thread only hands the work back to
	 * the UI thread, so SetAll and the icon update always run on the main thread.
	 */
	public void RefreshAll() {
		new Thread(() -> runOnUiThread(() -> {
            SetAll(mSelectedUserId);
			jobManager.setMessengerIconState(mDocTocListActivity, dbManager);
		})).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		globalApplication.onActivityPaused();
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have stored itself in the static field, so it is cleared
		// only when it still refers to this one.
		if (mDocTocListActivity == this)
			mDocTocListActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch that changes the flag sets it to false, so the onResume that follows a
		// child activity reloads the list; a non-OK certification result leaves the flag as it
		// was.
		switch(requestCode) {
		case RETURN_CHILD_ACTIVITY:
			if(resultCode == RESULT_OK) {
                isActivityRestarting = false;
			} else {
                isActivityRestarting = false;
			}
			break;
            case RESULT_USER_CERTIFICATION:
                if(resultCode == RESULT_OK) {
                    isActivityRestarting = false;
                }
                break;
            default:
                isActivityRestarting = false;
                break;
		}
	}
	
	/**
	 * Queries the user's conversations and shows the empty placeholder when there are none. Each
	 * row is turned into a list item, and the cursor is closed before the new list is returned. It
	 * also replaces m_lstHWMessageList, which SetAll relies on.
	 */
	private ArrayList<HWMessageListItemData> GetHWMessageList(int userId) {
		Cursor cursor = dbManager.getHWMessageList(userId);
		cursor.moveToFirst();

		if(cursor.getCount() == 0) {
			m_layoutHWMessageNone.setVisibility(View.VISIBLE);
		} else {
			m_layoutHWMessageNone.setVisibility(View.GONE);
		}

        m_lstHWMessageList = new ArrayList<>();

        if(m_lstHWMessageList.size() > 0) {
            m_lstHWMessageList.clear();
        }

        while (!cursor.isAfterLast()) {

            int fromId = cursor.getInt(cursor.getColumnIndex("HWMsgFromId"));
            int fromUserId = cursor.getInt(cursor.getColumnIndex("UserId"));
            boolean isPush = cursor.getInt(cursor.getColumnIndex("IsPush")) == 1;
            String appCode = cursor.getString(cursor.getColumnIndex("AppCode"));
            // HospitalNo, DoctorName and ServerDoctorId may be NULL and become empty strings; the
            // other columns are read as they are.
            String hospitalNo = cursor.isNull(cursor.getColumnIndex("HospitalNo")) ? "" : cursor.getString(cursor.getColumnIndex("HospitalNo"));
            String doctorName = cursor.isNull(cursor.getColumnIndex("DoctorName")) ? "" : cursor.getString(cursor.getColumnIndex("DoctorName"));
            String doctorId = cursor.isNull(cursor.getColumnIndex("ServerDoctorId")) ? "" : cursor.getString(cursor.getColumnIndex("ServerDoctorId"));
            String writeDate = cursor.getString(cursor.getColumnIndex("WriteDate"));
            // WriteDate must contain a space and its date part two hyphens, or the index accesses
            // below throw. Today's rows pass the whole string to ConvertFormatToHWMessageSendDate;
            // other rows pass the second and third hyphen pieces to FormattedDate3.
            String datetime[] = writeDate.split(" ");
            String date[] = datetime[0].split("-");
            String displayDate = DataUtil.IsToday(datetime[0]) ?
                    DataUtil.ConvertFormatToHWMessageSendDate(writeDate) :
                    DataUtil.FormattedDate3(date[1], date[2]);

            String previewMsg = cursor.getString(cursor.getColumnIndex("Contents"));
            String cType = cursor.getString(cursor.getColumnIndex("CType"));
            int newCount = cursor.getInt(cursor.getColumnIndex("NewCount"));

            // Push rows show the fixed push alarm title; other rows show the doctor name followed
            // by the suffix string. fromId is turned into a string for the item.
            m_lstHWMessageList.add(new HWMessageListItemData(isPush, appCode,
                    hospitalNo, isPush ? getString(R.string.caption_messenger_push_alarm_title) : doctorName + " " + getString(R.string.caption_doctor_name_suffix),
                    displayDate, previewMsg, cType, newCount, String.format(Locale.getDefault(), "%d", fromId), doctorId, fromUserId));
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
	    	cursor.close();

    	return m_lstHWMessageList;
	}


	/**
	 * Reads the hidden fields of the tapped row and passes them as extras to DocTocActivity.
	 * isPush here comes from an empty server doctor id, not from the IsPush column.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener  {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			TextView tvHWMessageId = view.findViewById(R.id.tv_hwmessage_id);
			TextView tvHWMessageFrom = view.findViewById(R.id.tv_hwmessage_from);
			TextView tvAppCode = view.findViewById(R.id.tv_hwmessage_appcode);
			TextView tvHospitalNo = view.findViewById(R.id.tv_hwmessage_hospitalno);
			TextView tvServerDoctorId = view.findViewById(R.id.tv_hwmessage_serdoc_id);
            TextView tvUserId = view.findViewById(R.id.tv_hwmessage_user_id);
			
			// Rows without these two views are ignored; the other lookups are assumed to succeed
			// once these two do.
			if(tvHWMessageId == null || tvHWMessageFrom == null)
				return;

			final boolean isPush = tvServerDoctorId.getText().toString().equals("");

            // On API 33 and above the conversation opens directly. Older versions first ask for
            // storage permission and open it only when requestPermission returns non-zero; a
            // denial shows a toast through the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(mDocTocListActivity, DocTocActivity.class);
                Bundle args = new Bundle();
                args.putString("AppCode", tvAppCode.getText().toString());
                args.putString("HospitalNo", tvHospitalNo.getText().toString());
                args.putString("HWMsgFromId", tvHWMessageId.getText().toString());
                args.putString("HWMsgFrom", tvHWMessageFrom.getText().toString());
                args.putString("HWMsgSerDocId", tvServerDoctorId.getText().toString());
                args.putString("UserId", tvUserId.getText().toString());
                args.putBoolean("IsPush", isPush);
                intent.putExtras(args);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                PermissionRequest permissionRequest = new PermissionRequest.Builder(mDocTocListActivity).setTitle(
                        getString(R.string.dialog_permission_title)
                ).setMessage(
                        String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_messenger_message), getString(R.string.permission_storage_title))
                ).create();

                if (permissionRequest.requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                        activity -> Toast.makeText(mDocTocListActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) != 0) {
                    Intent intent = new Intent(mDocTocListActivity, DocTocActivity.class);
                    Bundle args = new Bundle();
                    args.putString("AppCode", tvAppCode.getText().toString());
                    args.putString("HospitalNo", tvHospitalNo.getText().toString());
                    args.putString("HWMsgFromId", tvHWMessageId.getText().toString());
                    args.putString("HWMsgFrom", tvHWMessageFrom.getText().toString());
                    args.putString("HWMsgSerDocId", tvServerDoctorId.getText().toString());
                    args.putString("UserId", tvUserId.getText().toString());
                    args.putBoolean("IsPush", isPush);
                    intent.putExtras(args);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
		}
		
	}

    /**
     * ShowSiteMenu is also what the menu buttons call, so it toggles the flyout here. Scrolling to
     * the top makes the side menu open at its first entry next time.
     */
    public void selectCloseButton(View view) {
        root.ShowSiteMenu();

        m_svSideMenu.scrollTo(0, 0);
    }

    public void selectSettingsButton(View view) {
        startActivity(new Intent(mDocTocListActivity, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        m_svSideMenu.scrollTo(0, 0);
    }

    public void selectSideMenuButton(View view) {

        // The view's tag string tells jobManager which side menu entry was chosen; a view without
        // a tag would throw here.
        jobManager.selectSideMenu(root, view.getTag().toString(), mDocTocListActivity, false, dbManager);

        m_svSideMenu.scrollTo(0, 0);
    }


    /**
     * Initialized with the instance, so it is non-null when onCreate registers it on the list.
     */
    private final ItemClickListener MessageListClickListener = new ItemClickListener();

    /**
     * Handles the hospital list response. A non-empty array triggers the doctor list request; an
     * empty or unparsable one hides the inquire button and shows the preparing-service toast.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted( String result ) {
            m_pbProgress.setVisibility(View.GONE);

            // the service returns the JSON array as an escaped string
            String _result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");

            try {
                JSONArray ary = new JSONArray(_result);

                if(ary.length() > 0) {
                    // Chains the second request for the active hospital's app code; its result
                    // goes to WCFCallback2.
                    new WCFAsyncTask(new WCFCallback2())
                            .execute(
                                    "https://ws.hospital-messenger.example/service/" + String.format(SERVICE_NAME_GETSERVICEDOCTORLIST, Integer.valueOf(dbCommonManager.getActiveHospitalAppCode())),
                                    "YOUR_WCF_USER", "YOUR_WCF_PASSWORD");
                } else {
                    m_fabInquire.setVisibility(View.GONE);
                    Toast.makeText(DocTocListActivity.this, getString(R.string.toast_messenger_preparing_service), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                m_fabInquire.setVisibility(View.GONE);
                Toast.makeText(DocTocListActivity.this, getString(R.string.toast_messenger_preparing_service), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the doctor list response. A non-empty list lets setAppClassification choose the
     * button state. An empty list hides the inquire button and pins both account layouts to the
     * bottom. A parse failure is only logged, so the button stays hidden from onCreate.
     */
    protected class WCFCallback2 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted( String result ) {
            String _result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
            try {
                JSONArray ary = new JSONArray(_result);
                if(ary.length() > 0) {
                    setAppClassification();
                } else {
                    m_fabInquire.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams layoutParamMain= (RelativeLayout.LayoutParams) m_layoutMainAccount.getLayoutParams();
                    layoutParamMain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Margins are left, top, right, bottom in pixels: 20 on the right and 50 at
                    // the bottom.
                    layoutParamMain.setMargins(0, 0, 20, 50);
                    m_layoutMainAccount.setLayoutParams(layoutParamMain);

                    RelativeLayout.LayoutParams layoutParamSub = (RelativeLayout.LayoutParams) m_layoutSubAccount.getLayoutParams();
                    layoutParamSub.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParamSub.setMargins(0, 0, 20, 50);
                    m_layoutSubAccount.setLayoutParams(layoutParamSub);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Guarded because it can run before SetAll has created the adapter.
     */
    private final Runnable refreshUI = () -> {
        if(mAdapterHWMessageList != null)
            mAdapterHWMessageList.notifyDataSetChanged();
    };

    /**
     * The account switcher appears only when the database holds more than one user; with zero or
     * one user both account layouts are hidden. With several users, the main layout shows the name
     * from the first row whose IsMainAccount is 1.
     */
    private void setUserInfo() {
        Cursor cursor = dbManager.GetUserInformation();
        cursor.moveToFirst();

        if(cursor.getCount() > 1) {
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);
        } else {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.GONE);
            cursor.close();
            return;
        }

        while(!cursor.isAfterLast()) {
            if(cursor.getInt(cursor.getColumnIndex("IsMainAccount")) == 1) {
                m_tvMainAccount.setText(cursor.getString(cursor.getColumnIndex("Name")));
                cursor.close();
                return;
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void setAppClassification() {
        // The stored classification string is parsed as an integer and compared with the checkup
        // constant. A checkup classification hides the inquire button and moves the account
        // layouts down as in WCFCallback2; any other value shows the button.
        int isAppClassification = Integer.valueOf(dbManager.getAppClassification());
        if(isAppClassification == Constants.APPCLASSIFICATION_CHECKUP) {
            m_fabInquire.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParamMain= (RelativeLayout.LayoutParams) m_layoutMainAccount.getLayoutParams();
            layoutParamMain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParamMain.setMargins(0, 0, 20, 50);
            m_layoutMainAccount.setLayoutParams(layoutParamMain);

            RelativeLayout.LayoutParams layoutParamSub = (RelativeLayout.LayoutParams) m_layoutSubAccount.getLayoutParams();
            layoutParamSub.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParamSub.setMargins(0, 0, 20, 50);
            m_layoutSubAccount.setLayoutParams(layoutParamSub);
        } else {
            m_fabInquire.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the current selection dialog before opening the family account screen, so
     * returning here does not show a stale dialog.
     */
    private final View.OnClickListener addButtonListener = v -> {
        mAccountSelectDialog.dismiss();
        startActivity(new Intent(DocTocListActivity.this, UserAccountFamilySelectionActivity.class));
    };

    private final View.OnClickListener cancelButtonListener = v -> {
        mAccountSelectDialog.dismiss();
    };

    /**
     * A new dialog is built on each call and stored in mAccountSelectDialog, which the add and
     * cancel listeners dismiss. Back can cancel it, but touching outside cannot.
     */
    private void showAccountSelectDialog() {
        mAccountSelectDialog = new AccountSelectDialog(this, android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);

        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(accountSelectData -> {
            mAccountSelectDialog.dismiss();
            setSelectedUserInfo(accountSelectData);
        });
        mAccountSelectDialog.show();
    }

    /**
     * Shows the main or sub account layout depending on the selected account, then stores its user
     * id and reloads the list. The inquire button compares this id against the main user id.
     */
    private void setSelectedUserInfo(AccountSelectData accountSelectData) {
        if(accountSelectData.getIsMainAccount() == 1) {
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);
            m_tvMainAccount.setText(accountSelectData.getUserName());
        } else {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.VISIBLE);
            m_tvSubAccount.setText(accountSelectData.getUserName());
        }
        mSelectedUserId = accountSelectData.getUserId();
        SetAll(mSelectedUserId);
    }
}
