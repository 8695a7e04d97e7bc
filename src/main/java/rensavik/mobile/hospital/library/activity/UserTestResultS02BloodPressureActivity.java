/*
 * Shows and edits one day's morning and evening blood pressure readings, plus a memo, stored in
 * the common database, and hosts a two-tab pager of history fragments next to start and end date
 * labels. The selected day lives in mSelectedDate. setSelectedDateBloodPressureData loads that
 * day's row into the editors and keeps a baseline copy. Each editor's focus, Done and back-press
 * handlers compare its text with that baseline to raise mIsDataChanged and enable the save button.
 * Moving to another day (previous, next or picker) first offers to save unsaved edits under the
 * old day, then reloads; device readings, from intent extras or RefreshReceivedData, go through a
 * dialog that inserts the checked records.
 */
package rensavik.mobile.hospital.library.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureRecord;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomViewPager;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.control.BluetoothBloodPressureDataAdapter;
import rensavik.mobile.hospital.library.control.BluetoothBloodPressureDataDialog;
import rensavik.mobile.hospital.library.control.CustomEditText;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.S02BloodPressureData;

public class UserTestResultS02BloodPressureActivity extends AppCompatActivity {
	/**
	 * Instance used as the Context in listeners, dialogs, toasts and intents. It is set in
	 * onCreate and onResume, and onDestroy clears it only when it still refers to the instance
	 * being destroyed.
	 */
	public static UserTestResultS02BloodPressureActivity mS02BloodPressureActivity;
	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Opened when the instance is constructed. It holds the per-day S02 rows read and written
	 * here, and it also names the active hospital database that onCreate opens into dbManager.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	private DBManager dbManager;
	private FlyOutContainer root;
	private ApplicationContextProvider globalApplication;
	private TabLayout m_tabLayoutBloodPressure;
	private CustomViewPager m_viewPagerBloodPressure;
	
	private Date date;
	/**
	 * dateFormatDB is not built here but in setSelectedDateBloodPressureData, so every save,
	 * dialog message and reload that formats with it depends on the first load in onResume having
	 * run.
	 */
	private DateFormat dateFormatSelected, dateFormatSelectedDayOfWeek, dateFormatDB;
	private ImageView m_ivBloodPressureNextDate;
	/**
	 * Scratch date parts shared by all three date pickers. mMonth is 1-based, so each picker gets
	 * mMonth - 1 and each listener stores pm + 1 (January: Calendar gives 0, mMonth holds 1, the
	 * picker receives 0 again).
	 */
	private int mYear, mMonth, mDay;
	/**
	 * mDateFormat formats the start and end labels from four arguments (year, month, day, day of
	 * week); mDateFormatDB is the pattern of the date key stored in the database.
	 */
	private String mDateFormat, mDateFormatDB;
	private TextView m_tvBloodPressureDate, m_tvBloodPressureDayOfWeek, m_tvBloodPressureDateStart, m_tvBloodPressureDateEnd;
	private Button m_btnDataSave;
	
	/**
	 * Baseline for the selected day, as read from the database, or an empty record for that date
	 * when it has no row. Edits are judged against it, and it is replaced on every reload.
	 */
	private S02BloodPressureData mBloodPressureData;
	private CustomEditText m_edMorningSys, m_edMorningDia, m_edMorningPulse, m_edEveningSys, m_edEveningDia, m_edEveningPulse, m_edMemo;
	private ImageButton m_ibMorningSys, m_ibMorningDia, m_ibMorningPulse, m_ibEveningSys, m_ibEveningDia, m_ibEveningPulse;
	
	private BluetoothBloodPressureDataDialog mBluetoothBloodPressureDataDialog;
	
	/**
	 * Number of pager pages; it must not exceed the two titles in TabPagerAdapter.tabTitles, which
	 * getPageTitle indexes by position.
	 */
	private final int TAB_COUNT = 2;
	/**
	 * The day being edited. Only its date part matters, since every comparison and every database
	 * key formats it first.
	 */
	private Date mSelectedDate = new Date();
	/**
	 * Reused for day arithmetic and for setting picked dates; set(year, month, day) leaves its
	 * time-of-day fields as they were.
	 */
	private final Calendar mSelectedCalendar = Calendar.getInstance();
	/**
	 * True while the selected day lies before today, meaning the next-date arrow has been switched
	 * to its active image.
	 */
	private boolean mIsNextButtonState = false;
	/**
	 * Raised by compareBloodPressureValue when an editor differs from the baseline. It is lowered
	 * only by a save or a change of day, never by typing the old value back.
	 */
	private boolean mIsDataChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hospital database name comes from the common database, so dbCommonManager must
		// already be open, as its field initializer guarantees.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
		globalApplication = (ApplicationContextProvider)getApplication();

		// Static reference used as the Context for dialogs, toasts and intents inside listeners.
		// It points at the most recently created or resumed instance.
		mS02BloodPressureActivity = this;
		
