/*
 * This activity lets the user choose a doctor and a date range, then sends locally stored test
 * results of one type to that doctor. onResume fetches the doctor list, and WCFCallback loads it
 * into the spinner as StringWithTag items; picking an item sets the doctor id and name fields. The
 * send button resolves the period from the radio group or the two date views.
 * SendUserTestResultToDoctor then reads rows from the common database, packs them into a delimited
 * string inside a JSON object, and posts it. WCFCallback2 treats a plain "true" reply as success,
 * and SaveMsgToLocalDB asks for confirmation before storing the doctor and message locally and
 * closing.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTask;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class UserTestResultSendActivity extends FragmentActivity {
	
	/**
	 * Opened in onCreate on the database named by dbCommonManager.getActiveHospitalDBName(). It
	 * serves user info, the unique key and the message inserts made after a successful send.
	 */
	private DBManager dbManager;
	private ApplicationContextProvider globalApplication;

	private FlyOutContainer root;
	/**
	 * Always this activity; it is passed wherever jobManager or a Dialog needs an Activity or
	 * Context.
	 */
	private Activity mUserTestResultSendActivity;
	
	// Manager
	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Opened during field initialization, before onCreate runs. It provides the active hospital
	 * database name and app code as well as the S01/S02 result queries.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	
	/**
	 * The %s is filled in onResume with the active hospital app code, giving the doctor-list path.
	 */
	private final String SERVICE_NAME_GETSERVICEDOCTORLIST	= "api/messengers/hospitals/%s";	// 의료행위 관련 정보를 전송할 의사 정보 가져오기 [병원 AppCode]
	/**
	 * The %s is filled with the whole JSON text, which goes directly after "users" in the path.
	 */
	private final String SERVICE_NAME_SENDUSERTESTRESULT = "api/messengers/users%s";						// 의료행위 관련 정보를 의사에게 전송
	
	// Spinner
	private Spinner m_spinServiceDoctor;
	/**
	 * An empty string means no doctor is chosen; in that case SendUserTestResultToDoctor shows a
	 * dialog instead of posting.
	 */
	private String m_strSelectedDoctorId = "";			// 선택한 의사 코드
	/**
	 * Only set when a real entry is picked; choosing the default entry resets the id but leaves
	 * this name unchanged.
	 */
	private String m_strSelectedDoctorName = "";		// 선택한 의사 이름
	/**
	 * Overwritten for every doctor parsed in WCFCallback, so it ends up holding the value from the
	 * last array element.
	 */
	private String m_strHospitalNo = "";				// 원무관련 번호
	
	// 선택 항목(혈당, 혈압...)
	private String m_strUserTestResultType = "";
	
	// Call Date Picker
	private int mStartYear;
    private int mStartMonth;
    private int mStartDay;
    /**
     * The start and end picker positions both begin at today. The date-set listeners update them,
     * so reopening a picker starts from the last chosen day.
     */
    private int mEndYear;
    private int mEndMonth;
    private int mEndDay;
    /**
     * Reused by the start listener; set(y, m, d) changes only the date fields and keeps the time
     * of day from when the field was created.
     */
    private final Calendar m_calendarStartDate = Calendar.getInstance();
    private final Calendar m_calendarEndDate = Calendar.getInstance();
    /**
     * Built in onCreate from a string resource in the default locale. The same format is used for
     * the text views, the radio-computed dates and the strings sent in the JSON.
     */
    private DateFormat m_dateFormatSendDate;
    
    // 전송 기간 관련
    private TextView m_tvSendPeriodStartDate;
    private TextView m_tvSendPeriodEndDate;
    /**
     * Empty until the send button or a date picker fills them. If no radio button is checked when
     * sending, they keep whatever they last held.
     */
    private String m_strSendPeriodStartDate = "";
    private String m_strSendPeriodEndDate = "";
    
	// 검사기간 선택
	private RadioGroup m_rgSendPeriod;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Depends on dbCommonManager, which is initialized as a field before this line runs.
		this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
		
		// Inflated with no parent and kept in root, because the side-menu handlers call
		// root.ShowSiteMenu().
		this.root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_user_test_result_send, null);
		this.setContentView(root);

		this.globalApplication = (ApplicationContextProvider) getApplication();

		this.mUserTestResultSendActivity = this;
		
		ViewGroup viewGroup = findViewById(R.id.activity_user_test_result_send);
		jobManager.SetFont(viewGroup);
		
		final ScrollView svView = findViewById(R.id.sv_user_test_result_send);
		RelativeLayout layoutLoading = findViewById(R.id.layout_user_test_result_loading);
		TextView tvGuideMsg = findViewById(R.id.tv_user_test_result_send_guide_msg);

        // 날짜 선택 항목 초기화(기본으로 당일 데이터 선택되도록 처리)
        m_dateFormatSendDate = new SimpleDateFormat(getString(R.string.format_history_date_for_picker), Locale.getDefault());
        
        Calendar calendar = Calendar.getInstance();
        mStartYear = calendar.get(Calendar.YEAR);
        mStartMonth = calendar.get(Calendar.MONTH);
        mStartDay = calendar.get(Calendar.DAY_OF_MONTH);

        mEndYear = calendar.get(Calendar.YEAR);
        mEndMonth = calendar.get(Calendar.MONTH);
        mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        // 전송 기간 선택(시작)
        m_tvSendPeriodStartDate = findViewById(R.id.tv_send_period_startdate);
        // The picker opens on the stored start date, and setMaxDate(now) keeps any future day from
        // being chosen.
        m_tvSendPeriodStartDate.setOnClickListener(v -> {
            DatePickerDialog dialog =
              new DatePickerDialog(UserTestResultSendActivity.this, listenerSendStartDateSetListener, mStartYear, mStartMonth, mStartDay);
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.show();
          });
        
        // 전송 기간 선택(종료)
        m_tvSendPeriodEndDate = findViewById(R.id.tv_send_period_enddate);
        m_tvSendPeriodEndDate.setOnClickListener(v -> {
            DatePickerDialog dialog =
              new DatePickerDialog(UserTestResultSendActivity.this, listenerSendEndDateSetListener, mEndYear, mEndMonth, mEndDay);
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.show();
          });

        // 기본 당일 데이터
        m_tvSendPeriodStartDate.setText(m_dateFormatSendDate.format(new Date()));
        m_tvSendPeriodEndDate.setText(m_dateFormatSendDate.format(new Date()));
        
        // 검사 결과 유형 가져오기
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();
        
        // requireNonNull throws if the activity was started without extras; getString yields null
        // for a missing key, and the check on the next line then throws as well.
        m_strUserTestResultType = Objects.requireNonNull(intentExtras).getString("UserTestResultType");

        // 설명 Text 초기화
        if (Objects.requireNonNull(m_strUserTestResultType).equals("S01")) {
        	tvGuideMsg.setText(getString(R.string.caption_glucose_test_result_send));
        } else if (m_strUserTestResultType.equals("S02")) {
        	tvGuideMsg.setText(getString(R.string.caption_blood_pressure_test_result_send));
        }
        
        // 뒤로 가기
        Button btnBack = findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> backButtonProcess());

        // 투명버튼 (뒤로가기)
        View vBtnBack = findViewById(R.id.v_btn_back);

        vBtnBack.setOnClickListener(v -> backButtonProcess());

		// 서비스 의사 Spinner 확인 버튼 이벤트 처리
		m_spinServiceDoctor = findViewById(R.id.spinner_servicedoctor);
		m_spinServiceDoctor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because WCFCallback fills the adapter only with StringWithTag
				// items.
				StringWithTag stringWithTagSelected = (StringWithTag) parent.getItemAtPosition(position);

				// 기본 메시지가 아닌 경우만 처리
				if(!stringWithTagSelected.tag.equals("DEFAULT_MSG_SELECT_HOSPITAL")) {
					m_strSelectedDoctorId = (String) stringWithTagSelected.tag;
					m_strSelectedDoctorName = stringWithTagSelected.toString();
				}
				else
					m_strSelectedDoctorId = "";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// promt 제목 원하는 글로 변경
		m_spinServiceDoctor.setPrompt(getString(R.string.dialog_messenger_not_selected_doctor));

		// 검사기간 선택 처리
		m_rgSendPeriod = findViewById(R.id.radioGroup_send_period);

		// Click Event
		Button btnUserTestResultSend = findViewById(R.id.btn_user_test_result_send);
		btnUserTestResultSend.setOnClickListener(v -> {
            // Returns -1 when nothing is checked; no branch then matches, and the period strings
            // keep their previous values.
            int nRadioCheckId = m_rgSendPeriod.getCheckedRadioButtonId();

            // 시작 날자, 종료 날자 설정
            Calendar calendar1 = Calendar.getInstance();
            Date dateCalendar1;

            // 1주일
            if (nRadioCheckId == R.id.radiobtn_1week) {
              // Start is today minus seven days and end is today, both formatted with
              // m_dateFormatSendDate.
              calendar1.add(Calendar.DATE, -7);
              dateCalendar1 = calendar1.getTime();
              m_strSendPeriodStartDate = m_dateFormatSendDate.format(dateCalendar1);
              m_strSendPeriodEndDate = m_dateFormatSendDate.format(new Date());
            }
            // 1개월
            else if (nRadioCheckId == R.id.radiobtn_1month) {
              // Calendar.add pins the day of month, so on the 31st, going back into a 30-day month
              // gives the 30th.
              calendar1.add(Calendar.MONTH, -1);
              dateCalendar1 = calendar1.getTime();
              m_strSendPeriodStartDate = m_dateFormatSendDate.format(dateCalendar1);
              m_strSendPeriodEndDate = m_dateFormatSendDate.format(new Date());
            }
            // 2개월
            else if (nRadioCheckId == R.id.radiobtn_2month) {
              calendar1.add(Calendar.MONTH, -2);
              dateCalendar1 = calendar1.getTime();
              m_strSendPeriodStartDate = m_dateFormatSendDate.format(dateCalendar1);
              m_strSendPeriodEndDate = m_dateFormatSendDate.format(new Date());
            }
            // 자유 선택
            else if (nRadioCheckId == R.id.radiobtn_free) {
              // The views hold either today's date or the last picker choice, both already in
              // m_dateFormatSendDate's format.
              m_strSendPeriodStartDate = m_tvSendPeriodStartDate.getText().toString();
              m_strSendPeriodEndDate = m_tvSendPeriodEndDate.getText().toString();
            }

            // 의사에게 전송
            SendUserTestResultToDoctor();
          });

		// loading layout 숨김
		layoutLoading.setVisibility(View.GONE);
		
		// 본문 표시
		svView.setVisibility(View.VISIBLE);
		
		// Runs after the content is visible and uses dbManager, so it must come after the open
		// call above.
		jobManager.setAppClassificationLayout(mUserTestResultSendActivity, dbManager);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Paired with onActivityPaused in onPause, so the application sees every resume and pause
		// of this screen.
		this.globalApplication.onActivityResumed();
		this.jobManager.setSideMenuVersion(this.mUserTestResultSendActivity);
		this.jobManager.setUserInformation(this.mUserTestResultSendActivity, this.dbManager);
		this.jobManager.setHospitalTelNumber(this.mUserTestResultSendActivity, this.dbManager);
		this.jobManager.setMessengerIconState(this.mUserTestResultSendActivity, this.dbManager);
		this.jobManager.setHospitalBranchName(this.mUserTestResultSendActivity, this.dbCommonManager);
		this.jobManager.setSideMenuRemoteConfig(this.mUserTestResultSendActivity);

		// 서비스 의사 목록 가져오기
		String relResultPath = String.format(SERVICE_NAME_GETSERVICEDOCTORLIST, this.dbCommonManager.getActiveHospitalAppCode());
		String relRequestUrl = "https://ws.medapp.example/mobile/" + relResultPath;

		// The task receives the URL and two credential strings; its result is handed to
		// WCFCallback.onWCFTaskCompleted.
		new WCFAsyncTask(new WCFCallback()).execute(relRequestUrl, "YOUR_SERVICE_USER", "YOUR_SERVICE_PASSWORD");
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		this.globalApplication.onActivityPaused();
	}
	
	@Override
	public void onBackPressed() {
		// The back key takes the same path as both on-screen back controls, including the slide
		// animation.
		backButtonProcess();
	}
	
	// 뒤로가기
	private void backButtonProcess() {
		this.finish();
		
		// 화면 전환 애니메이션
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	// 오른쪽 메뉴가 감추어지도록
	public void selectCloseButton(View view){
		// Public methods taking a View match the signature Android uses for XML onClick handlers;
		// this one delegates to the root container.
		this.root.ShowSiteMenu();
	}
	
	// 설정화면 나타나도록
	public void selectSettingsButton(View view){
		Intent intent = new Intent(mUserTestResultSendActivity, SiteMenuSettingsActivity.class);
		startActivity(intent);
		
		// 화면 전환 애니메이션
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	// 오른쪽 메뉴항목을 선택하면 거기에 해당한 화면이 표시되도록
	public void selectSideMenuButton(View view){
		// The clicked view must carry a tag, because its toString() is the key that selectSideMenu
		// receives.
		this.jobManager.selectSideMenu(this.root, view.getTag().toString(), this.mUserTestResultSendActivity, false, dbManager);
	}

	// 검사 결과 의사에게 전송
	private void SendUserTestResultToDoctor() {
		// Stays empty when the type is neither S01 nor S02, which makes "contents" an empty
		// string.
		StringBuilder stringBuilder = new StringBuilder();

		// 매개변수 설정(별도 양식으로 처리)
		// 1. 혈당
		if(m_strUserTestResultType.equals("S01")) {
			// 혈당 record 가져오기
			stringBuilder = new StringBuilder("S01");
			// Every "." in the period strings becomes "-" before querying, so dotted dates reach
			// the query in dash-separated form.
			Cursor cr = dbCommonManager.getUserTestResultS01ToSend(m_strSendPeriodStartDate.replace(".", "-"), m_strSendPeriodEndDate.replace(".", "-"));

			// An empty cursor shows a toast, is closed and ends the send, so nothing is posted for
			// an empty period.
			cr.moveToFirst();

			if (cr.getCount() == 0) {
				Toast.makeText(this, getString(R.string.toast_user_test_result_send_no_data_selected_period), Toast.LENGTH_SHORT).show();
				cr.close();
				return;
			}

			// Each row appends "|" and the date with dashes removed, then seven ";"-prefixed
			// values. For example, a row dated YYYY-MM-DD gives "|YYYYMMDD;v1;v2;v3;v4;v5;v6;v7"
			// after the leading "S01".
			while (!cr.isAfterLast()) {
				// 검사 일자 추가
				stringBuilder.append("|").append(cr.getString(cr.getColumnIndex("S01Date")).replace("-", ""));

				// 데이터 추가
				// 추가 순서(S01BeforeBreakfast, S01AfterBreakfast, S01BeforeLunch, S01AfterLunch, S01BeforeDinner, S01AfterDinner, S01BeforeSleep)
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01BeforeBreakfast")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01AfterBreakfast")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01BeforeLunch")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01AfterLunch")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01BeforeDinner")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01AfterDinner")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S01BeforeSleep")));

				// Record 이동
				cr.moveToNext();
			}
			cr.close();
		}
		// 2. 혈압
		else if(m_strUserTestResultType.equals("S02")) {
			// 혈압 record 가져오기
			stringBuilder = new StringBuilder("S02");
			// Same date conversion and empty-result handling as the S01 branch, but using the S02
			// query.
			Cursor cr = dbCommonManager.getUserTestResultS02ToSend(m_strSendPeriodStartDate.replace(".", "-"), m_strSendPeriodEndDate.replace(".", "-"));

			cr.moveToFirst();

			if(cr.getCount() == 0) {
				Toast.makeText(this, getString(R.string.toast_user_test_result_send_no_data_selected_period), Toast.LENGTH_SHORT).show();
				cr.close();
				return;
			}

			// Each row adds "|YYYYMMDD;ms;md;es;ed", taking the four columns in the order listed
			// below.
			while (!cr.isAfterLast()) {
				// 검사 일자 추가
				stringBuilder.append("|").append(cr.getString(cr.getColumnIndex("S02Date")).replace("-", ""));

				// 데이터 추가
				// 추가 순서(S02MorningSys, S02MorningDia, S02EveningSys, S02EveningDia)
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S02MorningSys")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S02MorningDia")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S02EveningSys")));
				stringBuilder.append(";").append(cr.getString(cr.getColumnIndex("S02EveningDia")));

				// Record 이동
				cr.moveToNext();
			}
			cr.close();
		}

		// JSON 형식으로 전달
		JSONObject jsonObjRecv = new JSONObject();

		// Captured once and reused: it is sent as sendDate and also given to WCFCallback2, so the
		// locally stored message gets the same timestamp.
		String strSendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

		try {
			jsonObjRecv.put("uniqueKey"			, jobManager.GetUniqueKey(dbManager));
			jsonObjRecv.put("sendDate"			, strSendDate);
			jsonObjRecv.put("doctorId"			, m_strSelectedDoctorId);
			jsonObjRecv.put("contents"			, stringBuilder.toString());
			jsonObjRecv.put("msgType"			, m_strUserTestResultType);
			jsonObjRecv.put("startDate"			, m_strSendPeriodStartDate);
			jsonObjRecv.put("endDate"			, m_strSendPeriodEndDate);
		} catch (JSONException e) {
			// A failed put is only printed, and the object is still used with whatever keys were
			// added.
			e.printStackTrace();
		}

		// The doctor is checked only after the data read, so an empty period is reported before a
		// missing doctor.
		if(m_strSelectedDoctorId.equals("")) {
			// A title-less dialog that ignores outside touches; only the OK button closes it.
			final Dialog dialog = new Dialog(mUserTestResultSendActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_default_msg_ok);
			dialog.setCanceledOnTouchOutside(false);

			ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok);
			jobManager.SetFont(viewGroup);

			TextView tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
			tvGuideMsg.setText(getString(R.string.dialog_selected_doctor_none));

			Button btnOK = dialog.findViewById(R.id.btn_ok);
			btnOK.setOnClickListener(view -> dialog.dismiss());
			dialog.show();
		} else {
			// The URL is built inside the thread from the JSON text; WCFCallback2 receives
			// strSendDate so that a success can be stored with it.
			Thread th = new Thread(() -> {
                String relResultPath = String.format(SERVICE_NAME_SENDUSERTESTRESULT, jsonObjRecv.toString());
	    		String relRequestUrl = "https://ws.medapp.example/mobile/" + relResultPath;

                new PostWCFAsyncTask(new WCFCallback2(strSendDate)).execute(relRequestUrl, "YOUR_SERVICE_USER", "YOUR_SERVICE_PASSWORD");
              });

			th.start();
		}
	}

	// 선택된 기간에 대한 검사 결과 전송 메시지 저장
	private void SaveMsgToLocalDB(final String strSendDate) {
		String strMsgTitle = getString(R.string.toast_messenger_message_success_to_send);

		// 선택된 진료 기록 유형에 따라 메시지 변경
		String strUserTestResultCaption = getString(m_strUserTestResultType.equals("S01") ? R.string.caption_glucose : R.string.caption_blood_pressure);

		final Dialog dialog = new Dialog(mUserTestResultSendActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
		dialog.setCanceledOnTouchOutside(false);

		ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
		jobManager.SetFont(viewGroup);

		TextView tvMsg = dialog.findViewById(R.id.tv_dialog_msg);
		// Html.fromHtml lets the resource text include markup; the two dates are converted by
		// DataUtil.ConvertDateTimeFormat2 with mode 2.
		tvMsg.setText(Html.fromHtml(String.format(getString(R.string.dialog_user_test_result_send_selected_period),
                                                                                        DataUtil.ConvertDateTimeFormat2(m_strSendPeriodStartDate, 2),
                                                                                        DataUtil.ConvertDateTimeFormat2(m_strSendPeriodEndDate, 2),
		                                                                                strUserTestResultCaption,
		                                                                                m_strSelectedDoctorName)));

		Button btnOK = dialog.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(view -> {
          // Unlike the dialog text, the stored message uses the raw period strings without
          // conversion.
          String msgContents = String.format(getString(R.string.toast_user_test_result_send_success_to_send),
                                                                                        m_strSendPeriodStartDate,
                                                                                        m_strSendPeriodEndDate,
                                                                                        strUserTestResultCaption,
                                                                                        m_strSelectedDoctorName);

          // local database에 전달한 doctorId 저장
          dbManager.insertDoctorInfo(m_strSelectedDoctorId, m_strSelectedDoctorName, String.valueOf(dbCommonManager.getActiveHospitalAppCode()));

          int msgFromId = dbManager.insertHWMessageFrom(String.valueOf(dbCommonManager.getActiveHospitalAppCode()), m_strSelectedDoctorId, 0);

          // 전송한 메시지 저장
          dbManager.insertHWMessage(msgFromId, msgContents, strSendDate, 1, m_strUserTestResultType, 0, "", dbManager.getUserIdMain());

          Toast.makeText(mUserTestResultSendActivity, strMsgTitle, Toast.LENGTH_SHORT).show();

          // The dialog is dismissed before backButtonProcess finishes the activity.
          dialog.dismiss();

          // 화면 닫기
          backButtonProcess();
        });

		Button btnCancel = dialog.findViewById(R.id.btn_cancel);
		// Cancel only closes the dialog; nothing is stored locally and the screen stays open.
		btnCancel.setOnClickListener(view -> dialog.dismiss());
		dialog.show();
	}

	
	/*******************************************************************************************************
	 * WebService - CallBack
	 ******************************************************************************************************/
	// 서비스 의사 데이터 구성
	protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
		@Override
		public void onWCFTaskCompleted(String result) {
			// Removes the quotes around the brackets and every backslash, which turns a quoted,
			// escaped array such as "[{\"DoctorId\":…}]" into the bare array [{"DoctorId":…}].
			String resultParsing = result;
			resultParsing = resultParsing.replace("\"[", "[");
			resultParsing = resultParsing.replace("\"]", "]");
			resultParsing = resultParsing.replace("\\", "");

			List<StringWithTag> listServiceDoctor = new ArrayList<>();

			try {
				JSONArray jsonServiceDoctorArray = new JSONArray(resultParsing);

				// An empty array just leaves the list empty, and the finally block still installs
				// an empty adapter.
				if (jsonServiceDoctorArray.length() > 0) {
					for (int i = 0; i < jsonServiceDoctorArray.length(); i++) {
						JSONObject jsonObject = jsonServiceDoctorArray.getJSONObject(i);

						String strDoctorId = jsonObject.getString("DoctorId");
						String strDoctorName = jsonObject.getString("DoctorName");
						m_strHospitalNo = jsonObject.getString("HospitalNo");

						listServiceDoctor.add(new StringWithTag(strDoctorName, strDoctorId));
					}
				}
			} catch (JSONException e) {
				// On a parse error, doctors added before the failing element stay in the list.
				e.printStackTrace();
			} finally {
				// Spinner의 글씨 크기 조절
				ArrayAdapter<StringWithTag> adapter = null;

				// Runs in finally, so the spinner always gets an adapter, even a partial or empty
				// one.
				adapter = new ArrayAdapter<StringWithTag>(UserTestResultSendActivity.this, android.R.layout.simple_spinner_item, listServiceDoctor) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// simple_spinner_item's root is a TextView, which makes this cast valid;
						// the font is applied to each shown and dropped-down row.
						TextView v = (TextView)super.getView(position, convertView, parent);
						jobManager.SetFont(v);
						return v;
					}

					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						TextView v = (TextView) super.getDropDownView(position, convertView,parent);
						jobManager.SetFont(v);
						return v;
					}
				};

				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_spinServiceDoctor.setAdapter(adapter);
			}
		}
	}

	// 메시지 전송
	protected class WCFCallback2 implements PostWCFAsyncTask.OnWCFTaskCompletedPost
	{
		/**
		 * The timestamp taken when the request was built, later passed to SaveMsgToLocalDB.
		 */
		final private String m_strSendDate;

		WCFCallback2(final String strSendDate) { m_strSendDate = strSendDate; }

		@Override
		public void onWCFTaskCompletedPost(String result)
		{
			String resultParsing = result;

			resultParsing = resultParsing.replace("\"[", "[");
			resultParsing = resultParsing.replace("\"]", "]");
			resultParsing = resultParsing.replace("\\", "");

			// After the platform line separator is removed, only an exact "true" counts as
			// success. For example, "true\n" becomes "true", while a quoted "\"true\"" keeps its
			// quotes and fails.
			resultParsing = resultParsing.replace(Objects.requireNonNull(System.getProperty("line.separator")), "");

			try
			{
				if (resultParsing.equals("true")) {
					SaveMsgToLocalDB(m_strSendDate);
				}
				else {
					Toast.makeText(UserTestResultSendActivity.this, ApplicationContextProvider.getAppContext().getString(R.string.toast_messenger_message_fail_to_send), Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ArrayAdapter shows text through toString(), and tag holds the doctor id, which the selection
	 * listener casts back to String.
	 */
	class StringWithTag {
		final String text;
		final Object tag;

		StringWithTag(String text, Object tag) {
			this.text = text;
			this.tag = tag;
		}
		@Override
		public String toString() {
			return this.text;
		}
	}

	// 날짜 선택
	private final DatePickerDialog.OnDateSetListener listenerSendStartDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					mStartYear = year;
					mStartMonth = month;
					mStartDay = dayOfMonth;

					// Calendar months are zero-based, just like the picker's month argument, so
					// the value is passed through unchanged.
					m_calendarStartDate.set(mStartYear, mStartMonth, mStartDay);
					Date date = m_calendarStartDate.getTime();

					// Updates the view as well as the field; in free mode the send button re-reads
					// the view anyway.
					m_strSendPeriodStartDate = m_dateFormatSendDate.format(date);
					m_tvSendPeriodStartDate.setText(m_strSendPeriodStartDate);
				}
			};

	private final DatePickerDialog.OnDateSetListener listenerSendEndDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					mEndYear = year;
					mEndMonth = month;
					mEndDay = dayOfMonth;

					// Mirrors the start listener for the end date, using its own Calendar and
					// fields.
					m_calendarEndDate.set(mEndYear, mEndMonth, mEndDay);
					Date date = m_calendarEndDate.getTime();

					m_strSendPeriodEndDate = m_dateFormatSendDate.format(date);
					m_tvSendPeriodEndDate.setText(m_strSendPeriodEndDate);
				}
			};
	}
