// Stand-in for the Google Drive Android API's SortableField (play-services-drive is not served by any registry
// here): the field the restore list sorts on.
package com.google.android.gms.drive.query;

public final class SortableField {

    public static final SortableField CREATED_DATE = new SortableField();

    private SortableField() {
    }
}
