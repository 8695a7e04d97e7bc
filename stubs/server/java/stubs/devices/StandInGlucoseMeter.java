package stubs.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import rensavik.mobile.hospital.library.bluetooth.GattUUID;

/**
 * Stands in for a Bluetooth LE blood glucose meter (the peripheral GlucoseBleService talks to). It offers the
 * standard Glucose service (0x1808: Glucose Measurement 0x2A18, Glucose Measurement Context 0x2A34, Record Access
 * Control Point 0x2A52), Device Information (0x180A: software revision, serial number) and the vendor time service
 * of the newer meters (GattUUID.Service.GlucoseCustomServiceNew; its UUIDs are the made-up values of GattUUID).
 * It keeps the readings it is given, numbered from 1, and answers the app's RACP requests in the standard formats:
 * the number of records (05 00 nL nH), the records (one measurement and one context notification each), then the
 * standard "success" response (06 00 01 01) and the vendor "transfer complete" (C0 01) that the app waits for, or
 * "no records found" (06 00 op 06). A time set written to the vendor characteristic (C0 ...) is answered there
 * with 05 00, after which the app asks for the count.
 */
public class StandInGlucoseMeter extends StandInBleDevice {
    public static final int BEFORE_MEAL = 1;
    public static final int AFTER_MEAL = 2;

    /** Flags, AD "complete list of 16-bit service UUIDs" 0x1808 */
    private static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x03, 0x03, 0x08, 0x18};

    private final List<int[]> readings = new ArrayList<>();
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic context;
    private final BluetoothGattCharacteristic racp;
    private final BluetoothGattCharacteristic customTime;
    private int timeSets;

    public StandInGlucoseMeter(String address, String name, String serialNumber) {
        this(address, name, serialNumber, new BluetoothGattService(GattUUID.Service.GlucoseService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(GattUUID.Service.DeviceInformationService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(GattUUID.Service.GlucoseCustomServiceNew.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }

    private StandInGlucoseMeter(String address, String name, String serialNumber, BluetoothGattService glucose,
                                BluetoothGattService information, BluetoothGattService custom) {
        super(address, name, ADVERTISEMENT, glucose, information, custom);
        measurement = characteristic(glucose, GattUUID.Characteristic.GlucoseMeasurementCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        context = characteristic(glucose, GattUUID.Characteristic.GlucoseMeasurementContextCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        racp = characteristic(glucose, GattUUID.Characteristic.RecordAccessControlPointCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
        characteristic(information, GattUUID.Characteristic.SoftwareRevisionStringCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, false).setValue("1.0");
        characteristic(information, GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(serialNumber);
        customTime = characteristic(custom, GattUUID.Characteristic.GlucoseCustomTimeNewCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
    }

    /** A measurement taken on the meter (mg/dL, its clock's time, BEFORE_MEAL or AFTER_MEAL). */
    public void measure(LocalDateTime time, int mgPerDl, int meal) {
        readings.add(new int[]{time.getYear(), time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute(),
                time.getSecond(), mgPerDl, meal});
    }

    /** How many times the app has set the meter's clock through the vendor time characteristic. */
    public int getTimeSets() {
        return timeSets;
    }

    @Override
    protected void onAppWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == customTime) {
            if ((value[0] & 0xFF) == 0xC0) {
                timeSets++;
                notifyApp(customTime, new byte[]{0x05, 0x00});
            }
        } else if (characteristic == racp) {
            onRecordAccessControlPoint(value);
        }
    }

    private void onRecordAccessControlPoint(byte[] request) {
        int opCode = request[0] & 0xFF;
        if (opCode == 0xC0) {
            // the app's acknowledgement of "transfer complete"
            return;
        }
        int operator = request.length > 1 ? request[1] & 0xFF : 0;
        int first = 1;
        if (operator == 3 && request.length >= 5 && request[2] == 0x01) {
            first = (request[3] & 0xFF) | ((request[4] & 0xFF) << 8);
        } else if (operator != 1) {
            notifyApp(racp, new byte[]{0x06, 0x00, (byte) opCode, 0x03}); // invalid operator
            return;
        }
        int count = Math.max(0, readings.size() - first + 1);
        if (opCode == 4) {
            notifyApp(racp, new byte[]{0x05, 0x00, (byte) count, (byte) (count >> 8)});
        } else if (opCode == 1) {
            if (count == 0) {
                notifyApp(racp, new byte[]{0x06, 0x00, 0x01, 0x06}); // no records found
                return;
            }
            for (int sequence = first; sequence <= readings.size(); sequence++) {
                int[] r = readings.get(sequence - 1);
                notifyApp(measurement, new byte[]{
                        0x12, // concentration + type/location present, context follows; unit kg/L
                        (byte) sequence, (byte) (sequence >> 8),
                        (byte) r[0], (byte) (r[0] >> 8), (byte) r[1], (byte) r[2], (byte) r[3], (byte) r[4], (byte) r[5],
                        (byte) r[6], (byte) (((r[6] >> 8) & 0x0F) | 0xB0), // SFLOAT mg/dL x 10^-5 kg/L
                        0x11}); // capillary whole blood, finger
                notifyApp(context, new byte[]{0x02, (byte) sequence, (byte) (sequence >> 8), (byte) r[7]});
            }
            notifyApp(racp, new byte[]{0x06, 0x00, 0x01, 0x01}); // success
            notifyApp(racp, new byte[]{(byte) 0xC0, 0x01}); // vendor: transfer complete
        } else {
            notifyApp(racp, new byte[]{0x06, 0x00, (byte) opCode, 0x02}); // op code not supported
        }
    }
}