		// Inflated by hand rather than by layout id so the root can be kept and cast to
		// FlyOutContainer, which opens the side menu through ShowSiteMenu.
		root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_user_test_result_blood_pressure, null);
		this.setContentView(root);
		
		ViewGroup activity_user_test_result_blood_pressure = findViewById(R.id.activity_user_test_result_blood_pressure);
		jobManager.SetFont(activity_user_test_result_blood_pressure);
		
		m_tabLayoutBloodPressure = findViewById(R.id.layout_tab_blood_pressure_history);
		m_viewPagerBloodPressure = findViewById(R.id.viewpager_blood_pressure_history);
		// Swiping is off, so pages change only through tab taps handled by the listener added
		// further down.
		m_viewPagerBloodPressure.setSwipePagingEnabled(false);

		m_edMorningSys = findViewById(R.id.ed_blood_pressure_morning_sys);
		m_edMorningDia = findViewById(R.id.ed_blood_pressure_morning_dia);
		m_edMorningPulse = findViewById(R.id.ed_blood_pressure_morning_pulse);
		m_edEveningSys = findViewById(R.id.ed_blood_pressure_evening_sys);
		m_edEveningDia = findViewById(R.id.ed_blood_pressure_evening_dia);
		m_edEveningPulse = findViewById(R.id.ed_blood_pressure_evening_pulse);
		m_edMemo = findViewById(R.id.ed_memo);
		m_ibMorningSys = findViewById(R.id.ib_blood_pressure_morning_sys);
		m_ibMorningDia = findViewById(R.id.ib_blood_pressure_morning_dia);
		m_ibMorningPulse = findViewById(R.id.ib_blood_pressure_morning_pulse);
		m_ibEveningSys = findViewById(R.id.ib_blood_pressure_evening_sys);
		m_ibEveningDia = findViewById(R.id.ib_blood_pressure_evening_dia);
		m_ibEveningPulse = findViewById(R.id.ib_blood_pressure_evening_pulse);
		m_btnDataSave = findViewById(R.id.btn_blood_pressure_date_save);
		// Starts disabled; compareBloodPressureValue enables it on the first detected change, and
		// every save or change of day disables it again.
		m_btnDataSave.setEnabled(false);

		// Blood pressure data edit text 뒤로가기 리스너
		m_edMorningSys.setOnBackPressListener(onBackPressMorningSysListener);
		m_edMorningDia.setOnBackPressListener(onBackPressMorningDiaListener);
		m_edMorningPulse.setOnBackPressListener(onBackPressMorningPulseListener);
		m_edEveningSys.setOnBackPressListener(onBackPressEveningSysListener);
		m_edEveningDia.setOnBackPressListener(onBackPressEveningDiaListener);
		m_edEveningPulse.setOnBackPressListener(onBackPressEveningPulseListener);
		m_edMemo.setOnBackPressListener(onBackPressMemoListener);
		
		// 날짜 영역 표시
		setBloodPressureDates();
		
		// Data Editor 텍스트 입력 이벤트
		setBloodPressureDataTableEvents();
		
		// Fly Out Menu 공통영역 클릭 이벤트 설정
		RelativeLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		// The on-screen back area and the hardware back key both go through backButtonProcess.
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonProcess();
			}
		});
		
		RelativeLayout layout_btn_menu = findViewById(R.id.layout_btn_menu);
		layout_btn_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is put away before the side menu slides in.
				hideKeyboard();
				root.ShowSiteMenu();
			}
		});
		
		RelativeLayout layout_btn_settings = findViewById(R.id.layout_btn_settings);
		// A new popup menu is built on every tap, with a themed context; its item listener returns
		// false, so the menu's default item handling still runs.
		layout_btn_settings.setOnClickListener(v -> {
			ContextThemeWrapper ctw = new ContextThemeWrapper(mS02BloodPressureActivity, R.style.PopupMenu);
			PopupMenu popupMenu = new PopupMenu(ctw, v, Gravity.CENTER_VERTICAL);
			getMenuInflater().inflate(R.menu.user_test_result_menu, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				Intent intent = null;
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemId = item.getItemId();
					if (itemId == R.id.menu_alarm) {
						intent = new Intent(mS02BloodPressureActivity, UserTestResultS02AlarmActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else if (itemId == R.id.menu_connect_device) {
						// The permission dialog's message is filled from string resources naming
						// the Bluetooth device connection.
						PermissionRequest permissionRequest =
							new PermissionRequest.Builder(mS02BloodPressureActivity)
								.setTitle(getString(R.string.dialog_permission_title))
								.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_bluetooth_device_connect_message), getString(R.string.permission_bluetooth_device_connect_title)))
								.create();
						// Location plus the three Bluetooth runtime permissions are requested
						// under one request code; the last argument shows the same refusal toast
						// that onRequestPermissionsResult uses.
						int permissionResult =
							permissionRequest
								.requestPermission(
									new String[]{
										ACCESS_FINE_LOCATION,
										BLUETOOTH_CONNECT, 
										BLUETOOTH_SCAN,
										BLUETOOTH_ADVERTISE,
									},
									Constants.DIALOG_PERMISSION_REQUEST_LOCATION,
									activity -> Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_bluetooth_device_connect_title)), Toast.LENGTH_SHORT).show());
						// A nonzero result opens the device list at once. For any other result
						// nothing opens here, and onRequestPermissionsResult, matched on the same
						// request code, opens the list once every permission comes back granted.
						if (permissionResult != 0) {
							intent = new Intent(mS02BloodPressureActivity, UserTestResultS02BluetoothListActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
						}
					}

					return false;
				}
			});
			Menu menu = popupMenu.getMenu();
			// SetFont is applied to each menu item separately, since the popup menu is not part of
			// the inflated layout handled in onCreate.
			for (int ii = 0; ii < menu.size(); ii++) {
				MenuItem item = menu.getItem(ii);
				jobManager.SetFont(item);
			}
			popupMenu.show();
		});
		
		m_btnDataSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when an edit was detected since the last load or save.
				if (mIsDataChanged) {
					// Checks whether the selected day already has a row. An existing row is
					// updated, otherwise one is inserted, in both cases with all seven editor
					// texts as they stand, empty ones included.
					Cursor c = dbCommonManager.getUserTestResultS02(dateFormatDB.format(mSelectedDate));
					c.moveToFirst();
					if (c.getCount() > 0) {
						dbCommonManager.updateUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
					}
					else {
						dbCommonManager.insertUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
					}
					// The cursor is closed after the write whichever branch ran.
					if (!c.isClosed()) {
						c.close();
					}
					// The flag is cleared before the reload, and the reload rebuilds the baseline
					// from the row just written, so the saved values count as unchanged
					// afterwards.
					mIsDataChanged = false;
					setSelectedDateBloodPressureData(mSelectedDate);
					Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_blood_pressure_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();
					m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS02BloodPressureActivity, R.color.gray_main_bg));
					m_btnDataSave.setEnabled(false);
					// Recreates the pager so the history tabs are built again after the write.
					setHistoryData();
					
				}
			}
		});
		
		// The pager is built the same way here and in setHistoryData: tab taps move the pager, and
		// page changes move the tab indicator.
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
		m_viewPagerBloodPressure.setAdapter(adapter);
		m_tabLayoutBloodPressure.setupWithViewPager(m_viewPagerBloodPressure);
		jobManager.SetFont(m_tabLayoutBloodPressure);
		m_viewPagerBloodPressure.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutBloodPressure));
		
		m_tabLayoutBloodPressure.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				m_viewPagerBloodPressure.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(TabLayout.Tab tab) {

			}

			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		
		// Applies the app-classification layout using the hospital database.
		jobManager.setAppClassificationLayout(mS02BloodPressureActivity,dbManager);
		
		// When started with a device reading (isS02DataReceived true), the single record under
		// "S02Record" is wrapped in a SparseArray keyed by its sequence number and shown in the
		// save dialog; a missing record makes requireNonNull throw.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("isS02DataReceived", false)) {
				BloodPressureRecord record = (BloodPressureRecord) getIntent().getExtras().getSerializable("S02Record");
				SparseArray<BloodPressureRecord> data = new SparseArray<>();
				data.put(Objects.requireNonNull(record).sequenceNumber, record);
				
				showBloodPressureDataDialog(data);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		@NonNull String[] permissions,
		@NonNull int[] grantResults) {
		// The SDK check guards Arrays.stream, which Android provides from API 24 (N); on older
		// devices the result is ignored.
		if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// An empty result array, which Android delivers when the request is interrupted,
			// counts as a refusal, as does a single denied permission among the four.
			if (grantResults.length <= 0 || Arrays.stream(grantResults).boxed().collect(Collectors.toList()).contains(PackageManager.PERMISSION_DENIED)) {
				Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_bluetooth_device_connect_title)), Toast.LENGTH_SHORT).show();
			} 
			else {
				// Every permission granted: the device list opens with the same bottom slide as
				// the direct path in the settings menu.
				Intent intent = new Intent(mS02BloodPressureActivity, UserTestResultS02BluetoothListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reasserts the static reference, since another instance may have replaced it while this
		// one was in the background.
		mS02BloodPressureActivity = this;
		
		// Paired with onActivityPaused in onPause.
		globalApplication.onActivityResumed();
		// Side Menu Version 설정
		jobManager.setSideMenuVersion(mS02BloodPressureActivity);
		// 사용자 정보 설정
		jobManager.setUserInformation(mS02BloodPressureActivity, dbManager);
		// 병원 전화번호 설정
		jobManager.setHospitalTelNumber(mS02BloodPressureActivity, dbManager);
		// 메신저 아이콘 상태 설정
		jobManager.setMessengerIconState(mS02BloodPressureActivity, dbManager);
		// 병원 분원 명 설정
		jobManager.setHospitalBranchName(mS02BloodPressureActivity, dbCommonManager);
		// 메뉴 Remote Config 설정
		jobManager.setSideMenuRemoteConfig(mS02BloodPressureActivity);
		
		// Reloads on resume while there are no unsaved edits, so data saved elsewhere, such as
		// device data saved from the dialog, shows in the editor.
		if (!mIsDataChanged) {
			// This first call after onCreate also builds dateFormatDB and mBloodPressureData,
			// which the save button, the dialogs and the editor listeners need.
			setSelectedDateBloodPressureData(mSelectedDate);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		globalApplication.onActivityPaused();
	}

	@Override
	protected void onDestroy() {
		// Clears the static only if it still points here, so a newer instance's reference survives
		// an older one's destruction.
		if (mS02BloodPressureActivity == this) {
			mS02BloodPressureActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		backButtonProcess();
	}
	
	private void backButtonProcess() {
		// When this is the task's only activity, finishing alone would leave the app, so
		// MainActivity is started with NEW_TASK and CLEAR_TOP before finishing.
		if (isTaskRoot()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else {
			finish();
		}
		// The left-slide transition is applied in both branches.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void setBloodPressureDates() {
		// All display patterns and the database key pattern come from string resources, so
		// changing those resources changes both what is shown and which key is read and written.
		String forPickerDateFormat = getString(R.string.format_date_year_month_day_for_picker_test_result_period);
		mDateFormat = getString(R.string.format_date_year_month_day_test_result_period);
		String dateFormat = getString(R.string.format_date_year_month_day_test_result_selected);
		String dateFormatDay = getString(R.string.format_date_day_of_week_test_result_selected);
		mDateFormatDB= getString(R.string.format_db_date);
		
		// 오늘 날짜 기준
		Calendar today = Calendar.getInstance();
		// Seeds the picker fields with today; mMonth holds the 1-based month.
		mYear = today.get(Calendar.YEAR);
		mMonth = today.get(Calendar.MONTH) + 1;
		mDay = today.get(Calendar.DAY_OF_MONTH);

		RelativeLayout layout_blood_pressure_date_previous = findViewById(R.id.layout_blood_pressure_date_previous); // 이전 날짜 표시 버튼
		RelativeLayout layout_blood_pressure_date_next = findViewById(R.id.layout_blood_pressure_date_next); // 다음 날짜 표시 버튼
		RelativeLayout layout_blood_pressure_selected_date_start = findViewById(R.id.layout_blood_pressure_selected_date_start);
		RelativeLayout layout_blood_pressure_selected_date_end = findViewById(R.id.layout_blood_pressure_selected_date_end);
		LinearLayout layout_blood_pressure_selected_date = findViewById(R.id.layout_blood_pressure_selected_date); // 날짜 입력 버튼

		m_ivBloodPressureNextDate = findViewById(R.id.iv_btn_blood_pressure_date_next); // 다음 날짜 표시 버튼 이미지
		
		m_tvBloodPressureDate = findViewById(R.id.tv_blood_pressure_selected_date); // 선택 날짜 표시 텍스트
		m_tvBloodPressureDayOfWeek = findViewById(R.id.tv_blood_pressure_selected_date_day_of_week);
		m_tvBloodPressureDateStart = findViewById(R.id.tv_blood_pressure_selected_date_start);
		m_tvBloodPressureDateEnd = findViewById(R.id.tv_blood_pressure_selected_date_end);
		
		DateFormat dateFormat2 = new SimpleDateFormat(forPickerDateFormat, Locale.getDefault());
		dateFormatSelected = new SimpleDateFormat(dateFormat, Locale.getDefault());
		dateFormatSelectedDayOfWeek = new SimpleDateFormat(dateFormatDay, Locale.getDefault());
		
		// Today is shown as a caption, and the second label then carries the full date instead of
		// the weekday; setNextDateBloodPressureData and setSelectedDatePickerBloodPressureData use
		// the same pairing when they land on today.
		m_tvBloodPressureDate.setText(getString(R.string.caption_test_result_history_date_today));
		m_tvBloodPressureDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mSelectedDate);
		// The history range starts seven days before the selected day and ends on it, eight
		// calendar days inclusive.
		calendar.add(Calendar.DAY_OF_MONTH, -(7));
		
		m_tvBloodPressureDateStart.setText(dateFormat2.format(calendar.getTime()));
		m_tvBloodPressureDateEnd.setText(dateFormat2.format(mSelectedDate));
		
		// 이전 날짜 표시 버튼
		layout_blood_pressure_date_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With unsaved edits, a dialog asks whether to save them under the current day
				// before moving back. OK saves and moves, Cancel moves and drops the edits, and
				// touches outside do not close it.
				if (mIsDataChanged) {
					Dialog dialog = new Dialog(mS02BloodPressureActivity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
					dialog.setCanceledOnTouchOutside(false);
					ViewGroup dialog_id = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
					jobManager.SetFont(dialog_id);
					
					TextView tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
					tv_dialog_msg.setText(String.format(getString(R.string.dialog_blood_pressure_information_modify), dateFormatDB.format(mSelectedDate)));
					
					Button btn_ok = dialog.findViewById(R.id.btn_ok);
					btn_ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The write must use mSelectedDate before
							// setPreviousDateBloodPressureData moves it back a day, so the save
							// has to stay ahead of the move.
							Cursor c = dbCommonManager.getUserTestResultS02(dateFormatDB.format(mSelectedDate));
							c.moveToFirst();
							if (c.getCount() > 0) {
								dbCommonManager.updateUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
							}
							else {
								dbCommonManager.insertUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
							}
							if (!c.isClosed()) {
								c.close();
							}
							Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_blood_pressure_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();
							setPreviousDateBloodPressureData();
							dialog.dismiss();
						}
					});
					
					Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							setPreviousDateBloodPressureData();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				else {
					setPreviousDateBloodPressureData();
				}
			}
		});
		
		// 다음 날짜 표시 버튼
		layout_blood_pressure_date_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Current time, captured on each tap and passed on, so the today check here and
				// the one in setNextDateBloodPressureData use the same instant.
				date = new Date();
				
				// The step happens only while the selected day, formatted without time, differs
				// from today, so the selected day can never move past today.
				if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(date)) != 0) {
					if (mIsDataChanged) {
						Dialog dialog = new Dialog(mS02BloodPressureActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
						dialog.setCanceledOnTouchOutside(false);
						ViewGroup dialog_id = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
						jobManager.SetFont(dialog_id);
						
						TextView tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
						tv_dialog_msg.setText(String.format(getString(R.string.dialog_blood_pressure_information_modify), dateFormatDB.format(mSelectedDate)));
						
						Button btn_ok = dialog.findViewById(R.id.btn_ok);
						btn_ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// As with the previous-day dialog, the save targets the old day
								// before setNextDateBloodPressureData advances it.
								Cursor c = dbCommonManager.getUserTestResultS02(dateFormatDB.format(mSelectedDate));
								c.moveToFirst();
								if (c.getCount() > 0) {
									dbCommonManager.updateUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
								}
								else {
									dbCommonManager.insertUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
								}
								if (!c.isClosed()) {
									c.close();
								}
								Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_blood_pressure_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();
								setNextDateBloodPressureData(date);
								dialog.dismiss();
							}
						});
						
						Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								setNextDateBloodPressureData(date);
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					else {
						setNextDateBloodPressureData(date);
					}
				}
			}
		});
		
		layout_blood_pressure_selected_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens on the seeded or last parsed date; the maximum keeps future days out.
				DatePickerDialog datePickerDialog = new DatePickerDialog(mS02BloodPressureActivity, selectedDateSetListener, mYear, mMonth - 1, mDay);
				datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
				datePickerDialog.show();
			}
		});
		
		layout_blood_pressure_selected_date_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				// The start label is parsed by position: a four-digit year at 0–3, a two-digit
				// month at 5–6 and a two-digit day at 8–9. The picker pattern used in
				// setBloodPressureDates and mDateFormat must both keep that layout, or substring
				// or Integer.valueOf throws.
				mYear = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(0, 4));
				mMonth = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(5, 7));
				mDay = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(8, 10));
				
				calendar.set(mYear, mMonth - 1, mDay);

				// 종료 날짜를 최대 선택 날짜로 사용
				Calendar maximumCalendar = Calendar.getInstance();
				// The end label becomes the latest date the start picker offers, so the start can
				// never pass the end.
				maximumCalendar.set(
					Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(0, 4)),
					Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(5, 7)) - 1,
					Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(8, 10)));
				
				DatePickerDialog datePickerDialog = new DatePickerDialog(mS02BloodPressureActivity, startDateSetListener, mYear, mMonth - 1, mDay);
				datePickerDialog.getDatePicker().setMaxDate(maximumCalendar.getTime().getTime());
				datePickerDialog.show();
			}
		});
		
		layout_blood_pressure_selected_date_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar minimumCalendar = Calendar.getInstance();
				// The start label is read into the shared fields only to build the minimum; they
				// are then overwritten with the end date, on which the picker opens.
				mYear = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(0, 4));
				mMonth = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(5, 7));
				mDay = Integer.valueOf(m_tvBloodPressureDateStart.getText().toString().substring(8, 10));
				
				minimumCalendar.set(mYear, mMonth - 1, mDay);
				
				Calendar calendar = Calendar.getInstance();
				mYear = Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(0, 4));
				mMonth = Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(5, 7));
				mDay = Integer.valueOf(m_tvBloodPressureDateEnd.getText().toString().substring(8, 10));
				
				calendar.set(mYear, mMonth - 1, mDay);
				
				DatePickerDialog datePickerDialog = new DatePickerDialog(mS02BloodPressureActivity, endDateSetListener, mYear, mMonth - 1, mDay);
				// Bounded below by the current start and above by today, so the end stays between
				// them.
				datePickerDialog.getDatePicker().setMinDate(minimumCalendar.getTime().getTime());
				datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
				datePickerDialog.show();
			}
		});
	}
	
	/**
	 * Wires the six reading editors alike: a TextWatcher shows each clear button only while its
	 * field has text, the Done action and loss of focus compare the text with the baseline, and
	 * the clear button empties the field and compares at once. The memo has no clear button and
	 * compares on focus changes only.
	 */
	private void setBloodPressureDataTableEvents() {
		// ED 텍스트 변화에 따른 X버튼 변화
		m_edMorningSys.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs for every text change, including the setText calls made when a day loads,
				// so button visibility always follows the loaded values.
				if(!s.toString().equals("")) {
					m_ibMorningSys.setVisibility(View.VISIBLE);
				}
				else {
					m_ibMorningSys.setVisibility(View.GONE);
				}
			}
		});
		m_edMorningSys.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done compares, drops focus and hides the keyboard; returning false lets the
				// editor's default Done handling run too.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edMorningSys.getText()).toString(), mBloodPressureData.getMorningSys());
					m_edMorningSys.clearFocus();
					hideKeyboard(m_edMorningSys);
				}
				return false;
			}
		});
		m_edMorningSys.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					compareBloodPressureValue(Objects.requireNonNull(m_edMorningSys.getText()).toString(), mBloodPressureData.getMorningSys());
				}
			}
		});
		m_ibMorningSys.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing counts as a change whenever the baseline value is not an empty string.
				m_edMorningSys.setText("");
				m_ibMorningSys.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edMorningSys.getText()).toString(), mBloodPressureData.getMorningSys());
			}
		});
		
		m_edMorningDia.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")) {
					m_ibMorningDia.setVisibility(View.VISIBLE);
				}
				else {
					m_ibMorningDia.setVisibility(View.GONE);
				}
			}
		});
		m_edMorningDia.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edMorningDia.getText()).toString(), mBloodPressureData.getMorningDia());
					m_edMorningDia.clearFocus();
					hideKeyboard(m_edMorningDia);
				}
				return false;
			}
		});
		m_edMorningDia.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					compareBloodPressureValue(Objects.requireNonNull(m_edMorningDia.getText()).toString(), mBloodPressureData.getMorningDia());
				}
			}
		});
		m_ibMorningDia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_edMorningDia.setText("");
				m_ibMorningDia.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edMorningDia.getText()).toString(), mBloodPressureData.getMorningDia());
			}
		});
		
		m_edMorningPulse.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")) {
					m_ibMorningPulse.setVisibility(View.VISIBLE);
				}
				else {
					m_ibMorningPulse.setVisibility(View.GONE);
				}
			}
		});
		m_edMorningPulse.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edMorningPulse.getText()).toString(), mBloodPressureData.getMorningPulse());
					m_edMorningPulse.clearFocus();
					hideKeyboard(m_edMorningPulse);
				}
				return false;
			}
		});
		m_edMorningPulse.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike the two fields above, this compare runs on gaining focus as well as on
				// losing it; on gaining focus it only raises the flag if the text already differs.
				compareBloodPressureValue(Objects.requireNonNull(m_edMorningPulse.getText()).toString(), mBloodPressureData.getMorningPulse());
			}
		});
		m_ibMorningPulse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_edMorningPulse.setText("");
				m_ibMorningPulse.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edMorningPulse.getText()).toString(), mBloodPressureData.getMorningPulse());
			}
		});
		
		m_edEveningSys.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")) {
					m_ibEveningSys.setVisibility(View.VISIBLE);
				}
				else {
					m_ibEveningSys.setVisibility(View.GONE);
				}
			}
		});
		m_edEveningSys.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edEveningSys.getText()).toString(), mBloodPressureData.getEveningSys());
					m_edEveningSys.clearFocus();
					hideKeyboard(m_edEveningSys);
				}
				return false;
			}
		});
		m_edEveningSys.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningSys.getText()).toString(), mBloodPressureData.getEveningSys());
			}
		});
		m_ibEveningSys.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_edEveningSys.setText("");
				m_ibEveningSys.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningSys.getText()).toString(), mBloodPressureData.getEveningSys());
			}
		});
		
		m_edEveningDia.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")) {
					m_ibEveningDia.setVisibility(View.VISIBLE);
				}
				else {
					m_ibEveningDia.setVisibility(View.GONE);
				}
			}
		});
		m_edEveningDia.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edEveningDia.getText()).toString(), mBloodPressureData.getEveningDia());
					m_edEveningDia.clearFocus();
					hideKeyboard(m_edEveningDia);
				}
				return false;
			}
		});
		m_edEveningDia.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningDia.getText()).toString(), mBloodPressureData.getEveningDia());
			}
		});
		m_ibEveningDia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_edEveningDia.setText("");
				m_ibEveningDia.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningDia.getText()).toString(), mBloodPressureData.getEveningDia());
			}
		});
		
		m_edEveningPulse.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")) {
					m_ibEveningPulse.setVisibility(View.VISIBLE);
				}
				else {
					m_ibEveningPulse.setVisibility(View.GONE);
				}
			}
		});
		m_edEveningPulse.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					compareBloodPressureValue(Objects.requireNonNull(m_edEveningPulse.getText()).toString(), mBloodPressureData.getEveningPulse());
					m_edEveningPulse.clearFocus();
					hideKeyboard(m_edEveningPulse);
				}
				return false;
			}
		});
		m_edEveningPulse.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningPulse.getText()).toString(), mBloodPressureData.getEveningPulse());
			}
		});
		m_ibEveningPulse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_edEveningPulse.setText("");
				m_ibEveningPulse.setVisibility(View.GONE);
				compareBloodPressureValue(Objects.requireNonNull(m_edEveningPulse.getText()).toString(), mBloodPressureData.getEveningPulse());
			}
		});
		
		// The memo compares on every focus change and through its back-press listener.
		m_edMemo.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				compareBloodPressureValue(Objects.requireNonNull(m_edMemo.getText()).toString(), mBloodPressureData.getMemo());
			}
		});
	}
	
	/**
	 * Loads the row for selectedDate by its database-formatted date and fills both the baseline
	 * and all seven editors; with no row it builds an empty record for that date and fills the
	 * editors from its getters. It also rebuilds dateFormatDB. It does not touch mIsDataChanged or
	 * the save button, so callers reset those.
	 */
	private void setSelectedDateBloodPressureData(Date selectedDate) {
		dateFormatDB = new SimpleDateFormat(mDateFormatDB, Locale.getDefault());
		Cursor c = dbCommonManager.getUserTestResultS02(dateFormatDB.format(selectedDate));
		c.moveToFirst();
		if (c.getCount() > 0) {
			mBloodPressureData = new S02BloodPressureData(
				c.getString(c.getColumnIndex("S02Date")),
				c.getString(c.getColumnIndex("S02MorningSys")),
				c.getString(c.getColumnIndex("S02MorningDia")),
				c.getString(c.getColumnIndex("S02MorningPulse")),
				c.getString(c.getColumnIndex("S02EveningSys")),
				c.getString(c.getColumnIndex("S02EveningDia")),
				c.getString(c.getColumnIndex("S02EveningPulse")),
				c.getString(c.getColumnIndex("S02Memo"))
			);
			
			// Editors are filled from the same columns as the baseline, so right after a load
			// every comparison sees no change.
			m_edMorningSys.setText(c.getString(c.getColumnIndex("S02MorningSys")));
			m_edMorningDia.setText(c.getString(c.getColumnIndex("S02MorningDia")));
			m_edMorningPulse.setText(c.getString(c.getColumnIndex("S02MorningPulse")));
			m_edEveningSys.setText(c.getString(c.getColumnIndex("S02EveningSys")));
			m_edEveningDia.setText(c.getString(c.getColumnIndex("S02EveningDia")));
			m_edEveningPulse.setText(c.getString(c.getColumnIndex("S02EveningPulse")));
			m_edMemo.setText(c.getString(c.getColumnIndex("S02Memo")));
		}
		else {
			mBloodPressureData = new S02BloodPressureData(dateFormatDB.format(selectedDate));
			
			m_edMorningSys.setText(mBloodPressureData.getMorningSys());
			m_edMorningDia.setText(mBloodPressureData.getMorningDia());
			m_edMorningPulse.setText(mBloodPressureData.getMorningPulse());
			m_edEveningSys.setText(mBloodPressureData.getEveningSys());
			m_edEveningDia.setText(mBloodPressureData.getEveningDia());
			m_edEveningPulse.setText(mBloodPressureData.getEveningPulse());
			m_edMemo.setText(mBloodPressureData.getMemo());
		}
		// The cursor is closed in both cases before returning.
		if (!c.isClosed()) {
			c.close();
		}
	}
	
	/**
	 * Compares one editor's text with its baseline value and, on the first difference, sets
	 * mIsDataChanged and turns the save button on with the active color. Equal text does nothing,
	 * so the flag and button are never lowered here. Example: baseline "120", text "125" raises
	 * the flag; editing back to "120" leaves it raised.
	 */
	private void compareBloodPressureValue(String changedValue, String defaultValue) {
		if (!changedValue.equals(defaultValue)) {
			if (!mIsDataChanged) {
				mIsDataChanged = true;
				m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS02BloodPressureActivity, R.color.turquoise_main));
				m_btnDataSave.setEnabled(true);
			}
		}
	}
	
	/**
	 * Moves one day back. On the first step back from today it swaps the next-date arrow to its
	 * active image (rotated 180) and sets mIsNextButtonState, so later steps skip the swap. Then
	 * it shows the date and weekday, clears the change flag, reloads the day and disables the save
	 * button.
	 */
	private void setPreviousDateBloodPressureData() {
		if (!mIsNextButtonState) {
			mIsNextButtonState = true;
			m_ivBloodPressureNextDate.setBackgroundResource(R.drawable.btn_common_arrow_left);
			m_ivBloodPressureNextDate.setRotation(180);
		}
		
		// Calendar arithmetic rolls months and years, so stepping back from the first of a month
		// gives the last day of the previous month.
		mSelectedCalendar.setTime(mSelectedDate);
		mSelectedCalendar.add(Calendar.DATE, -1);
		mSelectedDate = mSelectedCalendar.getTime();
		
		m_tvBloodPressureDate.setText(dateFormatSelected.format(mSelectedDate));
		m_tvBloodPressureDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));
		
		mIsDataChanged = false;
		setSelectedDateBloodPressureData(mSelectedDate);
		m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS02BloodPressureActivity, R.color.gray_main_bg));
		m_btnDataSave.setEnabled(false);
	}
	
	/**
	 * Moves one day forward. When the new day equals nowDate's day, formatted without time, it
	 * restores the arrow to its resting image and shows the today caption with the date; otherwise
	 * it shows the date and weekday. The caller only calls it while the selected day is before
	 * today.
	 */
	private void setNextDateBloodPressureData(Date nowDate) {
		mSelectedCalendar.setTime(mSelectedDate);
		mSelectedCalendar.add(Calendar.DATE, +1);
		mSelectedDate = mSelectedCalendar.getTime();
		
		if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(nowDate)) == 0) {
			mIsNextButtonState = false;
			m_ivBloodPressureNextDate.setBackgroundResource(R.drawable.btn_common_arrow_right);
			m_ivBloodPressureNextDate.setRotation(0);
			
			m_tvBloodPressureDate.setText(getString(R.string.caption_test_result_history_date_today));
			m_tvBloodPressureDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));
		}
		else {
			m_tvBloodPressureDate.setText(dateFormatSelected.format(mSelectedDate));
			m_tvBloodPressureDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));
		}
		
		mIsDataChanged = false;
		setSelectedDateBloodPressureData(mSelectedDate);
		m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS02BloodPressureActivity, R.color.gray_main_bg));
		m_btnDataSave.setEnabled(false);
	}
	
	/**
	 * Called after mSelectedDate has already been set to the picked day, with selectedDate holding
	 * the current time, so the first branch means the picked day is today; the second shows the
	 * active arrow and the weekday.
	 */
	private void setSelectedDatePickerBloodPressureData(Date selectedDate) {
		if (dateFormatSelected.format(mSelectedDate).compareTo(dateFormatSelected.format(selectedDate)) == 0) {
			mIsNextButtonState = false;
			m_ivBloodPressureNextDate.setBackgroundResource(R.drawable.btn_common_arrow_right);
			m_ivBloodPressureNextDate.setRotation(0);

			m_tvBloodPressureDate.setText(getString(R.string.caption_test_result_history_date_today));
			m_tvBloodPressureDayOfWeek.setText(dateFormatSelected.format(mSelectedDate));
		}
		else {
			m_ivBloodPressureNextDate.setBackgroundResource(R.drawable.btn_common_arrow_left);
			m_ivBloodPressureNextDate.setRotation(180);

			m_tvBloodPressureDate.setText(dateFormatSelected.format(mSelectedDate));
			m_tvBloodPressureDayOfWeek.setText(dateFormatSelectedDayOfWeek.format(mSelectedDate));
		}
		
		mIsDataChanged = false;
		setSelectedDateBloodPressureData(mSelectedDate);
		m_btnDataSave.setBackgroundColor(ContextCompat.getColor(mS02BloodPressureActivity, R.color.gray_main_bg));
		m_btnDataSave.setEnabled(false);
	}
	
	/**
	 * Toggles the soft keyboard only while an input is accepting text, so a tap with no active
	 * input does not open it.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (Objects.requireNonNull(inputMethodManager).isAcceptingText()) {
			inputMethodManager.toggleSoftInput(0,0);
		}
	}

	/**
	 * Hides the keyboard tied to the given view's window, used after Done in each editor.
	 */
	private void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Objects.requireNonNull(inputManager).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// Fly Out 관련
	public void selectCloseButton(View view) {
		root.ShowSiteMenu();
	}

	public void selectSettingsButton(View view) {
		Intent intent = new Intent(mS02BloodPressureActivity, SiteMenuSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void selectSideMenuButton(View view) {
		// Passes the tapped view's tag as the menu key, so each side-menu view must carry a tag.
		jobManager.selectSideMenu(root, view.getTag().toString(), mS02BloodPressureActivity, false, dbManager);
	}

	/**
	 * Supplies two pages, both UserTestResultS02BloodPressureFragment, told apart by the
	 * "tabPosition" argument: 0 under the graph title, 1 under the table title. As a
	 * FragmentStatePagerAdapter it creates fragments on demand, and setHistoryData installs a
	 * fresh adapter to have them built again.
	 */
	class TabPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Titles are read from the enclosing activity's resources when the adapter is constructed,
		 * and getPageTitle indexes this array directly.
		 */
		private final String[] tabTitles = new String[]{getString(R.string.caption_test_result_history_graph), getString(R.string.caption_test_result_history_table)};
		private final int tabCount;

		TabPagerAdapter(FragmentManager fm, int tabCount) {
			super(fm);
			this.tabCount = tabCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
		
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: // 혈압 그래프
				case 1: { // 혈압 표
					UserTestResultS02BloodPressureFragment userTestResultPeriodBloodPressureFragment = new UserTestResultS02BloodPressureFragment();
					Bundle args = new Bundle(1);
					args.putInt("tabPosition", position);
					userTestResultPeriodBloodPressureFragment.setArguments(args);
					return userTestResultPeriodBloodPressureFragment;
				}
				default:
					// Only positions below getCount are requested, so with two pages this branch
					// is not reached.
					return null;
			}
		}
		
		@Override
		public int getCount() {
			return tabCount;
		}
	}
	
	private void setHistoryData() {
		// Keeps the current page index, installs a new adapter, relinks tabs and pager and
		// restores the page, so the user stays on the same tab while its fragments are created
		// again.
		int position = m_viewPagerBloodPressure.getCurrentItem();
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
		m_viewPagerBloodPressure.setAdapter(adapter);
		m_tabLayoutBloodPressure.setupWithViewPager(m_viewPagerBloodPressure);
		jobManager.SetFont(m_tabLayoutBloodPressure);
		m_viewPagerBloodPressure.setCurrentItem(position);
		m_viewPagerBloodPressure.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutBloodPressure));
		
		m_tabLayoutBloodPressure.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				m_viewPagerBloodPressure.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(TabLayout.Tab tab) {

			}

			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * Builds the device-reading dialog for data with a translucent theme; back can cancel it but
	 * touches outside cannot. Its save action inserts each checked record with its day, systolic,
	 * diastolic, pulse and the type chosen in the adapter, asking once for confirmation if any
	 * checked record is already stored.
	 */
	private void showBloodPressureDataDialog(SparseArray<BloodPressureRecord> data) {
		mBluetoothBloodPressureDataDialog = new BluetoothBloodPressureDataDialog(mS02BloodPressureActivity, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener, data);
		mBluetoothBloodPressureDataDialog.setCancelable(true);
		mBluetoothBloodPressureDataDialog.setCanceledOnTouchOutside(false);
		mBluetoothBloodPressureDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 데이터 저장 버튼
		mBluetoothBloodPressureDataDialog.setSaveClickListener(() -> {
			// isDuplicated decides whether the direct insert below runs; isDone limits the
			// confirmation dialog to one even when several checked records are duplicates.
			boolean isDuplicated = false;
			boolean isDone = false;
			
			for (int i = 0; i < data.size(); i++) {
				// Rows are read by index from both the adapter's static instance and data, so
				// adapter position i must describe data.valueAt(i), which SparseArray orders by
				// ascending sequence number.
				if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i)) {
					// A checked record counts as a duplicate when the database already holds a
					// value of its type for its day; the device time is in seconds and
					// getDateForDB turns it into the database date key.
					if (dbCommonManager.checkS02DataFromDevice(getDateForDB(data.valueAt(i).time), BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i))) {
						if (!isDone) {
							Dialog dialog = new Dialog(mS02BloodPressureActivity);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
							dialog.setCanceledOnTouchOutside(false);
							ViewGroup dialog_id = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
							jobManager.SetFont(dialog_id);
							
							TextView tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
							tv_dialog_title.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));
							TextView tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
							tv_dialog_msg.setText(getString(R.string.dialog_bluetooth_duplicate_db_data_content));
							
							Button btn_ok = dialog.findViewById(R.id.btn_ok);
							btn_ok.setOnClickListener(view -> {
								// On OK every checked record is inserted, not only the duplicates,
								// then both dialogs close and the editor reloads. Cancel closes
								// only the confirmation, leaving the device dialog open with
								// nothing saved.
								for (int j = 0; j < data.size(); j++) {
									if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(j)) {
										dbCommonManager.insertS02ValueFromDevice(getDateForDB(data.valueAt(j).time), String.valueOf(data.valueAt(j).systolic), String.valueOf(data.valueAt(j).diastolic), String.valueOf(data.valueAt(j).pulseRate), BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(j));	// type 분리
									}
								}
								
								dialog.dismiss();
								mBluetoothBloodPressureDataDialog.dismiss();
								// The editor and baseline are reloaded from the DB for the
								// selected date, which now includes the inserted device values.
								setSelectedDateBloodPressureData(mSelectedDate);
							});
							
							Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
							btn_cancel.setOnClickListener(view -> dialog.dismiss());
							dialog.show();
							
							isDone = true;
							isDuplicated = true;
						}
					}
				}
			}
			// No checked record was a duplicate (or none was checked): insert all checked records,
			// close the dialog and reload the editor for the selected day.
			if (!isDuplicated) {
				for (int i = 0; i < data.size(); i++) {
					if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i)) {
						dbCommonManager.insertS02ValueFromDevice(getDateForDB(data.valueAt(i).time), String.valueOf(data.valueAt(i).systolic), String.valueOf(data.valueAt(i).diastolic), String.valueOf(data.valueAt(i).pulseRate), BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i));
					}
				}
				mBluetoothBloodPressureDataDialog.dismiss();
				setSelectedDateBloodPressureData(mSelectedDate);
			}
		});
		mBluetoothBloodPressureDataDialog.show();
	}

	/**
	 * Handles a day picked for editing. Unsaved edits trigger the same save-or-discard dialog as
	 * the arrows, and either way mSelectedDate becomes the picked day before the display and
	 * editors are refreshed.
	 */
	private final DatePickerDialog.OnDateSetListener selectedDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int py, int pm, int pd) {
			// Current time, used by setSelectedDatePickerBloodPressureData to tell whether the
			// picked day is today.
			date = new Date();
			
			// Converts the picker's 0-based month to the 1-based mMonth; Calendar.set below
			// subtracts 1 again.
			mYear = py;
			mMonth = pm + 1;
			mDay = pd;
			
			if (mIsDataChanged) {
				Dialog dialog = new Dialog(mS02BloodPressureActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog.setCanceledOnTouchOutside(false);
				ViewGroup dialog_id = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(dialog_id);

				TextView tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
				tv_dialog_msg.setText(String.format(getString(R.string.dialog_blood_pressure_information_modify), dateFormatDB.format(mSelectedDate)));

				Button btn_ok = dialog.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(view1 -> {
					// Saves under the old day; mSelectedDate is reassigned only after the write
					// and the toast.
					Cursor c = dbCommonManager.getUserTestResultS02(dateFormatDB.format(mSelectedDate));
					c.moveToFirst();
					if (c.getCount() > 0) {
						dbCommonManager.updateUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
					}
					else {
						dbCommonManager.insertUserTestResultS02(dateFormatDB.format(mSelectedDate), Objects.requireNonNull(m_edMorningSys.getText()).toString(), Objects.requireNonNull(m_edMorningDia.getText()).toString(), Objects.requireNonNull(m_edMorningPulse.getText()).toString(), Objects.requireNonNull(m_edEveningSys.getText()).toString(), Objects.requireNonNull(m_edEveningDia.getText()).toString(), Objects.requireNonNull(m_edEveningPulse.getText()).toString(), Objects.requireNonNull(m_edMemo.getText()).toString());
					}
					if (!c.isClosed()) {
						c.close();
					}
					Toast.makeText(mS02BloodPressureActivity, String.format(getString(R.string.toast_blood_pressure_information_save), dateFormatDB.format(mSelectedDate)), Toast.LENGTH_SHORT).show();
					// The picked day is applied only now, after the save, and the picker's maximum
					// already kept it no later than today.
					mSelectedCalendar.set(mYear, mMonth - 1, mDay);
					mSelectedDate = mSelectedCalendar.getTime();
					setSelectedDatePickerBloodPressureData(date);
					dialog.dismiss();
				});

				Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(view12 -> {
					mSelectedCalendar.set(mYear, mMonth - 1, mDay);
					mSelectedDate = mSelectedCalendar.getTime();
					setSelectedDatePickerBloodPressureData(date);
					dialog.dismiss();
				});
				dialog.show();
			}
			else {
				mSelectedCalendar.set(mYear, mMonth - 1, mDay);
				mSelectedDate = mSelectedCalendar.getTime();
				setSelectedDatePickerBloodPressureData(date);
			}
		}
	};
	
	/**
	 * Stores the picked start, writes the label with mDateFormat from year, 1-based month, day and
	 * DataUtil's day of week, and rebuilds the pager. The pattern must keep the positions that the
	 * label parsers read.
	 */
	private final DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int py, int pm, int pd) {
			mYear = py;
			mMonth = pm + 1;
			mDay = pd;
			
			String startDate = String.format(mDateFormat, mYear, mMonth, mDay, DataUtil.GetDayOfWeek(mYear, mMonth, mDay));
			m_tvBloodPressureDateStart.setText(startDate);
			
			setHistoryData();
		}
	};
	
	/**
	 * Mirrors the start listener for the end label, then rebuilds the pager.
	 */
	private final DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int py, int pm, int pd) {
			mYear = py;
			mMonth = pm + 1;
			mDay = pd;
			
			String endDate = String.format(mDateFormat, mYear, mMonth, mDay, DataUtil.GetDayOfWeek(mYear, mMonth, mDay));
			m_tvBloodPressureDateEnd.setText(endDate);
			
			setHistoryData();
		}
	};
	
	/**
	 * When back is pressed inside an editor, compares that editor with its baseline and drops its
	 * focus; the same pattern follows for every reading field and the memo.
	 */
	private final CustomEditText.OnBackPressListener onBackPressMorningSysListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edMorningSys.getText()).toString(), mBloodPressureData.getMorningSys());
			m_edMorningSys.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressMorningDiaListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edMorningDia.getText()).toString(), mBloodPressureData.getMorningDia());
			m_edMorningDia.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressMorningPulseListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edMorningPulse.getText()).toString(), mBloodPressureData.getMorningPulse());
			m_edMorningPulse.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressEveningSysListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edEveningSys.getText()).toString(), mBloodPressureData.getEveningSys());
			m_edEveningSys.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressEveningDiaListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edEveningDia.getText()).toString(), mBloodPressureData.getEveningDia());
			m_edEveningDia.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressEveningPulseListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edEveningPulse.getText()).toString(), mBloodPressureData.getEveningPulse());
			m_edEveningPulse.clearFocus();
		}
	};
	
	private final CustomEditText.OnBackPressListener onBackPressMemoListener = new CustomEditText.OnBackPressListener() {
		@Override
		public void onBackPress() {
			compareBloodPressureValue(Objects.requireNonNull(m_edMemo.getText()).toString(), mBloodPressureData.getMemo());
			m_edMemo.clearFocus();
		}
	};

	// 초 단위 시각을 DB 날짜 형식으로 변환
	private String getDateForDB(long msg) {
		// Input is in seconds and SimpleDateFormat.format expects milliseconds, so 90 s becomes
		// 90,000 ms.
		return new SimpleDateFormat(getString(R.string.format_db_date), java.util.Locale.getDefault()).format(msg * 1000L);
	}

	/**
	 * Only closes the device dialog; nothing is saved.
	 */
	private final View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mBluetoothBloodPressureDataDialog.dismiss();
		}
	};

	/**
	 * Can be called from any thread: the work is posted to the UI thread, where a new device
	 * dialog is built for data and replaces the one held in mBluetoothBloodPressureDataDialog.
	 */
	public void RefreshReceivedData(SparseArray<BloodPressureRecord> data) {
		Thread thread = new Thread(() -> runOnUiThread(() -> showBloodPressureDataDialog(data)));
		thread.start();
	}
}
