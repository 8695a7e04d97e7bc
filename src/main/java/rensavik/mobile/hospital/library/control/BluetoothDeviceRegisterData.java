package rensavik.mobile.hospital.library.control;

/**
 * A Bluetooth device model shown in the register lists: its name and its manufacturer, as in the
 * InfoBluetoothDeviceList(Name, Manufacture) table.
 */
public class BluetoothDeviceRegisterData {
    private final String name;
    private final String manufacture;

    public BluetoothDeviceRegisterData(String name, String manufacture) {
        this.name = name;
        this.manufacture = manufacture;
    }

    public String getName() {
        return name;
    }

    public String getManufacture() {
        return manufacture;
    }
}
