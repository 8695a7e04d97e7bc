// Stand-in for the Google Drive Android API's DriveFolder (play-services-drive is not served by any registry
// here): a folder kept by the stand-in DriveResourceClient.
package com.google.android.gms.drive;

public class DriveFolder {

    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
