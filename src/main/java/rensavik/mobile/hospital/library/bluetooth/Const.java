/*
 * Declares shared constants for the Bluetooth LE code: string values in the form of intent action
 * and extra names, two numeric multipliers, and the pairing-request action and extra names. The
 * _S02 constants repeat many of the unsuffixed names under a different literal prefix. The two
 * private pairing fields are filled by static initializer blocks, which run once, in source order,
 * when the class is first initialized. Each block compares the running SDK level with KITKAT and
 * takes either an inline literal or the value of a private helper. Every other member is a
 * compile-time constant.
 */
package rensavik.mobile.hospital.library.bluetooth;

public class Const {
    public static final String INTENT_BLE_CHAR_GLUCOSE_CONTEXT = "air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT";
    
    public static final String INTENT_BLE_READ_MANUFACTURER = "air.SmartLog.android.ble.BLE_READ_MANUFACTURER";
    public static final String INTENT_BLE_READ_SOFTWARE_REV = "air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION";
    /**
     * Values in this first group use two different literal prefixes, so the group is set apart by
     * its field names, not by a shared value prefix.
     */
    public static final String INTENT_BLE_CONNECT_DEVICE = "com.isens.standard.ble.BLE_CONNECTED_DEVICE";
	public static final String INTENT_START_BLE_SERVICE_FOREGROUND = "com.isens.standard.ble.INTENT_START_BLE_SERVICE_FOREGROUND";
	public static final String INTENT_STOP_BLE_SERVICE_FOREGROUND = "com.isens.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND";
	public static final String INTENT_BLE_EXTRA_DATA = "com.isens.standard.ble.BLE_EXTRA_DATA";
	public static final String INTENT_BLE_SERVICE_DISCOVERED = "air.SmartLog.android.ble.INTENT_BLE_SERVICE_DISCOVERED";
	public static final String INTENT_BLE_BOND_NONE = "air.SmartLog.android.ble.BLE_BOND_NONE";
	public static final String INTENT_BLE_ERROR = "air.SmartLog.android.ble.BLE_ERROR";	
	public static final String INTENT_BLE_TOTAL_COUNT = "air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT";	
	public static final String INTENT_BLE_OPERATE_FAILED = "air.SmartLog.android.ble.INTENT_BLE_OPERATE_FAILED";	
	public static final String INTENT_BLE_OPERATE_NOT_SUPPORTED = "air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED";	
	public static final String INTENT_BLE_DEVICE_NOT_SUPPORTED = "air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED";	
	public static final String INTENT_BLE_DEVICE_CONNECTED = "air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED";	
	public static final String INTENT_BLE_DEVICE_DISCONNECTED = "air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED";	
	public static final String INTENT_BLE_READ_GREATER_OR_EQUAL = "air.SmartLog.android.ble.INTENT_BLE_READ_GREATER_OR_EQUAL";
	public static final String INTENT_BLE_READ_COMPLETED = "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED";
	public static final String INTENT_BLE_SERIAL_NUMBER = "air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER";

    public static final String INTENT_STOP_SCAN = "com.isens.standard.ble.INTENT_STOP_SCAN";

    public static final String INTENT_ACTIVITY_RESUME = "com.isens.standard.ble.INTENT_ACTIVITY_RESUME";
    public static final String INTENT_ACTIVITY_PAUSE = "com.isens.standard.ble.INTENT_ACTIVITY_PAUSE";

    /**
     * String matching goes by the literal, not the field name: this constant's value ends in
     * TIMESYNC_RESULT, and INTENT_BLE_TOTAL_COUNT's value ends in TOTAL_DOWNLOAD_COUNT.
     */
    public static final String INTENT_BLE_TIMESYNC_SUCCESS = "air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT";
    
    public static final String INTENT_BLE_SOFTWARE_VERSION = "air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION";
	
	/**
	 * This key and IS_BLOOD_PRESSURE_AUTO_DOWNLOAD share a suffix but differ in prefix, so they
	 * are distinct keys. A value stored under one is not found under the other.
	 */
	public static final String IS_GLUCOSE_AUTO_DOWNLOAD = "com.isens.standard.ble.IS_AUTO_DOWNLOAD";	
	/**
	 * A plain scale factor: 0.6 multiplied by it gives 6.0, and dividing by it undoes the step.
	 */
	public static final double KetoneMultiplier = 10;
	/**
	 * A scale factor between two glucose units: 5.5 × 18.016 = 99.088, and 99.088 / 18.016 = 5.5.
	 * No rounding is done here.
	 */
	public static final double GlucoseUnitConversionMultiplier = 18.016;

