// Stand-in for the Google Drive Android API's SortOrder (play-services-drive is not served by any registry here):
// creation-date order, newest first when built with addSortDescending.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public class SortOrder {

    private final boolean descending;

    private SortOrder(boolean descending) {
        this.descending = descending;
    }

    /** Used by the stand-in DriveResourceClient to order query results. */
    public Comparator<Metadata> comparator() {
        return (a, b) -> {
            int order = a.getCreatedDate().compareTo(b.getCreatedDate());
            return descending ? -order : order;
        };
    }

    public static class Builder {
        private boolean descending = false;

        public Builder addSortDescending(SortableField field) {
            descending = true;
            return this;
        }

        public SortOrder build() {
            return new SortOrder(descending);
        }
    }
}
