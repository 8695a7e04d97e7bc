/*
 * Shows the stored images of one result id in a swipeable pager, and lets the user save the
 * current image to the device gallery or delete it. The images are read from the active hospital
 * database, each one decoded either from a file under the default folder or from a stored blob.
 * The shared list of entries and the current position drive the pager, the title bar and both the
 * save and delete actions. Each deletion reloads the list, and the activity closes when no image
 * is left. Once anything has been deleted, every exit path returns result code 9999 to the caller.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.CustomImageViewPager;
import rensavik.mobile.hospital.library.control.ImageViewPagerAdapter;

public class Menu01VisitHistoryImageActivity extends Activity {

    /**
     * Rows shown by the pager, each keyed by IMAGETAG, IMAGEBITMAP, IMAGEPOSITION and IMAGEPATH.
     * The adapter holds this same list object, so RefreshImages clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
    /**
     * Starts from the ImageIndex extra and follows page swipes; it selects which entry is saved or
     * deleted and what the title shows.
     */
    private int m_nCurrentImagePosition = 0;
    private DBManager dbManager;
    private String m_strHWResultId;
    /**
     * Set once a deletion is confirmed and never cleared, so every later exit reports result 9999.
     */
    private boolean m_bIsDelete = false;
    private PagerAdapter mAdapter;
    private TextView m_tvMainTitle;

    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Opened at field initialisation, before onCreate, because onCreate needs it to name the
     * active hospital database.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),
            "HWCommon.db");

    private ApplicationContextProvider globalApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu01_visithistory_images);

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup v = findViewById(R.id.menu01_visithistory_images);
        jobManager.SetFont(v);

        m_tvMainTitle = findViewById(R.id.tv_main_title);

        // Both extras are required: missing extras throw here, and an ImageIndex that is not an
        // integer string throws NumberFormatException on the next line.
        m_strHWResultId = Objects.requireNonNull(getIntent().getExtras()).getString("HWResultId");
        m_nCurrentImagePosition = Integer.valueOf(Objects.requireNonNull(getIntent().getExtras().getString("ImageIndex")));

        //Defining ViewPager
        CustomImageViewPager viewPager = findViewById(R.id.viewPager);

        entries = GetReceptionMImage();

        mAdapter = new ImageViewPagerAdapter(this, entries);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(m_nCurrentImagePosition);

        try {
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int arg0) {

                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                // Keeps the position used by save and delete in step with the visible page, and
                // refreshes the adapter and title on each change.
                public void onPageSelected(int position) {
                    m_nCurrentImagePosition = position;
                    mAdapter.notifyDataSetChanged();
                    UpdateTitleBar();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both back buttons behave exactly like onBackPressed.
        findViewById(R.id.btn_back).setOnClickListener(view -> {
            if (m_bIsDelete)
                setResult(9999, new Intent());

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        findViewById(R.id.v_btn_back).setOnClickListener(view -> {
            if (m_bIsDelete)
                setResult(9999, new Intent());

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The pager entry holds a downsampled bitmap, so saving looks the tag up again in the
        // database and decodes the full image. If no entry exists at the current position, the tag
        // stays empty and no row matches.
        findViewById(R.id.btn_download_image).setOnClickListener(view -> {
            String strImageTag = "";

            for (int i = 0; i < entries.size(); i++) {
                if (i == m_nCurrentImagePosition) {
                    strImageTag = Objects.requireNonNull(entries.get(i).get("IMAGETAG")).toString();
                    break;
                }
            }

            Cursor cursor = dbManager.getImage(m_strHWResultId);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rows with other tags are skipped; if none matches, the loop ends without any
                // toast.
                if (!strImageTag.equals(cursor.getString(cursor.getColumnIndex("ImageTag")))) {
                    cursor.moveToNext();
                    continue;
                }
                Bitmap bitmap = null;

                if (!cursor.isNull(cursor.getColumnIndex("ImagePath"))) {
                    String strImagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));
                    File file = new File(SystemUtil.getDefaultFolderPath() + strImagePath);
                    if (file.exists()) {
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + strImagePath, bitmapOptions);
                    }
                } else {
                    // No sampling options are passed here, so the blob decodes at full size.
                    byte[] imageBytes = cursor.getBlob(cursor.getColumnIndex("ImageBitmap"));
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }

                // A missing file or a failed decode gives a null bitmap and the failure toast; an
                // I/O error while writing arrives as IllegalStateException from addImageToGallery.
                if (bitmap != null) {
                    try {
                        addImageToGallery(bitmap);
                        Toast.makeText(Menu01VisitHistoryImageActivity.this, getString(R.string.toast_image_save), Toast.LENGTH_SHORT).show();
                    } catch (IllegalStateException e) {
                        Toast.makeText(this, getString(R.string.toast_image_fail_to_save), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_image_fail_to_save), Toast.LENGTH_SHORT).show();
                }
                // Only the first row with the matching tag is saved.
                break;
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        });

        // Passes the position at click time; the dialog keeps that value even if the pager moves
        // before OK is pressed.
        findViewById(R.id.btn_delete_image).setOnClickListener(view -> DeleteImageFromDB(m_nCurrentImagePosition));

        //타이틀바 현재 이미지 인덱스 / 이미지 전체 개수
        UpdateTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        // onResume also runs right after onCreate, so the list is loaded twice on first start;
        // later resumes pick up changes made while paused.
        RefreshImages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    /**
     * For example, position 0 with three entries shows "1 / 3".
     */
    private void UpdateTitleBar() {
        m_tvMainTitle.setText(String.format(Locale.getDefault(), "%d / %d", (m_nCurrentImagePosition + 1), entries.size()));
    }

    private void RefreshImages() {
        entries.clear();
        entries.addAll(GetReceptionMImage());
        mAdapter.notifyDataSetChanged();

        // With no images left, nothing remains to show, so the activity closes, still reporting
        // any earlier deletion.
        if (entries.size() == 0) {
            if (m_bIsDelete)
                setResult(9999, new Intent());

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        UpdateTitleBar();
    }

    @Override
    public void onBackPressed() {
        if (m_bIsDelete)
            setResult(9999, new Intent());

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside. On OK it
     * removes the database row for the entry's tag and result id, deletes the entry's file under
     * the default folder, and then reloads the list.
     */
    private void DeleteImageFromDB(int nImagePosition) {
        final Dialog _dlg = new Dialog(this);
        _dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dlg.setContentView(R.layout.dialog_delete_image);
        _dlg.setCanceledOnTouchOutside(false);

        ViewGroup v = _dlg.findViewById(R.id.dialog_delete_image);
        jobManager.SetFont(v);

        _dlg.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            for (int i = 0; i < entries.size(); i++) {
                if (i != nImagePosition)
                    continue;

                m_bIsDelete = true;

                HashMap<String, Object> target = entries.get(i);
                dbManager.DeleteImage(Objects.requireNonNull(target.get("IMAGETAG")).toString(), m_strHWResultId);
                SystemUtil.DeleteFile(SystemUtil.getDefaultFolderPath() + Objects.requireNonNull(target.get("IMAGEPATH")).toString());
                break;
            }

            // Runs even when no entry matched the position, so the pager and title always reflect
            // the database after OK.
            RefreshImages();
            _dlg.dismiss();
        });

        _dlg.findViewById(R.id.btn_cancel).setOnClickListener(view -> _dlg.dismiss());

        _dlg.show();
    }

    /**
     * Builds a fresh list from every database row for the result id, in cursor order.
     */
    private ArrayList<HashMap<String, Object>> GetReceptionMImage() {

        ArrayList<HashMap<String, Object>> entries = new ArrayList<>();

        Cursor cursor = dbManager.getImage(m_strHWResultId);
        cursor.moveToFirst();

        int nImagePosition = 0;
        while (!cursor.isAfterLast()) {
            int nWidth = cursor.getInt(cursor.getColumnIndex("ImageWidth"));
            int nHeight = cursor.getInt(cursor.getColumnIndex("ImageHeight"));

            // The sample size is the smaller of the two ratios of image size to this thumbnail
            // size. For example, if the call returns 300, a 1200 x 900 image gives tiles 4 and 3,
            // so inSampleSize is 3, which BitmapFactory rounds down to a power of two, giving 2.
            int nThumbWidth = DataUtil.ApplyDimension(100);
            int nThumbHeight = nThumbWidth;

            int nWidthTile = nWidth / nThumbWidth;
            int nHeightTile = nHeight / nThumbHeight;
            int nSampling = Math.min(nWidthTile, nHeightTile);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = false;
            options.inSampleSize = nSampling;
            options.inPurgeable = true;

            Bitmap bitmap = null;
            byte[] imageBytes;
            String imagePath = "";
            // The sampling options only reach the blob branch; a file is decoded at full size as
            // ARGB_8888.
            if (!cursor.isNull(cursor.getColumnIndex("ImagePath"))) {
                imagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));
                File file = new File(SystemUtil.getDefaultFolderPath() + imagePath);
                if (file.exists()) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + imagePath, bitmapOptions);
                }
            } else {
                imageBytes = cursor.getBlob(cursor.getColumnIndex("ImageBitmap"));
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            }

            // Rows whose bitmap cannot be decoded are dropped. IMAGEPOSITION therefore counts only
            // kept entries and can differ from the row index.
            if (bitmap != null) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("IMAGETAG", cursor.getString(cursor.getColumnIndex("ImageTag")));
                entry.put("IMAGEBITMAP", bitmap);
                entry.put("IMAGEPOSITION", nImagePosition++);
                // Stays empty for blob-backed rows, since only file-backed rows set it.
                entry.put("IMAGEPATH", imagePath);
                entries.add(entry);
            }

            cursor.moveToNext();
        }

        if (!cursor.isClosed())
            cursor.close();

        return entries;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a folder under the public Pictures
     * directory, then registers it with the media store. Any I/O error is rethrown as
     * IllegalStateException, which the save button turns into a failure toast.
     */
    private void addImageToGallery(Bitmap savedImage) {
        File storagePath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HealthWallet");
        // mkdir creates only the last folder and its result is ignored; if the folder cannot be
        // made, opening the output stream below fails instead.
        if (!storagePath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            storagePath.mkdir();
        }

        // The name has one-second resolution, so two saves within the same second write to the
        // same file.
        String imagePath = storagePath.toString()
                + "/"
                + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date()) + ".jpg";


        try {
            FileOutputStream fos = new FileOutputStream(imagePath);
            savedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new IllegalStateException(ex);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE,
                String.format(getString(R.string.caption_history_image), getString(R.string.app_name)));
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
                String.format(getString(R.string.caption_history_image_save), getString(R.string.app_name)));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // Add the path of the image to the media store (from Q on, MediaStore refuses a given path)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Q the file path goes into the inserted row; from Q on, the file is scanned
            // instead and the method returns early, so these values are only inserted on older
            // versions.
            values.put(MediaStore.Images.ImageColumns.DATA, imagePath);
        } else {
            MediaScannerConnection.scanFile(this, new String[]{imagePath}, new String[]{"image/jpeg"}, null);
            return;
        }

        // Do the insert
        ApplicationContextProvider.getAppContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
    }
}
