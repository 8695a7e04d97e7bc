// Stand-in for the Google Drive Android API's Metadata (play-services-drive is not served by any registry here):
// what the stand-in DriveResourceClient stored about a folder or file (its <id>.meta file).
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public class Metadata {

    private final DriveId driveId;
    final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title", "");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType", "");
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(properties.getProperty("trashed", "false"));
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(properties.getProperty("created", "0")));
    }
}
