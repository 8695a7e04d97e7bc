package rensavik.mobile.hospital.library.common;

/**
 * One option row (OptionName, OptionValue) of the per-hospital SharedPrefUtil table that DBManager
 * reads and writes. The value given to the constructor is the default when DBManager finds no row.
 */
public class SharedPreferenceData {
    private final String key;
    private final String value;

    public SharedPreferenceData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
