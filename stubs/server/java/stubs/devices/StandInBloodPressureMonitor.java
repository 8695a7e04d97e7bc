package stubs.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import rensavik.mobile.hospital.library.bluetooth.GattUUID;

/**
 * Stands in for a Bluetooth LE blood pressure monitor (the peripheral BloodPressureBleService talks to). It offers
 * Device Information (0x180A: model number, serial number), Battery (0x180F, 0x2A19), Current Time (0x1805, 0x2A2B)
 * and Blood Pressure (0x1810) with the Blood Pressure Measurement characteristic (0x2A35, indicate). When the app
 * switches the measurement indications on, the monitor indicates its readings not sent yet, one at a time, each
 * once the previous one is confirmed, in the standard format (flags 0x06: mmHg, time stamp, pulse rate; systolic,
 * diastolic and mean arterial pressure as SFLOAT with exponent 0), and ends the link itself after the last one,
 * as such monitors do after a transfer.
 */
public class StandInBloodPressureMonitor extends StandInBleDevice {
    /** Flags, AD "complete list of 16-bit service UUIDs" 0x1810 */
    private static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x03, 0x03, 0x10, 0x18};

    private final List<byte[]> readings = new ArrayList<>();
    private final BluetoothGattCharacteristic measurement;
    private int sent;

    public StandInBloodPressureMonitor(String address, String name, String modelNumber, String serialNumber) {
        this(address, name, modelNumber, serialNumber,
                new BluetoothGattService(GattUUID.Service.DeviceInformationService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(GattUUID.Service.BatteryService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(GattUUID.Service.CurrentTimeService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(GattUUID.Service.BloodPressureService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }

    private StandInBloodPressureMonitor(String address, String name, String modelNumber, String serialNumber, BluetoothGattService information,
                                        BluetoothGattService battery, BluetoothGattService time, BluetoothGattService bloodPressure) {
        super(address, name, ADVERTISEMENT, information, battery, time, bloodPressure);
        characteristic(information, GattUUID.Characteristic.ModelNumberStringCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(modelNumber);
        characteristic(information, GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(serialNumber);
        characteristic(battery, GattUUID.Characteristic.BatteryLevelCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true).setValue(new byte[]{100});
        characteristic(time, GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        measurement = characteristic(bloodPressure, GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
    }

    /** A measurement taken on the monitor (mmHg, beats per minute, its clock's time). */
    public void measure(LocalDateTime time, int systolic, int diastolic, int pulse) {
        int meanArterial = diastolic + (systolic - diastolic) / 3;
        readings.add(new byte[]{
                0x06, // mmHg, time stamp present, pulse rate present
                (byte) systolic, (byte) (systolic >> 8), (byte) diastolic, (byte) (diastolic >> 8), (byte) meanArterial, (byte) (meanArterial >> 8),
                (byte) time.getYear(), (byte) (time.getYear() >> 8), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(),
                (byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond(),
                (byte) pulse, (byte) (pulse >> 8)});
    }

    @Override
    protected void onAppWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        // the Current Time written by the phone sets the monitor's clock; nothing to answer
    }

    @Override
    protected void onAppDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() == measurement) {
            sendNext();
        }
    }

    private void sendNext() {
        if (sent >= readings.size()) {
            endLink();
            return;
        }
        indicateApp(measurement, readings.get(sent), () -> {
            sent++;
            sendNext();
        });
    }
}
