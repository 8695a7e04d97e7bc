// Stand-in for the Google Drive Android API's Filters (play-services-drive is not served by any registry here):
// the equality and "and" filters the backup and restore queries use.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return metadata -> value.equals(field.valueOf(metadata));
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        return metadata -> {
            if (!filter.matches(metadata)) return false;
            for (Filter f : additionalFilters) {
                if (!f.matches(metadata)) return false;
            }
            return true;
        };
    }
}