    /**
     * Each _S02 value has a different prefix from the unsuffixed constant of the same name.
     * String.equals between such a pair is false, so matching on one family never matches the
     * other.
     */
    public static final String INTENT_BLE_BOND_COMPLETE_S02 = "com.rensavik.android.standard.ble.BLE_BOND_COMPLETE";
    public static final String INTENT_BLE_OPERATE_NOT_SUPPORTED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED";
    public static final String INTENT_BLE_DEVICE_NOT_SUPPORTED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED";
    public static final String INTENT_BLE_DEVICE_CONNECTED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_CONNECTED";
    public static final String INTENT_BLE_DEVICE_DISCONNECTED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_DISCONNECTED";
    public static final String INTENT_BLE_BOND_NONE_S02 = "com.rensavik.android.standard.ble.BLE_BOND_NONE";
    public static final String INTENT_BLE_OPERATE_FAILED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_OPERATE_FAILED";
    public static final String INTENT_BLE_ERROR_S02 = "com.rensavik.android.standard.ble.BLE_ERROR";
    public static final String INTENT_BLE_TIMESYNC_SUCCESS_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_TIMESYNC_RESULT";
    public static final String INTENT_STOP_BLE_SERVICE_FOREGROUND_S02 = "com.rensavik.android.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND";
    public static final String INTENT_BLE_SERVICE_DISCOVERED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_SERVICE_DISCOVERED";
    public static final String INTENT_BLE_EXTRA_DATA_S02 = "com.rensavik.android.standard.ble.BLE_EXTRA_DATA";
    public static final String INTENT_START_BLE_SERVICE_FOREGROUND_S02 = "com.rensavik.android.standard.ble.INTENT_START_BLE_SERVICE_FOREGROUND";
    public static final String INTENT_BLE_READ_COMPLETED_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_READ_COMPLETED";

    public static final String INTENT_BLE_SERIAL_NUMBER_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_SERIAL_NUMBER";
    public static final String INTENT_BLE_CONNECT_DEVICE_S02 = "com.rensavik.android.standard.ble.BLE_CONNECTED_DEVICE";
    public static final String INTENT_ACTIVITY_RESUME_S02 = "com.rensavik.android.standard.ble.INTENT_ACTIVITY_RESUME";
    public static final String INTENT_BLE_DEVICE_NAME_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NAME";
    public static final String INTENT_BLE_READ_GREATER_OR_EQUAL_S02 = "com.rensavik.android.standard.ble.INTENT_BLE_READ_GREATER_OR_EQUAL";
    public static final String INTENT_ACTIVITY_PAUSE_S02 = "com.rensavik.android.standard.ble.INTENT_ACTIVITY_PAUSE";
    public static final String INTENT_STOP_SCAN_S02 = "com.rensavik.android.standard.ble.INTENT_STOP_SCAN";

    public static final String IS_BLOOD_PRESSURE_AUTO_DOWNLOAD = "com.omron.standard.ble.IS_AUTO_DOWNLOAD";

    //Pairing request intent action and extra names
    private static String ACTION_PAIRING_REQUEST;
    /**
     * Set only by the second static block below. KITKAT is API level 19, so devices below 19 take
     * the inline literal and all others take the helper's return value.
     */
    private static String EXTRA_PAIRING_VARIANT;

    static {
        //Check api version before initialization
        if (android.os.Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT) {
            //< API 19
            ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
        } else {
            //>= API 19
            ACTION_PAIRING_REQUEST = actionPairingRequestStringFromKitkat();
        }
    }

    /**
     * Called from the first static initializer. A static method may be invoked there even though
     * it is declared later in the file. It returns the same literal as the pre-KITKAT branch, so
     * ACTION_PAIRING_REQUEST is identical on every SDK level.
     */
    private static String actionPairingRequestStringFromKitkat() {
        return "android.bluetooth.device.action.PAIRING_REQUEST";
    }

    static {
        //Check api version before initialization
        if (android.os.Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT) {
            //< API 19
            EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
        } else {
            //>= API 19
            EXTRA_PAIRING_VARIANT = extraPairingVariantStringFromKitkat();
        }
    }

    /**
     * Used the same way by the second static initializer. Its literal also matches the pre-KITKAT
     * branch, so EXTRA_PAIRING_VARIANT does not vary with SDK level.
     */
    private static String extraPairingVariantStringFromKitkat() {
        return "android.bluetooth.device.extra.PAIRING_VARIANT";
    }
}
