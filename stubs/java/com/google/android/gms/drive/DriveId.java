// Stand-in for the Google Drive Android API's DriveId (play-services-drive is not served by any registry here):
// the id of a folder or file kept by the stand-in DriveResourceClient in its local folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    final File store;
    final String id;

    DriveId(File store, String id) {
        this.store = store;
        this.id = id;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
