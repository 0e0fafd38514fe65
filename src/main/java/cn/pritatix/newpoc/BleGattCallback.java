/*
 * Reacts to GATT events for the BLE accessory and feeds them to MainActivity, mostly by posting
 * through MyApp's static senders to the registered Handler rather than acting directly. A
 * connection leads to commands, a status report, saving the device address and service discovery.
 * Discovery then takes characteristics from the first service whose UUID is in the activity's
 * primary or secondary sets and stores them on the activity. Incoming notifications are forwarded
 * raw as earphone data, and a disconnection is signalled with a single command.
 */
package cn.pritatix.newpoc;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

class BleGattCallback extends BluetoothGattCallback {
    private final MainActivity activity;

    BleGattCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Commands 0 and 2 make MainHandler stop scanning and announce Bluetooth speech on, and
        // the status code reports STATE_CONNECTED for the connected device.
        // activity.connectedDevice must already be set, since its state is written here. The
        // address is saved under "bleuuid" so later scans can reconnect by themselves. Service
        // discovery starts last, after the activity state is set.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            MyApp.sendBluetoothCommand(0);
            MyApp.sendBluetoothCommand(2);
            activity.connectedDevice.state = BluetoothProfile.STATE_CONNECTED;
            MyApp.sendStatusCode(BluetoothProfile.STATE_CONNECTED);

            activity.savedBleAddress = gatt.getDevice().getAddress();
            activity.SaveConfig("bleuuid", activity.savedBleAddress);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Command 1 marks every known device disconnected, disconnects, and restarts scanning
            // three seconds later.
            MyApp.sendBluetoothCommand(1);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is passed on unparsed; MainHandler decodes the play and stop bytes and the
        // version frames.
        MyApp.sendEarphoneData(characteristic.getValue());
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // On failure nothing is stored, so the characteristic fields keep whatever an earlier
        // discovery set.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        List<BluetoothGattService> serviceList = gatt.getServices();

        for (BluetoothGattService service : serviceList) {
            Log.e("NEWPOC", "servcie uuid = " + service.getUuid().toString());

            // UUIDs are compared in lower case, so both sets must hold lowercase strings. Only the
            // first matching service is processed, because the break after its loop skips the
            // rest.
            if (activity.primaryServiceUuids.contains(service.getUuid().toString().toLowerCase()) || activity.secondaryServiceUuids.contains(service.getUuid().toString().toLowerCase())) {
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    Log.e("NEWPOC", "  characteristic uuid = " + characteristic.getUuid().toString());

                    final int properties = characteristic.getProperties();
                    // A characteristic with either property gets both indication and notification
                    // enabled; when several qualify, the last one stays in indicateCharacteristic.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0 ||
                            (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        activity.indicateCharacteristic = characteristic;
                        activity.enableIndication(characteristic);
                        activity.enableNotification(characteristic);
                        Log.e("NEWPOC", "----- subscribe notify characteristic -----" + characteristic.getUuid().toString());
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        activity.writeCharacteristic = characteristic;
                        Log.e("NEWPOC", "----- control characteristic -----" + characteristic.getUuid().toString());
                        // In a secondary-set service the first writable characteristic sends
                        // command 3 (ping, then disconnect) and ends discovery, so later
                        // characteristics are not examined.
                        if (activity.secondaryServiceUuids.contains(service.getUuid().toString().toLowerCase())) {
                            MyApp.sendBluetoothCommand(3);

                            return;
                        }
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        activity.extraCharacteristic = characteristic;
                        Log.e("NEWPOC", "----- data characteristic -----" + characteristic.getUuid().toString());
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
}
