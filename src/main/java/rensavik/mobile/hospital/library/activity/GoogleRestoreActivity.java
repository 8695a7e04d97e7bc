/*
 * Restores app data from a backup on Google Drive into the active hospital database. onCreate
 * starts Google sign-in with Drive scopes. onActivityResult builds a Drive resource client and
 * finds the backup folder, whose files fill the list. A tapped row stores its DriveId, and the
 * import button runs downloadFile on a worker thread: it snapshots the current users, copies the
 * Drive file into the external cache, and calls unZipRestoreFile. That method extracts the archive
 * with the saved main user's CI, copies the extracted .db over the active database, writes the
 * saved main user back, and posts a result code that googleRestoreHandler shows as a dialog on the
 * main thread. folderPath, filePath, userMain, userSub, DB_mgr and downloadProgress are fields
 * shared by these steps, so downloadFile must run before unZipRestoreFile.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.DeleteWCFAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.User;
import rensavik.mobile.hospital.library.common.ZipUtil;
import rensavik.mobile.hospital.library.control.CheckupReportListItemData;
import rensavik.mobile.hospital.library.control.RestoreListItemData;
import rensavik.mobile.hospital.library.control.RestoreListListViewAdapter;
import rensavik.mobile.hospital.library.googleservice.FCMRegistrationToServer;

/**
 * Screen that lists Drive backup files and restores one. Work happens across the main thread, a
 * plain worker thread and Drive task executors, all reporting back through googleRestoreHandler.
 */
public class GoogleRestoreActivity extends Activity {
    /**
     * Path template whose %s is filled with the JSON text of the account object in
     * deleteUserInformationInServer; the result is then appended to the service base address.
     */
    private  final String SERVICE_DELETE_USER = "api/accounts%s";

    /**
     * Request code for the Google sign-in intent. onActivityResult handles only this code; any
     * other code, such as the 106 used for UserAccountSelectionActivity, goes to the superclass.
     */
    private static final int REQUEST_CODE_ACCOUNT = 1;
    /**
     * Result codes posted to googleRestoreHandler and dispatched in handlerMessage. DOWNLOAD_FAIL
     * and RESTORE_FAIL show the same dialog.
     */
    private static final int MESSAGE_HANDLER_CERTIFICATION = 0;
    private static final int MESSAGE_HANDLER_DOWNLOAD_FAIL = 1;
    private static final int MESSAGE_HANDLER_DOWNLOAD_SUCCESS = 2;
    private static final int MESSAGE_HANDLER_RESTORE_SUCCESS = 3;
    private static final int MESSAGE_HANDLER_RESTORE_FAIL = 4;
    private static final int MESSAGE_HANDLER_RESTORE_SUB_USER = 5;
    private static final int MESSAGE_HANDLER_RESTORE_SUB_USER_NONE = 6;

    /**
     * Static nested handler that holds the activity only through a WeakReference, so a queued
     * message does not keep a finished activity in memory.
     */
    private static class GoogleRestoreHandler extends Handler {
        private final WeakReference<GoogleRestoreActivity> weakReference;

        GoogleRestoreHandler(GoogleRestoreActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without any
            // dialog.
            GoogleRestoreActivity activity = weakReference.get();
            if (activity != null) {
                activity.handlerMessage(msg);
            }
        }
    }

