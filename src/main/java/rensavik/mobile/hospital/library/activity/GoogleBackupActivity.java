/*
 * Backs up the active hospital database to Google Drive. Sign-in starts at the end of onCreate,
 * and onActivityResult fills accountName and mDriveResourceClient. After that, the Next button
 * builds healthwallet.zip on a worker thread through SaveZipFile. The Export button checks the
 * size, asks for confirmation, finds or creates the HealthWallet_backup Drive folder and uploads
 * the archive through createBackupFile. The worker thread and the Drive callbacks report through
 * googleBackupHandler with codes 0 to 3, which handlerMessage turns into panel changes and result
 * dialogs. Two panels share the screen, and checkBackupFile deletes the archive whenever the user
 * leaves the file panel or the screen.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.ZipUtil;

public class GoogleBackupActivity extends Activity
{
    /**
     * Shared helper, used here to apply the app font to layouts and to copy the common tables into
     * the database copy.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened on HWCommon.db when the activity is constructed; it supplies the active hospital
     * database name and the app code used in the uploaded file name.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * Base of the backup folder: the external cache directory, fetched again by both
     * checkBackupFile and SaveZipFile.
     */
    private File sdcard;
    private String folderPath;
    /**
     * Path of the database copy that gets zipped; it is set only by SaveZipFile and deleted after
     * a successful upload.
     */
    private String filePath;
    /**
     * Set by checkBackupFile and SaveZipFile to the same path. The size check, updateLayout and
     * createBackupFile all read it.
     */
    private String zipFilePath;
    /**
     * Drive title of the last upload, set in createBackupFile and shown by the success dialog in
     * handlerMessage.
     */
    private String zipFileName;

    /**
     * Request code for every sign-in launch; onActivityResult handles only this code itself.
     */
    private static final int REQUEST_CODE_ACCOUNT = 106;

    /**
     * Replaced with a fresh client each time the user chooses another account.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Stays null until a sign-in succeeds; checkFileExport and createBackupFile call it without a
     * check.
     */
    private DriveResourceClient mDriveResourceClient;

    /**
     * An empty string means that no account is signed in; the Next button refuses to build a
     * backup in that state.
     */
    private String accountName;

    /**
     * Shown by the Next button while SaveZipFile runs and dismissed from the worker thread.
     */
    private ProgressDialog zipProgress;
    /**
     * Shown when the user confirms the upload; messages 2 and 3 close it.
     */
    private ProgressDialog uploadProgress;

    /**
     * First panel, where the account is picked; while it is shown, back leaves the screen.
     */
    private LinearLayout m_layoutGoogleBackupSetting;
    /**
     * Second panel, with the archive size and the Export button; it is visible only after message
     * 0.
     */
    private RelativeLayout m_layoutGoogleBackupFile;

    private TextView m_tvGoogleId;
    private TextView m_tvFileSize;

    /**
     * Builds the two-panel screen, wires every button, and opens the Google account chooser right
     * away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_backup);

        ViewGroup layout = findViewById(R.id.activity_google_backup);
        // SetFont walks the root layout, so every text view gets the app font before any view is
        // used.
        jobManager.SetFont(layout);

        m_tvGoogleId = findViewById(R.id.tv_google_backup_id);

        Button m_google_backup_close = findViewById(R.id.btn_back);
        // On the setting panel, back deletes the archive and leaves with a slide. On the file
        // panel, it returns to the setting panel and deletes the archive, so the next export needs
        // a fresh Next.
        m_google_backup_close.setOnClickListener(view ->
        {
            if(m_layoutGoogleBackupSetting.isShown())
            {
                checkBackupFile();

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else
            {
                m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
                m_layoutGoogleBackupFile.setVisibility(View.GONE);

                checkBackupFile();
            }
        });

        // Second back target with the same logic as the back button and onBackPressed.
        findViewById(R.id.v_btn_back).setOnClickListener(v ->
        {
            if(m_layoutGoogleBackupSetting.isShown())
            {
                checkBackupFile();

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else
            {
                m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
                m_layoutGoogleBackupFile.setVisibility(View.GONE);

                checkBackupFile();
            }
        });

        // These fields are assigned after the back listeners are registered; the lambdas read them
        // only on a click, when they are already set.
        m_layoutGoogleBackupSetting = findViewById(R.id.layout_google_backup_setting);
        m_layoutGoogleBackupFile = findViewById(R.id.layout_google_backup_file);
        RelativeLayout m_layoutGoogleBackupAnotherAccount = findViewById(R.id.layout_google_backup_another_account);

        m_tvFileSize = findViewById(R.id.tv_google_backup_file_size);
        // The file panel starts hidden; only message 0 (updateLayout) reveals it.
        m_layoutGoogleBackupFile.setVisibility(View.GONE);
        // Signing out first makes the chooser ask for an account again instead of reusing the last
        // one, and the name is cleared so Next is blocked until the new result arrives.
        m_layoutGoogleBackupAnotherAccount.setOnClickListener(v ->
        {
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(task ->
                    {
                        accountName = "";
                        m_tvGoogleId.setText("");

                        // The new client uses the same options as onCreate: email plus the Drive
                        // file and app-folder scopes.
                        mGoogleSignInClient = GoogleSignIn.getClient(GoogleBackupActivity.this,
                                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestEmail()
                                        .requestScopes(Drive.SCOPE_FILE)
                                        .requestScopes(Drive.SCOPE_APPFOLDER)
                                        .build());

                        // Reuses REQUEST_CODE_ACCOUNT, so onActivityResult handles this result in
                        // the same way as the first sign-in.
                        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_ACCOUNT);
                    });
        });

        /* 다음 */
        Button m_google_backup_next = findViewById(R.id.btn_google_backup_next);
        // Builds the archive in the background when an account is set; otherwise it only shows a
        // notice dialog.
        m_google_backup_next.setOnClickListener(v ->
        {
            // The empty string is the value both failure paths of onActivityResult store.
            if(accountName.equals(""))
            {
                Dialog dialog = new Dialog(GoogleBackupActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup layout_dialog = dialog.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(layout_dialog);

                TextView m_tv_dialog_msg = dialog.findViewById(R.id.tv_guide_msg);
                m_tv_dialog_msg.setText(getString(R.string.dialog_not_selected_google_account));

                Button m_btn_ok = dialog.findViewById(R.id.btn_ok);
                m_btn_ok.setOnClickListener(v2 -> dialog.dismiss());

                dialog.show();
            }
            else
            {
                // The message is spanned with the bundled font and the main text color so the
                // stock progress dialog matches the app's own dialogs.
                SpannableString textZipMessage = new SpannableString(getString(R.string.dialog_settings_backup_file_compression_ing));

                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
                textZipMessage.setSpan(new CustomTypefaceSpan ("" , tf), 0, textZipMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textZipMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleBackupActivity.this, R.color.gray_main_text)), 0, textZipMessage.length(), 0);

                // The last argument makes the dialog indeterminate, because SaveZipFile reports no
                // progress.
                zipProgress = ProgressDialog.show(GoogleBackupActivity.this, null, textZipMessage, true);

                // The work runs on a worker thread. SaveZipFile posts any Dialog it builds to the
                // UI thread. The progress dialog is closed after SaveZipFile returns, and
                // message 0 is sent only when it made the archive.
                new Thread(() ->
                {
                    boolean isZipped = SaveZipFile(dbCommonManager.getActiveHospitalDBName());

                    zipProgress.dismiss();

                    if(isZipped)
                        googleBackupHandler.sendEmptyMessage(0);
                }).start();
            }
        });

        /* 이전 */
        Button m_google_backup_file_previous = findViewById(R.id.btn_google_backup_file_previous);
        // Leaves the file panel and deletes the archive, in the same way as back from the file
        // panel.
        m_google_backup_file_previous.setOnClickListener(v ->
        {
            m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
            m_layoutGoogleBackupFile.setVisibility(View.GONE);

            checkBackupFile();
        });

        /* 내보내기 */
        Button m_google_backup_export = findViewById(R.id.btn_google_backup_file_export);
        // Needs a network connection, then blocks archives of 100 MB or more before asking to
        // upload.
        m_google_backup_export.setOnClickListener(v ->
        {
            if(SystemUtil.isInternetCheck())
            {
                File file = new File(zipFilePath);

                try
                {
                    // Both divisions are long integer divisions, so the float is already
                    // truncated: 157,286,400 bytes gives 153,600 KB and then 150, which hits the
                    // limit; under 1,048,576 bytes it gives 0.
                    float fileSize = (file.length() / 1024) / 1024;

                    // Archives under one whole MB skip the limit test and go straight to
                    // confirmation.
                    if(fileSize >= 1)
                    {
                        int fileSizeMB = (int)fileSize;

                        // This is the same 100 MB threshold at which updateLayout paints the size
                        // red.
                        if(fileSizeMB >= 100)
                        {
                            Dialog dialog = new Dialog(GoogleBackupActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                            dialog.setCanceledOnTouchOutside(false);

                            ViewGroup layout_dialog = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                            jobManager.SetFont(layout_dialog);

                            TextView m_tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
                            m_tv_dialog_title.setText(getString(R.string.dialog_settings_backup_file_size_exceed_title));

                            TextView m_tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
                            m_tv_dialog_msg.setText(getString(R.string.dialog_settings_backup_file_size_exceed_message));

                            Button m_btn_ok = dialog.findViewById(R.id.btn_ok);
                            m_btn_ok.setOnClickListener(v12 -> dialog.dismiss());

                            dialog.show();
                        }
                        else
                        {
                            checkFileExport();
                        }
                    }
                    else
                    {
                        checkFileExport();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The toast text comes from the application context, not from the activity.
                Toast.makeText(GoogleBackupActivity.this, ApplicationContextProvider.getAppContext().getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
            }
        });

        // Asks for the email, shown as the account name, and the Drive file and app-folder scopes
        // that the Drive query and upload rely on.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build());
        // The chooser opens as soon as the screen is created, so accountName is set only after the
        // user returns from it.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_ACCOUNT);
    }

    /**
     * Rebuilds the same archive path as SaveZipFile and deletes only the archive; the database
     * copy at filePath is left for the success handler to remove.
     */
    private void checkBackupFile()
    {
        sdcard = ApplicationContextProvider.getAppContext().getExternalCacheDir();
        folderPath = sdcard.getAbsolutePath() + File.separator + getString(R.string.app_folder_name);
        zipFilePath = folderPath + File.separator + "healthwallet.zip";

        if (SystemUtil.IsExist(zipFilePath))
        {
            SystemUtil.DeleteFile(zipFilePath);
        }
    }

    /* 내보내기 항목 확인 */
    private void checkFileExport()
    {
        // Confirmation dialog for the upload. OK starts the Drive work and the upload dialog, and
        // cancel only closes the dialog.
        Dialog dialog = new Dialog(GoogleBackupActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup layout_dialog = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
        jobManager.SetFont(layout_dialog);

        TextView m_tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
        m_tv_dialog_title.setText(getString(R.string.dialog_settings_backup_file_backup_title));

        TextView m_tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
        m_tv_dialog_msg.setText(getString(R.string.dialog_settings_backup_file_backup_message));

        Button m_btn_ok = dialog.findViewById(R.id.btn_ok);
        m_btn_ok.setOnClickListener(v ->
        {
            // Looks for a Drive item titled HealthWallet_backup that is not in the trash, within
            // what the granted scopes let the client see.
            Query const_query = new Query.Builder()
                    .addFilter(
                            Filters.and
                                    (
                                            Filters.eq(SearchableField.TITLE, "HealthWallet_backup"),
                                            Filters.eq(SearchableField.TRASHED, false)
                                    )
                    ).build();

            mDriveResourceClient.query(const_query)
                    .addOnSuccessListener(this, metadataBuffer ->
                    {
                        // When several items match, the first one in the buffer is used as the
                        // target folder.
                        if(metadataBuffer.getCount() > 0)
                        {
                            Metadata metadata = metadataBuffer.get(0);

                            DriveFolder folder = metadata.getDriveId().asDriveFolder();

                            createBackupFile(folder);
                        }
                        else
                        {
                            // With no match, a folder with that title is created under the Drive
                            // root, and the upload then goes into the new folder.
                            Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
                            Task<DriveFolder> createFolderTask = rootFolderTask
                                    .continueWithTask(task ->
                                    {
                                        DriveFolder parentFolder = task.getResult();

                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                .setDescription(getString(R.string.app_name))
                                                .setTitle("HealthWallet_backup")
                                                .setMimeType(DriveFolder.MIME_TYPE)
                                                .build();

                                        return mDriveResourceClient.createFolder(parentFolder, changeSet);
                                    });

                            // A failure to create the folder also ends in message 2, which closes
                            // the upload dialog.
                            createFolderTask.addOnSuccessListener(this, this::createBackupFile).addOnFailureListener(this, e -> googleBackupHandler.sendEmptyMessage(2));
                        }
                        // Runs after the DriveFolder has been taken from the metadata, so
                        // createBackupFile never reads the released buffer.
                        metadataBuffer.release();
                    })
                    .addOnFailureListener(this, e -> googleBackupHandler.sendEmptyMessage(2));

            // The upload dialog is shown right after the asynchronous query starts. It is closed
            // by message 3 when the upload succeeds, or by message 2 when it fails.
            SpannableString uploadTitle = new SpannableString(getString(R.string.dialog_settings_backup_uploading));
            SpannableString uploadMessage = new SpannableString(getString(R.string.dialog_settings_backup_uploading_message));

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            uploadTitle.setSpan(new CustomTypefaceSpan("", tf), 0, uploadTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            uploadTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleBackupActivity.this, R.color.gray_main_text)), 0, uploadTitle.length(), 0);

            uploadMessage.setSpan(new CustomTypefaceSpan("", tf), 0, uploadMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            uploadMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GoogleBackupActivity.this, R.color.gray_main_text)), 0, uploadMessage.length(), 0);

            // This dialog stays open across the asynchronous query, folder creation and upload,
            // until handlerMessage closes it.
            uploadProgress = ProgressDialog.show(GoogleBackupActivity.this, uploadTitle, uploadMessage, true);

            // The confirmation closes only after the upload dialog is on screen.
            dialog.dismiss();
        });

        Button m_btn_cancel = dialog.findViewById(R.id.btn_cancel);
        m_btn_cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Switches to the file panel and shows the archive size. For example, 2,500,000 bytes gives
     * 2441 KB and then "2" in MB in gray, while 500,000 bytes gives 488 with the KB caption.
     */
    private void updateLayout()
    {
        m_layoutGoogleBackupSetting.setVisibility(View.GONE);
        m_layoutGoogleBackupFile.setVisibility(View.VISIBLE);

        File file = new File(zipFilePath);

        int fileSize;

        try
        {
            // Both divisions truncate before the float conversion, so fractions of a MB are
            // dropped.
            float fileSizeMB = (file.length() / 1024) / 1024;

            if(fileSizeMB >= 1)
            {
                fileSize = (int) fileSizeMB;

                // Sizes of 100 MB or more turn red, matching the size that the Export button
                // refuses.
                if(fileSize >= 100)
                {
                    m_tvFileSize.setTextColor(ContextCompat.getColor(GoogleBackupActivity.this, R.color.red_main));
                }
                else
                {
                    m_tvFileSize.setTextColor(ContextCompat.getColor(GoogleBackupActivity.this, R.color.gray_main_text));
                }

                m_tvFileSize.setText(String.format(getString(R.string.caption_settings_backup_file_size), "" + fileSize));
            }
            else
            {
                // Below one MB the size is shown in whole KB instead, always in the normal gray.
                fileSize = (int) (file.length() / 1024);

                m_tvFileSize.setTextColor(ContextCompat.getColor(GoogleBackupActivity.this, R.color.gray_main_text));

                m_tvFileSize.setText(String.format(getString(R.string.caption_settings_backup_file_size_kb), "" + fileSize));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The hardware back key follows the same two-step rule as both on-screen back targets.
     */
    @Override
    public void onBackPressed()
    {
        if(m_layoutGoogleBackupSetting.isShown())
        {
            checkBackupFile();

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else
        {
            m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
            m_layoutGoogleBackupFile.setVisibility(View.GONE);

            checkBackupFile();
        }
    }

    /**
     * Keeps the signed-in account's email and builds the Drive resource client from that account;
     * any sign-in failure or cancel clears the name and shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ACCOUNT:
                // The task from the result intent has already completed, so isSuccessful can be
                // tested at once.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if(task.isSuccessful())
                {
                    accountName = task.getResult().getEmail();

                    m_tvGoogleId.setText(accountName);

                    Drive.getDriveClient(getApplicationContext(), task.getResult());
                    // From here on, checkFileExport and createBackupFile can use
                    // mDriveResourceClient.
                    mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), task.getResult());
                }
                else
                {
                    accountName = "";

                    m_tvGoogleId.setText("");

                    Toast.makeText(GoogleBackupActivity.this, getString(R.string.toast_google_backup_authentication_failed), Toast.LENGTH_SHORT).show();
                }
                break;

            // Other request codes, including 110 from the dialog in SaveZipFile, go to the
            // superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the backup archive. It copies the active hospital database into the external cache
     * folder and prepares that copy. It then zips the copy, plus the Report folder if one exists,
     * into healthwallet.zip. The archive is made only when the copy holds a non-empty KMCCI.
     * Returns whether the archive was made.
     */
    private boolean SaveZipFile(String strDBName)
    {
        /* 백업 파일을 만들 폴더명 */
        sdcard = ApplicationContextProvider.getAppContext().getExternalCacheDir();
        // The archive, the database copy and any Report folder all sit in the app's folder under
        // the external cache directory.
        folderPath = sdcard.getAbsolutePath() + File.separator + getString(R.string.app_folder_name);
        // The copy keeps the active database's own file name.
        filePath = folderPath + File.separator + strDBName;
        zipFilePath = folderPath + File.separator + "healthwallet.zip";

        // Creates the folder if it is missing, so the copy and the zip have a place to go.
        if(!IsFolder(folderPath))
        {
            File folder = new File(folderPath);
            folder.mkdir();
        }

        // Removes an old archive first, so the new zip is always written to an empty path.
        if(IsFile(zipFilePath))
        {
            File file = new File(zipFilePath);
            file.delete();
        }

        /* 백업 파일 테이블에 다 넣기 */
        try
        {
            /* DB스키마 백업 */
            String strBackupDB = ApplicationContextProvider.getAppContext().getDatabasePath(dbCommonManager.getActiveHospitalDBName()).getAbsolutePath();
            // Copies the live database file, so the edits below touch only the copy; if the copy
            // fails, message 1 shows the failure dialog.
            SystemUtil.writeToReadFile(strBackupDB, filePath);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            googleBackupHandler.sendEmptyMessage(1);

            return false;
        }

        /* 공통 정보 저장 */
        final DBManager dbManager = new DBManager(ApplicationContextProvider.getAppContext(), filePath);

        /* 회원정보 가지고 오기 */
        Cursor cursor = dbManager.getUserInformationMain();

        // Stays empty when the user-information query returns no row.
        String KMCCI = "";

        // Only the first row is read.
        if(cursor.moveToNext())
            KMCCI = cursor.getString(cursor.getColumnIndex("KMCCI"));

        cursor.close();

        // With no KMCCI, the copy is not zipped. This runs on the worker thread, so the prompt is
        // posted to the UI thread; OK opens the account selection screen with request 110, and
        // cancel closes this activity.
        if(KMCCI.equals(""))
        {
            runOnUiThread(() ->
            {
            Dialog dialog = new Dialog(GoogleBackupActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup layout_dialog = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
            jobManager.SetFont(layout_dialog);

            TextView m_tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
            m_tv_dialog_title.setText(getString(R.string.dialog_settings_backup_certification_check_title));

            TextView m_tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
            m_tv_dialog_msg.setText(getString(R.string.dialog_settings_backup_certification_check_message));

            Button m_btn_ok = dialog.findViewById(R.id.btn_ok);
            m_btn_ok.setOnClickListener(v2 ->
            {
                Intent intent = new Intent(getApplicationContext(), UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", false);
                startActivityForResult(intent, 110);

                dialog.dismiss();
            });

            Button m_btn_cancel = dialog.findViewById(R.id.btn_cancel);
            m_btn_cancel.setOnClickListener(v2 ->
            {
                finish();

                dialog.dismiss();
            });

            dialog.show();
            });

            // Returning false means the caller sends no message 0, so the file panel never
            // appears.
            return false;
        }
        else
        {
            /* 공통정보 테이블 */
            ArrayList<String> arr_strTableName = new ArrayList<>();
            // The two common tables copied from HWCommon.db into the database copy before zipping.
            arr_strTableName.add("InfoUserTestResultS01");
            arr_strTableName.add("InfoUserTestResultS02");

            /* 공통정보 테이블 임시로 만들고 */
            dbManager.createCommonDBTable();

            /* 공통정보 테이블에 입력 */
            jobManager.setCopyCommonDBDataForBackup(arr_strTableName, dbCommonManager , dbManager);

            /* zip 파일 만들 파일 목록 */
            ArrayList<File> arr_file = new ArrayList<>();

            /* 수신표 이미지 데이터 삭제 */
            dbManager.deleteInfoReceptionImage();

            /* 레포트 폴더가 있으면 목록에 추가, 없으면 레포트 경로 삭제 */
            if(IsFolder(folderPath + File.separator + "Report"))
                arr_file.add(new File(folderPath + File.separator + "Report"));
            else
                dbManager.deleteInfoCheckUpReportPath();

            /* 기본 DB */
            arr_file.add(new File(filePath));

            // The archive holds the Report folder, if one exists, followed by the database copy.
            try
            {
                // KMCCI goes to ZipUtil.zip together with the file list and the target path; a
                // false result sends message 1.
                if(!ZipUtil.zip(arr_file, zipFilePath, KMCCI))
                {
                    zipProgress.dismiss();

                    googleBackupHandler.sendEmptyMessage(1);

                    return false;
                }
            }
            catch (Exception e)
            {
                // An exception returns false without message 1, so the progress dialog closes and
                // no failure dialog appears.
                e.printStackTrace();

                zipProgress.dismiss();

                return false;
            }
        }

        // Reached only when the zip call succeeded; the caller then sends message 0.
        return true;
    }

    /**
     * True only for a path that exists and is a directory.
     */
    private boolean IsFolder(String strFilePath)
    {
        File file = new File(strFilePath);

        return file.isDirectory();
    }

    /**
     * True only for a path that exists and is a regular file.
     */
    private boolean IsFile(String strFilePath)
    {
        File file = new File(strFilePath);

        return file.isFile();
    }

    /* 백업 생성 */
    private void createBackupFile(final DriveFolder driveFolder)
    {
        // Chains three Drive steps: new empty contents, a copy of the local archive into them, and
        // a file created from them in the given folder. Success sends message 3 and any failure
        // sends message 2.
        mDriveResourceClient.createContents()
                .continueWithTask(task ->
                {
                    DriveContents contents = task.getResult();

                    OutputStream outputStream = contents.getOutputStream();

                    try
                    {
                        File file = new File(zipFilePath);

                        FileInputStream fileInputStream = new FileInputStream(file);

                        // Copies in 1 KB chunks until read returns -1 at the end of the archive.
                        byte[] buffer = new byte[1024];
                        int read;

                        while ((read = fileInputStream.read(buffer)) > 0)
                        {
                            outputStream.write(buffer, 0, read);
                        }

                        fileInputStream.close();
                        outputStream.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Nothing is uploaded: the failed task reaches the failure listener,
                        // which sends message 2.
                        throw e;
                    }

                    Date currentTime = new Date();

                    /* 파일명으로 사용할 날짜 시간 형식 지정 */
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

                    // The title is H, then fourteen digits from year down to second, then
                    // .healthwallet_ and the active hospital's app code, so each upload gets its
                    // own name.
                    zipFileName = "H" + dateFormat.format(currentTime) + ".healthwallet_" + dbCommonManager.getActiveHospitalAppCode();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setDescription(getString(R.string.app_name))
                            .setTitle(zipFileName)
                            .setMimeType("application/healthwallet")
                            .build();

                    // The folder is taken again from its DriveId, so both the found folder and the
                    // newly created one are handled the same way.
                    return mDriveResourceClient.createFile(driveFolder.getDriveId().asDriveFolder(), changeSet, contents);
                })
                .addOnSuccessListener(this, driveFile -> googleBackupHandler.sendEmptyMessage(3))
                .addOnFailureListener(this, e -> googleBackupHandler.sendEmptyMessage(2));
    }
    
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper.
     * Messages sent from the worker thread or Drive callbacks are therefore handled on the UI
     * thread.
     */
    private final GoogleBackupHandler googleBackupHandler = new GoogleBackupHandler(this);
    
    /**
     * Handles the four result codes of the backup flow; any other code does nothing.
     */
    private void handlerMessage(Message msg)
    {
        switch (msg.what)
        {
            // Sent by the Next button's worker thread once the archive exists.
            case 0 :

                updateLayout();

                break;

            // Archive could not be built; OK returns to the setting panel.
            case 1 :

                Dialog dialog = new Dialog(GoogleBackupActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup layout_dialog = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(layout_dialog);

                TextView m_tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
                m_tv_dialog_title.setText(getString(R.string.dialog_settings_backup_file_compression_fail_title));

                TextView m_tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
                m_tv_dialog_msg.setText(getString(R.string.dialog_settings_backup_file_compression_fail_message));

                Button m_btn_ok = dialog.findViewById(R.id.btn_ok);
                m_btn_ok.setOnClickListener(v2 ->
                {
                    m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
                    m_layoutGoogleBackupFile.setVisibility(View.GONE);

                    dialog.dismiss();
                });

                dialog.show();

                break;

            // Upload failed at the query, folder creation or file creation step. This uses the
            // same title and message strings as case 1.
            case 2 :

                if (uploadProgress != null)
                    uploadProgress.dismiss();

                Dialog dialog2 = new Dialog(GoogleBackupActivity.this);
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog2.setContentView(R.layout.dialog_default_title_msg_ok);
                dialog2.setCanceledOnTouchOutside(false);

                ViewGroup layout_dialog2 = dialog2.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(layout_dialog2);

                TextView m_tv_dialog_title2 = dialog2.findViewById(R.id.tv_dialog_title);
                m_tv_dialog_title2.setText(getString(R.string.dialog_settings_backup_file_compression_fail_title));

                TextView m_tv_dialog_msg2 = dialog2.findViewById(R.id.tv_dialog_msg);
                m_tv_dialog_msg2.setText(getString(R.string.dialog_settings_backup_file_compression_fail_message));

                Button m_btn_ok2 = dialog2.findViewById(R.id.btn_ok);
                m_btn_ok2.setOnClickListener(v2 ->
                {
                    m_layoutGoogleBackupSetting.setVisibility(View.VISIBLE);
                    m_layoutGoogleBackupFile.setVisibility(View.GONE);

                    dialog2.dismiss();
                });

                dialog2.show();

                break;

            // Upload succeeded. OK deletes the database copy and the archive, if the archive is
            // still there, then closes the screen.
            case 3 :

                if (uploadProgress != null)
                    uploadProgress.dismiss();

                Dialog dialog3 = new Dialog(GoogleBackupActivity.this);
                dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog3.setContentView(R.layout.dialog_default_title_msg_ok);
                dialog3.setCanceledOnTouchOutside(false);

                ViewGroup layout_dialog3 = dialog3.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(layout_dialog3);

                TextView m_tv_dialog_title3 = dialog3.findViewById(R.id.tv_dialog_title);
                m_tv_dialog_title3.setText(getString(R.string.dialog_settings_backup_success_title));

                TextView m_tv_dialog_msg3 = dialog3.findViewById(R.id.tv_dialog_msg);
                // zipFileName was set in createBackupFile before the file was created, so it
                // matches the name on Drive.
                m_tv_dialog_msg3.setText(String.format(getString(R.string.dialog_settings_backup_success_message), zipFileName));

                Button m_btn_ok3 = dialog3.findViewById(R.id.btn_ok);
                m_btn_ok3.setOnClickListener(v3 ->
                {
                    /* 복사된 DB 파일과 zip 파일 삭제 */
                    if (IsFile(zipFilePath))
                    {
                        SystemUtil.DeleteFile(filePath);

                        SystemUtil.DeleteFile(zipFilePath);
                    }

                    finish();

                    dialog3.dismiss();
                });

                dialog3.show();

                break;
        }
        
    }

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep a closed
     * activity in memory.
     */
    private static class GoogleBackupHandler extends Handler
    {
        private final WeakReference<GoogleBackupActivity> weakReference;

        GoogleBackupHandler(GoogleBackupActivity fragment)
        {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // If the activity has already been collected, the message is dropped.
            GoogleBackupActivity activity = weakReference.get();

            if (activity != null)
                activity.handlerMessage(msg);
        }
    }
}
