/*
 * Shows a dimmed dialog listing the user accounts stored in the active hospital database and
 * reports the account the user taps. onCreate opens the hospital database named by the common
 * database and loads its rows into accountList through getUserInfo. Only after that does it build
 * the adapter over the list. The constructor flag decides whether the cancel or the add button is
 * shown, and both click handlers come from the caller. The selection listener must be set with
 * setSelectedClickListener before any row is tapped.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class AccountSelectDialog extends Dialog{
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ArrayList<AccountSelectData> accountList;
    /**
     * Unboxed in onCreate, so it must not be null; true shows cancel and hides add, false does the
     * reverse.
     */
    private Boolean isEnabledCancel;

    private AccountSelectDialogListener selectedListener;
    private final View.OnClickListener addButtonListener;
    private final View.OnClickListener cancelButtonListener;

    public interface AccountSelectDialogListener
    {
        void onAccountClicked(AccountSelectData data);
    }

    /**
     * Lets a caller implement only onSelectedClick; the default onAccountClicked forwards to it,
     * so the dialog's single call reaches either kind of listener.
     */
    public interface SelectedClickListener extends AccountSelectDialogListener
    {
        void onSelectedClick(AccountSelectData data);

        @Override
        default void onAccountClicked(AccountSelectData data) { onSelectedClick(data); }
    }

    /**
     * Adds no members; it is another name for SelectedClickListener.
     */
    public interface onSelectedClickListener extends SelectedClickListener {}

    public AccountSelectDialog(@NonNull Context context, int themeResId, View.OnClickListener addButtonListener, View.OnClickListener cancelButtonListener, Boolean isEnabledCancel) {
        super(context, themeResId);
        this.addButtonListener = addButtonListener;
        this.cancelButtonListener = cancelButtonListener;
        this.isEnabledCancel = isEnabledCancel;

        accountList = new ArrayList<>();
    }

    public void setSelectedClickListener(AccountSelectDialogListener selectedClickListener) {
        this.selectedListener = selectedClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here rather than in the constructor because getUserInfo, called below, reads from
        // it.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.3f;
        Objects.requireNonNull(getWindow()).setAttributes(layoutParams);
        setContentView(R.layout.dialog_account_family_select);
        ViewGroup itemViewGroup = findViewById(R.id.dialog_account_family_select);
        jobManager.SetFont(itemViewGroup);

        ListView listView = findViewById(R.id.lv_account_select);
        Button btnAdd = findViewById(R.id.btn_account_family_add);
        Button btnCancel = findViewById(R.id.btn_account_family_cancel);

        // Must run before the adapter is built: getUserInfo assigns a new list to accountList, so
        // an adapter made earlier would keep the empty list from the constructor.
        getUserInfo();
        AccountSelectDataAdapter adapter = new AccountSelectDataAdapter(getContext(), accountList);
        listView.setAdapter(adapter);

        if(isEnabledCancel){
            btnCancel.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
        }else{
            btnCancel.setVisibility(View.GONE);
            btnAdd.setVisibility(View.VISIBLE);
        }

        // Indexes accountList by the tapped position; this list view has no header, so positions
        // match list entries.
        listView.setOnItemClickListener((parent, view, position, id) -> selectedListener.onAccountClicked(accountList.get(position)));
        btnAdd.setOnClickListener(addButtonListener);
        btnCancel.setOnClickListener(cancelButtonListener);
    }

    private void getUserInfo(){
        accountList = new ArrayList<>();
        AccountSelectData data;

        Cursor cursor = dbManager.GetUserInformation();
        // On an empty result moveToFirst leaves the cursor past the last row, so the loop adds
        // nothing and the dialog shows an empty list.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()){
            data = new AccountSelectData();
            // Column indexes are looked up by name on each row, so the query must return UserId,
            // Name and IsMainAccount.
            data.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
            data.setUserName(cursor.getString(cursor.getColumnIndex("Name")));
            data.setIsMainAccount(cursor.getInt(cursor.getColumnIndex("IsMainAccount")));
            accountList.add(data);
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();
    }
}
