// Stand-in for the Google Drive Android API's query Filter (play-services-drive is not served by any registry
// here): a test on a stored item's metadata, made by Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    boolean matches(Metadata metadata);
}
