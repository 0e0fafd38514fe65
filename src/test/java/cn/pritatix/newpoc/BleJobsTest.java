/*
 * Tests the BLE earphone jobs on Robolectric's Bluetooth shadows, with the test acting as the
 * host. It switches the adapter on, grants location, feeds advertisements to the scanner and
 * simulates connections and notifications. It then checks the Flutter events, the saved bleuuid
 * config and the GATT's writes and closing. connect runs the shared path from scan through
 * connectBTDevice to a connected device with a discovered service. The characteristic fields are
 * new in each test, as JUnit makes one instance per test.
 */
package cn.pritatix.newpoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 7 and 8: the BLE earphone on Robolectric's own Bluetooth, the host's state set by the test. */
public class BleJobsTest extends AppTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final BluetoothGattCharacteristic notify = characteristic("0000ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic write = characteristic("0000ffe2", BluetoothGattCharacteristic.PROPERTY_WRITE);

    private static UUID uuid(String prefix) {
        // Puts a 16-bit id on the Bluetooth base UUID: ffe1 becomes
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(String prefix, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(prefix), properties, 0);
        // Descriptor 2902 is the standard client characteristic configuration, which the app
        // writes to switch notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattService service(String prefix, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(prefix), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Arrays.stream(characteristics).forEach(service::addCharacteristic);
        return service;
    }

    /** The line that announces the earphone to Flutter. */
    private static String found(int rssi, int state) {
        // For example, found(-60, 0) is BT_DEVICE|FIND_ONE|00:11:22:33:AA:BB|PTT-1|-60|0.
        return "BT_DEVICE|FIND_ONE|" + ADDRESS + "|PTT-1|" + rssi + "|" + state;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The host: Bluetooth on and location granted. */
    private void bluetoothReady() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The host: a device advertising the earphone's ffe0 service is in range; a scan reports each advertisement. */
    private BluetoothDevice advertise(String address, String name, long timestamp) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // One advertising structure: length 3, type 3 (complete list of 16-bit service ids), then
        // ffe0 low byte first.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 3, (byte) 0xE0, (byte) 0xFF});
        // Every scan result carries RSSI -60, which is why the found lines from scans show -60.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, timestamp));
        return device;
    }

    /** Scans, connects through Flutter, and lets the device connect showing the given service. */
    private BluetoothGatt connect(BluetoothGattService service) {
        bluetoothReady();
        BluetoothDevice device = advertise(ADDRESS, "PTT-1", 0);
        call("startBTScan", null);
        call("connectBTDevice", ADDRESS);
        // The GATT the app opened with connectGatt.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Added before the connection, so service discovery after connecting finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idles the main looper so posted callbacks and events are done before the test looks.
        events();
        return gatt;
    }

    @Test
    public void scanListsEachNamedDeviceOnce() {
        shadowOf(adapter()).setEnabled(true);
        // Bluetooth is on but location is missing, so the call only requests it with code 1 and
        // nothing reaches Flutter.
        assertEquals(0, call("startBTScan", null));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(), events());

        bluetoothReady();
        advertise(ADDRESS, "PTT-1", 1);
        // There are two advertisements from one address, one device with no name and one named
        // NULL; the list below holds a single found line.
        advertise(ADDRESS, "PTT-1", 2);
        advertise("00:11:22:33:AA:01", null, 3);
        advertise("00:11:22:33:AA:02", "NULL", 4);
        // Granting code 1 starts the scan the first call could not. Stopping it, turning Bluetooth
        // off and scanning again then gives the finished event and the disabled message.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        call("stopBTScan", null);
        shadowOf(adapter()).setEnabled(false);
        call("startBTScan", null);

        assertEquals(Arrays.asList(found(-60, 0), "BT_DEVICE|SCAN_STARTED",
                "BT_DEVICE|SCAN_FINISHED", "APP_MSG|蓝牙功能已关闭"), events());
    }

    @Test
    public void savedAddressConnectsWhenFound() {
        activity.SaveConfig("bleuuid", ADDRESS);
        // A new activity reads the saved address at start; call and events now use its Flutter
        // view, while controller still holds the first one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bluetoothReady();
        BluetoothDevice device = advertise(ADDRESS, "PTT-1", 0);

        call("firstBTScan", null);

        // Finding the saved address connects exactly once, with state 1 in the last found line.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals(Arrays.asList(found(-60, 0), "BT_DEVICE|SCAN_STARTED",
                "BT_DEVICE|SCAN_STARTED", found(0, 1)), events());
    }

    @Test
    public void connectedEarphoneIsSubscribedAndItsLossRestartsTheScan() {
        BluetoothGatt gatt = connect(service("0000ffe0", notify, write));

        // containsAll is used because this test does not fix the order of these events.
        assertTrue(events().containsAll(Arrays.asList("BT_DEVICE|SCAN_FINISHED", "SPEAK_VIA_BLUETOOTH_ON", found(0, 2))));
        assertEquals(ADDRESS, activity.GetConfigString("bleuuid"));
        // Identity checks: the app must keep the characteristic objects from the discovered
        // service.
        assertSame(notify, activity.indicateCharacteristic);
        assertSame(write, activity.writeCharacteristic);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptors().get(0).getValue());

        // events is cumulative, so the count before the loss marks where the new events begin.
        int seen = events().size();
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Runs main-looper tasks due within the next 3 s; the new scan shows up only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Object> after = events().subList(seen, events().size());
        // The earphone is still in range, so the new scan finds it and connects to the saved address again.
        assertEquals(Arrays.asList(found(-60, 0), "SPEAK_VIA_BLUETOOTH_OFF", found(0, 0), found(-60, 0),
                "BT_DEVICE|SCAN_STARTED", found(0, 1)), after);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void dfuServiceIsPingedAndForgotten() {
        BluetoothGatt gatt = connect(service("0000fe59", characteristic("8ec90001", BluetoothGattCharacteristic.PROPERTY_WRITE)));

        // Connecting to service fe59 writes the single byte 6, closes the GATT and clears the
        // saved address.
        assertArrayEquals(new byte[] {6}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("", activity.GetConfigString("bleuuid"));
    }

    @Test
    public void disconnectOnlyKeepsTheSavedAddress() {
        BluetoothGatt gatt = connect(service("0000ffe0", notify, write));

        // A version packet still queued when the device goes is dropped.
        earphoneSends(gatt, 0xA0, 0x01, 2, 3, 1, 'V');
        assertEquals(0, call("disconnectBTDeviceOnly", null));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(events().toString().contains("BT_DEVICE_VERSION"));
        assertEquals(ADDRESS, activity.GetConfigString("bleuuid"));
        // disconnectBTDeviceOnly closed the GATT but kept the address; disconnectBTDevice with the
        // address also clears it.
        assertEquals(0, call("disconnectBTDevice", ADDRESS));
        assertEquals("", activity.GetConfigString("bleuuid"));
    }

    /**
     * Turns ints into bytes so tests can write 0xE7 without casts; values above 127 wrap, so 0xE7
     * becomes -25. The shared notify characteristic takes the value and the app's callback runs
     * directly, as on a notification.
     */
    private void earphoneSends(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    @Test
    public void earphoneDataBecomesEventsAndDfuModeSendsTheVersion() {
        BluetoothGatt gatt = connect(service("0000ffe0", notify, write));
        int seen = events().size();

        // A lone 0x01 means play and 0x00 means stop.
        earphoneSends(gatt, 0x01);
        earphoneSends(gatt, 0x00);
        // The version "V版" is four UTF-8 bytes.
        earphoneSends(gatt, 0xA0, 0x01, 2, 3, 4, 'V', 0xE7, 0x89, 0x88);
        // The fifth byte counts the version bytes: 4 matches V plus E7 89 88. This copy claims 5
        // with only four following and yields no second event.
        earphoneSends(gatt, 0xA0, 0x01, 2, 3, 5, 'V', 0xE7, 0x89, 0x88);
        assertEquals(Arrays.asList("EARPHONE_PLAY", "EARPHONE_STOP", "BT_DEVICE_VERSION|" + ADDRESS + "|2|3|V版"),
                events().subList(seen, events().size()));

        assertEquals(0, call("enterDFUMode", null));
        // enterDFUMode writes A1 and 01, then the length 4 and the version bytes kept from the
        // packet above, and then closes the GATT; the scan is left finished.
        assertArrayEquals(new byte[] {(byte) 0xA1, 1, 4, 'V', (byte) 0xE7, (byte) 0x89, (byte) 0x88}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
        List<Object> events = events();
        assertEquals("BT_DEVICE|SCAN_FINISHED", events.get(events.size() - 1));
    }
}
