package rensavik.mobile.hospital.library.bluetooth;

import java.util.UUID;

/**
 * GATT UUIDs of the glucose meters and blood pressure monitors the app talks to. Standard entries
 * are Bluetooth SIG 16-bit numbers on the base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public class GattUUID {

    private static UUID fromShort(int uuid16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    public enum Service {
        GlucoseService(fromShort(0x1808)),
        BloodPressureService(fromShort(0x1810)),
        DeviceInformationService(fromShort(0x180A)),
        CurrentTimeService(fromShort(0x1805)),
        BatteryService(fromShort(0x180F)),
        // Vendor time-sync service of the glucose meter (older and newer firmware). The real values
        // are not known here: these two are MADE-UP placeholders and must be replaced by the
        // meter's documented UUIDs before use with a real meter.
        GlucoseCustomService(UUID.fromString("c0de0001-0000-4000-8000-000000000000")),
        GlucoseCustomServiceNew(UUID.fromString("c0de0011-0000-4000-8000-000000000000"));

        private final UUID uuid;

        Service(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    public enum Characteristic {
        GlucoseMeasurementCharacteristic(fromShort(0x2A18)),
        GlucoseMeasurementContextCharacteristic(fromShort(0x2A34)),
        RecordAccessControlPointCharacteristic(fromShort(0x2A52)),
        SerialNumberStringCharacteristic(fromShort(0x2A25)),
        SoftwareRevisionStringCharacteristic(fromShort(0x2A28)),
        ModelNumberStringCharacteristic(fromShort(0x2A24)),
        CurrentTimeCharacteristic(fromShort(0x2A2B)),
        BatteryLevelCharacteristic(fromShort(0x2A19)),
        BloodPressureMeasurementCharacteristic(fromShort(0x2A35)),
        // Vendor time-sync characteristics, one in each custom service above. MADE-UP placeholders
        // like the services: replace with the meter's documented UUIDs.
        GlucoseCustomTimeCharacteristic(UUID.fromString("c0de0002-0000-4000-8000-000000000000")),
        GlucoseCustomTimeNewCharacteristic(UUID.fromString("c0de0012-0000-4000-8000-000000000000"));

        private final UUID uuid;

        Characteristic(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    public enum Descriptor {
        ClientCharacteristicConfigurationDescriptor(fromShort(0x2902));

        private final UUID uuid;

        Descriptor(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
