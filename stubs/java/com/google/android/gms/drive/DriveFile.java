// Stand-in for the Google Drive Android API's DriveFile (play-services-drive is not served by any registry
// here): a file kept by the stand-in DriveResourceClient, opened with openFile.
package com.google.android.gms.drive;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }
}
