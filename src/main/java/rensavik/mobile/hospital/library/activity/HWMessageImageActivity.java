/*
 * Shows every file in the folder of one message image as swipeable pages, and lets the user save
 * the current page to the public Pictures folder or delete it from both the database and the disk.
 * onResume calls RefreshImages, which rebuilds entries from GetAllImages, redraws the adapter,
 * updates the "n / total" title and moves the pager to m_nCurrentImagePosition. The page listener,
 * the download button and the delete dialog all work on that shared position. When the folder ends
 * up empty the activity finishes, and it sets result code 9999 first if a download or delete
 * happened.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.CustomImageViewPager;
import rensavik.mobile.hospital.library.control.ImageViewPagerAdapter;

public class HWMessageImageActivity extends Activity {
    private ApplicationContextProvider globalApplication;
    private TextView m_tvMainTitle;
    private CustomImageViewPager viewPager;
    private PagerAdapter mAdapter;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;

    /**
     * The adapter is built over this list, and RefreshImages refills the same object with clear
     * and addAll rather than assigning a new list.
     */
    private final ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
    private int m_nHWMsgFromId;
    private int m_nCurrentImagePosition = 0;

    /**
     * Set to true by both the download button and a confirmed delete; only then do onBackPressed
     * and RefreshImages set result code 9999.
     */
    private boolean m_bIsDelete = false; // 이미지 삭제 여부
    /**
     * Reused buffer that GetAllImages clears and returns; RefreshImages copies its contents into
     * entries before the next call clears it again.
     */
    private ArrayList<HashMap<String, Object>> m_RegisteredImages;

    private String m_strImagePath = "";
    /**
     * Makes the page of the opened image the start page only on the first load, so later refreshes
     * keep whatever page the user is on.
     */
    private boolean m_bStartPositionApplied = false;
    /**
     * Written by addImageToGallery and read by the download handler right after that call.
     */
    private boolean m_bImageSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwmessage_image);

        // Uses the hospital database name stored in the common database, which the field
        // initializer has already opened.
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) getApplication();
        ViewGroup rootLayout = findViewById(R.id.activity_hwmessage_image);
        jobManager.SetFont(rootLayout);

        m_RegisteredImages = new ArrayList<>();
        m_tvMainTitle = findViewById(R.id.tv_main_title);
        // requireNonNull throws if the activity starts with no extras; a missing key makes getInt
        // return 0.
        m_nHWMsgFromId = Objects.requireNonNull(getIntent().getExtras()).getInt("HWMsgFromId");
        m_strImagePath = getIntent().getExtras().getString("ImagePath");

        viewPager = findViewById(R.id.viewPager);
        mAdapter = new ImageViewPagerAdapter(HWMessageImageActivity.this, entries);
        viewPager.setAdapter(mAdapter);

        try {
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The position is stored before the title update so that the title shows the
                    // newly selected page.
                    m_nCurrentImagePosition = position;
                    mAdapter.notifyDataSetChanged();
                    UpdateTitleBar();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.v_btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_download_image).setOnClickListener(v -> {
            // Only the entry at the current position is handled; if the position is not below
            // entries.size(), no file is saved and no toast is shown.
            for (int index = 0; index < entries.size(); index++) {
                if (index != m_nCurrentImagePosition) continue;

                // 화면 이미지 다운
                m_bIsDelete = true;
                HashMap<String, Object> hashMaps = entries.get(index);
                Bitmap bitmap = null;
                String strImagePath = Objects.requireNonNull(hashMaps.get("IMAGEPATH")).toString();
                File file = new File(strImagePath); // 파일이 있는경우에만 photo binding
                // A missing file leaves bitmap null, which skips the save and shows the failure
                // toast.
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(strImagePath, options);
                }

                // 갤러리에 이미지 추가
                if (bitmap != null) {
                    // addImageToGallery returns no outcome; it records whether the file was
                    // written.
                    addImageToGallery(bitmap);
                }
                // Checking bitmap as well keeps an m_bImageSaved value left over from an earlier
                // save from reporting success when nothing was written this time.
                if (bitmap != null && m_bImageSaved) {
                    Toast.makeText(HWMessageImageActivity.this, getString(R.string.toast_image_save), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HWMessageImageActivity.this, getString(R.string.toast_image_fail_to_save), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        });
        // The position is read when the button is clicked, and the dialog's OK handler uses that
        // value even if the page changes while the dialog is open.
        findViewById(R.id.btn_delete_image).setOnClickListener(v -> DeleteImageFromDB(m_nCurrentImagePosition));

        UpdateTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        // Refreshing here builds the list on the first show and rebuilds it from disk whenever the
        // user returns to this screen.
        RefreshImages();    // 이미지 리스트 새로고침
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    private void UpdateTitleBar() {
        // For example, position 2 with 5 entries shows "3 / 5"; an empty list shows "1 / 0".
        m_tvMainTitle.setText(String.format(Locale.getDefault(), "%d / %d", m_nCurrentImagePosition + 1, entries.size()));
    }

    private void RefreshImages() {
        entries.clear();
        entries.addAll(GetAllImages());
        mAdapter.notifyDataSetChanged();
        // An empty folder, such as after deleting the last image, closes the screen.
        if (entries.size() == 0) {
            if (m_bIsDelete) {
                Intent intent = new Intent();
                setResult(9999, intent);
            }
            finish();
        }
        UpdateTitleBar();
        viewPager.setCurrentItem(m_nCurrentImagePosition);
    }

    @Override
    public void onBackPressed() {
        if (m_bIsDelete) {
            Intent intent = new Intent();
            setResult(9999, intent);
        }
        finish();
    }

    private void DeleteImageFromDB(int position) {
        Dialog deleteImageDialog = new Dialog(HWMessageImageActivity.this);
        deleteImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteImageDialog.setContentView(R.layout.dialog_delete_image);
        deleteImageDialog.setCanceledOnTouchOutside(false);

        ViewGroup rootLayout = deleteImageDialog.findViewById(R.id.dialog_delete_image);
        jobManager.SetFont(rootLayout);

        deleteImageDialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            for (int index = 0; index < entries.size(); index++) {
                if (index != position) continue;
                m_bIsDelete = true;
                HashMap<String, Object> hashMaps = entries.get(index);
                dbManager.deleteHWMessageImage(m_nHWMsgFromId, "file://" + (Objects.requireNonNull(hashMaps.get("IMAGEPATH")).toString()));
                SystemUtil.DeleteFile(Objects.requireNonNull(hashMaps.get("IMAGEPATH")).toString());
                break;
            }

            // Rebuilds the list from disk, so the deleted file drops out. The start-position flag
            // is already set, so the position stays where it was.
            RefreshImages();
            deleteImageDialog.dismiss();
        });
        deleteImageDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> deleteImageDialog.dismiss());
        deleteImageDialog.show();
    }

    private ArrayList<HashMap<String, Object>> GetAllImages() {
        if (m_RegisteredImages.size() > 0) {
            m_RegisteredImages.clear();
        }

        // 하위 이미지 리스트 불러오기 start
        String strCurrentImagePath = m_strImagePath.replaceFirst("file://", "");
        String strDirectoryUrl = strCurrentImagePath.substring(0, strCurrentImagePath.lastIndexOf("/"));
        File[] listFiles = new File(strDirectoryUrl).listFiles();
        // listFiles returns null when the path is not a readable directory; the empty result then
        // makes RefreshImages finish the activity.
        if (listFiles == null) {
            return m_RegisteredImages;
        }
        int nImagePosition = 0; // 이미지 위치
        // Pages follow the order that listFiles returns. Every non-directory file becomes a page,
        // and decodeFile gives a null bitmap for any file it cannot decode.
        for (File listFile : listFiles) {
            if (!listFile.isDirectory()) {
                if (listFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    String filePath = listFile.getPath();
                    // Makes the opened image the start page on the first load only. Otherwise,
                    // or if no file matches, the previous position is kept.
                    if (!m_bStartPositionApplied && filePath.equals(strCurrentImagePath)) {
                        m_nCurrentImagePosition = nImagePosition;
                        m_bStartPositionApplied = true;
                    }

                    Bitmap bitmapForThisImage = BitmapFactory.decodeFile(filePath, options);
                    HashMap<String, Object> hashMaps = new HashMap<>();
                    hashMaps.put("IMAGEBITMAP", bitmapForThisImage);
                    // IMAGEPOSITION equals the index of this map in the returned list, because
                    // nImagePosition goes up only when a map is added.
                    hashMaps.put("IMAGEPOSITION", nImagePosition);
                    hashMaps.put("IMAGEPATH", filePath);
                    m_RegisteredImages.add(hashMaps);
                    nImagePosition++;
                }
            }
        }
        // 하위 이미지 리스트 불러오기 end

        return m_RegisteredImages;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app folder under the public Pictures folder,
     * then registers that file path with MediaStore.
     */
    private void addImageToGallery(Bitmap bitmap) {
        // 갤러리에 폴더 생성
        File ImageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HealthWallet");
        if (!ImageDir.exists()) {
            ImageDir.mkdir();
        }

        // 이미지 생성
        String strFileUrl;
        // Names have second precision, so two saves in the same second use the same file name and
        // the second overwrites the first.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        strFileUrl = ImageDir.toString() + "/" + date + ".jpg";
        // Cleared before writing so that an IOException, which returns early, leaves it false.
        m_bImageSaved = false;
        try {
            FileOutputStream out = new FileOutputStream(strFileUrl);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        m_bImageSaved = true;

        // 갤러리에 미디어 추가
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, String.format(getString(R.string.caption_history_image), getString(R.string.app_name)));
        values.put(MediaStore.Images.Media.DESCRIPTION, String.format(getString(R.string.caption_history_image_save), getString(R.string.app_name)));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, strFileUrl);
        // The MediaStore entry is added only after the JPEG was written without an exception.
        ApplicationContextProvider.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
