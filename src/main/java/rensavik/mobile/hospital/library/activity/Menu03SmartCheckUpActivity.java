/*
 * Shows a patient's health-checkup status screen: a list of reservations when no checkup runs
 * today, and a paged view of today's rooms with an animated completion percentage when one does.
 * On each resume GetReserveItem reads the stored reservations, ends those dated before today and,
 * if one is dated today, asks the remote service for its status, first switching the service
 * hospital through WCFCallback4 when the stored hospital differs. WCFCallback2 parses the reply
 * into checkUpList, and SetCurrentStatus, CheckUpNow and UpdateGUICurrentStatus then choose which
 * panel is visible. checkUpList is the shared state: the pager adapter rebuilds its fragments from
 * it, and the public Refresh methods change it from outside calls. When a reply cannot be parsed,
 * the callbacks fall back to rows in the local database, and the unfold panel uses WCFCallback6 to
 * build its to-do and completed lists as views.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.GetLegacyAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.CircularSeekBar;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.ReserveItemListItemData;
import rensavik.mobile.hospital.library.control.ReserveItemListViewAdapter;

/**
 * The progress fields are static, so every instance in the process shares them and the shown
 * percentage survives the activity being recreated.
 */
public class Menu03SmartCheckUpActivity extends FragmentActivity
{
	/**
	 * Shared helper used here for fonts, service addresses and credentials, side-menu content and
	 * the current service hospital.
	 */
	final private JobManager jobManager = JobManager.getInstance();

	private ApplicationContextProvider globalApplication;

	// region Layout 속성
	private FlyOutContainer root;
	private TextView m_tvMenuTitle;
	private Animation m_animRotate;
	private RelativeLayout m_layoutCheckupNone, m_layoutCheckupNoneRecent, m_layoutCheckup, m_layoutCheckupRecent;
	private LinearLayout m_layoutCheckupToday, m_layoutCheckupUnfold;
	private CircularSeekBar m_pbCheckupToday;
	private TextView m_tvCheckupTodayPercentage, m_tvCheckupTodayProgress, m_tvCheckupNoneRecent,
            m_tvCheckupRecent, m_tvCurrentTestRoom, m_tvCurrentState, m_tvCurrentWaiting, m_tvCurrentDefault;
	private ListView m_lvCheckupReserve;
	private ViewPager m_vpCheckupTestRoom;
	private RelativeLayout m_layoutBtnTestRoomPrev, m_layoutBtnTestRoomNext;
	private RelativeLayout m_layoutProgressBar;
	private ImageView m_btnCheckupRefresh;
	private View m_vCheckupReserveHeader;

	private LinearLayout m_layoutTodayCurrentNotComplete, m_layoutTodayCurrentComplete, m_layoutTodayTodoList, m_layoutTodayCompletedList,
            m_layoutTodayCurrentNotCompleteDefault;
	/**
	 * Created in setInitControlViews on the main thread, so runnables that UpdateProgress's worker
	 * thread posts through it run on the UI thread.
	 */
	private Handler barHandler;
	/**
	 * Percentage currently drawn on the circular bar. The refresh button sets it to 0 and
	 * UpdateProgress may briefly set it to -1 so that its first increment draws 0.
	 */
	private static int m_nProgressValue = 0;
	/**
	 * Percentage the animation climbs toward: completed room rows over all room rows, or 0 when
	 * there are no rows.
	 */
	private static int m_nProgressTargetValue = 0;
    /**
     * Also reassigned in onResume, so it points at whichever instance was created or resumed last;
     * it is the Context passed to intents and dynamically built views below.
     */
    public static Menu03SmartCheckUpActivity mSmartCheckUpActivity;// 현재 activity를 전역변수로 설정
	// endregion

	private PagerAdapter m_pagerAdapter;

	private DBManager dbManager;
	/**
	 * Opened when the object is constructed, before onCreate runs, so the application context must
	 * already be available; its active hospital name picks the database that dbManager opens.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

	/**
	 * One map per checkup room row, with keys ITEMNAME, ITEMSTATUS, ROOMGROUPID, ROOMID, MYTURN,
	 * WAITINGCOUNT and EXISTTRESULT. WCFCallback2 and SetCheckInStatus replace it with a new list,
	 * and the pager adapter reads it.
	 */
	private ArrayList<HashMap<String,String>> checkUpList;

	/**
	 * Filled with the user's unique key and the part of m_strHWCheckupId after the underscore,
	 * then appended to the web service address from jobManager.
	 */
	private final String SERVICE_NAME_GETCHECKUPSTATUS = "Get_CheckupStatus?uniqueKey=%s&HWCheckupId=%s";
	/**
	 * Filled with the active hospital app code to ask for that app's hospital list.
	 */
	private final String SERVICE_NAME_GETCHECKUPHOSPITALLIST = "api/hospitals/%s/checkup";

	/**
	 * Set by GetReserveItem when a reservation dated today is found; a "40" status clears it.
	 */
	private boolean m_bCheckUpToday = false;
	/**
	 * Holds the last argument given to UpdateGUICurrentStatus; the refresh button does nothing
	 * unless it is true.
	 */
	private boolean m_bCheckUpNow = false;
	/**
	 * Counts changes of room group id between consecutive rows; its only use here is to tell
	 * whether any group was seen before dividing.
	 */
	private int m_nTotalCheckupItemCount = 1;
	private int m_nCompletedItemCount = 0;
	/**
	 * Has the form hospitalNo_checkupId. Every status request reads index 1 of split("_"), so the
	 * id must contain an underscore first; an empty id yields a one-element array and indexing [1]
	 * throws.
	 */
	private String m_strHWCheckupId = "";

    /**
     * Reservation rows for the list view; GetReserveItem replaces the whole list and
     * UpdateGUICurrentStatus hands the new list to the adapter.
     */
    private ArrayList<ReserveItemListItemData> m_aryReserveItem;
    private ReserveItemListViewAdapter mAdapterReserveList = null;

