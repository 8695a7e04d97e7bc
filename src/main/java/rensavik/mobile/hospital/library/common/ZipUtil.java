/*
 * Packs files into a password-protected zip, and extracts a zip only after checking that every
 * entry path stays under the target folder. zip adds each list element except the last as a folder
 * and the last as a single file, all with the same deflate and encryption settings. unzip
 * validates all entry names through isInsideDirectory before extracting anything, so one bad name
 * rejects the whole archive. Both methods report failure by printing the stack trace and returning
 * false.
 */
package rensavik.mobile.hospital.library.common;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtil {
    public static boolean zip(ArrayList<File> arrayList, String destinationPath, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);

            ZipFile zipFile = new ZipFile(destinationPath);
            // Stops at size-1, so every element but the last is added as a folder; the list must
            // hold at least one element, since the last is always read.
            for(int i=0; i<arrayList.size()-1; i++){
                zipFile.addFolder(arrayList.get(i), parameters);
            }

            zipFile.addFile(arrayList.get(arrayList.size()-1), parameters);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean unzip(String sourcePath, String destinationPath, String password) {
        try{
            ZipFile zipFile = new ZipFile(sourcePath);
            // The password is applied only when the archive reports encryption; for a plain
            // archive it is ignored.
            if(zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }

            Log.i("File Encoding", System.getProperty("file.encoding"));
            zipFile.setFileNameCharset("UTF-8");

            File baseDir = new File(destinationPath).getCanonicalFile();
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object header : fileHeaders) {
                    String entryName = ((FileHeader) header).getFileName();
                    // Checked before extractAll, so nothing is written when any entry escapes; the
                    // thrown ZipException lands in the catch below and the method returns false.
                    if (!isInsideDirectory(baseDir, entryName)) {
                        throw new ZipException("Entry is outside of the target directory: " + entryName);
                    }
                }
            }

            zipFile.extractAll(destinationPath);
            System.out.println(sourcePath + " have been extracted at " + destinationPath);
            return true;
        }
        catch (ZipException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves the entry against baseDir and compares canonical paths, so ".." segments are
     * resolved before the test. With base /data/out, entry "../x" becomes /data/x and fails, while
     * "a/b" becomes /data/out/a/b and passes.
     */
    private static boolean isInsideDirectory(File baseDir, String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(baseDir, entryName).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from matching base
        // /data/out on a bare string prefix.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
