package rensavik.mobile.hospital.library.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;

public class SystemUtil {

    /**
     * Google계정 가져오기
     */
    public static String GetAccount() {
        String accountName = "";
        AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getAppContext());
        Account[] accounts = accountManager.getAccounts();
        // Returns the first account of type "com.google" in the order AccountManager lists them,
        // or "" when none is visible to the app.
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                accountName = account.name;
                break;
            }
        }
        return accountName;
    }


    /**
     * @return String 맥 어드레스 또는 빈 문자열
     * 맥 어드레스를 String으로 반환하는 메소드
     */
    public static String GetMacAddress() {
        WifiManager manager = (WifiManager) ApplicationContextProvider.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // requireNonNull throws NullPointerException when the device has no Wi-Fi service. A null
        // MAC address becomes "".
        WifiInfo info = Objects.requireNonNull(manager).getConnectionInfo();
        return info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    /**
     * 인터넷 연결 여부 확인
     */
    public static boolean isInternetCheck() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContextProvider.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();

        // True for a connected active network; this does not prove that the internet is reachable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * 파일 rename함수
     *
     * @param oldName 파일의 전체 경로
     * @param newName 바꿀 파일의 전체 경로
     */
    public static void SetName(String oldName, String newName) {
        try {
            File file1 = new File(oldName);
            File file2 = new File(newName);
            file1.renameTo(file2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return String DB이름을 이용해 DB absolute path return
     * DB이름
     */
    public static String getDBPath(String dbName) {
        return ApplicationContextProvider.getAppContext().getDatabasePath(dbName).getAbsolutePath();
    }

    /**
     * 기본 File path를 return 한다
     * pathName Folder 이름 +"/"- String
     */
    public static String getDefaultFilePath(String pathName) {
        // getExternalCacheDir returns null when external storage is unavailable, which makes this
        // throw NullPointerException. The result is <external cache>/<app_folder_name>/<pathName>,
        // created with any missing parents.
        String cachePath = ApplicationContextProvider.getAppContext().getExternalCacheDir().getPath();
        File file = new File(cachePath, ApplicationContextProvider.getAppContext().getString(R.string.app_folder_name) + "/" + pathName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 기본 Folder path를 return 한다
     */
    public static String getDefaultFolderPath() {
        String cachePath = ApplicationContextProvider.getAppContext().getExternalCacheDir().getPath();
        File file = new File(cachePath, ApplicationContextProvider.getAppContext().getString(R.string.app_folder_name));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 파일을 삭제한다
     */
    public static void DeleteFile(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            Log.d("FILE EXIT", fileName + " ISEXIT");
        }
        // Runs whether or not the file exists; the check above only logs.
        f.delete();
    }

    /**
     * 폴더를 삭제한다
     */

    public static void DeleteFolder(String folderName) {
        try {
            File file = new File(folderName);
            File[] subFile = file.listFiles();

            if (subFile == null || subFile.length <= 0) {
                Log.d("NoDeleteFolder", folderName);
            }
            // Children go first, recursing into subfolders, because File.delete does not remove a
            // folder that still has contents.
            for (File value : Objects.requireNonNull(subFile)) {
                if (value.isDirectory()) {
                    DeleteFolder(value.getAbsolutePath());
                } else {
                    value.delete();
                }
            }

            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 폴더를 탐색한다
     */
    public static void SearchFolderFile(String folderName) {
        try {
            File file = new File(folderName);
            File[] subFile = file.listFiles();

            if (subFile == null || subFile.length <= 0) {
                Log.d("NoDeleteFolder", folderName);
            }
            for (File f : Objects.requireNonNull(subFile)) {
                if (f.isDirectory()) {
                    SearchFolderFile(f.getAbsolutePath());
                } else {
                    // Each file name is logged with its folder path as the tag.
                    Log.i(folderName, f.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 이미지를 지정된 위치에 저장한다
     *
     * @param image        저장할 image
     * @param folder       저장될 폴더 이름
     * @param filename     저장될 파일 이름
     * @param absolutePath absolutePath return 할건지
     * @return 저장된 위치
     */
    public static String BitmapToFile(Bitmap image, String folder, String filename, boolean absolutePath) {
        String savedFilePath = getDefaultFilePath(folder);
        // ".png" is always appended to filename. An existing file is kept by createNewFile and
        // then truncated by FileOutputStream.
        File file = new File(savedFilePath, filename + ".png");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, bs);
        byte[] bytes = bs.toByteArray();

        try {
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes);
                fo.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (absolutePath) {
            return file.getAbsolutePath();
        } else {
            // The relative form is measured from getDefaultFolderPath(). For example, folder
            // "Image" and filename "a" give "/Image/a.png".
            return "/" + folder + "/" + filename + ".png";
        }
    }


    /**
     * 파일을 쓴다
     */

    public static void writeFile(byte[] fileInBytes, String targetFileName) throws IOException {
        // Creates the target file or overwrites it.
        try (FileOutputStream fis = new FileOutputStream(targetFileName)) {
            fis.write(fileInBytes);
        }

    }

    /**
     * 파일을 읽은 후 파일로 기록
     *
     * @param readFileName  읽을 파일의 이름
     * @param writeFileName 기록할 파일의 이름
     */
    public static void writeToReadFile(String readFileName, String writeFileName) throws IOException {
        // 불러올 파일
        try (FileInputStream fis = new FileInputStream(readFileName);
             // 파일을 작성할
             FileOutputStream fos = new FileOutputStream(new File(writeFileName))) {

            int readcount = 0;

            //byte 형식으로 읽기 위해 byte[ ] 형 변수 생성
            byte[] buffer = new byte[1024];
            // read returns -1 at end of file, which ends the copy. Each pass writes only the bytes
            // actually read, up to 1024.
            while ((readcount = fis.read(buffer)) > 0) { //읽을 때
                fos.write(buffer, 0, readcount);  //쓸 때
            }
        }
    }

    public static Bitmap decodeFile(File f) {
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only width and height; no pixels are allocated.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            //Find the scale value
            final int REQUIRED_SIZE = 1024;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Halves both sides while both are at least 1024, counting the steps. For example,
                // 4000x3000 goes to 2000x1500, then 1000x750, and yields scale 4.
                if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //decode with current scale values
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inJustDecodeBounds = false;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (OutOfMemoryError | IOException e) { }
        return null;
    }

    /**
     * 파일 유무 확인
     *
     * @param fileName : 찾을 파일 경로 + 파일명
     */
    public static boolean IsExist(String fileName) {
        File f = new File(fileName);
        return f.exists();
    }


    /**
     * @param context 현재 context
     * @return String 현재 앱 버전
     */
    public static String getVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Throws NullPointerException if the package info lookup failed.
        return Objects.requireNonNull(pi).versionName;
    }


    public static void setFolderCreate(String name) {
        // Ensures the base folder and its Report and Image subfolders exist, then deletes name
        // directly inside the base folder.
        String subPath = SystemUtil.getDefaultFolderPath();

        //Report, Image 폴더가 없다면 생성
        SystemUtil.getDefaultFilePath("Report");
        SystemUtil.getDefaultFilePath("Image");

        // 기본 폴더의 해당 파일 삭제
        SystemUtil.DeleteFile(subPath + "/" + name);
    }

    /**
     * 사진 촬영시 사진 저장 임시파일 생성
     *
     * @return 임시파일 정보
     * @throws IOException
     */
    public static File createTempImageFile() throws IOException {
        String imageFileName = "temp_healthwallet_image";
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // createTempFile inserts a random number between the prefix and ".jpg", so each call gives
        // a new file. It throws IOException when the Pictures directory does not exist.
        return File.createTempFile(imageFileName, ".jpg", file);
    }
}