	/**
	 * Order matters: checkUpList must exist before setInitControlViews, because the pager
	 * adapter's constructor reads it, and the header is added before setAdapter because older
	 * ListView versions refuse headers once an adapter is set.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The hospital database opened here is the one named as active in the common database;
		// every later query goes through it.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

		globalApplication = (ApplicationContextProvider)getApplication();
		mSmartCheckUpActivity = this;

		// region 액티비티 기본 설정
		root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.menu03_smartcheckup_sitemenu, null);
		// The fly-out container holds both the side menu and the page; selectCloseButton toggles
		// the menu through it.
		this.setContentView(root);

		ViewGroup v = findViewById(R.id.menu03_smartcheckup);
		jobManager.SetFont(v);
		// endregion

		checkUpList = new ArrayList<>();

		m_layoutProgressBar = findViewById( R.id.layout_progressBar );
		// The loading overlay stays up until UpdateGUICurrentStatus or WCFCallback6 hides it.
		m_layoutProgressBar.setVisibility( View.VISIBLE );

		// region Layout 초기화
		setInitControlViews();
		// endregion
		m_lvCheckupReserve.addHeaderView(m_vCheckupReserveHeader);

		// region 예약진료 ListView 설정
		m_aryReserveItem = new ArrayList<>();
		mAdapterReserveList = new ReserveItemListViewAdapter(this, m_aryReserveItem);

		m_lvCheckupReserve.setAdapter(mAdapterReserveList);
		// endregion

        // region GetMetrics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// endregion

		//앱 모드 설정 레이아웃
		jobManager.setAppClassificationLayout(mSmartCheckUpActivity, dbManager);
		// Needs both dbManager and m_tvMenuTitle, so it runs after setInitControlViews.
		setMenuTitle();
	}

	/**
	 * Reservations and today's status are reloaded on every resume, so returning to this screen
	 * always refetches. The adapter is notified here about the data it already holds; the
	 * swapped-in list reaches it later through refreshEvents.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mSmartCheckUpActivity = this;

		// Paired with onActivityPaused in onPause.
		globalApplication.onActivityResumed();

		// 버전정보 설정
		jobManager.setSideMenuVersion(mSmartCheckUpActivity);
		// 사용자 정보 설정
		jobManager.setUserInformation(mSmartCheckUpActivity, dbManager);
		// 병원 전화번호 설정
		jobManager.setHospitalTelNumber(mSmartCheckUpActivity, dbManager);
		// 메신저 아이콘 상태설정
		jobManager.setMessengerIconState(mSmartCheckUpActivity, dbManager);
		// 병원 렌치 명 설정
		jobManager.setHospitalBranchName(mSmartCheckUpActivity, dbCommonManager);
		//SideMenu RemoteConfig 설정
		jobManager.setSideMenuRemoteConfig(mSmartCheckUpActivity);

        GetReserveItem();
        mAdapterReserveList.notifyDataSetChanged();
	}

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    private void backButtonProcess() {
        // 모든 스택이 해지되고 menu.activity Oncreate로 올라가도록 수행
        if (isTaskRoot()) {
            // As the task root, back opens MainActivity in a new task with the stack above it
            // cleared, rather than leaving the app. This activity is then finished.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }

        // The slide-out transition is applied in both branches.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with the onActivityResumed call in onResume.
		globalApplication.onActivityPaused();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
	}

	private void setMenuTitle() {
		// The classification is stored as text; Integer.valueOf throws NumberFormatException if it
		// is not numeric. Unknown values fall through to the same default title as TOTAL.
		int appMode = Integer.valueOf(dbManager.getAppClassification());

		switch (appMode) {
			case Constants.APPCLASSIFICATION_OUTCLINIC:
				m_tvMenuTitle.setText(getString(R.string.menu_title_checkup_helper_clinic));
				break;
			case Constants.APPCLASSIFICATION_CHECKUP:
				m_tvMenuTitle.setText(getString(R.string.menu_title_checkup_helper_checkup));
				break;
			case Constants.APPCLASSIFICATION_TOTAL:
			default:
				m_tvMenuTitle.setText(getString(R.string.menu_title_checkup_helper));
				break;
		}
	}

	// region Side menu 버튼 이벤트

	public void selectCloseButton( View v )
	{	root.ShowSiteMenu();	}

    // region 설정
    public void selectSettingsButton(View view) {
        // Uses the static instance reference as the Context for the settings screen.
        Intent intent = new Intent(mSmartCheckUpActivity, SiteMenuSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    // endregion

    public void selectSideMenuButton(View view) {
        // Every side-menu view must carry a tag, because its text picks the destination; a view
        // without a tag throws NullPointerException on toString.
        jobManager.selectSideMenu(root, view.getTag().toString(), mSmartCheckUpActivity, false, dbManager);
    }
	// endregion

	private void setInitControlViews() {
		// region Layout
		m_layoutCheckupNone = findViewById(R.id.layout_smart_checkup_none);
		// Wires every view, click handler and the room pager. It must run after setContentView and
		// after checkUpList is created.
		m_layoutCheckupNoneRecent = findViewById(R.id.layout_smart_checkup_none_recent_reserve);
		m_layoutCheckup = findViewById(R.id.layout_smart_checkup);
		m_layoutCheckupToday = findViewById(R.id.layout_smart_checkup_today);
		m_layoutCheckupUnfold = findViewById(R.id.layout_smart_checkup_today_unfold);
		m_pbCheckupToday = findViewById(R.id.progressbar_smart_checkup_today);
		m_lvCheckupReserve = findViewById(R.id.listView_smart_checkup_reserve_item);
        // Inflated with the list as parent so it gets list layout params, but not attached; the
        // recent-reservation views are therefore looked up on the header view itself rather than
        // on the activity.
        m_vCheckupReserveHeader = getLayoutInflater().inflate(R.layout.listview_header_smart_checkup, m_lvCheckupReserve, false);
		m_layoutCheckupRecent = m_vCheckupReserveHeader.findViewById(R.id.layout_smart_checkup_recent_reserve);
		m_layoutTodayCurrentNotComplete = findViewById(R.id.layout_smart_checkup_today_not_complete);
		m_layoutTodayCurrentComplete = findViewById(R.id.layout_smart_checkup_today_complete);
		m_layoutTodayTodoList = findViewById(R.id.layout_smart_checkup_today_todo_list);
		m_layoutTodayCompletedList = findViewById(R.id.layout_smart_checkup_today_completed_list);
		m_layoutTodayCurrentNotCompleteDefault = findViewById(R.id.layout_smart_checkup_today_not_complete_default);
		// endregion
		m_tvCheckupTodayPercentage = findViewById(R.id.tv_smart_checkup_today_percentage);
		m_tvCheckupTodayProgress = findViewById(R.id.tv_smart_checkup_today_progress);
		m_tvCheckupNoneRecent = findViewById( R.id.tv_smart_checkup_none_recent_reserve );
        m_tvCheckupRecent = m_vCheckupReserveHeader.findViewById(R.id.tv_smart_checkup_recent_reserve);
		m_tvCurrentTestRoom = findViewById( R.id.tv_smart_checkup_today_current_room );
		m_tvCurrentState = findViewById( R.id.tv_smart_checkup_today_current_state );
		m_tvCurrentWaiting = findViewById( R.id.tv_smart_checkup_today_current_waiting );
		m_tvCurrentDefault = findViewById( R.id.tv_smart_checkup_today_current_room_default );
		m_tvMenuTitle = findViewById(R.id.tv_main_title);
		// The header is not part of the tree that onCreate passed to SetFont, so its block gets
		// its fonts here.
		jobManager.SetFont( m_layoutCheckupRecent );

		m_animRotate = AnimationUtils.loadAnimation( this, R.anim.anim_rotate );
		// region 최근 예약 정보 설정
		SetRecentCheckupInformation();
		// endregion
		// region 오늘 검진 진행 상황 설정
		m_pbCheckupToday.setProgress( m_nProgressValue );
		// Restores the static percentage, so a recreated screen starts from the last value drawn
		// instead of 0.
		m_tvCheckupTodayPercentage.setText( String.format( getString( R.string.caption_checkup_status_progress ), m_nProgressValue ) );
		// endregion
		// region 최근 예약 진료 확인 버튼 설정
		m_layoutCheckupNoneRecent.setOnClickListener(v -> {
			// region 이력 페이지로 이동
			Intent intent = new Intent( mSmartCheckUpActivity, Menu01VisitHistoryActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			// endregion
		});

		m_layoutCheckupRecent.setOnClickListener(v -> {
            Intent intent = new Intent( mSmartCheckUpActivity, Menu01VisitHistoryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
		// endregion

		m_layoutBtnTestRoomPrev = findViewById(R.id.layout_btn_testroom_prev);
		// ViewPager clamps the requested index, so prev on the first page or next on the last page
		// leaves the page unchanged.
		m_layoutBtnTestRoomPrev.setOnClickListener(v -> m_vpCheckupTestRoom.setCurrentItem(m_vpCheckupTestRoom.getCurrentItem() - 1, true));

		m_layoutBtnTestRoomNext = findViewById(R.id.layout_btn_testroom_next);
		m_layoutBtnTestRoomNext.setOnClickListener(v -> m_vpCheckupTestRoom.setCurrentItem(m_vpCheckupTestRoom.getCurrentItem() + 1, true));

		Button btnFold = findViewById(R.id.btn_smart_checkup_today_fold);
		// Collapses the detailed panel back to the paged room view.
		btnFold.setOnClickListener(v -> {
			m_layoutCheckupToday.setVisibility(View.VISIBLE);
			m_layoutCheckupUnfold.setVisibility(View.GONE);
		});

		Button btnUnfold = findViewById(R.id.btn_smart_checkup_today_unfold);
		// Expanding shows the detailed panel and asks for fresh status; WCFCallback6 fills its
		// current-room text and its to-do and completed lists.
		btnUnfold.setOnClickListener(v -> {
			m_layoutCheckupToday.setVisibility(View.GONE);
			m_layoutCheckupUnfold.setVisibility(View.VISIBLE);
			String[] mWebCheckupIdParam = m_strHWCheckupId.split("_");    // ex) 020174_123
			new GetLegacyAsyncTask(new WCFCallback6()).execute(
                    jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GETCHECKUPSTATUS, jobManager.GetUniqueKey(dbManager), mWebCheckupIdParam[1]),
                    jobManager.GetWebServiceUserId(),
                    jobManager.GetWebServicePassword());
		});

        m_animRotate = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);

		// region ViewPager 설정
		m_vpCheckupTestRoom = findViewById(R.id.viewpager_smart_checkup_today);
		m_vpCheckupTestRoom.setClipToPadding(false);
		// The margin separates neighbouring room pages; with clipping to padding off, the
		// neighbours can show at the edges.
		m_vpCheckupTestRoom.setPageMargin(DataUtil.ApplyDimension(12));
		m_pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

		// The pager starts on page 0, so the prev arrow starts hidden.
		m_layoutBtnTestRoomPrev.setVisibility(View.GONE);
		m_vpCheckupTestRoom.setAdapter( m_pagerAdapter);

		m_vpCheckupTestRoom.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			// The last-page test runs first, so with a single page it matches and shows prev;
			// UpdateGUICurrentStatus hides both arrows when there is only one room.
			@Override
			public void onPageSelected(int position) {
				// 검사결과 Room을 위한 페이지 변경때 화살표 위치 설정
				if( position == checkUpList.size() - 1 ) {
					m_layoutBtnTestRoomNext.setVisibility( View.GONE );
					m_layoutBtnTestRoomPrev.setVisibility( View.VISIBLE );
				} else if( position == 0 ) {
					m_layoutBtnTestRoomPrev.setVisibility( View.GONE );
					m_layoutBtnTestRoomNext.setVisibility( View.VISIBLE );
				} else {
					m_layoutBtnTestRoomPrev.setVisibility( View.VISIBLE );
					m_layoutBtnTestRoomNext.setVisibility( View.VISIBLE );
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// endregion

		barHandler = new Handler();

		// region 뒤로 가기 버튼
		RelativeLayout layoutButtonBack = findViewById( R.id.layout_btn_back );
		layoutButtonBack.setOnClickListener(v -> backButtonProcess());
		// endregion

		// region 오늘 검진 탭에서 새로고침 버튼 작업
		m_btnCheckupRefresh = findViewById(R.id.iv_refresh_btn);
		// Needs a network connection and acts only while a checkup is shown. The bar is reset to 0
		// so the animation replays from zero up to the refreshed target once WCFCallback2 answers.
		m_btnCheckupRefresh.setOnClickListener(v -> {
			if(!SystemUtil.isInternetCheck()) { //Check Internet Connect
				Toast.makeText(mSmartCheckUpActivity, ApplicationContextProvider.getAppContext().getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
				return;
			}

			if( m_bCheckUpNow ) {
				m_btnCheckupRefresh.startAnimation( m_animRotate );
				m_nProgressValue = 0;
				m_pbCheckupToday.setProgress( 0 );
				String[] mWebCheckupIdParam = m_strHWCheckupId.split("_");	// ex) 020174_123
				new GetLegacyAsyncTask( new WCFCallback2()).execute(
                        jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GETCHECKUPSTATUS, jobManager.GetUniqueKey(dbManager), mWebCheckupIdParam[1]),
                        jobManager.GetWebServiceUserId(),
                        jobManager.GetWebServicePassword());
			}
		});
		// endregion
	}

	/**
	 * Applies the chosen mode. True shows today's room panel and animates progress; false
	 * refreshes the recent-checkup captions and shows the reservation list, or the empty-state
	 * block when there are no reservations. Either way the loading overlay is hidden.
	 */
	private void UpdateGUICurrentStatus(boolean bCheckUpNow) {
		m_bCheckUpNow = bCheckUpNow;

		if( bCheckUpNow ) {
			// With only one room there is nowhere to page, so both arrows are hidden.
			if (checkUpList.size() == 1) {
				m_layoutBtnTestRoomPrev.setVisibility(View.GONE);
				m_layoutBtnTestRoomNext.setVisibility(View.GONE);
			}
			m_layoutCheckup.setVisibility( View.GONE );
			m_layoutCheckupToday.setVisibility( View.VISIBLE );
			m_btnCheckupRefresh.setVisibility( View.VISIBLE );

			// Animates from m_nProgressValue toward m_nProgressTargetValue, both set earlier by
			// the status parsers.
			UpdateProgress();
		} else {
            SetRecentCheckupInformation();
			m_layoutCheckup.setVisibility( View.VISIBLE );
			m_layoutCheckupToday.setVisibility( View.GONE );
			m_btnCheckupRefresh.setVisibility( View.GONE );

            // The empty-state layout is shown only when GetReserveItem found no reservation for
            // today or later.
            if( m_aryReserveItem.size() > 0 ) { // 예약 리스트가 있을 때
                m_layoutCheckupNone.setVisibility( View.GONE );
            } else {
                m_layoutCheckupNone.setVisibility( View.VISIBLE );
            }

            // Called on the UI thread, so runOnUiThread runs this at once; it gives the adapter
            // the list that GetReserveItem swapped in.
            this.runOnUiThread(() -> mAdapterReserveList.refreshEvents(m_aryReserveItem));
		}

		// Hidden on both branches, so any status decision ends the initial loading state.
		m_layoutProgressBar.setVisibility( View.GONE );
	}

