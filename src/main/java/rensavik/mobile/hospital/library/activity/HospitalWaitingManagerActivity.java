/*
 * Shows the waiting status of each treatment room in a list read from the active hospital
 * database, with a close button and a footer row. Every onResume, and refreshAll, rebuilds the
 * list: for each room row from getReceptionQRoom it loads that room's notice texts through
 * getReceptionQNoti, wraps everything in a WaitingManagerData, and then installs a new adapter and
 * swaps the progress view for the list. The static self reference set in onCreate is the Context
 * handed to the adapter. Closing uses top slide animations and starts MainActivity when this is
 * the task root.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.WaitingManagerAdapter;
import rensavik.mobile.hospital.library.control.WaitingManagerData;

public class HospitalWaitingManagerActivity extends Activity {

    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    /**
     * Set in onCreate and not cleared in this class; getWaitingManagerDataInformation passes it to
     * the adapter as its Context.
     */
    public static HospitalWaitingManagerActivity mWaitingManagerActivity;

    private RelativeLayout m_layoutWaitingManagerList;
    private RelativeLayout m_layoutProgressBar;
    private ListView m_lvWaitingManager;
    private WaitingManagerAdapter mAdapterWaitingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_waiting_manager);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) this.getApplication();

        // 현재 Activity를 전역변수로 선언
        mWaitingManagerActivity = HospitalWaitingManagerActivity.this;

        final ViewGroup hospitalWaitingManagerActivityLayout = findViewById(R.id.activity_hospital_waiting_manager);
        jobManager.SetFont(hospitalWaitingManagerActivityLayout);

        RelativeLayout btnAppClose = findViewById(R.id.layout_btn_close);
        m_layoutWaitingManagerList = findViewById(R.id.layout_waiting_manager_list);
        m_layoutProgressBar = findViewById(R.id.layout_waiting_manager_progressBar);
        m_lvWaitingManager = findViewById(R.id.lv_waiting_manager);
        // Inflated against the list for its layout parameters but not attached, because
        // addFooterView below does the attaching.
        View footerView = getLayoutInflater().inflate(R.layout.listview_item_waiting_manager_footer, m_lvWaitingManager, false);
        LinearLayout layoutFooterListView = footerView.findViewById(R.id.listView_item_waiting_manager_footer);
        jobManager.SetFont(layoutFooterListView);
        // Added once in onCreate, before any adapter is set, so repeated reloads replace only the
        // adapter and do not stack footers.
        m_lvWaitingManager.addFooterView(footerView);

        // 종료버튼 Click Listener
        btnAppClose.setOnClickListener(v -> backButtonProcess());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so returning to the screen always shows the
        // current database contents.
        globalApplication.onActivityResumed();

        // 대기현황 정보 Reload
        getWaitingManagerDataInformation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    // Back Process 처리 (Task의 Root인 경우 MainActivity로 이동)
    private void backButtonProcess() {
        if (isTaskRoot()) {
            Intent intent = new Intent(HospitalWaitingManagerActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
        // The top slide exit plays on both branches of the check above.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Refresh All
     */
    public void refreshAll() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The thread only posts to the UI thread, so the database reads and adapter work
                // run on the main thread.
                HospitalWaitingManagerActivity.this.runOnUiThread(() -> {
                    // 대기현황 정보 Reload
                    getWaitingManagerDataInformation();

                    // Refers to the adapter that the reload just created and installed.
                    mAdapterWaitingManager.notifyDataSetChanged();
                });
            }
        };
        thread.start();
    }

    /**
     * 대기자 정보 조회 및 Adapter 생성
     *
     * 접수큐방 최근 정보 및 진료실 리스트 조회
     * 접수큐방 공지사항(진료실) 리스트 조회
     */
    private void getWaitingManagerDataInformation() {
        ArrayList<WaitingManagerData> dataArrayList = new ArrayList<>();
        // 접수큐방 최근 정보 및 진료실 리스트 조회
        Cursor cursor = dbManager.getReceptionQRoom();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped, an empty list is shown and HWSQMSId keeps its initial value.
        cursor.moveToFirst();
        String HWSQMSId = "";
        while (!cursor.isAfterLast()) {
            ArrayList<String> contentsStringArray = new ArrayList<>();
            // Overwritten on each row, so the adapter receives the HWSQMSId of the last room row.
            HWSQMSId = cursor.getString(cursor.getColumnIndex("HWSQMSId"));

            // 접수큐방 공지사항(진료실) 리스트 조회
            String roomId = cursor.getString(cursor.getColumnIndex("RoomId"));
            // One notice query per room, keyed by that row's HWSQMSId and RoomId.
            Cursor cursorContentsArray = dbManager.getReceptionQNoti(HWSQMSId, roomId);

            cursorContentsArray.moveToFirst();
            while (!cursorContentsArray.isAfterLast()) {
                contentsStringArray.add(cursorContentsArray.getString(cursorContentsArray.getColumnIndex("Contents")));
                cursorContentsArray.moveToNext();
            }
            // The inner cursor is closed before moving on, so at most one notice cursor is open at
            // a time.
            if (!cursorContentsArray.isClosed()) {
                cursorContentsArray.close();
            }

            // Only the exact string "1" sets the alert flag; a null RoomAlert would throw here.
            boolean tempAlert = cursor.getString(cursor.getColumnIndex("RoomAlert")).equals("1");
            String tempRoomId = cursor.getString(cursor.getColumnIndex("RoomId"));
            String tempRoomName = cursor.getString(cursor.getColumnIndex("RoomName"));
            String tempRoomStatus = cursor.getString(cursor.getColumnIndex("RoomStatus"));
            String tempDesc = cursor.getString(cursor.getColumnIndex("RoomDesc"));
            String tempSituation = cursor.getString(cursor.getColumnIndex("RoomSituation"));
            dataArrayList.add(new WaitingManagerData(tempRoomId, tempRoomName, tempRoomStatus, tempDesc, tempSituation, contentsStringArray, tempAlert, true));
            cursor.moveToNext();
        }

        // A new adapter replaces the old one on each reload rather than updating the previous data
        // list.
        mAdapterWaitingManager = new WaitingManagerAdapter(mWaitingManagerActivity, dataArrayList, HWSQMSId);
        m_lvWaitingManager.setAdapter(mAdapterWaitingManager);
        m_layoutWaitingManagerList.setVisibility(View.VISIBLE);
        m_layoutProgressBar.setVisibility(View.GONE);
        // The room cursor is closed only after all rows are read and the adapter is installed.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    } /* End Of - getWaitingManagerDataInformation */
}
