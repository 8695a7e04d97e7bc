package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the radio side of a Bluetooth LE peripheral (a meter on the table beside the phone), for the two
 * stand-in meters of this folder. It advertises through Robolectric's LE scanner shadow, takes the GATT connection
 * that the app opens to it (ShadowBluetoothDevice's connection interceptor), offers its GATT services, and sits
 * between Robolectric's ShadowBluetoothGatt and the app's BluetoothGattCallback the way the phone's Bluetooth stack
 * does: each event reaches the app later on its looper, not inside the call that caused it, events of a dropped link
 * are not delivered, and the app's own writes reach the meter (onAppWrite / onAppDescriptorWrite).
 */
public abstract class StandInBleDevice {
    /** HCI reason "remote user terminated connection", reported when the meter ends the link itself */
    private static final int REMOTE_USER_TERMINATED = 19;

    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final BluetoothGattService[] services;
    private final Handler stack = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean linkUp;
    private boolean peerEnding;
    private int discoveryStatus = BluetoothGatt.GATT_SUCCESS;

    protected StandInBleDevice(String address, String name, byte[] advertisement, BluetoothGattService... services) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.advertisement = advertisement;
        this.services = services;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** True while the app holds a GATT link to this device. */
    public boolean isConnected() {
        return linkUp;
    }

    /** Starts advertising: running LE scans whose filters match see it now, later scans see it when they start. */
    public void startAdvertising() {
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement));
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan, result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        scanner.addScanResult(result);
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Pairs (bonds) the device with the phone, as the user does once in the phone's Bluetooth settings. */
    public void pairWithPhone() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * The device ends the link itself (as a meter does after its transfer). Its termination is on the air from now
     * on: if the app drops the link before it arrives, the link still ends with the device's reason.
     */
    public void endLink() {
        peerEnding = linkUp;
        stack.post(() -> {
            if (linkUp) {
                gatt.disconnect();
            }
        });
    }

    /** From now on the app's service discovery on this device fails with the given GATT status (e.g. 129, GATT_INTERNAL_ERROR). */
    public void failServiceDiscovery(int status) {
        discoveryStatus = status;
    }

    /** Sends a notification or an indication of one of the device's characteristics to the app. */
    protected void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        stack.post(() -> {
            if (linkUp) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /**
     * Sends an indication to the app. The app's stack confirms it on receipt, before the app handles it; then
     * confirmed runs (the device may send its next value or end the link).
     */
    protected void indicateApp(BluetoothGattCharacteristic characteristic, byte[] value, Runnable confirmed) {
        stack.post(() -> {
            if (linkUp) {
                confirmed.run();
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /** The app wrote a value to one of the device's characteristics. */
    protected abstract void onAppWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** The app wrote a descriptor (a CCCD: notifications or indications switched on). */
    protected void onAppDescriptorWrite(BluetoothGattDescriptor descriptor) {
    }

    /** The link came up (true) or went down (false). */
    protected void onLink(boolean up) {
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, boolean withCccd) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (withCccd) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.setGattCallback(new Link());
        // The device is in range and advertising, so the connection the app asked for comes up.
        stack.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** The phone's Bluetooth stack between the GATT shadow and the app's callback. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (linkUp) {
                    return;
                }
                linkUp = true;
                peerEnding = false;
                onLink(true);
            } else {
                if (!linkUp) {
                    return;
                }
                linkUp = false;
                onLink(false);
                if (peerEnding) {
                    status = REMOTE_USER_TERMINATED;
                }
            }
            final int reported = status;
            stack.post(() -> app.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            stack.post(() -> app.onServicesDiscovered(g, status == BluetoothGatt.GATT_SUCCESS ? discoveryStatus : status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            stack.post(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            stack.post(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            stack.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            onAppWrite(characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            stack.post(() -> app.onDescriptorWrite(g, descriptor, status));
            onAppDescriptorWrite(descriptor);
        }
    }
}
