/*
 * Shows one health record for a selected user, with its test-result list. The user can step to
 * neighbouring records by tapping or swiping, delete the record, switch accounts, and scan, open
 * or delete a QR-linked PDF report. Every change to the shared fields m_strCurrentHWResultId or
 * mSelectedUserId is followed by the pair SetReceptionInfo then SetTestResult: the first fills the
 * date header, the neighbour labels and the QR buttons from DBManager cursors, and the second
 * rebuilds the list adapter. Result type "1" queries "OutClinic" rows and any other type queries
 * "Checkup" rows. When a PermissionRequest cannot go ahead at once, onRequestPermissionsResult
 * resumes the same step under the request code that was passed in.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.QRReportListItemData;
import rensavik.mobile.hospital.library.control.TestResultDetailListItemData;
import rensavik.mobile.hospital.library.control.TestResultDetailListViewAdapter;

/**
 * Screen state lives in instance fields that click handlers, dialogs and the swipe listener read
 * at the moment of the event, not when they were created.
 */
public class Menu02HealthRecordsDetailActivity extends Activity {
	
	private Button m_btnQRScan, m_btnQROk, m_btnQRDelete;
	/**
	 * Starts as the "selectedUserId" extra or the main user id, and is replaced when another
	 * account is picked in the account dialog.
	 */
	private Integer mSelectedUserId;
	private TextView m_tvHealthRecordPrev, m_tvHealthRecordNext, m_tvHealthRecordSelected, tvHealthRecordYear, tvHealthRecordDay;
	private TextView m_tvMainAccount, m_tvSubAccount;
	private ImageView m_ivHealthRecordDate;
	private LinearLayout m_layoutHealthRecord, m_layoutTestResult;
	private RelativeLayout m_layoutHealthRecordNone, m_layoutMainAccount, m_layoutSubAccount;
	
	private ToggleButton m_btnNoRepeat;
	private ListView m_lvTestResult;
	/**
	 * Filled only by SetReceptionInfo when the shown record has a QR report row. The open and
	 * delete handlers read it, and their buttons are made visible only in that case.
	 */
	private QRReportListItemData m_dataQRReport;
	/**
	 * RETURN_QR_SCAN_ACTIVITY is handled in onActivityResult. RESULT_USER_CERTIFICATION is the
	 * request code used when the certification dialog starts account selection.
	 */
	private final int RETURN_QR_SCAN_ACTIVITY = 2, RESULT_USER_CERTIFICATION = 3;
	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Gives the active hospital database name used to open dbManager, and the branch name shown in
	 * the side menu.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	/**
	 * An empty m_strCurrentHWResultId means no record is shown; isNullTestResult and the delete
	 * button both test for it. m_strResultTypeId picks between the "OutClinic" and "Checkup"
	 * queries throughout.
	 */
	private String m_strResultTypeId, m_strCurrentHWResultId = "";
	/**
	 * A value of 1 means the last move went to the previous record and -1 to the next; the field
	 * starts at 1.
	 */
	private int m_nDirection = 1; // last navigation direction, used to pick the neighbouring record after a delete
	
	/**
	 * Public static handle to the live instance, reset in onCreate and onResume and used as the
	 * Context in handlers and dialogs.
	 */
	public static Menu02HealthRecordsDetailActivity mHealthRecordsDetailActivity;
	private FlyOutContainer root;
	
	private DBManager dbManager;
	private ApplicationContextProvider globalApplication;
	private AccountSelectDialog mAccountSelectDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Opened first because the default for the "selectedUserId" extra below is read from this
		// database.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

		globalApplication = (ApplicationContextProvider) getApplication();
		mHealthRecordsDetailActivity = this;
		
		// Inflated as a FlyOutContainer so the menu and close buttons can slide the site menu in
		// with ShowSiteMenu.
		root = (FlyOutContainer) getLayoutInflater().inflate(R.layout.menu02_healthrecords_detail, null);
		this.setContentView(root);

		ViewGroup layout = findViewById(R.id.menu02_health_records_detail);
		jobManager.SetFont(layout);

