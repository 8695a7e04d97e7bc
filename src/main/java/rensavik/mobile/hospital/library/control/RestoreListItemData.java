/*
 * Immutable pairing of a Drive file identifier with its display name; RestoreListListViewAdapter
 * shows the name as one row.
 */
package rensavik.mobile.hospital.library.control;

import com.google.android.gms.drive.DriveId;

public class RestoreListItemData {
    private final DriveId driveId;
    private final String fileName;
    
    public RestoreListItemData(DriveId driveId, String fileName) {
        this.driveId = driveId;
        this.fileName = fileName;
    }
    
	public DriveId getDriveFile() {
	    return driveId;
	}
	
	public String getFileName() {
	    return fileName;
	}
}
