/*
 * Tests the BLE SDK's default device, through a small subclass, against a simulated GATT
 * peripheral run by Robolectric. Before each test the adapter is switched on, the manager
 * singleton is initialised, and a peripheral is built with three services: device information with
 * read-only characteristics, a parameter service with one characteristic that is written and
 * notifies, and a data service with one writable characteristic. Most tests connect first, then
 * issue commands with an Answer callback and pump the main looper through await until a result or
 * error code arrives. Finally they check what the peripheral recorded as written.
 */
package com.solraren.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;

import com.GattPeripheral;
import com.solraren.blesdk.base.DfuService;
import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.WLDeviceScanResult;
import com.solraren.blesdk.base.WWZLBLEManager;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceManagerScanCallback;
import com.solraren.blesdk.base.callback.WLDeviceUpgradeCallback;
import com.solraren.blesdk.base.device.WWZLBLEDefaultDevice;
import com.solraren.blesdk.base.params.WLDeviceBatteryCommandParams;
import com.solraren.blesdk.base.params.WLDeviceDataResetCommandParams;
import com.solraren.blesdk.base.params.WLDevicePowerOffCommandParams;
import com.solraren.blesdk.base.params.WLDeviceReStartCommandParams;
import com.solraren.blesdk.base.params.WLDeviceRequestConnectCommandParams;
import com.solraren.blesdk.base.params.WLDeviceSyncTimeCommandParams;
import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;
import com.solraren.blesdk.base.result.WLDeviceBatteryCommandResult;
import com.solraren.blesdk.base.result.WLDeviceBatteryEventResult;
import com.solraren.blesdk.base.result.WLDeviceCommandResult;
import com.solraren.blesdk.base.result.WLDeviceConnectResult;
import com.solraren.blesdk.base.result.WLDeviceSyncTimeCommandResult;
import com.solraren.blesdk.base.utils.HexStringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DefaultDeviceTest {
    /**
     * INFO is the standard device information service. PARAM, inside PARAMS, carries commands and
     * their replies. CLEAR is the one characteristic in DATA.
     */
    static final UUID INFO = uuid("180a"), PARAMS = uuid("8200"), PARAM = uuid("8201"), DATA = uuid("8100"), CLEAR = uuid("8103");
    static final String MAC = "D0:11:22:33:44:55";

    /**
     * Expands a 16-bit short ID onto the Bluetooth base UUID; for example, 8200 becomes
     * 00008200-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** A caller's device type, built on the SDK's default device. */
    static class Shoe extends WWZLBLEDefaultDevice {
        Shoe(BluetoothDevice device) {
            super(device);
        }

        /**
         * An empty body, so this call does nothing for this device type.
         */
        @Override
        public void disableNotifyCationData() {
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Read by the peripheral's responder each time it answers, so a test can change the reply
     * between commands. Byte 0 matches the command byte 2, byte 1 is the level (80), an optional
     * third byte is the state, and null means no reply.
     */
    private byte[] batteryReply = {2, 80};
    private GattPeripheral peripheral;
    private Shoe shoe;

    @Before
    public void peripheralWithTheThreeServices() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WWZLBLEManager.getInstance().init(context);
        // The responder answers only a write to PARAM whose first byte is 2, the battery command,
        // and only while batteryReply is set. It returns the characteristic to answer on together
        // with the bytes, or null for no answer.
        peripheral = new GattPeripheral(MAC, "SHOE", (characteristic, written) ->
                characteristic.equals(PARAM) && written[0] == 2 && batteryReply != null ? new Object[]{PARAM, batteryReply} : null)
                .service(INFO, uuid("2a24"), BluetoothGattCharacteristic.PROPERTY_READ, uuid("2a25"), BluetoothGattCharacteristic.PROPERTY_READ,
                        uuid("2a26"), BluetoothGattCharacteristic.PROPERTY_READ, uuid("2a27"), BluetoothGattCharacteristic.PROPERTY_READ,
                        uuid("2a08"), BluetoothGattCharacteristic.PROPERTY_READ, uuid("2a29"), BluetoothGattCharacteristic.PROPERTY_READ,
                        uuid("2a2a"), BluetoothGattCharacteristic.PROPERTY_READ)
                .service(PARAMS, PARAM, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .service(DATA, CLEAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Pairs of short ID and text value, walked two at a time. getInfo later returns these
        // under names such as serial (2a25), firmware (2a26) and manufacturer (2a29).
        String[] values = {"2a24", "shoe", "2a25", "SN01", "2a26", "1.2.0", "2a27", "H1", "2a08", "20240315", "2a29", "maker"};
        for (int i = 0; i < values.length; i += 2) {
            peripheral.characteristic(uuid(values[i])).setValue(values[i + 1]);
        }
        // Raw bytes rather than text; the info read turns 0xab, 0x01 into the string AB01.
        peripheral.characteristic(uuid("2a2a")).setValue(new byte[]{(byte) 0xab, 1});
        // Built on the peripheral's device, so the writes and reads the tests check are the ones
        // this shoe makes.
        shoe = new Shoe(peripheral.device);
    }

    /** Runs the main looper until the value arrives. */
    static <T> T await(Supplier<T> value, long millis) throws InterruptedException {
        // Polls every 10 ms against a wall-clock deadline, idling the main looper each round so
        // posted callbacks run. Throws an AssertionError once millis pass with the value still
        // null.
        long end = System.currentTimeMillis() + millis;
        while (value.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing within " + millis + " ms");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The supplier is read a second time here, so it must keep returning the value once it is
        // set.
        return value.get();
    }

    /** A command callback that keeps what it is given. */
    static class Answer<T extends WLDeviceCommandResult> implements WLDeviceCommandCallback<T> {
        /**
         * Holds the result object on success or the Integer error code on error. One await
         * therefore covers both outcomes, and tests either compare with a code or cast to the
         * result type.
         */
        final AtomicReference<Object> got = new AtomicReference<>();

        @Override
        public void onSuccess(WLDevice device, T response) {
            got.set(response);
        }

        @Override
        public void onError(WLDevice device, WLDeviceCallbackException e) {
            got.set(e.getCode());
        }

        Object await() throws InterruptedException {
            // Allows five seconds for any answer; a success with a null result would count as no
            // answer.
            return DefaultDeviceTest.await(got::get, 5000);
        }
    }

    /**
     * Connects the shoe and fails the test unless onSucceed runs within 5 s and the shoe reports
     * itself connected. An error code ends the wait but fails the equality check.
     */
    private void connect() throws InterruptedException {
        AtomicReference<Object> connected = new AtomicReference<>();
        shoe.connect(10, new WLDeviceConnectCallback() {
            @Override
            public void onSucceed(WLDevice device, WLDeviceConnectResult result) {
                connected.set("ok");
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException e) {
                connected.set(e.getCode());
            }
        });
        assertEquals("ok", await(connected::get, 5000));
        assertTrue(shoe.isConnected());
    }

    @Test
    public void batteryAndTimeCommandsAndTheBatteryEvent() throws InterruptedException {
        connect();
        Answer<WLDeviceBatteryCommandResult> battery = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), battery);
        assertEquals(80, ((WLDeviceBatteryCommandResult) battery.await()).getBattery());
        // The battery command goes out as the single byte 2, the last write the peripheral saw.
        assertArrayEquals(new byte[]{2}, peripheral.written.get(peripheral.written.size() - 1));
        // The reported level is also kept in the info map, as a string.
        assertEquals("80", shoe.getInfo("battery"));

        // A third byte now comes with the reply. The test expects it back as the state and also as
        // a battery event to listeners.
        batteryReply = new byte[]{2, 80, 1};
        AtomicReference<WLDeviceBatteryEventResult> event = new AtomicReference<>();
        // Registered before the command, so the event from its reply is not missed.
        shoe.on(WWZLBLEDefaultDevice.WL_EVENT_BATTERY, (device, result) -> event.set((WLDeviceBatteryEventResult) result));
        Answer<WLDeviceBatteryCommandResult> charging = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), charging);
        assertEquals(1, ((WLDeviceBatteryCommandResult) charging.await()).getState());
        assertNotNull(await(event::get, 5000));

        Answer<WLDeviceSyncTimeCommandResult> time = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_SYNC_TIME, new WLDeviceSyncTimeCommandParams(new Date()), time);
        assertTrue(((WLDeviceSyncTimeCommandResult) time.await()).isSuccess());
        byte[] written = peripheral.written.get(peripheral.written.size() - 1);
        // The time-sync write is five bytes with 1 as the first; the rest depend on the date and
        // are not checked.
        assertEquals(5, written.length);
        assertEquals(1, written[0]);
    }

    @Test
    public void infoIsReadIntoTheInfoMap() throws InterruptedException {
        connect();
        Answer<WLDeviceCommandResult> info = new Answer<>();
        // The info command takes no params; await here only waits for whichever answer comes.
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_INFO, null, info);
        info.await();
        assertTrue(shoe.isInfoRead());
        assertEquals("SN01", shoe.getInfo("serial"));
        assertEquals("1.2.0", shoe.getInfo("firmware"));
        assertEquals("maker", shoe.getInfo("manufacturer"));
        // The IEEE value is the hex form of the raw bytes set on 2a2a.
        assertEquals("AB01", shoe.getInfo("ieee"));
    }

    @Test
    public void commandErrors() throws InterruptedException {
        Answer<WLDeviceBatteryCommandResult> unconnected = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), unconnected);
        // Before connect, the command fails with code 501.
        assertEquals(501, unconnected.await());

        connect();
        GattPeripheral.awaitTimer(shoe);
        // From here on, the battery write gets no reply at all.
        batteryReply = null;
        Answer<WLDeviceBatteryCommandResult> waiting = new Answer<>();
        // The 1 is this command's timeout; with no reply it ends in 701, as the message below
        // says.
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), 1, waiting);
        Answer<WLDeviceBatteryCommandResult> second = new Answer<>();
        // Sent while the first command still waits for its reply, it is refused with 601. It is
        // awaited first because that refusal comes before the first command times out.
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), second);
        assertEquals(601, second.await());
        assertEquals("no reply within its timeout", 701, waiting.await());

        Answer<WLDeviceCommandResult> tooLong = new Answer<>();
        // A request-connect with this app id is answered with 403.
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_REQUEST_CONNECT, new WLDeviceRequestConnectCommandParams("an-app-id-of-24-letters"), tooLong);
        assertEquals(403, tooLong.await());
    }

    @Test
    public void aWriteOrReadTheDeviceRefusesIsNotTakenAsDone() throws InterruptedException {
        connect();
        GattPeripheral.awaitTimer(shoe);
        // a first write the GATT layer is too busy to start is dropped, and the next goes out
        shadowOf(shoe.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_POWER_OFF, new WLDevicePowerOffCommandParams());
        shadowOf(shoe.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        Answer<WLDeviceBatteryCommandResult> battery = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), 1, battery);
        // Level 80 shows the later battery write went out and was answered.
        assertEquals(80, ((WLDeviceBatteryCommandResult) battery.await()).getBattery());

        // The peripheral now completes writes with a not-permitted status. The sync-time command
        // still answers, but with isSuccess false.
        peripheral.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        Answer<WLDeviceSyncTimeCommandResult> time = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_SYNC_TIME, new WLDeviceSyncTimeCommandParams(new Date()), time);
        assertFalse(((WLDeviceSyncTimeCommandResult) time.await()).isSuccess());

        // With reads refused, the info command never completes. It times out with 701 after its
        // timeout of 1, and serial is not stored.
        peripheral.readStatus = BluetoothGatt.GATT_READ_NOT_PERMITTED;
        Answer<WLDeviceCommandResult> info = new Answer<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_INFO, null, 1, info);
        assertEquals("no info from failed reads", 701, info.await());
        assertNull(shoe.getInfo("serial"));
    }

    @Test
    public void writesQueuedWhileOneIsInFlightGoOutOnceEachInOrder() throws InterruptedException {
        connect();
        // While held is non-null, the peripheral keeps each write's completion here until the test
        // runs it, leaving that write in flight.
        peripheral.held = new ArrayList<>();
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_RESTART, new WLDeviceReStartCommandParams());
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_POWER_OFF, new WLDevicePowerOffCommandParams());
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_DATA_RESET, new WLDeviceDataResetCommandParams());
        // Completing the restart and power-off writes lets the queued writes go out one at a time.
        peripheral.held.remove(0).run();
        peripheral.held.remove(0).run();
        // the queue is down to the data reset in flight when the battery request comes
        shoe.command(WWZLBLEDefaultDevice.WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams());
        peripheral.held.remove(0).run();
        List<String> sent = new ArrayList<>();
        // byte[] equals compares identity, so both sides are compared as hex strings.
        for (byte[] bytes : peripheral.written) {
            sent.add(HexStringUtils.bytesToHexString(bytes));
        }
        List<String> expected = new ArrayList<>();
        for (byte[] bytes : new byte[][]{WLDeviceCommonProtocol.buildReStartCommand(), WLDeviceCommonProtocol.buildPowerOffCommand(),
                WLDeviceCommonProtocol.buildDataResetCommand(), WLDeviceCommonProtocol.buildBatteryCommand()}) {
            expected.add(HexStringUtils.bytesToHexString(bytes));
        }
        // Only the last four writes are checked, since connecting may write before them. They must
        // match the protocol builders' bytes in the order issued, each exactly once.
        assertEquals(expected, sent.subList(sent.size() - 4, sent.size()));
    }

    @Test
    public void aScanStartedAgainKeepsItsOwnTimeout() throws InterruptedException {
        AtomicReference<Object> firstStopped = new AtomicReference<>(), stopped = new AtomicReference<>();
        // The second scan starts before the first scan's 1 s timeout ends; its own 3 s timeout
        // must decide when it stops.
        WWZLBLEManager.getInstance().scan(1, scanCallback(firstStopped));
        WWZLBLEManager.getInstance().scan(3, scanCallback(stopped));
        // At 1.5 s the first scan's 1 s timer has passed, yet the second scan must not have been
        // stopped.
        Thread.sleep(1500);
        assertNull("not stopped by the first scan's timer", stopped.get());
        // Waits up to 3 s more, which covers the second scan's 3 s end.
        assertEquals("stopped", await(stopped::get, 3000));
    }

    private static WLDeviceManagerScanCallback scanCallback(AtomicReference<Object> stopped) {
        return new WLDeviceManagerScanCallback() {
            @Override
            public void onScanning(WLDeviceScanResult result) {
            }

            @Override
            public void onStop() {
                stopped.set("stopped");
            }

            @Override
            public void onError(WLDeviceCallbackException e) {
            }
        };
    }

    @Test
    public void upgradeStartsDfuForTheDevice() throws IOException {
        AtomicReference<Integer> error = new AtomicReference<>();
        WLDeviceUpgradeCallback callback = new WLDeviceUpgradeCallback() {
            @Override
            public void onSuccess(WLDevice device) {
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException e) {
                error.set(e.getCode());
            }

            @Override
            public void onProgress(WLDevice device, int currentSize, float percent) {
            }
        };
        // A firmware path with no file fails at once with 810, so the error is read without
        // waiting.
        shoe.upgrade(null, new File(context.getCacheDir(), "missing.zip").getPath(), callback);
        assertEquals(Integer.valueOf(810), error.get());

        File firmware = new File(context.getCacheDir(), "firmware.zip");
        // An empty file is enough here for the upgrade to start the DFU service.
        assertTrue(firmware.createNewFile());
        shoe.upgrade(null, firmware.getPath(), callback);
        // The started service must be the SDK's DfuService, given the shoe's address, with the
        // shoe marked as upgrading.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(shoe.isUpgrading());
    }
}
