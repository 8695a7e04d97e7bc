/*
 * Lets the user reorder the tests of one category by dragging, add tests through
 * TestCategoryItemEditDialog, and save the order. itemArray holds the displayed rows as (index,
 * "TestName(LibraryCode)"). RefreshList rebuilds that list from the database and installs a new
 * adapter on it. The dialog signals through the handler, which calls RefreshList. The check button
 * runs onSave, which parses each code back out of its label and writes positions starting at 1.
 * The launching intent must supply "TestCategoryId".
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.ItemAdapter;
import rensavik.mobile.hospital.library.control.TestCategoryItemEditDialog;

public class TestCategoryItemEditActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),
            "HWCommon.db");
    /**
     * Passed to ItemAdapter and read by onSave, so the saved order is whatever order this list
     * holds when the check button is pressed.
     */
    private final ArrayList<Pair<Long, String>> itemArray = new ArrayList<>();
    /**
     * Holds the activity only through a weak reference, so a message arriving after the screen is
     * gone is ignored.
     */
    private final TestResultDialogDismissHandler testResultDialogDismissHandler = new TestResultDialogDismissHandler(this);
    private ApplicationContextProvider globalApplication;
    private DBManager dbManager;
    private DragListView listViewDragItem;
    private String m_strTestCategoryId = "0";
    private TextView tvAddListCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testcategoryitem);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),
                dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, or requireNonNull throws. A missing "TestCategoryId" key
        // leaves the id null.
        m_strTestCategoryId = Objects.requireNonNull(extras).getString("TestCategoryId");
        tvAddListCount = findViewById(R.id.tv_edit_item_list_count);
        listViewDragItem = findViewById(R.id.list_view_drag_item);
        listViewDragItem.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Installs a listener whose drag callbacks all do nothing.
        listViewDragItem.setDragListListener(new DragListView.DragListListenerAdapter() {
        });
        RefreshList();
        ViewGroup viewGroup = findViewById(R.id.activity_testcategoryitem);
        jobManager.SetFont(viewGroup);
        LinearLayout layoutAdd = findViewById(R.id.layout_edit_item_add);
        layoutAdd.setOnClickListener(v -> {
            // The dialog receives the handler whose messages make this screen reload its list.
            new TestCategoryItemEditDialog(this, testResultDialogDismissHandler, m_strTestCategoryId);
        });
        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        });
        Button btnCheck = findViewById(R.id.btn_check);
        // Only this button saves. The back button and the back key discard any reordering.
        btnCheck.setOnClickListener(v -> {
            onSave();
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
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
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Clears and refills itemArray in cursor order. Each label gets a 0-based row index as its id;
     * for example, a first row with TestName "CBC" and LibraryCode "A01" becomes (0, "CBC(A01)").
     */
    private void GetTestItem() {
        Cursor curCategoryItem = dbManager.GetTestCategoryItem(m_strTestCategoryId);
        curCategoryItem.moveToFirst();
        itemArray.clear();
        long count = 0;
        while (!curCategoryItem.isAfterLast()) {
            String testName = curCategoryItem.getString(curCategoryItem.getColumnIndex("TestName"));
            String code = curCategoryItem.getString(curCategoryItem.getColumnIndex("LibraryCode"));
            String str = testName + "(" + code + ")";
            Pair<Long, String> item = new Pair<>(count, str);
            itemArray.add(item);
            curCategoryItem.moveToNext();
            count++;
        }
        curCategoryItem.close();
    }

    /**
     * Each refresh installs a fresh layout manager and adapter over the reloaded list. The adapter
     * is given the item layout and the drag-handle view id, horizontal dragging is turned off, and
     * the count label is updated.
     */
    private void RefreshList() {
        GetTestItem();
        listViewDragItem.setLayoutManager(new LinearLayoutManager(this));
        ItemAdapter listAdapter = new ItemAdapter(itemArray, R.layout.listview_category_item_drag,
                R.id.layout_category_item_move, false);
        listViewDragItem.setAdapter(listAdapter, true);
        listViewDragItem.setCanDragHorizontally(false);
        tvAddListCount.setText(String.format(getString(R.string.format_common_int), itemArray.size()));
    }

    private void onSave() {
        for (int i = 0; i < itemArray.size(); i++) {
            String str = itemArray.get(i).second;
            // The code is taken between the last "(" and the last ")", so a name that itself has
            // parentheses still yields the trailing code; "Glucose (fasting)(G12)" gives "G12".
            // Positions are written 1-based.
            String code = str.substring(Objects.requireNonNull(str).lastIndexOf("(") + 1, str.lastIndexOf(")"));
            dbManager.updateLibraryTestSequence(m_strTestCategoryId, i + 1, code);
        }
    }

    /**
     * Ignores the message contents: any message triggers a reload while the activity is still
     * alive.
     */
    private static class TestResultDialogDismissHandler extends Handler {
        private final WeakReference<TestCategoryItemEditActivity> weakReference;

        TestResultDialogDismissHandler(TestCategoryItemEditActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TestCategoryItemEditActivity activity = weakReference.get();
            if (activity != null)
                activity.RefreshList();
        }
    }
}
