package com;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A BLE peripheral for tests, over Robolectric's Bluetooth shadows: it advertises under a name,
 * offers its GATT services when the app connects, and answers each write to a characteristic
 * with a notification from {@link #answer}.
 */
public class GattPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * The standard Client Characteristic Configuration descriptor. It is added to each notifying
     * characteristic so the app can enable its notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What the peripheral notifies after a write: the characteristic and its new value, or null for nothing. */
    public interface Answer {
        Object[] reply(UUID characteristic, byte[] written);
    }

    public final BluetoothDevice device;
    /**
     * Every value written to any characteristic, in order, each kept as a copy.
     */
    public final List<byte[]> written = new ArrayList<>();
    /** The status the app's read and write callbacks get. */
    public int readStatus = BluetoothGatt.GATT_SUCCESS, writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** When set, write callbacks wait here until the test runs them, as a write still in flight. */
    public List<Runnable> held;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Answer answer;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public GattPeripheral(String mac, String name, Answer answer) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        this.answer = answer;
    }

    /** Adds a service with characteristics given as uuid, properties, uuid, properties, … */
    public GattPeripheral service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            // Arguments come in pairs; an odd count or a wrong type throws here.
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        services.add(service);
        return this;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        // An unknown uuid throws rather than returning null.
        throw new IllegalArgumentException(uuid.toString());
    }

    /** Delivers its advertisement to the app's running LE scans (both APIs). */
    public void advertise() {
        // Iterates a copy of the callbacks, since a callback may stop the scan and change the list
        // while it runs.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Signal -50, no scan record and timestamp 0: the same device as for the legacy API.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /** Waits until the app runs an LE scan. */
    public static void awaitScan() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polled every 10 ms, failing after 5 s.
        while (shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no LE scan");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the device's timer has run what was due before now: its command timeouts run on
     * it, and service discovery holds it for 5.5 s after the link comes up.
     */
    public static void awaitTimer(Object device) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        // A Timer runs its tasks one at a time on one thread, so this zero-delay task runs only
        // after what was already due. A task still holding the timer keeps the latch closed, for
        // up to 30 s.
        ReflectionHelpers.<Timer>getField(device, "timer").schedule(new TimerTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 0);
        if (!ran.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the device's timer is held");
        }
    }

    /** Sends a notification, from the radio's thread. */
    public void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        // Runs on its own thread, so the app gets the notification off the caller's thread, as
        // from the radio.
        new Thread(() -> {
            // Locked on the characteristic so a second notification cannot overwrite the value
            // before the app reads this one.
            synchronized (characteristic) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }).start();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        // Kept for the notifications sent later.
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    // The shadow accepts notification requests only for characteristics allowed
                    // here.
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        // The app's callback is swapped for the Relay before the link comes up, so every callback
        // passes through it.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        // the link comes up shortly after the request, from the radio's thread
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(device.getAddress());
        }).start();
    }

    /** Passes the GATT callbacks on to the app, answering its writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // from the radio's thread, as on a device
            new Thread(() -> app.onConnectionStateChange(gatt, status, newState)).start();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // readStatus replaces the given status, so a test can make reads fail.
            app.onCharacteristicRead(gatt, characteristic, readStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // Copied, since the characteristic's value changes with the next write or
            // notification.
            written.add(Arrays.copyOf(value, value.length));
            Runnable done = () -> app.onCharacteristicWrite(gatt, characteristic, writeStatus);
            // A held completion runs only when the test runs it, while the answer below is still
            // sent at once.
            if (held != null) {
                held.add(done);
            } else {
                done.run();
            }
            // Unless the completion is held, the app sees the write complete before the answer's
            // notification starts.
            Object[] reply = answer.reply(characteristic.getUuid(), value);
            if (reply != null) {
                GattPeripheral.this.notify((UUID) reply[0], (byte[]) reply[1]);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
