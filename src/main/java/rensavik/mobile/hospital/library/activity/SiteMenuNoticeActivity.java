/*
 * Shows the active hospital database's notices as a read-only list. onCreate calls GetNotice once,
 * which turns every notice row into a NoticeListItemData holding title, text and date, and hands
 * the result to NoticeListViewAdapter. Nothing reloads the list afterwards. Both back controls and
 * the back key finish with a slide-right animation.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.NoticeListItemData;
import rensavik.mobile.hospital.library.control.NoticeListViewAdapter;

public class SiteMenuNoticeActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),
            "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemenu_notice);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),
                dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.sitemenu_notice);
        jobManager.SetFont(viewGroup);
        ListView lvNotice = findViewById(R.id.lv_notice);
        // Notices are read once here; changes to the table while the screen is open are not shown.
        ArrayList<NoticeListItemData> noticeArray = GetNotice();
        NoticeListViewAdapter noticeAdapter = new NoticeListViewAdapter(this, noticeArray);
        lvNotice.setAdapter(noticeAdapter);
        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        // A second tappable view with the same behaviour as the back button.
        View vBtnBack = findViewById(R.id.v_btn_back);
        vBtnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Walks the cursor from moveToFirst until isAfterLast, building one item per row in title,
     * text, date order. On an empty result moveToFirst fails and isAfterLast is already true, so
     * an empty list comes back. The cursor is closed before returning.
     */
    private ArrayList<NoticeListItemData> GetNotice() {
        Cursor cursor = dbManager.GetNotice();
        cursor.moveToFirst();
        ArrayList<NoticeListItemData> arrayList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            NoticeListItemData data = new NoticeListItemData(cursor.getString(cursor.getColumnIndex("NoticeTitle"))
                    , cursor.getString(cursor.getColumnIndex("NoticeText"))
                    , cursor.getString(cursor.getColumnIndex("NoticeDate")));
            arrayList.add(data);
            cursor.moveToNext();
        }
        if (!cursor.isClosed())
            cursor.close();
        return arrayList;
    }
}
