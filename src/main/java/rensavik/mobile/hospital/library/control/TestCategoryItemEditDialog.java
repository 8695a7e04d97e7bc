/*
 * Shows a dialog that lists every test for one category from the active hospital database, with
 * the tests already in that category pre-checked. The constructor loads the rows, binds them to
 * the list adapter and calls show() itself, so creating the dialog also displays it. Cancel only
 * dismisses. OK first rewrites the category's items from the adapter's check states, then sends
 * message 0 to the caller's handler, then dismisses. Saving and the handler message happen only on
 * OK.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class TestCategoryItemEditDialog extends Dialog {
    private final TestCategoryItemListViewAdapter mAdapter;
    private final Context context;
    private final Handler m_dismissHandler;
    private final String m_strCategoryId;
    /**
     * Initialised before the constructor body runs, so the active hospital database name is
     * already readable when dbManager is opened.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;

    public TestCategoryItemEditDialog(Context context, Handler handler, String strCategoryId) {
        super(context, R.style.AppTheme);
        this.context = context;
        m_dismissHandler = handler;
        m_strCategoryId = strCategoryId;

        // The hospital database is chosen by the name stored in the common database, and every
        // read and write in this dialog goes through it.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        setContentView(R.layout.dialog_testcategory_item_selection);
        ViewGroup mContainer = findViewById(R.id.dialog_testcategory_item_selection);

        JobManager.getInstance().SetFont(mContainer);

        // The list is built before the adapter, which sizes its check array from it, so the list
        // must not change after this point.
        ArrayList<TestCategoryItemListItemData> list = GetAllTest();

        ListView listView = findViewById(R.id.lv_testcategoryitem);
        mAdapter = new TestCategoryItemListViewAdapter(context, list);
        listView.setAdapter(mAdapter);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> {
            dismiss();
        });
        Button btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(view -> {
            SaveTestCategoryItem();
            // Sent only after the save has finished, so a receiver that reloads sees the new
            // category items.
            m_dismissHandler.sendEmptyMessage(0);
            dismiss();
        });

        show();
    }

    /**
     * Reads the tests for this category and the main user id, turning each row into one item. An
     * empty cursor is already after the last row following moveToFirst, so the loop is skipped and
     * an empty list is returned.
     */
    private ArrayList<TestCategoryItemListItemData> GetAllTest() {
        Cursor cursor = dbManager.getAllTestFromMainId(m_strCategoryId, dbManager.getUserIdMain());
        cursor.moveToFirst();

        ArrayList<TestCategoryItemListItemData> list = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            String strLibraryCode = cursor.getString(cursor.getColumnIndex("LibraryCode"));
            String strEDICode = cursor.getString(cursor.getColumnIndex("EDICode"));
            String strTestName = cursor.getString(cursor.getColumnIndex("TestName"));
            int nCategoryNo = cursor.getInt(cursor.getColumnIndex("CategoryNo"));
            // Compares the CategoryNo text to the category id as strings: "3" matches "3", but
            // "03" would not.
            boolean bIsCategorized = cursor.getString(cursor.getColumnIndex("CategoryNo")).equals(m_strCategoryId);

            list.add(new TestCategoryItemListItemData(strLibraryCode, strEDICode, strTestName, nCategoryNo, bIsCategorized));
            cursor.moveToNext();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    private void SaveTestCategoryItem() {
        // Deletes all of the category's items first and then reinserts the checked ones, so
        // unchecked tests are dropped and the sort numbers start again at 1.
        dbManager.deleteLibraryTestCategoryItem(m_strCategoryId);

        String libraryCode, testName;
        libraryCode = testName = "";

        // sortNo counts every checked item, including ones reported as duplicates, so numbers can
        // skip. With checked A, A, B in that order, A is saved as 1, the second A is reported, and
        // B is saved as 3.
        int sortNo = 1;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemChecked(i)) {
                TestCategoryItemListItemData testCategoryItemListItemData = (TestCategoryItemListItemData) mAdapter.getItem(i);
                // A checked item with the same library code as the previous checked one is reported instead of saved
                if (libraryCode.equals("") || !libraryCode.equals(testCategoryItemListItemData.GetLibraryCode())) {
                    dbManager.insertLibraryTestCustom(testCategoryItemListItemData.GetLibraryCode(), testCategoryItemListItemData.GetEDICode(), testCategoryItemListItemData.GetTestName(), String.valueOf(testCategoryItemListItemData.GetTestCategoryNo()), m_strCategoryId, sortNo);
                } else {
                    // The format string receives the current test name, then the previous checked
                    // test's name, then the current name again.
                    String strMessage = String.format(ApplicationContextProvider.getAppContext().getString(R.string.toast_test_category_item_duplicate), testCategoryItemListItemData.GetTestName(), testName, testCategoryItemListItemData.GetTestName());
                    Toast.makeText(context, strMessage, Toast.LENGTH_SHORT).show();
                }

                sortNo++;

                // Updated after every checked item, so only the immediately preceding checked item
                // is compared. A, B, A saves both A rows.
                libraryCode = testCategoryItemListItemData.GetLibraryCode();
                testName = testCategoryItemListItemData.GetTestName();
            }
        }
    }
}
