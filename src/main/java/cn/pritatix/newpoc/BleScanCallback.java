/*
 * Turns BLE scan results into the activity's device list and reconnects to the saved device when
 * it shows up again.
 */
package cn.pritatix.newpoc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/*
*自定义蓝牙搜索回调接口 */
class BleScanCallback extends ScanCallback {
    private final MainActivity activity;

    BleScanCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        final String name = device.getName();

        // Devices with no name, an empty name or the literal name "NULL" are ignored.
        if (name == null || name.length() <= 0 || name.equals("NULL")) {
            return;
        }

        MainActivity.BLE_DEVICE d = activity.devicesByAddress.get(device.getAddress());

        // Only the first sighting of an address creates an entry and reports FIND_ONE with that
        // result's rssi; later sightings neither update the rssi nor report again.
        if (d == null) {
            d = activity.new BLE_DEVICE();
            d.state = BluetoothProfile.STATE_DISCONNECTED;
            d.device = device;
            d.rssi = result.getRssi();
            activity.devicesByAddress.put(device.getAddress(), d);
            activity.sendMessage(String.format("BT_DEVICE|FIND_ONE|%s|%s|%d|%d", device.getAddress(), name, result.getRssi(), BluetoothProfile.STATE_DISCONNECTED));
        }

        if (activity.savedBleAddress != null) {
            // The auto-connect runs only while the stored entry is disconnected, so repeated
            // results for a connected device do not reconnect it.
            if (device.getAddress().equals(activity.savedBleAddress) && d.state == BluetoothProfile.STATE_DISCONNECTED) {
                activity.connectDevice(device.getAddress());
            }
        }
    }
}