    /**
     * Runs on the main thread, because the handler is built during construction of the activity.
     * Worker threads and Drive callbacks route their results here so dialogs are shown from the UI
     * thread. Only the certification, restore success, restore fail (also shown for a download
     * fail), download success and sub-user-none codes have a branch; other codes show nothing.
     */
    private void handlerMessage(Message msg) {
        // Reached when no CI is saved for the main user, or when ZipUtil.unzip returns false for
        // that CI.
        if (msg.what == MESSAGE_HANDLER_CERTIFICATION) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup background = dialog.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(background);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_settings_restore_fail_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_settings_restore_fail_certification_message));

            Button btn_ok = dialog.findViewById(R.id.btn_ok);
            // OK returns the screen to the file list and opens account selection for result 106,
            // which onActivityResult passes to the superclass.
            btn_ok.setOnClickListener(view -> {
                m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
                m_layoutRestoreFileDownload.setVisibility(View.GONE);

                // The extra tells UserAccountSelectionActivity not to run its splash step.
                Intent intent = new Intent(this, UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", false);
                startActivityForResult(intent, 106);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                dialog.dismiss();
            });
            dialog.show();
        } else if (msg.what == MESSAGE_HANDLER_RESTORE_SUCCESS) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup background = dialog.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(background);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_settings_restore_success_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_settings_restore_success_message));

            Button btn_ok = dialog.findViewById(R.id.btn_ok);
            // After a restore, OK sends the task back, finishes the activity and kills the
            // process. Singletons such as JobManager and the open database managers are dropped
            // and rebuilt at the next launch.
            btn_ok.setOnClickListener(view -> {
                dialog.dismiss();
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            });
            dialog.show();
        } else if (msg.what == MESSAGE_HANDLER_DOWNLOAD_SUCCESS) {
            // Same progress text, font and colour as the import button uses, so the two progress
            // dialogs look alike.
            SpannableString s1 = new SpannableString(getString(R.string.dialog_settings_restore_downloading));
            SpannableString s2 = new SpannableString(getString(R.string.dialog_settings_restore_downloading_message));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            s1.setSpan(new CustomTypefaceSpan("", typeface), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleRestoreActivity.this, R.color.gray_main_text)), 0, s1.length(), 0);
            s2.setSpan(new CustomTypefaceSpan("", typeface), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleRestoreActivity.this, R.color.gray_main_text)), 0, s2.length(), 0);
            downloadProgress = ProgressDialog.show(this, s1, s2, true);
            // unZipRestoreFile does file and database work, so it runs off the main thread. It
            // reuses the folderPath, filePath and userMain that an earlier downloadFile set. It
            // dismisses the dialog itself on each early return; exceptions here are only printed.
            Thread workThread = new Thread(() -> {
                try {
                    unZipRestoreFile();
                    downloadProgress.dismiss();
                } catch (Exception e) {
                    // An exception thrown before the dismiss above leaves the progress dialog on
                    // screen.
                    e.printStackTrace();
                }
            });
            workThread.start();
        } else if (msg.what == MESSAGE_HANDLER_RESTORE_SUB_USER_NONE) {
            // Dialog for the case where a restore finds no sub-account. OK completes the restore
            // without sub-user data.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup background = dialog.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(background);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_settings_restore_fail_sub_account_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_settings_restore_fail_sub_account_none_message));

            Button btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(view -> {
                // Sub-user rows are removed first. ReportPathUpdate then reads report records
                // through DB_mgr, which must be the reopened, restored database.
                DB_mgr.deleteUserSubData();

                ReportPathUpdate(folderPath + File.separator + "Report");
                // SetDBUpdate gives the name of the first ".db" file in folderPath, and that
                // extracted copy is deleted. DBDelete then removes the two fixed journal files.
                SystemUtil.DeleteFile(folderPath + File.separator + SetDBUpdate(folderPath));
                DBDelete(folderPath);

                dialog.dismiss();

                // Posting RESTORE_SUCCESS reuses the success dialog, so this path also ends by
                // killing the process.
                googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_SUCCESS);
            });
            dialog.show();
        } else if (msg.what == MESSAGE_HANDLER_RESTORE_FAIL || msg.what == MESSAGE_HANDLER_DOWNLOAD_FAIL) {
            // The progress dialog may not exist yet, for example when the Drive query fails before
            // any import, hence the null check.
            if (downloadProgress != null)
                downloadProgress.dismiss();

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup background = dialog.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(background);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_settings_restore_fail_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_settings_restore_fail_message));

            Button btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(view -> {
                m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
                m_layoutRestoreFileDownload.setVisibility(View.GONE);
                // Clearing the saved CI means the next unZipRestoreFile goes to the certification
                // dialog unless downloadFile first reads a CI again from the main user row.
                userMain.setCi("");

                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Built during construction, so the handler is tied to the thread that creates the activity,
     * which is the main thread.
     */
    private final GoogleRestoreHandler googleRestoreHandler = new GoogleRestoreHandler(this);

    private GoogleSignInClient mGoogleSignInClient;
    private DriveResourceClient mDriveResourceClient;

    private DBManager dbManager;
    private LinearLayout m_layoutRestoreFileSelect;
    private RelativeLayout m_layoutRestoreFileDownload;
    private ListView m_lvRestoreFile;
    private TextView m_tvGoogleId;
    private TextView m_tvFileName;
    private TextView m_tvFileListEmpty;

    private RestoreListListViewAdapter mAdapterRestoreFile;
    /**
     * Rebuilt from scratch on each successful folder listing and handed to the adapter.
     */
    private ArrayList<RestoreListItemData> mListRestoreFile;

    /**
     * Set when a list row is tapped. The import button sits in the download layout, which is only
     * made visible after such a tap.
     */
    private DriveId mSelectedFileDriveId;

    /**
     * Shown by the import confirmation or the DOWNLOAD_SUCCESS branch; dismissed from worker
     * threads on each outcome of downloadFile and unZipRestoreFile.
     */
    private ProgressDialog downloadProgress;
    private String accountName;
    /**
     * Set by downloadFile to the app folder inside the external cache directory. Extraction,
     * report moves and cleanup all work inside it.
     */
    private String folderPath;
    private String filePath;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the activity is constructed. It supplies the active hospital database name and
     * app code used for filtering, paths and server calls.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * First opened on the active database's absolute path to snapshot users, then closed. After
     * the restored file is copied in, it is reopened by name and used for all later reads and
     * writes.
     */
    private DBManager DB_mgr;
    /**
     * Main user read before the database is overwritten. Its CI is required to start extraction
     * and is passed to ZipUtil.unzip; all its fields are written back into the restored database.
     */
    private final User userMain = new User();
    /**
     * Sub users read before the restore. After the restore, each one is removed on the server by
     * its computed unique key.
     */
    private final ArrayList<User> userSub = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_restore);
        // Opens the active hospital database through DBManager.open, using the name from the
        // common database.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        final ViewGroup viewGroup = findViewById(R.id.activity_google_restore);
        jobManager.SetFont(viewGroup);

        TextView tv_google_restore_content_01 = findViewById(R.id.tv_google_restore_content_01);
        RelativeLayout layoutRestoreAnotherGoogleAccount = findViewById(R.id.layout_google_restore_another_account);
        m_tvGoogleId = findViewById(R.id.tv_google_restore_id);
        m_layoutRestoreFileSelect = findViewById(R.id.layout_google_restore_select);
        m_layoutRestoreFileDownload = findViewById(R.id.layout_google_restore_import);
        m_lvRestoreFile = findViewById(R.id.lv_google_restore_file);
        m_tvFileName = findViewById(R.id.tv_google_restore_file_name);
        m_tvFileListEmpty = findViewById(R.id.tv_google_restore_file_empty);

        m_layoutRestoreFileDownload.setVisibility(View.GONE);
        m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
        m_tvFileListEmpty.setVisibility(View.GONE);

        String content01 = getString(R.string.caption_settings_restore_caution_contents01);
        content01 = String.format(content01, getString(R.string.app_name));
        tv_google_restore_content_01.setText(content01);

        // Tapping a row keeps that file's DriveId for the import step and switches to the download
        // layout showing the file's display name.
        m_lvRestoreFile.setOnItemClickListener((parent, view, position, id) -> {
            if (mAdapterRestoreFile != null) {
                RestoreListItemData itemData = mAdapterRestoreFile.list.get(position);
                setDriveId(itemData.getDriveFile());
                mAdapterRestoreFile.notifyDataSetChanged();
                m_layoutRestoreFileSelect.setVisibility(View.GONE);
                m_layoutRestoreFileDownload.setVisibility(View.VISIBLE);
                m_tvFileName.setText(itemData.getFileName());
            }
        });

        // Sign-out must finish before a new client is built. The new client asks for email plus
        // the Drive file and app-folder scopes, and its result comes back through onActivityResult
        // with REQUEST_CODE_ACCOUNT.
        layoutRestoreAnotherGoogleAccount.setOnClickListener(v -> mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
            accountName = "";
            m_tvGoogleId.setText(accountName);

            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(GoogleRestoreActivity.this, signInOptions);
            Intent intent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
        }));

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(view -> {
            // The back button, its larger touch area and onBackPressed share one rule: from the
            // download layout go back to the list; from the list, leave the screen.
            if (m_layoutRestoreFileSelect.isShown()) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
                m_layoutRestoreFileDownload.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.v_btn_back).setOnClickListener(view -> {
            if (m_layoutRestoreFileSelect.isShown()) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
                m_layoutRestoreFileDownload.setVisibility(View.GONE);
            }
        });

        Button btn_restore_previous = findViewById(R.id.btn_google_restore_previous);
        btn_restore_previous.setOnClickListener(view -> {
            m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
            m_layoutRestoreFileDownload.setVisibility(View.GONE);
        });

        Button btn_restore_import = findViewById(R.id.btn_google_restore_import);
        btn_restore_import.setOnClickListener(view -> {
            // Import needs a network connection; without one only a toast is shown. With a
            // connection, a confirm dialog comes first.
            if (SystemUtil.isInternetCheck()) {
                final Dialog dialog = new Dialog(GoogleRestoreActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup background = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                jobManager.SetFont(background);

                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_settings_restore_data_restore_title));
                ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_settings_restore_data_restore_message));

                Button btn_ok = dialog.findViewById(R.id.btn_ok);
                btn_ok.setText(getString(R.string.caption_settings_title_restore));
                btn_ok.setOnClickListener(view1 -> {

                    // 진행 대화상자 문구 설정
                    SpannableString s1 = new SpannableString(getString(R.string.dialog_settings_restore_downloading));
                    SpannableString s2 = new SpannableString(getString(R.string.dialog_settings_restore_downloading_message));

                    // 글꼴과 글자색 적용
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
                    s1.setSpan(new CustomTypefaceSpan("", typeface), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    s1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleRestoreActivity.this, R.color.gray_main_text)), 0, s1.length(), 0);
                    s2.setSpan(new CustomTypefaceSpan("", typeface), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    s2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleRestoreActivity.this, R.color.gray_main_text)), 0, s2.length(), 0);
                    // The progress dialog stays up while downloadFile and unZipRestoreFile run;
                    // each of their outcomes dismisses it.
                    downloadProgress = ProgressDialog.show(this, s1, s2, true);

                    // downloadFile reads the local database with cursors before starting the Drive
                    // task, so it runs on a plain thread rather than the main thread.
                    Thread thread = new Thread(() -> downloadFile(mSelectedFileDriveId));
                    thread.start();

                    dialog.dismiss();
                });

                Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(view1 -> dialog.dismiss());
                dialog.show();
            } else {
                Toast.makeText(GoogleRestoreActivity.this, ApplicationContextProvider.getAppContext().getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
            }
        });

        // Sign-in starts on every creation of the screen, so the file list is filled only after an
        // account is chosen.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(GoogleRestoreActivity.this, signInOptions);
        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
    }

    @Override
    public void onBackPressed() {
        if (m_layoutRestoreFileSelect.isShown()) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            m_layoutRestoreFileSelect.setVisibility(View.VISIBLE);
            m_layoutRestoreFileDownload.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    // The task from getSignedInAccountFromIntent is already complete for a result
                    // intent, so isSuccessful can be checked at once without a listener.
                    Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(intent);

                    if (getAccountTask.isSuccessful()) {
                        accountName = getAccountTask.getResult().getEmail();
                        m_tvGoogleId.setText(accountName);

                        // The DriveClient returned here is not kept; only the DriveResourceClient
                        // below is used for querying, opening and discarding contents.
                        Drive.getDriveClient(getApplicationContext(), getAccountTask.getResult());
                        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), getAccountTask.getResult());
                        // Needs mDriveResourceClient, which is set on the line above.
                        this.searchRestoreFile();
                    } else {
                        Toast.makeText(this, getString(R.string.toast_google_backup_authentication_failed), Toast.LENGTH_SHORT).show();
                        m_lvRestoreFile.setVisibility(View.GONE);
                        m_tvFileListEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_google_backup_authentication_failed), Toast.LENGTH_SHORT).show();
                    m_lvRestoreFile.setVisibility(View.GONE);
                    m_tvFileListEmpty.setVisibility(View.VISIBLE);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void searchRestoreFile() {
        // Looks for a non-trashed item with the fixed backup title. The first match is treated as
        // the folder whose children are listed.
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, "HealthWallet_backup"),
                        Filters.eq(SearchableField.TRASHED, false)))
                .build();

        mDriveResourceClient.query(query)
                .addOnSuccessListener(this, metadataBuffer -> {
                    if (metadataBuffer.getCount() > 0) {
                        // asDriveFolder assumes the matched item is a folder. If several items
                        // match, only the first returned is used.
                        getListFilesInFolder(metadataBuffer.get(0).getDriveId().asDriveFolder());
                    } else {
                        m_lvRestoreFile.setVisibility(View.GONE);
                        m_tvFileListEmpty.setVisibility(View.VISIBLE);
                    }
                    // The metadata buffer is released once its entries have been read, in both
                    // branches.
                    metadataBuffer.release();
                })
                .addOnFailureListener(this, e -> googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_FAIL));
    }

    private void getListFilesInFolder(DriveFolder driveFolder) {
        // Newest backups first, by creation date.
        SortOrder sortOrder =
                new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();

        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.MIME_TYPE, "application/healthwallet"),
                        Filters.eq(SearchableField.TRASHED, false)
                ))
                .setSortOrder(sortOrder)
                .build();

        mDriveResourceClient.queryChildren(driveFolder, query)
                .addOnSuccessListener(this, metadataBuffer -> {
                    if (metadataBuffer.getCount() > 0) {
                        mListRestoreFile = new ArrayList<>();
                        for (int i = 0; i < metadataBuffer.getCount(); i++) {
                            // Only titles that contain ".healthwallet" after at least one leading
                            // character are considered.
                            if (metadataBuffer.get(i).getTitle().indexOf(".healthwallet") > 0) {
                                // A title is split on '_'. For "A_7_B.healthwallet" the parts are
                                // "A", "7" and "B.healthwallet": it is listed as "A" only when the
                                // active app code is 7.
                                String[] nameSplit = metadataBuffer.get(i).getTitle().split("_");
                                if (nameSplit.length > 1) {
                                    if (nameSplit[1].equals(String.valueOf(dbCommonManager.getActiveHospitalAppCode()))) {
                                        mListRestoreFile.add(new RestoreListItemData(metadataBuffer.get(i).getDriveId(), nameSplit[0]));
                                    }
                                } else {
                                    // A title with no '_' is listed under its full title, but only
                                    // when the app's own app_code string equals the active
                                    // hospital's app code.
                                    if (getString(R.string.app_code).equals(String.valueOf(dbCommonManager.getActiveHospitalAppCode()))) {
                                        mListRestoreFile.add(new RestoreListItemData(metadataBuffer.get(i).getDriveId(), metadataBuffer.get(i).getTitle()));
                                    }
                                }
                            }
                        }
                        mAdapterRestoreFile = new RestoreListListViewAdapter(this, mListRestoreFile);
                        // The list is shown even when every file was filtered out; the empty
                        // message appears only when the query itself returns nothing.
                        m_lvRestoreFile.setVisibility(View.VISIBLE);
                        m_tvFileListEmpty.setVisibility(View.GONE);
                        m_lvRestoreFile.setAdapter(mAdapterRestoreFile);
                    } else {
                        m_lvRestoreFile.setVisibility(View.GONE);
                        m_tvFileListEmpty.setVisibility(View.VISIBLE);
                    }
                    metadataBuffer.release();
                })
                .addOnFailureListener(this, e -> googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_FAIL));
    }

    private void downloadFile(DriveId driveId) {
        // All restore files live under the external cache directory plus the app folder name. The
        // downloaded archive always gets the same fixed file name there.
        folderPath = ApplicationContextProvider.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + getString(R.string.app_folder_name);
        filePath = folderPath + File.separator + "testhealthwallet.healthwallet";

        // 복원하기 전의 사용자 정보 가지고 있기
        final File dbFile = ApplicationContextProvider.getAppContext().getDatabasePath(dbCommonManager.getActiveHospitalDBName());
        // Opened on the absolute database path so the current users can be read before the file is
        // replaced.
        DB_mgr = new DBManager(ApplicationContextProvider.getAppContext(), dbFile.getAbsolutePath());

        final Cursor cursorUserMain = DB_mgr.getUserInformationMain();
        // On a fresh cursor, moveToNext moves to the first row, so only the first main user row is
        // kept. If there is none, userMain keeps whatever CI it already had.
        if (cursorUserMain.moveToNext()) {
            this.userMain.setCi(cursorUserMain.getString(cursorUserMain.getColumnIndex("KMCCI")));
            this.userMain.setDi(cursorUserMain.getString(cursorUserMain.getColumnIndex("KMCDI")));
            this.userMain.setName(cursorUserMain.getString(cursorUserMain.getColumnIndex("Name")));
            this.userMain.setPhoneNum(cursorUserMain.getString(cursorUserMain.getColumnIndex("PhoneNumber")));
            this.userMain.setBirthDate(cursorUserMain.getString(cursorUserMain.getColumnIndex("BirthDate")));
            this.userMain.setGender(cursorUserMain.getString(cursorUserMain.getColumnIndex("Gender")));
            this.userMain.setLegRepUniqueKey(cursorUserMain.getString(cursorUserMain.getColumnIndex("LegRepUniqueKey")));
            this.userMain.setIsUsed(true);
        }
        cursorUserMain.close();

        // 복원하기 전의 서브 사용자 정보 가지고 있기
        final Cursor cursorUserSub = DB_mgr.getUserInformationSub();
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop adds nothing.
        cursorUserSub.moveToFirst();
        while (!cursorUserSub.isAfterLast()) {
            final User subUser = new User();
            subUser.setCi(cursorUserSub.getString(cursorUserSub.getColumnIndex("KMCCI")));
            subUser.setDi(cursorUserSub.getString(cursorUserSub.getColumnIndex("KMCDI")));
            subUser.setName(cursorUserSub.getString(cursorUserSub.getColumnIndex("Name")));
            subUser.setPhoneNum(cursorUserSub.getString(cursorUserSub.getColumnIndex("PhoneNumber")));
            subUser.setBirthDate(cursorUserSub.getString(cursorUserSub.getColumnIndex("BirthDate")));
            subUser.setGender(cursorUserSub.getString(cursorUserSub.getColumnIndex("Gender")));
            subUser.setLegRepUniqueKey(cursorUserSub.getString(cursorUserSub.getColumnIndex("LegRepUniqueKey")));
            subUser.setIsUsed(true);

            this.userSub.add(subUser);

            cursorUserSub.moveToNext();
        }

        cursorUserSub.close();
        DB_mgr.close();

        // 파일 다운로드
        Task<DriveContents> openFileTask = mDriveResourceClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY);

        // The continuation runs on AsyncTask.THREAD_POOL_EXECUTOR, off the main thread, so copying
        // and extraction do not block the UI. If openFile or the continuation fails, the listener
        // posts RESTORE_FAIL.
        openFileTask.continueWithTask(AsyncTask.THREAD_POOL_EXECUTOR, task -> {
            DriveContents contents = task.getResult();

            try (InputStream inputStream = contents.getInputStream();
                 OutputStream outputStream = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[1024];
                int data;
                // read returns -1 at end of stream; the loop also stops on a zero-length read.
                while ((data = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Copy failure: the progress dialog is closed and DOWNLOAD_FAIL shows the shared
                // failure dialog. The contents are still discarded.
                downloadProgress.dismiss();
                googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_DOWNLOAD_FAIL);
                return mDriveResourceClient.discardContents(contents);
            }

            // unZipRestoreFile reports its own outcomes by message. This catch only covers
            // exceptions that escape it, which are then reported as a download failure.
            try {
                unZipRestoreFile();
            } catch (Exception e) {
                e.printStackTrace();
                downloadProgress.dismiss();
                googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_DOWNLOAD_FAIL);
            }

            // Discarding the read-only contents ends the continuation in every path.
            return mDriveResourceClient.discardContents(contents);
        }).addOnFailureListener(this, e -> googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_FAIL));
    }

    /**
     * Runs on a worker thread after filePath holds the downloaded archive. The order is: check the
     * CI, set old folders aside, extract, copy the database over the active one, write users back,
     * update the server, move reports, clean up. Each step needs the one before it.
     */
    private void unZipRestoreFile() {
        // 본인인증 정보(CI)가 없는 경우
        if (userMain.getCi() == null || userMain.getCi().equals("")) {
            downloadProgress.dismiss();
            googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_CERTIFICATION);
            return;
        }

        try {
            // Image and Report are renamed to Image2 and Report2 so that unzipping does not mix
            // old and new files. If unzip returns false, they are renamed back. If it succeeds, the
            // old copies are deleted below.
            SystemUtil.SetName(folderPath + File.separator + "Image", folderPath + File.separator + "Image2");
            // Renaming and the unzip call share one try block. Any exception restores the original
            // folder names and is reported as RESTORE_FAIL rather than a certification failure.
            SystemUtil.SetName(folderPath + File.separator + "Report", folderPath + File.separator + "Report2");
            // The main user's CI is passed to unzip. A false result puts the old folders back and
            // is reported with the certification dialog, the same as a missing CI.
            if (!ZipUtil.unzip(filePath, folderPath, userMain.getCi())) {
                SystemUtil.SetName(folderPath + File.separator + "Image2", folderPath + File.separator + "Image");
                SystemUtil.SetName(folderPath + File.separator + "Report2", folderPath + File.separator + "Report");
                downloadProgress.dismiss();
                googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_CERTIFICATION);
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            SystemUtil.SetName(folderPath + File.separator + "Image2", folderPath + File.separator + "Image");
            SystemUtil.SetName(folderPath + File.separator + "Report2", folderPath + File.separator + "Report");
            downloadProgress.dismiss();
            googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_FAIL);
            return;
        }

        // Old images and reports are deleted only after extraction succeeded.
        SystemUtil.DeleteFolder(folderPath + File.separator + "Image2");
        SystemUtil.DeleteFolder(folderPath + File.separator + "Report2");


        // Name of the first ".db" file in folderPath, or "" when there is none. The archive is
        // deleted after this lookup.
        String dbFileName = SetDBUpdate(folderPath);
        SystemUtil.DeleteFile(filePath);


        // A missing database file is only logged; the steps below still run with an empty name.
        if (dbFileName.equals("")) {
            Log.e("DB FILE NOT EXIT", (dbCommonManager.getActiveHospitalDBName() + "FILE NOT EXIT"));
        }

        // The directory part of the active database path, formed by removing the database name
        // from the full path. For "/x/databases/a.db" this gives "/x/databases/".
        SystemUtil.SearchFolderFile(SystemUtil.getDBPath(dbCommonManager.getActiveHospitalDBName()).replace(dbCommonManager.getActiveHospitalDBName(), ""));

        try {
            // The extracted database is written over the active database file. All DB_mgr calls
            // after this point see the restored data.
            SystemUtil.writeToReadFile(folderPath + File.separator + dbFileName, SystemUtil.getDBPath(dbCommonManager.getActiveHospitalDBName()));

            // Reopened by name so it points at the newly copied file.
            DB_mgr = new DBManager(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

            // The saved identity of the device's current main user replaces the restored one. The
            // numeric arguments are passed as written.
            this.DB_mgr.updateInfoUserRestore(
                    userMain.getName(),
                    userMain.getBirthDate(),
                    userMain.getPhoneNum(),
                    userMain.getGender(),
                    userMain.getCi(),
                    userMain.getDi(),
                    0,
                    1,
                    1,
                    userMain.getLegRepUniqueKey()
            );

            // Each pre-restore sub user is removed on the server. The key is an MD5 of name +
            // birth-date characters 2 to 7 + phone; for birth date "19850312" the middle part is
            // "850312".
            for (User user : this.userSub) {
                // A birth date shorter than 8 characters throws StringIndexOutOfBoundsException.
                // The IOException catch below does not handle it, so the caller's catch sees it.
                String uniqueKey = DataUtil.MD5Hash(user.getName() + user.getBirthDate().substring(2, 8) + user.getPhoneNum());
                deleteUserInformationInServer(uniqueKey);
            }

            // try-with-resources closes the family cursor after one push registration per row.
            try (Cursor cursor = this.DB_mgr.getUserInformationFamily()) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    // Each family row is registered with the current FCM token, its UserId, "0"
                    // and its LegRepUniqueKey.
                    new FCMRegistrationToServer().execute(FirebaseInstanceId.getInstance().getToken(), String.valueOf(cursor.getInt(cursor.getColumnIndex("UserId"))),"0", cursor.getString(cursor.getColumnIndex("LegRepUniqueKey")));
                    cursor.moveToNext();
                }
            }

            // These two tables are copied from the common database into the restored one through
            // JobManager.
            ArrayList<String> tableNameList = new ArrayList<String>();
            tableNameList.add("InfoUserTestResultS01");
            tableNameList.add("InfoUserTestResultS02");
            this.jobManager.setCopyCommonDBTableData(tableNameList, this.dbCommonManager, this.DB_mgr);

            // Must run after DB_mgr is reopened, because ReportPathUpdate matches files against
            // report records in the restored database.
            ReportPathUpdate(folderPath + File.separator + "Report");
        } catch (IOException e) {
            // Only IOException is handled here. Files already copied or renamed before the failure
            // are left as they are.
            e.printStackTrace();
            downloadProgress.dismiss();
            googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_FAIL);
            return;
        }

        // Removes the extracted database copy and the fixed journal files, then reports success,
        // whose dialog ends the process.
        SystemUtil.DeleteFile(folderPath + File.separator + dbFileName);
        DBDelete(folderPath);
        downloadProgress.dismiss();
        googleRestoreHandler.sendEmptyMessage(MESSAGE_HANDLER_RESTORE_SUCCESS);
    }

    /**
     * Moves extracted report files to
     * "<folderPath>/Report/REPORT_<hospital>_<yyyyMMdd>_<reportKey>.pdf" when the file name
     * contains both the report key and the checkup date without dashes. For example, "2020-03-05"
     * becomes "20200305". A file with an empty name, or fewer than 5 '_' parts, is skipped and the
     * scan goes on with the next file.
     */
    private void ReportPathUpdate(String strRootPath) {
        try {
            File reportDirectory = new File(strRootPath);
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // check below treats like an empty folder.
            File file[] = reportDirectory.listFiles();
            if (file == null || file.length <= 0) {
                Log.d("NoDeleteFolder", strRootPath);
                return;
            }

            for (int i = 0; i < file.length; i++) {
                if (!file[i].isDirectory()) {
                    String fileName = file[i].getName();
                    if (fileName.equals(""))
                        continue;

                    String[] fileSplit = fileName.split("_");
                    if (fileSplit.length < 5) {
                        continue;
                    }

                    // Report records are read again from DB_mgr for every candidate file.
                    ArrayList<CheckupReportListItemData> itemDatas = GetCheckupReport();
                    for (int j = 0; j < itemDatas.size(); j++) {
                        CheckupReportListItemData item = itemDatas.get(j);
                        String reportKey = item.GetReportKey();
                        String checkUpDate = item.GetDate().replace("-", "");
                        if (fileName.contains(reportKey) && fileName.contains(checkUpDate)) {
                            String hospitalName = item.GetHospitalName();
                            String newName = "/Report/" + "REPORT_" + hospitalName + "_" + item.GetDate().replace("-", "") + "_" + item.GetReportKey() + ".pdf";
                            // A file that matches several records is renamed for each match in
                            // turn; the target is folderPath joined with the "/Report/..." name.
                            SystemUtil.SetName(file[i].getAbsolutePath(), folderPath + newName);
                        }
                    }
                }
            }
            // File.delete removes only an empty directory. Renamed reports are placed back under
            // the same Report folder.
            reportDirectory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every checkup report row from DB_mgr into list items. A null ReportPath is stored as
     * "".
     */
    private ArrayList<CheckupReportListItemData> GetCheckupReport() {
        Cursor cursor = DB_mgr.GetCheckupReport();
        cursor.moveToFirst();
        ArrayList<CheckupReportListItemData> list = new ArrayList<CheckupReportListItemData>();
        while (!cursor.isAfterLast()) {
            CheckupReportListItemData item;
            // Column values are read as strings by name. The HospitalNo column is passed as the
            // second constructor argument and HospitalName as the third.
            String hwcheckupID = cursor.getString(cursor.getColumnIndex("HWCheckUpId"));

            String StartDate = cursor.getString(cursor.getColumnIndex("ReceptionCDate"));
            String hospitalName = cursor.getString(cursor.getColumnIndex("HospitalNo"));
            String HospitalNo = cursor.getString(cursor.getColumnIndex("HospitalName"));
            String ReportKey = cursor.getString(cursor.getColumnIndex("ReportKey"));
            String ReportName = cursor.getString(cursor.getColumnIndex("ReportName"));
            String ReportPath = cursor.getString(cursor.getColumnIndex("ReportPath"));
            if (ReportPath == null)
                ReportPath = "";
            item = new CheckupReportListItemData(hwcheckupID, hospitalName, HospitalNo, StartDate, ReportKey, ReportName, ReportPath);
            list.add(item);
            cursor.moveToNext();
        }
        if (!cursor.isClosed())
            cursor.close();
        return list;
    }

    /**
     * Returns the name of the first file in FolderPath whose name ends with ".db", in listFiles
     * order, or "" when the folder is missing or has no such file.
     */
    private String SetDBUpdate(String FolderPath) {
        String FileName = "";

        File DBFolder = new File(FolderPath);
        if (!DBFolder.exists())
            return "";
        File dbFile[] = DBFolder.listFiles();
        for (File f : dbFile) {
            if (f.getName().endsWith(".db")) {
                FileName = f.getName();
                break;
            }
        }
        return FileName;
    }

    /**
     * Deletes the two fixed journal file names in FolderPath; it is called after the extracted
     * database has been used.
     */
    private void DBDelete(String FolderPath) {
        String fileName = FolderPath + File.separator + "HealthWallet.db-journal";
        SystemUtil.DeleteFile(fileName);

        fileName = FolderPath + File.separator + "healthwalletDB.db-journal";
        SystemUtil.DeleteFile(fileName);
    }

    private void setDriveId(DriveId driveId) {
        mSelectedFileDriveId = driveId;
    }

    /**
     * Asks the server to delete one sub-account. The request carries the unique key, active app
     * code, current push token and isMainAccount "0"; it is sent as a DELETE on a background task.
     */
    private void deleteUserInformationInServer(String uniqueKey) {
        // 준비 된 JSON 데이터
        JSONObject account = new JSONObject();
        // A JSONException is only printed, so the request is still sent with whatever fields were
        // already added.
        try {
            account.put("uniqueKey", uniqueKey);
            account.put("appCode", dbCommonManager.getActiveHospitalAppCode());
            account.put("pushKey", FirebaseInstanceId.getInstance().getToken());
            account.put("isMainAccount", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 서버 경로 셋팅
        String strDeleteURL = String.format(SERVICE_DELETE_USER, account.toString());
        // The JSON text, placed in the path by the format above, is appended to the fixed service
        // base address.
        strDeleteURL = "https://ws.example/service/" + strDeleteURL;

        // DELETE
        DeleteWCFAsyncTask task = new DeleteWCFAsyncTask(null);
        // The task is built with a null argument and receives the URL plus two credential strings;
        // its result is not awaited here.
        task.execute(strDeleteURL, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
    }
}