	/**
	 * Requests today's checkup status for m_strHWCheckupId; WCFCallback2 handles the reply. The id
	 * must already hold an underscore.
	 */
	private void SetCheckupStatus() {
		String[] mWebCheckupIdParam = m_strHWCheckupId.split("_");	// ex) 020174_123

        new GetLegacyAsyncTask( new WCFCallback2()).execute(
                    jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GETCHECKUPSTATUS, jobManager.GetUniqueKey(dbManager), mWebCheckupIdParam[1]),
                    jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword()
            );
	}

	/**
	 * Shows the date of the most recent stored checkup in two captions, one for the empty state
	 * and one in the list header, or hides both when none exists. The cursor is closed afterwards.
	 */
	private void SetRecentCheckupInformation() {
		Cursor cursor = dbManager.GetRecentCheckup();
		cursor.moveToFirst();
		if( cursor.getCount() > 0 ) {
			// ReceptionCDate is reformatted with DataUtil's format code 1 before it is inserted
			// into the captions.
			String reservDate = DataUtil.ConvertDateTimeFormat2( cursor.getString( cursor.getColumnIndex( "ReceptionCDate" ) ), 1 );
			m_tvCheckupNoneRecent.setText( String.format( getString( R.string.caption_checkup_recent_date_reservation_none ), reservDate ) );
			m_tvCheckupRecent.setText( String.format( getString( R.string.caption_checkup_recent_date ), reservDate ) );
			m_layoutCheckupNoneRecent.setVisibility( View.VISIBLE );
			m_layoutCheckupRecent.setVisibility( View.VISIBLE );
		} else {
			m_layoutCheckupNoneRecent.setVisibility( View.GONE );
			m_layoutCheckupRecent.setVisibility( View.GONE );
		}

		if( !cursor.isClosed() )
			cursor.close();
	}

	private void GetReserveItem() {
		// Both this value and ReceptionCDate use the zero-padded year-month-day pattern, so
		// String.compareTo orders them as calendar dates.
		String strToday = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() ).format( new Date() );
		Cursor cursor = dbManager.GetReserveItem(dbManager.getUserIdMain());
		cursor.moveToFirst();

		// 리스트 관련 작업
		m_bCheckUpToday = false;
		ArrayList<ReserveItemListItemData> listReserveItem = new ArrayList<>();
		String strHospitalNo = null;
		while( !cursor.isAfterLast() ) {
			// A reservation dated before today is marked ended in the database and skipped, so it
			// never appears in the list.
			if( cursor.getString( cursor.getColumnIndex( "ReceptionCDate" ) ).compareTo( strToday ) < 0 ) {
				// 오늘 이전의 접수일자 진료의 경우는 진료 종료로 간주하고, 진료 시작 리스트에 추가하지 않는다.
				dbManager.EndCheckup( cursor.getString( cursor.getColumnIndex( "HWCheckUpId" ) ) );
				cursor.moveToNext();
				continue;
			}

			// Collects the item names of this reservation into an array; the array stays null when
			// the reservation has no items.
			Cursor cursorList = dbManager.GetReceptionCItem( cursor.getString( cursor.getColumnIndex( "HWCheckUpId" ) ) );

			cursorList.moveToFirst();
			String[] arrCheckItem = null;
			if(cursorList.getCount() > 0) {
                arrCheckItem = new String[cursorList.getCount()];

                for (int index = 0; index < cursorList.getCount(); index++) {
                    arrCheckItem[index] = cursorList.getString(cursorList.getColumnIndex("RCItemName"));
                    cursorList.moveToNext();
                }
            }
            cursorList.close();

            listReserveItem.add( new ReserveItemListItemData(
                            cursor.getString( cursor.getColumnIndex( "HWCheckUpId" ) ),
                            cursor.getString( cursor.getColumnIndex( "HospitalNo" ) ),
                            cursor.getString( cursor.getColumnIndex( "HospitalName" ) ),
                            cursor.getString( cursor.getColumnIndex( "HospitalTelNum" ) ),
                            cursor.getString( cursor.getColumnIndex( "ReceptionCDate" ) ),
                            cursor.getString( cursor.getColumnIndex( "ReceptionCTime" ) ),
                            arrCheckItem
            ));

			// The first reservation dated today stops the loop, so it is the last row added and
			// its hospital and checkup id drive the status request; later rows are not read.
			if( cursor.getString( cursor.getColumnIndex( "ReceptionCDate" ) ).compareTo( strToday ) == 0 ) {
				m_bCheckUpToday = true;
				strHospitalNo = cursor.getString( cursor.getColumnIndex( "HospitalNo" ) );
                m_strHWCheckupId = cursor.getString(cursor.getColumnIndex("HWCheckUpId"));
				break;
			}

			cursor.moveToNext();
		}

		if( ! cursor.isClosed() )
			cursor.close();

        // The old list object is the one the adapter was built with; the new list reaches the
        // adapter only through refreshEvents in UpdateGUICurrentStatus.
        if( m_aryReserveItem.size() > 0 )
            m_aryReserveItem.clear();
        m_aryReserveItem = listReserveItem;

		if( m_bCheckUpToday ) {
			// region 진료중인 병원이 현재 서비스 병원과 다를때, 서비스병원을 변경한다.
			if (!dbManager.getHospitalNo().equals(jobManager.GetServiceHospitalNo())) {
				new WCFAsyncTask(new WCFCallback4(strHospitalNo)).execute(
                        "https://ws.example/service/" + String.format(Locale.getDefault(),SERVICE_NAME_GETCHECKUPHOSPITALLIST, dbCommonManager.getActiveHospitalAppCode()),
                        "Supervisor",
                        "YOUR_SERVICE_PASSWORD");
			} else {
				SetCheckupStatus();
			}
			// endregion
		} else {
			// No reservation today, so the reservation view is shown without any network call.
			UpdateGUICurrentStatus( false );
		}
	}

	/**
	 * Fallback that rebuilds checkUpList from the room rows stored for the given checkup, using
	 * the same keys and counting rules as WCFCallback2. With no stored rows it switches to the
	 * reservation view through status "10".
	 */
	private void SetCheckInStatus( String HWCheckupId ) {
		Cursor cursor = dbManager.GetCheckUpRoomStatus( HWCheckupId );
		cursor.moveToFirst();

		if( cursor.getCount() == 0 ) {
			cursor.close();
			SetCurrentStatus( "10" );
			return;
		}

		if( checkUpList.size() > 0 )
			checkUpList.clear();

		checkUpList = new ArrayList<>();

		m_nTotalCheckupItemCount = 0;
		m_nCompletedItemCount = 0;
		int nLastGroupId = -1, nIndex = 0;
		String strRoomGroupId = "";
		while( !cursor.isAfterLast() ) {
			String strItemName = cursor.getString( cursor.getColumnIndex( "RName" ) );
			String strItemStatus = cursor.getString( cursor.getColumnIndex( "RStatus" ) );
			String strRGId = cursor.getString( cursor.getColumnIndex( "RGId" ) );
			String strRoomId = cursor.getString( cursor.getColumnIndex( "RId" ) );
			String strWaitingCount = cursor.getString( cursor.getColumnIndex( "WCnt" ) );
			String strMyTurn = cursor.getString( cursor.getColumnIndex( "Turn" ) );
			String strExistTResult = cursor.getString( cursor.getColumnIndex( "ExistTResult" ) );
			HashMap<String,String> map = new HashMap<>();
			map.put( "ITEMNAME", strItemName );
			map.put( "ITEMSTATUS", strItemStatus );
			map.put( "ROOMGROUPID", strRGId );
			map.put( "ROOMID", strRoomId );
			map.put( "MYTURN", strMyTurn );
			map.put( "WAITINGCOUNT", strWaitingCount );
			map.put( "EXISTTRESULT", strExistTResult );

			// 완료인 경우 완료 카운트 1 증가
			if( strItemStatus.equals( "30" ) )
				m_nCompletedItemCount++;

			// Remembers the index of the last waiting ("10") or testing ("20") row, so the pager
			// opens on the most recent active room.
			if( strItemStatus.equals( "10" ) || strItemStatus.equals( "20" ) )
				nLastGroupId = nIndex;

			// 각 Room Group별로 1개씩 Room Count 증가
			if( ! strRGId.equals( strRoomGroupId ) )
				m_nTotalCheckupItemCount++;

			checkUpList.add( map );

			nIndex++;
			cursor.moveToNext();
			strRoomGroupId = strRGId;
		}
		cursor.close();

		// Worked example: 3 of 7 rows completed gives (int)(3.0 / 7 * 100) = (int)42.857 = 42, and
		// the caption is filled with 3 and 7; 7 of 7 gives 100.
		if( m_nTotalCheckupItemCount != 0 ) {
			// Target percent is completed rows over all rows, as the "x / y" text counts them.
			m_nProgressTargetValue = m_nCompletedItemCount == checkUpList.size() ? 100 : (int)( (double)m_nCompletedItemCount / checkUpList.size() * 100 );
			m_tvCheckupTodayProgress.setText( String.format( getString( R.string.caption_smart_checkup_today_progress ), m_nCompletedItemCount, checkUpList.size() ) );
		} else {
			m_nProgressTargetValue = 0;
		}

		// Status "30" rebuilds the pages at once and schedules the switch to today's panel; the
		// page selection below then applies to the new pages.
		SetCurrentStatus( "30" );

		if( nLastGroupId != -1 )
			m_vpCheckupTestRoom.setCurrentItem( nLastGroupId );
	}

	/**
	 * Maps a checkup status code to a mode: "30" rebuilds pages and shows today's panel; "40" also
	 * clears m_bCheckUpToday before showing reservations; any other code shows reservations.
	 */
	private void SetCurrentStatus( String strCheckUpStatus ) {
		if( strCheckUpStatus.compareTo( "30" ) == 0 ) {
			m_pagerAdapter.notifyDataSetChanged();
			CheckUpNow( true );
		} else if( strCheckUpStatus.compareTo( "40" ) == 0) {
            m_bCheckUpToday = false;
            CheckUpNow(false);
		} else {
            CheckUpNow( false );
        }
	}

	/**
	 * The new thread only hands the update back to the UI thread, so UpdateGUICurrentStatus runs
	 * after the caller's current UI work, such as its setCurrentItem call, has finished.
	 */
	private void CheckUpNow( final boolean bCheckUpNow ) {
		new Thread( () -> runOnUiThread( () -> UpdateGUICurrentStatus( bCheckUpNow ) ) ).start();
	}

	/**
	 * Steps the bar up by 1 every 50 ms on a worker thread; 0 to 42 takes about 42 steps, roughly
	 * 2.1 seconds. If the current value is above the target, it restarts from -1 so the first step
	 * draws 0 and the bar climbs again.
	 */
	private void UpdateProgress() {
		if( m_nProgressValue > m_nProgressTargetValue )
			m_nProgressValue = -1;

		new Thread() {
			public void run() {
				// The loop reads the value that the posted runnables raise, so it stops once the
				// UI-thread increments reach the target.
				while( m_nProgressValue < m_nProgressTargetValue ) {
					// increase progress by 1 until it reaches the target value
					try {
						Thread.sleep(50);
					} catch( Exception e ) {}

					// for updating your ProgressBar from a non-UI thread, post a runnable
					barHandler.post( () -> {
						// The increment runs on the UI thread and is clamped, so the bar never
						// passes the target.
						m_nProgressValue++;

						if( m_nProgressValue >= m_nProgressTargetValue )
							m_nProgressValue = m_nProgressTargetValue;

						m_pbCheckupToday.setProgress( m_nProgressValue );
						m_tvCheckupTodayPercentage.setText( String.format( getString( R.string.caption_checkup_status_progress ), m_nProgressValue ) );
					} );
				}
			}
		}.start();
	}

	/**
	 * Builds one page per checkUpList row, choosing the fragment type from the row's status. All
	 * fragments are created ahead of time in mFrags and rebuilt on every notifyDataSetChanged.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		final ArrayList<Fragment> mFrags = new ArrayList<>();

		ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			// Reads checkUpList at construction, so that list must not be null when the adapter is
			// created.
			UpdateItems();
		}

		private void UpdateItems() {
			if( mFrags.size() > 0 )
				mFrags.clear();

			for( int i = 0; i < checkUpList.size(); i++ ) {
				HashMap<String, String> map = checkUpList.get( i );
				// Every row must have ITEMSTATUS or requireNonNull throws. EXISTTRESULT, MYTURN
				// and WAITINGCOUNT are parsed with Integer.valueOf for their status types and must
				// be numeric.
				if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "30" ) == 0 ) {                    // 검사완료 화면
					mFrags.add( Menu03SmartCheckUpTodayCompletedFragment.create(m_strHWCheckupId, map.get( "ITEMNAME" ), map.get( "ROOMID" ), Integer.valueOf( Objects.requireNonNull( map.get( "EXISTTRESULT" ) ) ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "10" ) == 0 ) {            // 대기중 화면
					mFrags.add( Menu03SmartCheckUpTodayWaitingFragment.create(map.get( "ITEMNAME" ), Integer.valueOf( Objects.requireNonNull( map.get( "MYTURN" ) ) ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "20" ) == 0 ) {			// 검사중 화면
					// The statuses "20", "21", "25", "29" and "15" share the testing fragment and
					// differ only in the caption passed to it.
					mFrags.add( Menu03SmartCheckUpTodayTestingFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), getString( R.string.caption_checkup_status_testing ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "21" ) == 0 ) {			// 진료 화면
					mFrags.add( Menu03SmartCheckUpTodayTestingFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), getString( R.string.caption_checkup_status_treatment ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "25" ) == 0 ) {			// 회복 화면
					mFrags.add( Menu03SmartCheckUpTodayTestingFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), getString( R.string.caption_checkup_status_recovery ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "29" ) == 0 ) {			// 보류 화면
					mFrags.add( Menu03SmartCheckUpTodayTestingFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), getString( R.string.caption_checkup_status_defer ) ) );
				} else if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).compareTo( "15" ) == 0 ) {			// 측정중 화면
					mFrags.add( Menu03SmartCheckUpTodayTestingFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), getString( R.string.caption_checkup_status_measure ) ) );
				} else {                  																		// 그 외 상태는 예약으로 표시
					// Any other status, for example "05", shows the to-do page with the room's
					// waiting count.
					mFrags.add( Menu03SmartCheckUpTodayTodoFragment.create(map.get( "ITEMNAME" ), map.get( "ROOMID" ), Integer.valueOf( Objects.requireNonNull( map.get( "WAITINGCOUNT" ) ) ) ) );
				}
			}
		}

		@Override
		public Fragment getItem( int position ) {
			// Returns the fragment prebuilt in UpdateItems.
			return mFrags.get( position );
		}

		@Override
		public int getCount() {
			return mFrags.size();
		}

		/*
         * When this method is called, the page being shown will see if the item
         * returned for it is different. If it is different, then the content is
         * updated to remove the page and set a new one. This causes the new
         * fragments to be generated.
         */
		@Override
		public void notifyDataSetChanged() {
			// The fragments are rebuilt before the base call, so getCount and getItem already see
			// the new rows.
			UpdateItems();

			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition( Object object ) {
			return POSITION_NONE;
		}
	}

	/**
	 * Handles the status reply for today's checkup. For status "30" it stores the reception
	 * locally, rebuilds checkUpList and computes the progress target; for "40" it ends the
	 * checkup. It then switches mode, and on a parse error it falls back to the stored rows.
	 */
	protected class WCFCallback2 implements GetLegacyAsyncTask.OnWCFTaskCompleted	{
		@Override
		public void onWCFTaskCompleted(String response) {
			// 응답 문자열의 이스케이프 문자를 정리한다.
			response = response.replace( "\"[", "[" );
			response = response.replace( "\"]", "]" );
			response = response.replace( "\\", "" );
			// Cleared before parsing, so a failed parse leaves no stale rows and the fallback
			// rebuilds the list from the database.
			if( checkUpList.size() > 0 )
                checkUpList.clear();

            checkUpList = new ArrayList<>();
			try {
                // After the replaces, Info and CUItems hold arrays rather than quoted strings;
                // getString returns each array's text, which is parsed again below.
                JSONObject jObject = new JSONObject(response );

                String infoString = jObject.getString("Info");
                String checkupString = jObject.getString("CUItems");

				JSONArray jInfoArray = new JSONArray(infoString);
				JSONArray itemArray = new JSONArray(checkupString);

                // Only the first Info entry is used; an empty array throws JSONException and leads
                // to the fallback.
                JSONObject jInfoObject = jInfoArray.getJSONObject( 0 );

                String strHospitalNo = jInfoObject.getString("HNo");
                String strHospitalName = jInfoObject.getString("HName");
                String strHospitalTelNum = jInfoObject.getString("HTelNum");
                String strHWCheckupId = jInfoObject.getString("HWCheckupId");
                String strCStatus = jInfoObject.getString("CStatus");
                String strGender = jInfoObject.getString("Gender");
                String strPatAge = jInfoObject.getString("PatAge");
                String strQType = jInfoObject.getString("QType");

                // Builds the local id as hospitalNo_checkupId, the form that the split("_") calls
                // expect.
                String strHWCheckUpId = strHospitalNo + "_" + strHWCheckupId;

                int nUserId = dbManager.getUserIdMain();
                // The current time is formatted once and split into year-month-day and
                // hour:minute:second strings for the stored reception.
                String strTemp = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.getDefault() ).format( new Date() );
                String strReceptionCDate = strTemp.substring( 0, 4 ) + '-' + strTemp.substring( 4, 6 ) + '-' + strTemp.substring( 6, 8 );
                String strReceptionCTime = strTemp.substring( 8, 10 ) + ':' + strTemp.substring( 10, 12 ) + ':' + strTemp.substring( 12, 14 );

                int nLastGroupId = -1;
                // Only an in-progress checkup is stored and expanded into room rows; other codes
                // leave checkUpList empty.
                if( strCStatus.compareTo( "30" ) == 0 ) {                         // 진단중
                    dbManager.insertReceptionC(
                            strHWCheckUpId,
                            strHospitalNo,
                            strHospitalName,
                            strHospitalTelNum,
                            strReceptionCDate,
                            strReceptionCTime,
                            getString( R.string.caption_checkup ),
                            0,
                            strGender,
                            strPatAge,
                            strQType,
                            strCStatus,
                            nUserId
                    );

                    // From here on, status requests and room updates use the id received from the
                    // server.
                    m_strHWCheckupId = strHWCheckUpId;

                    m_nTotalCheckupItemCount = 0;
                    m_nCompletedItemCount = 0;
                    int nIndex = 0;
                    String strRoomGroupId = "";
                    // Same counting as SetCheckInStatus: completed rows, last waiting or testing
                    // index, and group changes.
                    while( nIndex < itemArray.length() ) {
                        JSONObject obj = itemArray.getJSONObject( nIndex );
                        String strRName = obj.getString("RName");
                        String strRStatus = obj.getString("RStatus");
                        String strRGId = obj.getString("RGId");
                        String strRId = obj.getString("RId");
                        String strWCnt = obj.getString("WCnt");
                        String strTurn = obj.getString("Turn");
                        String strExistTResult = obj.getString("ExistTResult");

						HashMap<String, String> map = new HashMap<>();
						map.put( "ITEMNAME", strRName );
						map.put( "ITEMSTATUS", strRStatus );
						map.put( "ROOMGROUPID", strRGId );
						map.put( "ROOMID", strRId );
						map.put( "MYTURN", strTurn );
						map.put( "WAITINGCOUNT", strWCnt );
						map.put( "EXISTTRESULT", strExistTResult );

                        // 완료인 경우 완료 카운트 1 증가
                        if( strRStatus.equals( "30" ) )
                            m_nCompletedItemCount++;

                        // 대기중, 검사중인 경우 최신 상태 순번으로 이동하기 위해 인덱스를 기록한다.
                        if( strRStatus.equals( "10" ) || strRStatus.equals( "20" ) )
                            nLastGroupId = nIndex;

                        // 각 Room Group별로 1개씩 Room Count 증가
                        if( ! strRGId.equals( strRoomGroupId ) )
                            m_nTotalCheckupItemCount++;

                        checkUpList.add( map );

                        nIndex++;
                        strRoomGroupId = strRGId;
                    }

                    if( m_nTotalCheckupItemCount != 0 ) {
                        // Same rule as SetCheckInStatus: completed rows over all rows.
                        m_nProgressTargetValue = m_nCompletedItemCount == checkUpList.size() ? 100 : (int)( (double)m_nCompletedItemCount / checkUpList.size() * 100 );
                        m_tvCheckupTodayProgress.setText( String.format( getString( R.string.caption_smart_checkup_today_progress ), m_nCompletedItemCount, checkUpList.size() ) );
                    } else {
                        m_nProgressTargetValue = 0;
                    }
                } else if( strCStatus.compareTo( "40" ) == 0 ) {                     // 종료
                    dbManager.EndCheckup( strHWCheckUpId );
                }

                // Every status code reaches SetCurrentStatus, so codes other than "30" and "40"
                // also switch to the reservation view.
                SetCurrentStatus( strCStatus );

                if( nLastGroupId != -1 )
                    m_vpCheckupTestRoom.setCurrentItem( nLastGroupId );
			} catch( JSONException e ) {
				// Falls back to the stored rows for the current id; this works only if an earlier
				// reply stored them.
				e.printStackTrace();
				// 실패시 기존 데이터 기준으로 검진 정보 설정
				SetCheckInStatus( m_strHWCheckupId );
			} finally {
				// Runs on every path, including after the fallback's own database reads.
				dbManager.close();
			}
		}
	}

	/**
	 * Handles the hospital list reply. It loads the matching hospital's service address,
	 * credentials and report address into jobManager, then requests checkup status from that
	 * service.
	 */
	protected class WCFCallback4 implements WCFAsyncTask.OnWCFTaskCompleted {
		private final String m_strServiceHospitalNo;

        WCFCallback4( String strServiceHospitalNo ) {
            // Number of the hospital that today's reservation belongs to.
            this.m_strServiceHospitalNo = strServiceHospitalNo;
        }

		@Override
		public void onWCFTaskCompleted(String response) {
			try {
				// 응답 문자열의 이스케이프 문자를 정리한다.
				response = response.replace( "\"[", "[" );
				response = response.replace( "\"]", "]" );
				response = response.replace( "\\", "" );
				// The reply, once unwrapped, is a JSON array with one object per hospital.
				JSONArray jArray = new JSONArray( response );
				if( jArray.length() > 0 ) {
					for( int index = 0; index < jArray.length(); index++ ) {
						JSONObject obj = jArray.getJSONObject( index );
						String strHospitalNo = obj.getString("hospitalNo");
 						// Only the entry whose number equals today's hospital updates the service
 						// information.
 						if( this.m_strServiceHospitalNo.equals( strHospitalNo ) ) {
                            jobManager.SetCurrentServiceInformation(
                                    obj.getString("hospitalNo"),
                                    obj.getString("hospitalName"),
                                    obj.getString("wsAddress"),
                                    obj.getString("wsUserId"),
                                    obj.getString("wsUserPwd"),
                                    obj.getString("wsReportAddress")
                            );
                        }
					}

					// Runs whenever the array is non-empty, even with no match, so the status
					// request then goes to whatever service jobManager already holds; an empty
					// array triggers no further call.
					SetCheckupStatus();
				}
			} catch( JSONException e ) {
				e.printStackTrace();
				// A parse failure shows the reservation view.
				SetCurrentStatus( "10" );
			}
		}
	}

    /**
     * Requests fresh status only when the stored hospital is the current service hospital;
     * otherwise it does nothing. The id must hold an underscore.
     */
    public void RefreshCurrentRoom() {
        // 원격 서비스에 등록되어 있는 현재진료중(병원) 의 경우가 아닐 경우 업데이트 하지 않는다.
        if (dbManager.getHospitalNo().equals(jobManager.GetServiceHospitalNo())) {
            String[] mWebCheckupIdParam = m_strHWCheckupId.split("_");	// ex) 020174_123
        	new GetLegacyAsyncTask( new WCFCallback2()).execute(
                    jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GETCHECKUPSTATUS, jobManager.GetUniqueKey(dbManager), mWebCheckupIdParam[1]),
                    jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword()
		    );
        }
    }

	/**
	 * Applies a pushed status on the UI thread: "30" requests fresh status, while "40", "10" and
	 * "19" reload reservations. SetCurrentStatus then runs with the pushed code in every case, so
	 * "40" runs it twice and "30" shows today's panel with the existing rows before the reply
	 * arrives.
	 */
	public void RefreshAllFromPushMsg( final String HWCheckupId, final String strCheckUpStatus ) {
		// 푸시 메시지의 검진 상태를 UI 스레드에서 반영한다.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread( () -> {
					// The pushed id replaces the current one before any request uses it.
					m_strHWCheckupId = HWCheckupId;
					if( strCheckUpStatus.compareTo( "30" ) == 0 ) {
						String[] mWebCheckupIdParam = m_strHWCheckupId.split("_");	// ex) 020174_123
						new GetLegacyAsyncTask( new WCFCallback2()).execute(
                                jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GETCHECKUPSTATUS, jobManager.GetUniqueKey(dbManager), mWebCheckupIdParam[1]),
                                jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword()
						);
					} else if( strCheckUpStatus.compareTo( "40" ) == 0 ) {          // 종료 상태
                        GetReserveItem();
						SetCurrentStatus( "40" );
					} else if( strCheckUpStatus.compareTo( "10" ) == 0 ) {          // 검진 시작 확인
						GetReserveItem();
					} else if( strCheckUpStatus.compareTo( "19" ) == 0 ) {          // 예약화면으로 돌아간다.
                        GetReserveItem();
					}

					SetCurrentStatus( strCheckUpStatus );
				} );
			}
		}.start();
	}

	/**
	 * Updates one room group after a change. It writes the row to the database, replaces the first
	 * matching row in memory, sorts rows by status, rebuilds the pages, focuses the updated group
	 * and animates progress from the previous target to the new one.
	 */
	public void RefreshWaitingRoom( final String RoomGroupId, final String RoomId, final String RoomName, final String RStatus, final String MyTurn, final String ExistTResult ) {
		// With no rows or no group id there is nothing to patch, so progress resets and
		// reservations reload, which may refetch status.
		if( checkUpList.size() == 0 || RoomGroupId == null ) {
			m_nProgressValue = 0;
            GetReserveItem();
			return;
		}

		new Thread() {
			@Override
			public void run() {
				runOnUiThread( () -> {
					// 해당 진료실에 대한 정보를 업데이트 한다.
					// -- Update Data in Database
					int ReceptionCId = dbManager.GetReceptionCId( m_strHWCheckupId, dbManager.getUserIdMain() );
					dbManager.updateReceptionCRoomStatus( ReceptionCId, RoomName, RStatus, RoomGroupId, RoomId, MyTurn, ExistTResult );

					// -- Update Data in List and Sort List
					int index = 0;
					// Only the first row whose group matches is replaced; the map is removed and
					// put back at the same index, and WAITINGCOUNT is left as it was.
					while( index < checkUpList.size() ) {
						HashMap<String, String> map = checkUpList.get( index );
						if( Objects.requireNonNull( map.get( "ROOMGROUPID" ) ).compareTo( RoomGroupId ) == 0 ) {
							checkUpList.remove( index );
							map.remove( "ITEMSTATUS" );
							map.put( "ITEMSTATUS", RStatus );
							map.remove( "ROOMID" );
							map.put( "ROOMID", RoomId );
							map.remove( "ITEMNAME" );
							map.put( "ITEMNAME", RoomName );
							map.remove( "MYTURN" );
							map.put( "MYTURN", MyTurn );
							map.remove( "EXISTTRESULT" );
							map.put( "EXISTTRESULT", ExistTResult );
							checkUpList.add( index, map );
							break;
						}

						index++;
					}

					// -- 검진 Room 상태에 따라 정렬
					Collections.sort( checkUpList, (a, b) -> {
						String s1 = a.get( "ITEMSTATUS" );
						return Objects.requireNonNull( b.get( "ITEMSTATUS" ) ).compareTo( Objects.requireNonNull( s1 ) );
					} );

					// After sorting, the focus index is the last row of the updated group and the
					// completed count is recounted from scratch.
					int nLastGroupId = -1;
					int nTotalProgressCount = 0;
					for( index = 0; index < checkUpList.size(); index++ ) {
						HashMap<String, String> map = checkUpList.get( index );
						if( Objects.requireNonNull( map.get( "ROOMGROUPID" ) ).compareTo( RoomGroupId ) == 0 )
							nLastGroupId = index;

						// 완료인 경우 완료 카운트 1 증가
						if( Objects.requireNonNull( map.get( "ITEMSTATUS" ) ).equals( "30" ) )
							nTotalProgressCount++;
					}

					// Rebuilds all pages from the patched and sorted list.
					m_pagerAdapter.notifyDataSetChanged();

					if( nLastGroupId != -1 )
						m_vpCheckupTestRoom.setCurrentItem( nLastGroupId );

					// Animation starts from the previous target, so the bar moves only by the
					// change.
					m_nProgressValue = m_nProgressTargetValue;
					// Worked example: 2 of 5 completed gives 40; after one more room completes, 3
					// of 5 gives 60 and the bar climbs from 40 to 60. The list is not empty here
					// because of the early return.
					m_nProgressTargetValue = nTotalProgressCount == checkUpList.size() ? 100 : (int)( (double)nTotalProgressCount / checkUpList.size() * 100 );
					m_tvCheckupTodayProgress.setText( String.format( getString( R.string.caption_smart_checkup_today_progress ), nTotalProgressCount, checkUpList.size() ) );

					// Shows today's panel and starts the progress animation.
					UpdateGUICurrentStatus( true );                        // Update Current Status 'CURRENT'
				} );
			}
		}.start();
	}

	/**
	 * Sets the turn number on the first row whose ROOMID matches and rebuilds the pages on the UI
	 * thread; when no row matches, the pages are still rebuilt.
	 */
	public void RefreshWaitingRoomMyTurn( String RoomId, String strMyTurn ) {
		// -- Update List Data
		for( int index = 0; index < checkUpList.size(); index++ ) {
			HashMap<String, String> map = checkUpList.get( index );
			if( Objects.requireNonNull( map.get( "ROOMID" ) ).compareTo( RoomId ) == 0 ) {
				map.remove( "MYTURN" );
				map.put( "MYTURN", strMyTurn );
				checkUpList.set( index, map );
				break;
			}
		}
		new Thread() {
			@Override
			public void run() {
				// Rebuilding the pages makes the waiting fragment show the new turn number.
				runOnUiThread( () -> m_pagerAdapter.notifyDataSetChanged() );
			}
		}.start();
	}

	/**
	 * Handles the status reply for the unfold panel. Room rows from the reply, or from the
	 * database when the reply has none, are sorted into completed and to-do lists, the
	 * current-room block is chosen, and one row view is built per listed room.
	 */
	protected class WCFCallback6 implements GetLegacyAsyncTask.OnWCFTaskCompleted {
		@Override
		public void onWCFTaskCompleted( String response ) {
			try {
				// 응답 문자열의 이스케이프 문자를 정리한다.
				response = response.replace( "\"[", "[" );
				response = response.replace( "\"]", "]" );
				response = response.replace( "\\", "" );

				JSONObject jObject  = new JSONObject(response);

				String itemString = jObject.getString("CUItems");

                JSONArray itemArray = new JSONArray( itemString );

				ArrayList<HashMap<String,String>> listTodo = new ArrayList<>();
				ArrayList<HashMap<String,String>> listCompleted = new ArrayList<>();

				String strCurrentTestRoom = "";
				int nTotalCount = 0;
				int nCompletedCount = 0;
				int nMyTurn = 0;
				int nWaitingCount = 0;
				int nTodoCount = 0;
				boolean existCurrentStatus = false;

				// Old rows are removed before parsing, so repeated unfolds do not stack rows, even
				// when parsing fails.
				m_layoutTodayTodoList.removeAllViews();
				m_layoutTodayCompletedList.removeAllViews();

				// An empty CUItems array falls back to the rooms stored for the current checkup
				// id.
				if (itemArray.length() > 0 ) {
					for(int i = 0; i < itemArray.length(); i++) {
						JSONObject obj = itemArray.getJSONObject(i);
						String strItemName = obj.getString("RName");
						String strItemStatus = obj.getString("RStatus");
						String strWaitingCount = obj.getString("WCnt");
						String strMyTurn = obj.getString("Turn");

						HashMap<String,String> map = new HashMap<>();
						map.put( "ITEMNAME", strItemName );
						map.put( "ITEMSTATUS", strItemStatus );
						map.put( "MYTURN", strMyTurn );
						// An empty waiting count is shown as "0" in the to-do row; only this
						// server branch applies the default.
						map.put("WAITINGCOUNT", strWaitingCount == null || strWaitingCount.equals("") ? "0" : strWaitingCount);

						// STATUS : ( 30 : 검사완료, 20 : 검사중, 10 : 대기중, 05 : 예약 )
						switch(strItemStatus) {
							// Rows with other statuses still count toward the total but join
							// neither list and do not set the current room.
							case "30" :
								nCompletedCount++;
								listCompleted.add(map);
								break;

							case "20" :
								strCurrentTestRoom = strItemName;
								existCurrentStatus = true;
								break;

							case "05" :
								nTodoCount++;
								listTodo.add(map);
								break;

							case "10" :
								// Turn and WCnt must be numeric here; Integer.valueOf throws
								// NumberFormatException otherwise. The last "10" or "20" row seen
								// wins as the current room.
								nMyTurn = Integer.valueOf(strMyTurn);
								nWaitingCount = Integer.valueOf(Objects.requireNonNull(strWaitingCount));
								strCurrentTestRoom = strItemName;
								existCurrentStatus = true;
								break;
						}

						nTotalCount++;
					}
				} else {
					// Same classification as above, applied to the stored rows.
					Cursor cursor = dbManager.GetCheckUpRoomStatus(m_strHWCheckupId);
					cursor.moveToFirst();

					while( !cursor.isAfterLast()) {
						String strItemName = cursor.getString( cursor.getColumnIndex( "RName" ) );
						String strItemStatus = cursor.getString( cursor.getColumnIndex( "RStatus" ) );

						String strWaitingCount = cursor.getString( cursor.getColumnIndex( "WCnt" ) );
						String strMyTurn = cursor.getString( cursor.getColumnIndex( "Turn" ) );

						HashMap<String,String> map = new HashMap<>();
						map.put( "ITEMNAME", strItemName );
						map.put( "ITEMSTATUS", strItemStatus );
						map.put( "MYTURN", strMyTurn );
						map.put( "WAITINGCOUNT", strWaitingCount );

						// STATUS : ( 30 : 검사완료, 20 : 검사중, 10 : 대기중, 05 : 예약 )
						switch(strItemStatus) {
							case "30" :
								nCompletedCount++;
								listCompleted.add(map);
								break;

							case "20" :
								strCurrentTestRoom = strItemName;
								existCurrentStatus = true;
								break;

							case "05" :
								nTodoCount++;
								listTodo.add(map);
								break;

							case "10" :
								nMyTurn = Integer.valueOf(strMyTurn);
								nWaitingCount = Integer.valueOf(strWaitingCount);
								strCurrentTestRoom = strItemName;
								existCurrentStatus = true;
								break;
						}

						nTotalCount++;
						cursor.moveToNext();
					}
					cursor.close();
				}

				// 구분별 업데이트

				if( nTotalCount == nCompletedCount ) {		// 검사완료
					// All rows completed shows the completed block; zero rows also matches because
					// 0 equals 0.
					m_layoutTodayCurrentComplete.setVisibility( View.VISIBLE );
					m_layoutTodayCurrentNotComplete.setVisibility( View.GONE );
					m_layoutTodayCurrentNotCompleteDefault.setVisibility( View.GONE );
				} else if ( existCurrentStatus ) {			// 진행중 (대기중 포함)
					m_layoutTodayCurrentComplete.setVisibility( View.GONE );
					m_layoutTodayCurrentNotComplete.setVisibility( View.VISIBLE );
					m_layoutTodayCurrentNotCompleteDefault.setVisibility( View.GONE );

					// A non-zero turn comes only from a "10" row, so it selects the waiting text;
					// a zero turn, for example from a "20" row, shows the testing state.
					if (nMyTurn != 0) {							// 대기중
						m_tvCurrentTestRoom.setText(strCurrentTestRoom);
						m_tvCurrentState.setText(getString(R.string.caption_checkup_status_waiting));
						// The caption is run through Html.fromHtml, so any markup in the string
						// resource is rendered.
						m_tvCurrentWaiting.setText(Html.fromHtml(String.format(ApplicationContextProvider.getAppContext().getString(R.string.caption_smart_checkup_waiting_count_current), nWaitingCount, nMyTurn)));
					} else {									// 검사중
						m_tvCurrentTestRoom.setText(strCurrentTestRoom);
						m_tvCurrentState.setText(getString(R.string.caption_checkup_status_testing));
						m_tvCurrentWaiting.setText("");
					}
				} else {									// 예약
					m_layoutTodayCurrentComplete.setVisibility( View.GONE );
					m_layoutTodayCurrentNotComplete.setVisibility( View.GONE );
					m_layoutTodayCurrentNotCompleteDefault.setVisibility( View.VISIBLE );
					// With no current room, the default block shows how many rooms are still
					// reserved.
					m_tvCurrentDefault.setText(String.format(ApplicationContextProvider.getAppContext().getString(R.string.caption_checkup_to_do_list_count), nTodoCount));
				}

				if (listCompleted.size() > 0) {
					for (int i = 0; i < listCompleted.size(); i++) {

						// Each completed room becomes a horizontal row split by weight: name 0.5,
						// state 0.3 and an empty spacer 0.2, with a top margin of
						// DataUtil.ApplyDimension(19).
						LinearLayout layout = new LinearLayout(mSmartCheckUpActivity);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
						param.setMargins(0, DataUtil.ApplyDimension(19), 0, 0);
						layout.setLayoutParams(param);
						layout.setOrientation(LinearLayout.HORIZONTAL);

						TextView tvTestRoomName = new TextView(mSmartCheckUpActivity);
						TextView tvState = new TextView(mSmartCheckUpActivity);
						View dummy = new View(mSmartCheckUpActivity);
						param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

						tvTestRoomName.setLayoutParams(param);
						param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f);

						tvState.setLayoutParams(param);
						param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);

						dummy.setLayoutParams(param);

						tvTestRoomName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						tvTestRoomName.setText(listCompleted.get(i).get("ITEMNAME"));
						tvTestRoomName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tvTestRoomName.setTextColor(ContextCompat.getColor(mSmartCheckUpActivity, R.color.gray_main_text));
						tvTestRoomName.setTypeface(null, Typeface.BOLD);
						jobManager.SetFont(tvTestRoomName);

						tvState.setGravity(Gravity.CENTER);
						tvState.setText(getString(R.string.caption_checkup_test_room_results_state_complete));
						tvState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tvState.setTextColor(ContextCompat.getColor(mSmartCheckUpActivity, R.color.gray_third_text));
						jobManager.SetFont(tvState);

						layout.addView(tvTestRoomName);
						layout.addView(tvState);
						layout.addView(dummy);

						m_layoutTodayCompletedList.addView(layout);
					}

				}

				if(listTodo.size() > 0) {
					for (int i = 0; i < listTodo.size(); i++) {

						// Each to-do room becomes a row split in two equal halves, with the
						// waiting count right-aligned.
						LinearLayout layout = new LinearLayout(mSmartCheckUpActivity);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
						param.setMargins(0, DataUtil.ApplyDimension(19), 0, 0);
						layout.setLayoutParams(param);
						layout.setOrientation(LinearLayout.HORIZONTAL);

						TextView tvTestRoomName = new TextView(mSmartCheckUpActivity);
						TextView tvState = new TextView(mSmartCheckUpActivity);

						param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

						tvTestRoomName.setLayoutParams(param);
						param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

						tvState.setLayoutParams(param);

						tvTestRoomName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						tvTestRoomName.setText(listTodo.get(i).get("ITEMNAME"));
						tvTestRoomName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tvTestRoomName.setTextColor(ContextCompat.getColor(mSmartCheckUpActivity, R.color.gray_main_text));
						tvTestRoomName.setTypeface(null, Typeface.BOLD);
						jobManager.SetFont(tvTestRoomName);

						tvState.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						// Fills the waiting-count caption with the row's WAITINGCOUNT string.
						tvState.setText(String.format(ApplicationContextProvider.getAppContext().getString(R.string.caption_checkup_waiting_count), listTodo.get(i).get("WAITINGCOUNT")));
						tvState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tvState.setTextColor(ContextCompat.getColor(mSmartCheckUpActivity, R.color.gray_main_text));
						tvState.setTypeface(null, Typeface.BOLD);
						jobManager.SetFont(tvState);

						layout.addView(tvTestRoomName);
						layout.addView(tvState);

						m_layoutTodayTodoList.addView(layout);
					}
				}

			} catch( JSONException e ) {
				e.printStackTrace();
			} finally {
				// Closes the database and hides the loading overlay on every path, including a
				// parse failure.
				dbManager.close();

				if (m_layoutProgressBar != null) {
					m_layoutProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}
}
