// Stand-in for the Google Drive Android API's DriveClient (play-services-drive is not served by any registry
// here): the callers only ask Drive for it and keep no reference, so it holds nothing.
package com.google.android.gms.drive;

public class DriveClient {
}
