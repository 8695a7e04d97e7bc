package rensavik.mobile.hospital.library.bluetooth;

/**
 * Reads a BLE advertisement to decide whether the device can be connected to. Scans are already
 * filtered by service UUID, so only the discoverable flags are checked here.
 */
public class ScannerServiceParser {
    /** AD type "Flags" */
    private static final int DATA_TYPE_FLAGS = 0x01;
    /** LE Limited Discoverable Mode and LE General Discoverable Mode bits of the Flags AD */
    private static final int FLAGS_DISCOVERABLE_MASK = 0x03;

    /**
     * Walks the AD structures [length][type][data...] of the scan record.
     *
     * @return true when the Flags AD says the device is in limited or general discoverable mode;
     * false for null, empty or malformed data
     */
    public static boolean decodeDeviceAdvData(byte[] scanRecord) {
        if (scanRecord == null) {
            return false;
        }

        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the significant part; the rest is padding.
            if (length == 0) {
                break;
            }
            if (index + length >= scanRecord.length) {
                return false;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == DATA_TYPE_FLAGS && length >= 2) {
                return (scanRecord[index + 2] & FLAGS_DISCOVERABLE_MASK) != 0;
            }
            index += length + 1;
        }
        return false;
    }
}