		// The record shown first; it is loaded by onResume, not here.
		m_strCurrentHWResultId = getIntent().getStringExtra("HWResultId");
		// The main user id is looked up even when the extra is present, because it is the default
		// argument.
		mSelectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());
		
		m_layoutHealthRecord = findViewById(R.id.layout_health_record_detail);
		m_layoutHealthRecordNone = findViewById(R.id.layout_health_record_detail_none);

		RelativeLayout m_layoutHealthRecordQRResult = findViewById(R.id.layout_health_record_qr_result);
		RelativeLayout m_layoutHealthRecordCheckupReport = findViewById(R.id.layout_health_record_checkup_report);
		m_tvHealthRecordNext = findViewById(R.id.tv_health_record_next_date);
		m_tvHealthRecordPrev = findViewById(R.id.tv_health_record_prev_date);
		m_tvHealthRecordSelected = findViewById(R.id.tv_health_record_selected_date);
		tvHealthRecordYear = findViewById(R.id.tv_health_record_selected_year);
		tvHealthRecordDay = findViewById(R.id.tv_health_record_selected_day);
		m_lvTestResult = findViewById(R.id.lv_health_record_result);
		m_ivHealthRecordDate = findViewById(R.id.iv_health_record_dates);
		m_layoutTestResult = findViewById(R.id.layout_health_record_result);

		m_layoutMainAccount = findViewById(R.id.layout_account_main);
		m_layoutSubAccount = findViewById(R.id.layout_account_sub);
		m_tvMainAccount = findViewById(R.id.tv_account_main);
		m_tvSubAccount = findViewById(R.id.tv_account_sub);
		FloatingActionButton fabMainAccount = findViewById(R.id.fab_account_main);
		FloatingActionButton fabSubAccount = findViewById(R.id.fab_account_sub);
		
		m_btnQRScan = findViewById(R.id.btn_health_record_qr_scan);
		m_btnQROk = findViewById(R.id.btn_health_record_qr_ok);
		m_btnQRDelete = findViewById(R.id.btn_health_record_qr_delete);

		TextView tvTitle = findViewById(R.id.tv_main_title);
		tvTitle.setText(getIntent().getStringExtra("ResultTitle"));

		m_strResultTypeId = getIntent().getStringExtra("ResultType");
		// Type "1" shows both the QR area and the checkup report area, and type "2" shows only the
		// checkup report; any other value leaves the layout defaults.
		if (m_strResultTypeId.equals("1")) {
			m_layoutHealthRecordQRResult.setVisibility(View.VISIBLE);
			m_layoutHealthRecordCheckupReport.setVisibility(View.VISIBLE);
		} else if (m_strResultTypeId.equals("2")) {
			m_layoutHealthRecordQRResult.setVisibility(View.GONE);
			m_layoutHealthRecordCheckupReport.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout m_layoutBtnDeleteResult = findViewById(R.id.layout_btn_delete_result); 
		// With no record shown, only a toast appears; otherwise DeleteReception asks for
		// confirmation before anything is removed.
		m_layoutBtnDeleteResult.setOnClickListener(view -> {
            if(m_strCurrentHWResultId.equals("")) {
                Toast.makeText(mHealthRecordsDetailActivity, getString(R.string.caption_test_result_none), Toast.LENGTH_SHORT).show();
            } else {
                DeleteReception(m_strCurrentHWResultId);
            }
        });
		
		RelativeLayout m_layoutBtnBack = findViewById(R.id.layout_btn_back);
		m_layoutBtnBack.setOnClickListener(view -> backButtonProcess());
		
		RelativeLayout m_layoutBtnMenu = findViewById(R.id.layout_btn_menu);
		m_layoutBtnMenu.setOnClickListener(view -> root.ShowSiteMenu());
		
		RelativeLayout m_layoutBtnChangeMode = findViewById(R.id.layout_btn_change_mode);
		// Opens the checkup-report screen for the same user. FLAG_ACTIVITY_CLEAR_TOP reuses an
		// instance already in the back stack instead of stacking a new one.
		m_layoutBtnChangeMode.setOnClickListener(view -> {
            Intent mIntent = new Intent(mHealthRecordsDetailActivity, Menu02HealthRecordsCheckupReportActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("selectedUserId", mSelectedUserId);
            mIntent.putExtras(extras);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
        });

		// Type "2" hides delete and keeps the mode switch; every other type hides the mode switch
		// and keeps delete.
		if (m_strResultTypeId.equals("2")) {
			m_layoutBtnDeleteResult.setVisibility(View.GONE);
		} else {
			m_layoutBtnChangeMode.setVisibility(View.GONE);
		}

		fabMainAccount.setOnClickListener(view -> showAccountSelectDialog());
		
		fabSubAccount.setOnClickListener(view -> showAccountSelectDialog());

		// Scanning needs storage first and then the camera. A nonzero state lets the flow continue
		// here; otherwise the STORAGE and CAMERA branches of onRequestPermissionsResult repeat
		// these steps once the system answers.
		m_btnQRScan.setOnClickListener(v -> {
			int statePermission;
			// From Android 13 (TIRAMISU), media access is requested as READ_MEDIA_IMAGES instead
			// of the external storage pair.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PermissionRequest permissionRequestVisitHistory = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
							.setTitle(getString(R.string.dialog_permission_title))
							.setMessage(String.format(getString(R.string.dialog_permission_message),
									getString(R.string.permission_message_visit_history),
									getString(R.string.permission_storage_title)))
							.create();
				statePermission = permissionRequestVisitHistory.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
			} else {
				PermissionRequest permissionRequestVisitHistory = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
								.setTitle(getString(R.string.dialog_permission_title))
								.setMessage(String.format(getString(R.string.dialog_permission_message),
										getString(R.string.permission_message_visit_history),
										getString(R.string.permission_storage_title)))
								.create();
				statePermission = permissionRequestVisitHistory.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
			}
			if (statePermission != 0) {
				PermissionRequest permissionRequestQR = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr),
								getString(R.string.permission_camera_title)))
						.create();
				int stateCameraPermission = permissionRequestQR.requestPermission(Manifest.permission.CAMERA, Constants.DIALOG_PERMISSION_REQUEST_CAMERA, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)),
						Toast.LENGTH_SHORT).show());
				if (stateCameraPermission != 0) {
					// The scanner gets the current record id. On success it returns a "reportPath"
					// extra, which onActivityResult opens.
					Intent intent = new Intent(mHealthRecordsDetailActivity, QRCodeScanActivity.class);
					intent.putExtra("HWResultId", m_strCurrentHWResultId);
					startActivityForResult(intent, RETURN_QR_SCAN_ACTIVITY);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
				}
			}
		});

		// The report path is the app's default folder joined with the relative path stored in
		// m_dataQRReport.
		m_btnQROk.setOnClickListener(v -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PermissionRequest permissionRequest = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr_result_open),
								getString(R.string.permission_storage_title)))
						.create();
				int stateAllowPermission = permissionRequest.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_OPEN, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
				if (stateAllowPermission != 0)
					OpenCheckupReport(SystemUtil.getDefaultFolderPath() + m_dataQRReport.GetQRReportPath());
			} else {
				PermissionRequest permissionRequest = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr_result_open),
								getString(R.string.permission_storage_title)))
						.create();
				int stateAllowPermission = permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_OPEN, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
				if (stateAllowPermission != 0)
					OpenCheckupReport(SystemUtil.getDefaultFolderPath() + m_dataQRReport.GetQRReportPath());
			}
		});

		// Deleting a QR report needs storage access, then a confirmation dialog; a denied or
		// pending request continues in the STORAGE_REPORT_DELETE branch of
		// onRequestPermissionsResult.
		m_btnQRDelete.setOnClickListener(v -> {
			int statePermission;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PermissionRequest permissionRequestQRResultDeleteStorage = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr_result_delete),
								getString(R.string.permission_storage_title)))
						.create();
				statePermission = permissionRequestQRResultDeleteStorage.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_DELETE, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
			} else {
				PermissionRequest permissionRequestQRResultDeleteStorage = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr_result_delete),
								getString(R.string.permission_storage_title)))
						.create();
				statePermission = permissionRequestQRResultDeleteStorage.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_DELETE, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show());
			}
			
			if (statePermission != 0) {
				final Dialog dialog = new Dialog(mHealthRecordsDetailActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog.setCanceledOnTouchOutside(false);

				ViewGroup layout1 = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(layout1);

				TextView tvMsg = dialog.findViewById(R.id.tv_dialog_msg);
				// Dashes are stripped from the test date, so "yyyy-MM-dd" becomes "yyyyMMdd".
				// Characters 4 to 6 give the month and 6 to 8 give the day, which fill the message
				// next to the requesting hospital.
				tvMsg.setText(String.format(getString(R.string.dialog_qr_report_delete), m_dataQRReport.GetRequestHospital(), m_dataQRReport.GetTestDateAll().replace("-", "").substring(4, 6), m_dataQRReport.GetTestDateAll().replace("-", "").substring(6, 8)));

				Button btnOk = dialog.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    // On success both views are reloaded, so the QR row lookup finds nothing and
                    // the scan button comes back in place of open and delete.
                    if (jobManager.DeleteQRReport(m_dataQRReport.GetReportKey(), m_dataQRReport.GetQRReportPath(), dbManager)) {
                        Toast.makeText(mHealthRecordsDetailActivity, ApplicationContextProvider.getAppContext().getString(R.string.toast_qr_report_delete_confirm), Toast.LENGTH_SHORT).show();

                        SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
                        SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
                    } else {
                        Toast.makeText(mHealthRecordsDetailActivity, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();
                    }
                });

				Button btnCancel = dialog.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(v12 -> dialog.dismiss());

				dialog.show();
			}
		});
		
		jobManager.setAppClassificationLayout(mHealthRecordsDetailActivity, dbManager);
		
		setUserInfo();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A storage grant chains straight into the camera request, as the scan button does.
		if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//권한이 있는 경우 실행할 작업 수행
				PermissionRequest permissionRequestQR = new PermissionRequest.Builder(mHealthRecordsDetailActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message),
								getString(R.string.permission_message_qr), getString(R.string.permission_camera_title)))
						.create();
				int stateCameraPermission = permissionRequestQR.requestPermission(Manifest.permission.CAMERA, Constants.DIALOG_PERMISSION_REQUEST_CAMERA, activity -> Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)),
						Toast.LENGTH_SHORT).show());
				if (stateCameraPermission != 0) {
					Intent intent = new Intent(mHealthRecordsDetailActivity, QRCodeScanActivity.class);
					intent.putExtra("HWResultId", m_strCurrentHWResultId);
					startActivityForResult(intent, RETURN_QR_SCAN_ACTIVITY);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
				}
			} else {
				Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(mHealthRecordsDetailActivity, QRCodeScanActivity.class);
				intent.putExtra("HWResultId", m_strCurrentHWResultId);
				startActivityForResult(intent, RETURN_QR_SCAN_ACTIVITY);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			} else {
				Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_OPEN) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				OpenCheckupReport(SystemUtil.getDefaultFolderPath() + m_dataQRReport.GetQRReportPath());
			} else {
				Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE_REPORT_DELETE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				final Dialog dialog = new Dialog(mHealthRecordsDetailActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog.setCanceledOnTouchOutside(false);

				ViewGroup layout = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(layout);

				TextView tvMsg = dialog.findViewById(R.id.tv_dialog_msg);
				tvMsg.setText(String.format(getString(R.string.dialog_qr_report_delete), m_dataQRReport.GetRequestHospital(), m_dataQRReport.GetTestDateAll().replace("-", "").substring(4, 6), m_dataQRReport.GetTestDateAll().replace("-", "").substring(6, 8)));

				Button btnOk = dialog.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(v1 -> {
					dialog.dismiss();
					if (jobManager.DeleteQRReport(m_dataQRReport.GetReportKey(), m_dataQRReport.GetQRReportPath(), dbManager)) {
						Toast.makeText(mHealthRecordsDetailActivity, ApplicationContextProvider.getAppContext().getString(R.string.toast_qr_report_delete_confirm), Toast.LENGTH_SHORT).show();
						SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
						SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
					} else {
						Toast.makeText(mHealthRecordsDetailActivity, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();
					}
				});

				Button btnCancel = dialog.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(v12 -> dialog.dismiss());

				dialog.show();
			} else {
				Toast.makeText(mHealthRecordsDetailActivity,
						String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Kept so that a later onResume can dismiss a certification dialog still on screen before
	 * showing a new one, instead of stacking them.
	 */
	private Dialog certificationDialog;

	/**
	 * Runs on each return to the screen. It refreshes side-menu and header data from the
	 * databases, shows either the certification guide or the repeating usage notice, then reloads
	 * the current record.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mHealthRecordsDetailActivity = this;
		globalApplication.onActivityResumed();
		
		jobManager.setSideMenuVersion(mHealthRecordsDetailActivity);
		jobManager.setUserInformation(mHealthRecordsDetailActivity, dbManager);
		jobManager.setHospitalTelNumber(mHealthRecordsDetailActivity, dbManager);
		jobManager.setMessengerIconState(mHealthRecordsDetailActivity, dbManager);
		jobManager.setHospitalBranchName(mHealthRecordsDetailActivity, dbCommonManager);
		jobManager.setSideMenuRemoteConfig(mHealthRecordsDetailActivity);
		
		// While the stored "isMobileCertification" value is "true", only the certification guide
		// is shown and the usage notice is skipped.
		if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
			if (certificationDialog != null) certificationDialog.dismiss();
			final Dialog dialog = new Dialog(mHealthRecordsDetailActivity);
			certificationDialog = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_guide_certification_result);
			dialog.setCanceledOnTouchOutside(false);
			// Back or cancel on this dialog leaves the screen, the same as its cancel button.
			dialog.setOnCancelListener(d -> backButtonProcess());
			
			ViewGroup layout = dialog.findViewById(R.id.dialog_guide_certification_result);
			jobManager.SetFont(layout);
			
			Button btnOk = dialog.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(v -> {
                dialog.dismiss();

                Intent mIntent = new Intent(mHealthRecordsDetailActivity, UserAccountSelectionActivity.class);
                mIntent.putExtra("isExecuteSplash", false);
                // Starts account selection with "isExecuteSplash" set to false under the
                // RESULT_USER_CERTIFICATION request code.
                startActivityForResult(mIntent, RESULT_USER_CERTIFICATION);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
			
			Button btnCancel = dialog.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(v -> {
				dialog.dismiss();
				backButtonProcess();
			});
			
			dialog.show();
		} else { // 반복되는 이용안내 사항
			// The usage notice appears on each resume until the user checks "no repeat" and
			// confirms, which stores "false" under the same key.
			if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isRepeat003TestResultInfo", "true")).equals("true")) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_test_result_information);
				dialog.setCanceledOnTouchOutside(false);

				ViewGroup layout = dialog.findViewById(R.id.dialog_test_result_information);
				jobManager.SetFont(layout);

				m_btnNoRepeat = dialog.findViewById(R.id.btn_no_repeat);
				LinearLayout ibNoRepeat = dialog.findViewById(R.id.layout_no_repeat);
				// The whole row toggles the button, so tapping the label works as well as tapping
				// the box.
				ibNoRepeat.setOnClickListener(view -> {
                    if (m_btnNoRepeat.isChecked()) {
                        m_btnNoRepeat.setChecked(false);
                    } else {
                        m_btnNoRepeat.setChecked(true);
                    }
                });

				Button btnOk = dialog.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(v -> {
                    // The preference is written only on OK with the box checked; closing any other
                    // way leaves the notice on.
                    if (m_btnNoRepeat.isChecked()) {
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isRepeat003TestResultInfo", "false"));
                    }

                    dialog.dismiss();
                });

				dialog.show();
			}
		}
		
		// isNullTestResult also switches to the empty layout when no id is set, and in that case
		// the database is not queried.
		if (!isNullTestResult(m_strCurrentHWResultId)) {
			SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
			SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		globalApplication.onActivityPaused();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only when it still points here, so an instance that resumed later keeps its
		// reference.
		if (mHealthRecordsDetailActivity == this) {
			mHealthRecordsDetailActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		backButtonProcess();
	}
	
	/**
	 * When this is the only activity in its task, MainActivity is started first so that finishing
	 * does not leave the app with nothing on screen.
	 */
	private void backButtonProcess() {
		if (isTaskRoot()) {
			Intent mIntent = new Intent(this, MainActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mIntent);
			finish();
		} else {
			finish();
		}
		
		// The slide-out animation applies to both branches.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Public entry that switches to another record. The new thread only posts the work back with
	 * runOnUiThread, so every view update runs on the UI thread. The account layout follows
	 * whether the record belongs to the main account, overriding the choice made in setUserInfo.
	 */
	public void RefreshAll(String HWResultId) {
		m_strCurrentHWResultId = HWResultId;
		new Thread(() -> runOnUiThread(() -> {
			setUserInfo();
			
			if (dbManager.isMainAccountReceptionH(m_strCurrentHWResultId, dbManager.getUserIdMain())) {
				m_layoutMainAccount.setVisibility(View.VISIBLE);
				m_layoutSubAccount.setVisibility(View.GONE);
			} else {
				m_layoutMainAccount.setVisibility(View.GONE);
				m_layoutSubAccount.setVisibility(View.VISIBLE);
			}
			
			SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
			SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
			jobManager.setMessengerIconState(mHealthRecordsDetailActivity, dbManager);
		})).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RETURN_QR_SCAN_ACTIVITY && resultCode == RESULT_OK) {
			// requireNonNull throws if the scanner reports success without extras. The relative
			// "reportPath" is resolved against the default folder, as the open button does.
			OpenCheckupReport(SystemUtil.getDefaultFolderPath() + Objects.requireNonNull(intent.getExtras()).getString("reportPath"));
		}
	}

	/**
	 * The View parameter matches an android:onClick handler. "Next" moves with direction -1.
	 */
	public void SelectNextReception(View v) {
		SelectReception(-1, false, mSelectedUserId);
	}

	/**
	 * "Previous" moves with direction 1, the same value a leftward swipe uses.
	 */
	public void SelectPrevReception(View v) {
		SelectReception(1, false, mSelectedUserId);
	}

	/**
	 * Asks the database for the neighbour of the current record in the given direction. An empty
	 * answer leaves the current record and shows "previous" or "next" plus the empty caption,
	 * unless is_auto is set. The direction is kept in m_nDirection so a later delete moves the
	 * same way.
	 */
	private void SelectReception(int direction, boolean is_auto, int selectedUserId) {
		String HWResultId = "";
		if (m_strResultTypeId.equals("1")) {
			HWResultId = GetSideHWResultId(direction, false, selectedUserId, "OutClinic");
		} else {
			HWResultId = GetSideHWResultId(direction, false, selectedUserId, "Checkup");
		}
		if (HWResultId.equals("")) {
			if (is_auto == false) {
				// A positive direction is "previous", so 1 gives the previous caption and -1 the
				// next one.
				String msg = direction > 0 ? getString(R.string.caption_previous) : getString(R.string.caption_next);
				msg += getString(R.string.caption_checklist_empty);
				Toast.makeText(mHealthRecordsDetailActivity, msg, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		m_strCurrentHWResultId = HWResultId;
		m_nDirection = direction;
		
		SetReceptionInfo(HWResultId, selectedUserId);
		SetTestResult(m_strCurrentHWResultId, selectedUserId);
	}
	
	/**
	 * The lookup is relative to m_strCurrentHWResultId, so callers must not change that field
	 * before calling. is_for_delete and the type name are passed to the database unchanged.
	 */
	private String GetSideHWResultId(int direction, boolean is_for_delete, Integer userId, String resultTypeId)
	{
		return dbManager.GetSideHWResultIdH(m_strCurrentHWResultId, direction, is_for_delete, userId, resultTypeId);
	}

	/**
	 * The neighbour is looked up before DeleteReceptionH, while the current id still exists to
	 * search from. It first tries the last navigation direction, then the opposite one. For
	 * example, after stepping to a previous record (direction 1), it tries the previous neighbour
	 * and then the next. If both are empty, the id stays empty and the screen shows the empty
	 * layout.
	 */
	private void DeleteReception(String HWResultId) {
		final Dialog dialog = new Dialog(mHealthRecordsDetailActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_delete_testresult);
		dialog.setCanceledOnTouchOutside(false);
		
		ViewGroup layout = dialog.findViewById(R.id.dialog_delete_testresult);
		jobManager.SetFont(layout);
		
		m_btnNoRepeat = dialog.findViewById(R.id.btn_no_repeat);

		Button btnOk = dialog.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(v -> {
			if (m_strResultTypeId.equals("1"))
				m_strCurrentHWResultId = GetSideHWResultId(m_nDirection, true, mSelectedUserId, "OutClinic");
			else
				m_strCurrentHWResultId = GetSideHWResultId(m_nDirection, true, mSelectedUserId, "Checkup");

			if (m_strCurrentHWResultId.equals("")) {
				if (m_strResultTypeId.equals("1"))
					m_strCurrentHWResultId = GetSideHWResultId(-m_nDirection, true, mSelectedUserId, "OutClinic");
				else
					m_strCurrentHWResultId = GetSideHWResultId(-m_nDirection, true, mSelectedUserId, "Checkup");
			}
			
			// Deletes the record captured when the dialog opened, not the field, which now holds
			// the neighbour.
			dbManager.DeleteReceptionH(HWResultId);
			
			Toast.makeText(mHealthRecordsDetailActivity, getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();
			
			SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
			SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
			
			dialog.dismiss();
		});

		Button btnCancel = dialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	/**
	 * Copies each cursor row into a TestResultDetailListItemData, reading columns by name, and
	 * closes the cursor. An empty cursor leaves isAfterLast true after moveToFirst, so an empty
	 * list is returned.
	 */
	private ArrayList<TestResultDetailListItemData> GetTestResult(String HWResultId, Integer selectedUserId) {
		ArrayList<TestResultDetailListItemData> listData = new ArrayList<>();

		Cursor testResultList;
		if (m_strResultTypeId.equals("1")) {
			testResultList = dbManager.getInfoTestResult(HWResultId, selectedUserId.intValue(), "OutClinic");
		} else {
			testResultList = dbManager.getInfoTestResult(HWResultId, selectedUserId.intValue(), "Checkup");
		}
		testResultList.moveToFirst();

		while (!testResultList.isAfterLast()) {
			String strReceptionHId = testResultList.getString(testResultList.getColumnIndex("ReceptionHId"));
			String strLibraryCode = testResultList.getString(testResultList.getColumnIndex("LibraryCode"));
			String strEDICode = testResultList.getString(testResultList.getColumnIndex("EDICode"));
			String strTestName = testResultList.getString(testResultList.getColumnIndex("TestName"));
			String strUnit = testResultList.getString(testResultList.getColumnIndex("Unit"));
			String strResultData = testResultList.getString(testResultList.getColumnIndex("ResultData"));
			String strDecision = testResultList.getString(testResultList.getColumnIndex("Decision"));
			String strTestReference = testResultList.getString(testResultList.getColumnIndex("TestReference"));

			TestResultDetailListItemData dataTestResult = new TestResultDetailListItemData(
					strReceptionHId, strLibraryCode, strEDICode, strTestName, strUnit, strResultData, strDecision, strTestReference);
			listData.add(dataTestResult);

			testResultList.moveToNext();
		}
		if (!testResultList.isClosed()) {
			testResultList.close();
		}

		return listData;
	}

	/**
	 * Builds a new adapter for each call and attaches a new SwipeGestureListener, so the
	 * listener's zoom and drag counters start again from zero.
	 */
	private void SetTestResult(String HWResultId, Integer selectedUserId) {
		TestResultDetailListViewAdapter listViewAdapterTestResult = new TestResultDetailListViewAdapter(this, GetTestResult(HWResultId, selectedUserId));
		m_lvTestResult.setAdapter(listViewAdapterTestResult);

		SwipeGestureListener swipeGestureListener = new SwipeGestureListener(this);
		m_lvTestResult.setOnTouchListener(swipeGestureListener);
	}

	/**
	 * An empty id only switches to the empty layout. Otherwise the date header and neighbour
	 * labels come from the record's hospital-info row. If that query returns no rows, the header
	 * and the QR buttons keep what they showed before.
	 */
	private void SetReceptionInfo(String HWResultId, Integer selectedUserId) {

		String strReceptionHDate = "", strYear = "", strMonth = "", strDay = "";
		String strRequestHospital, strReportKey, strTestDate, strQRReportPath;

		if (HWResultId.equals("")) {
			// Called in both branches for its visibility side effect; the return value is not
			// needed here.
			isNullTestResult(HWResultId);
		} else {
			isNullTestResult(HWResultId);
			
			Cursor reception;
			if (m_strResultTypeId.equals("1")) {
				reception = dbManager.getReceptionHHospitalInfo(HWResultId, selectedUserId, "OutClinic");
			} else {
				reception = dbManager.getReceptionHHospitalInfo(HWResultId, selectedUserId, "Checkup");
			}
			reception.moveToFirst();
			
			if (reception.getCount() == 0) {
				if (!reception.isClosed()) {
					reception.close();
				}
			} else {
				strReceptionHDate = reception.getString(reception.getColumnIndex("ReceptionHDate"));

				// A dashed "yyyy-MM-dd" value splits into three parts. An undashed "yyyyMMdd"
				// value gives one part, which is sliced at fixed positions instead.
				String[] separatedDate = strReceptionHDate.split("-");
				if (separatedDate.length == 0) {
					strYear = "";
					strMonth = "";
					strDay = "";
				} else if (separatedDate.length == 1) {
					strYear = strReceptionHDate.substring(0, 4);
					strMonth = strReceptionHDate.substring(4, 6);
					strDay = strReceptionHDate.substring(6, 8);
				} else if (separatedDate.length > 1) {
					strYear = separatedDate[0];
					strMonth = separatedDate[1];
					strDay = separatedDate[2];
				}
				
				// The month goes through Integer.valueOf to drop a leading zero, so "05" is shown
				// as 5; the day is kept as text.
				m_tvHealthRecordSelected.setText(String.format(getString(R.string.format_date_month_day_dot), Integer.valueOf(strMonth), strDay));
				tvHealthRecordYear.setText(strYear);
				tvHealthRecordDay.setText(DataUtil.GetDayOfWeek(Integer.valueOf(strYear), Integer.valueOf(strMonth), Integer.valueOf(strDay)));

				// Passes the same dashed date along so the neighbour walk can fall back to it.
				SetSideReceptionInfo(reception.getString(reception.getColumnIndex("ReceptionHDate")), HWResultId, selectedUserId);

				if (!reception.isClosed()) {
					reception.close();
				}
				
				// A null cursor leaves the QR buttons unchanged; an empty one shows only the scan
				// button.
				Cursor QRReport = dbManager.getQRReport(HWResultId);
				if (QRReport != null) {
					QRReport.moveToFirst();
	
					if (QRReport.getCount() == 0) {
						m_btnQRScan.setVisibility(View.VISIBLE);
						m_btnQROk.setVisibility(View.GONE);
						m_btnQRDelete.setVisibility(View.GONE);
					} else {
						// With a report row present, open and delete replace scan, and the row is
						// cached for their handlers.
						m_btnQRScan.setVisibility(View.GONE);
						m_btnQROk.setVisibility(View.VISIBLE);
						m_btnQRDelete.setVisibility(View.VISIBLE);

						strTestDate = QRReport.getString(QRReport.getColumnIndex("TestDate"));
						strRequestHospital = QRReport.getString(QRReport.getColumnIndex("RequestHospital"));
						strReportKey = QRReport.getString(QRReport.getColumnIndex("ReportKey"));
						strQRReportPath = QRReport.getString(QRReport.getColumnIndex("QRReportPath"));

						m_dataQRReport = new QRReportListItemData(strTestDate, strRequestHospital, strReportKey, strQRReportPath, "");
					}
					
					if (!QRReport.isClosed()) {
						QRReport.close();
					}
				}
			}
		}
	}

	/**
	 * Walks all of the user's records in cursor order to find HWResultId. The "next" label takes
	 * the date of the row before the match and the "prev" label the row after it. For rows A, B, C
	 * with B current, next shows A's date and prev shows C's. When the match is the first row,
	 * "next" is blank; when it is the last, "prev" is blank.
	 */
	private void SetSideReceptionInfo(String strReceptionDate, String HWResultId, Integer selectedUserId) {

		Cursor reception;
		if (m_strResultTypeId.equals("1")) {
			reception = dbManager.getReceptionH(selectedUserId, "OutClinic");
		} else {
			reception = dbManager.getReceptionH(selectedUserId, "Checkup");
		}
		reception.moveToFirst();

		String strCurrentReceptionDate = "";
		while (!reception.isAfterLast()) {
			String strHWResultId = reception.getString(reception.getColumnIndex("HWResultId"));

			if (strHWResultId.equals(HWResultId)) {
				if (!reception.isFirst()) {
					// If the row before the match had an empty date, the record's own date is
					// shown instead.
					if (strCurrentReceptionDate.equals("")) {
						strCurrentReceptionDate = strReceptionDate;
					}
					
					String[] separatedDate = strCurrentReceptionDate.split("-");
					// Dates here must contain dashes: index 1 is the month and index 2 the day,
					// both kept as text.
					m_tvHealthRecordNext.setText(String.format(getString(R.string.format_date_month_day_str_dot), separatedDate[1], separatedDate[2]));
				} else {
					m_tvHealthRecordNext.setText("");
				}

				reception.moveToNext();

				if (!reception.isAfterLast()) {
					strReceptionDate = reception.getString(reception.getColumnIndex("ReceptionHDate"));
					
					String[] separatedDate = strReceptionDate.split("-");
					m_tvHealthRecordPrev.setText(String.format(getString(R.string.format_date_month_day_str_dot), separatedDate[1], separatedDate[2]));
				} else {
					m_tvHealthRecordPrev.setText("");
				}
				
				// The tab image depends only on which of the two labels is blank.
				setResultTabBackground(m_tvHealthRecordNext.getText().toString(), m_tvHealthRecordPrev.getText().toString());
				
				break;
			}

			// Remembers this row's date so that, if the next row is the match, it becomes the
			// "next" label.
			strCurrentReceptionDate = reception.getString(reception.getColumnIndex("ReceptionHDate"));
			reception.moveToNext();
		}
		if (!reception.isClosed()) {
			reception.close();
		}
	}

	/**
	 * Swaps the record layout and the empty layout, and returns true when the id is empty.
	 */
	private boolean isNullTestResult(String HWResultId) {
		boolean bNone = false;
		if (HWResultId.equals("")) {
			m_layoutHealthRecord.setVisibility(View.GONE);
			m_layoutHealthRecordNone.setVisibility(View.VISIBLE);
			bNone = true;
		} else {
			m_layoutHealthRecord.setVisibility(View.VISIBLE);
			m_layoutHealthRecordNone.setVisibility(View.GONE);
		}
		return bNone;
	}
	
	/**
	 * Closes the side menu by toggling it through the same ShowSiteMenu call that opens it.
	 */
	public void selectCloseButton(View v) {
		root.ShowSiteMenu();
	}
	
	public void selectSettingsButton(View v) {
		Intent siteMenuIntent = new Intent(mHealthRecordsDetailActivity, SiteMenuSettingsActivity.class);
		startActivity(siteMenuIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	/**
	 * The tapped item's tag string tells JobManager which menu entry to act on.
	 */
	public void selectSideMenuButton(View v) {
		jobManager.selectSideMenu(root, v.getTag().toString(), mHealthRecordsDetailActivity, false, dbManager);
	}
	
	/**
	 * Four cases: both labels blank gives the tab with no sides; only the first blank gives no
	 * left; only the second blank gives no right; neither blank gives the full tab.
	 */
	private void setResultTabBackground(String prevDate, String nextDate) {
		if (prevDate.equals("") && nextDate.equals("")) {
			m_ivHealthRecordDate.setBackgroundResource(R.drawable.img_result_tab_noside);
		} else if (prevDate.equals("") && !nextDate.equals("")) {
			m_ivHealthRecordDate.setBackgroundResource(R.drawable.img_result_tab_noleft);
		} else if (!prevDate.equals("") && nextDate.equals("")) {
			m_ivHealthRecordDate.setBackgroundResource(R.drawable.img_result_tab_noright);
		} else {
			m_ivHealthRecordDate.setBackgroundResource(R.drawable.img_result_tab);
		}
	}
	
	/**
	 * The account switcher appears only when more than one user exists. The main or sub layout is
	 * chosen by comparing the selected id to the main user id. The name of the matching row goes
	 * into the main or sub label according to its IsMainAccount column. With one user or none,
	 * both layouts are hidden.
	 */
	private void setUserInfo() {
		Cursor userList = dbManager.GetUserInformation();
		userList.moveToFirst();
		
		if (userList.getCount() > 1) {
			if (mSelectedUserId == dbManager.getUserIdMain()) {
				m_layoutMainAccount.setVisibility(View.VISIBLE);
				m_layoutSubAccount.setVisibility(View.GONE);
			} else {
				m_layoutMainAccount.setVisibility(View.GONE);
				m_layoutSubAccount.setVisibility(View.VISIBLE);
			}
			
			while(!userList.isAfterLast()) {
				if (mSelectedUserId == userList.getInt(userList.getColumnIndex("UserId"))) {
					if (userList.getInt(userList.getColumnIndex("IsMainAccount")) == 1) {
						m_tvMainAccount.setText(userList.getString(userList.getColumnIndex("Name")));
					} else {
						m_tvSubAccount.setText(userList.getString(userList.getColumnIndex("Name")));
					}
					
					break;
				}
				
				userList.moveToNext();
			}
		} else {
			m_layoutMainAccount.setVisibility(View.GONE);
			m_layoutSubAccount.setVisibility(View.GONE);
		}
		if (!userList.isClosed()) {
			userList.close();
		}
	}

	/**
	 * getUriForFile needs the file to sit under a path configured for the "<package>.provider"
	 * authority, or it throws IllegalArgumentException. From Android N the content URI is sent
	 * with a read grant; older versions receive a plain file URI. Either way the file is opened as
	 * "application/pdf".
	 */
	private void OpenCheckupReport(String strPath) {
		ContextWrapper contextWrapper = new ContextWrapper(this);
		File file = new File(strPath);

		Uri intentUri = FileProvider.getUriForFile(mHealthRecordsDetailActivity,
				mHealthRecordsDetailActivity.getPackageName() + ".provider",
				file);

		Intent viewPdfIntent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //누가 이상
			viewPdfIntent.setDataAndType(intentUri, "application/pdf");
			viewPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //읽기권한
			viewPdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			viewPdfIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
			viewPdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewPdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// implicit intent, so android lets the user choose which application opens the pdf
		startActivity(viewPdfIntent);
	}
	
	/**
	 * Creates a new dialog on each tap. Picking an account dismisses it and applies the choice
	 * through setSelectedUserInfo.
	 */
	private void showAccountSelectDialog() {
		mAccountSelectDialog = new AccountSelectDialog(this, android.R.style.Theme_Translucent_NoTitleBar
				, addButtonListener, cancelButtonListener, false);
		mAccountSelectDialog.setCancelable(true);
		mAccountSelectDialog.setCanceledOnTouchOutside(false);
		mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAccountSelectDialog.setSelectedClickListener(data -> {
            mAccountSelectDialog.dismiss();
            setSelectedUserInfo(data);
        });
		mAccountSelectDialog.show();
	}

	/**
	 * These lambdas read mAccountSelectDialog when clicked, so they act on the dialog shown most
	 * recently.
	 */
	private final View.OnClickListener addButtonListener = view -> {
        mAccountSelectDialog.dismiss();
        // Adding an account leaves this screen for family selection; the new account is not
        // applied here.
        startActivity(new Intent(Menu02HealthRecordsDetailActivity.this, UserAccountFamilySelectionActivity.class));
    };

	private final View.OnClickListener cancelButtonListener = view -> mAccountSelectDialog.dismiss();
	
	/**
	 * Updates the account label, then shows the record the database returns for the chosen user
	 * and type. An empty id there shows the empty layout.
	 */
	private void setSelectedUserInfo(AccountSelectData data) {
		if (data.getIsMainAccount() == 1) {
			m_layoutMainAccount.setVisibility(View.VISIBLE);
			m_layoutSubAccount.setVisibility(View.GONE);
			m_tvMainAccount.setText(data.getUserName());
		} else {
			m_layoutMainAccount.setVisibility(View.GONE);
			m_layoutSubAccount.setVisibility(View.VISIBLE);
			m_tvSubAccount.setText(data.getUserName());
		}
		
		mSelectedUserId = data.getUserId();
		
		if (m_strResultTypeId.equals("1")) {
			m_strCurrentHWResultId = dbManager.getHWResultIdH(mSelectedUserId, "OutClinic");
		} else {
			m_strCurrentHWResultId = dbManager.getHWResultIdH(mSelectedUserId, "Checkup");
		}
		
		SetReceptionInfo(m_strCurrentHWResultId, mSelectedUserId);
		SetTestResult(m_strCurrentHWResultId, mSelectedUserId);
	}
	
	/**
	 * Attached to the test-result list. The GestureDetector handles flings, which change records,
	 * and double taps, which toggle zoom. onTouch itself handles pinch zoom and dragging of
	 * m_layoutTestResult while zoomed. pinchZoomMode is shared between both paths.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements
	View.OnTouchListener {
		/**
		 * In pixels: a fling needs more than 120 of horizontal travel, at most 250 of vertical
		 * drift, and a horizontal speed of at least 200 per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		private final GestureDetector gestureDetector;
		final Context context;
		private float history_dist = 100, currentScale = 1, distCurrent, firstTouchX = 0, firstTouchY = 0,
				totalDragDistanceX = 0, totalDragDistanceY = 0, diff_x, diff_y;
		private boolean pinchZoomMode = false;

		/**
		 * touchMode is DRAG_MODE only after a one-finger down while zoomed, ZOOM_MODE after a
		 * second finger, and NONE_MODE after any finger lifts.
		 */
		static final int NONE_MODE = 0, ZOOM_MODE = 1, DRAG_MODE = 2;
		private int touchMode;
		
		SwipeGestureListener(Context context) {
			this(context, null);
		}

		/**
		 * With no detector given, one is built around this listener so its onFling and onDoubleTap
		 * receive the gestures.
		 */
		SwipeGestureListener(Context context, GestureDetector gestureDetector) {

			if (gestureDetector == null)
				gestureDetector = new GestureDetector(context, this);

			this.context = context;
			this.gestureDetector = gestureDetector;
		}
		
		/**
		 * Ignored while zoomed, so panning never changes records. Otherwise a leftward fling moves
		 * direction 1 and a rightward one direction -1; for example, start x 400 and end x 250
		 * gives 150 > 120, so direction 1. Errors are only logged, and the method returns false so
		 * the list keeps the events.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (pinchZoomMode)
					return false;
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
					return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
					SelectReception(1, false, mSelectedUserId);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					SelectReception(-1, false, mSelectedUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// When zoomed, scroll, drag totals and scale are reset to 1 and zoom mode ends;
			// otherwise the result area jumps to 1.5x.
			if (pinchZoomMode == true) {
				currentScale = 1f;
				totalDragDistanceX = 0;
				totalDragDistanceY = 0;

				m_layoutTestResult.scrollTo(0, 0);
				m_layoutTestResult.setScaleX(currentScale);
				m_layoutTestResult.setScaleY(currentScale);
				// The pivot is the top-left corner, so scaling grows right and down and drag
				// offsets start from zero.
				m_layoutTestResult.setPivotX(0f);
				m_layoutTestResult.setPivotY(0f);
				
				pinchZoomMode = false;
			} else {
				currentScale = 1.5f;
				m_layoutTestResult.setScaleX(currentScale);
				m_layoutTestResult.setScaleY(currentScale);
				m_layoutTestResult.setPivotX(0f);
				m_layoutTestResult.setPivotY(0f);
				
				pinchZoomMode = true;
			}
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector sees every event before the manual pinch and drag handling below.
			gestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The drag start is recorded only when zoomed, so unzoomed touches leave the
				// list's own scrolling alone.
				if (pinchZoomMode == true) {
					touchMode = DRAG_MODE;
					firstTouchX = event.getX();
					firstTouchY = event.getY();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = ZOOM_MODE;
				// Stores the starting finger distance for scale ratios; fingers 300 apart in x and
				// 400 in y give 500.
				diff_y = event.getY(0) - event.getY(1);
				diff_x = event.getX(0) - event.getX(1);
				history_dist = (float) Math.sqrt(diff_x * diff_x + diff_y * diff_y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = NONE_MODE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Each move scrolls by the distance from the down point, as long as the running
				// total stays between 0 and width × calcScaleSize(scale) − width. At width 1000
				// and scale 1.5, calcScaleSize gives 1.36, so the limit is 360.
				if (touchMode == DRAG_MODE) {
					if (pinchZoomMode == true) {
						m_lvTestResult.requestDisallowInterceptTouchEvent(false);
						if ((totalDragDistanceX + (firstTouchX - event.getX()) >= 0)
								&& (totalDragDistanceX + (firstTouchX - event.getX()) < (m_layoutTestResult
										.getWidth() * calcScaleSize(m_layoutTestResult.getScaleX())) - m_layoutTestResult.getWidth())) {
							totalDragDistanceX += firstTouchX - event.getX();
							m_layoutTestResult.scrollBy((int) (firstTouchX - event.getX()), 0);
						} else {
							m_layoutTestResult.scrollBy(0, 0);
						}
						if ((totalDragDistanceY + (firstTouchY - event.getY()) >= 0)
								&& (totalDragDistanceY + (firstTouchY - event.getY()) < (m_layoutTestResult
										.getHeight() * calcScaleSize(m_layoutTestResult.getScaleY())) - m_layoutTestResult.getHeight())) {
							totalDragDistanceY += firstTouchY - event.getY();
							m_layoutTestResult.scrollBy(0, (int) (firstTouchY - event.getY()));
						} else {
							// At the vertical limit, the list asks its parents not to intercept
							// further touch events.
							m_lvTestResult.requestDisallowInterceptTouchEvent(true);
							m_layoutTestResult.scrollBy(0, 0);
						}
					}
				} else if (touchMode == ZOOM_MODE) {
					// The ratio of current to starting finger distance is applied as an offset to
					// the present scale, not as a multiplier. At scale 1.2, a ratio of 0.9 gives
					// 1.1 and a ratio of 1.2 gives 1.4.
					diff_y = event.getY(0) - event.getY(1);
					diff_x = event.getX(0) - event.getX(1);
					distCurrent = (float) Math.sqrt(diff_x * diff_x + diff_y * diff_y);
					currentScale = distCurrent / history_dist;

					if (m_layoutTestResult.getScaleX() >= 1) {
						if (currentScale < 1) {
							// Shrinking to 1 or below resets scroll, drag totals and scale to 1
							// and leaves zoom mode, as a double tap does.
							if (m_layoutTestResult.getScaleX() - (1 - currentScale) > 1) {
								currentScale = m_layoutTestResult.getScaleX()
										- (1 - currentScale);

								m_layoutTestResult.setScaleX(currentScale);
								m_layoutTestResult.setScaleY(currentScale);
								m_layoutTestResult.setPivotX(0f);
								m_layoutTestResult.setPivotY(0f);
							} else {
								currentScale = 1f;
								totalDragDistanceX = 0;
								totalDragDistanceY = 0;

								m_layoutTestResult.scrollTo(0, 0);
								m_layoutTestResult.setScaleX(currentScale);
								m_layoutTestResult.setScaleY(currentScale);
								m_layoutTestResult.setPivotX(0f);
								m_layoutTestResult.setPivotY(0f);

								pinchZoomMode = false;
							}
						} else {
							// Growth is applied only while the result stays at or under 1.5, so a
							// pinch past that keeps the last scale.
							if (m_layoutTestResult.getScaleX() + (currentScale - 1) <= 1.5f) {
								currentScale = m_layoutTestResult.getScaleX()
										+ (currentScale - 1);

								m_layoutTestResult.setScaleX(currentScale);
								m_layoutTestResult.setScaleY(currentScale);
								m_layoutTestResult.setPivotX(0f);
								m_layoutTestResult.setPivotY(0f);

								pinchZoomMode = true;
							}
						}
					}
				}
				break;
			}

			// Returning false lets the ListView also handle every touch, so its scrolling and
			// clicks keep working.
			return false;
		}
		
		/**
		 * Shrinks the scale used for drag limits in steps: [1, 1.1) is unchanged, [1.1, 1.2) loses
		 * 0.02, [1.2, 1.3) loses 0.05, [1.3, 1.4) loses 0.08, and anything else, including values
		 * below 1, loses 0.14.
		 */
		float calcScaleSize(float scaleSize) {
			if (scaleSize >= 1f && scaleSize < 1.1f)
				return scaleSize;
			else if (scaleSize >= 1.1f && scaleSize < 1.2f)
				return scaleSize - 0.02f;
			else if (scaleSize >= 1.2f && scaleSize < 1.3f)
				return scaleSize - 0.05f;
			else if (scaleSize >= 1.3f && scaleSize < 1.4f)
				return scaleSize - 0.08f;
			else
				return scaleSize - 0.14f;
		}
	}
}
