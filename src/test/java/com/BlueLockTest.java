/*
 * Runs the page's Bluetooth bridge against simulated locks under Robolectric. Each test calls
 * blueSdk methods as the page's JavaScript would, makes GattPeripheral locks advertise, and checks
 * the JavaScript callbacks the page gets back. Each lock answers writes through lock(), which
 * checks an open-lock frame the way a lock would. Before each test both manager singletons are
 * replaced with newly built ones, and the bridge is initialised and given its listener. Tests that
 * change a timeout set it back to 5 afterwards.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.fastjson.JSONArray;
import com.solraren.blesdk.base.WWZLBLEManager;
import com.velraria.sdk.BluetoothManage;
import com.velraria.sdk.utils.CommonBLEFunc;
import com.velraria.sdk.utils.SDKSaveLogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlueLockTest {
    /**
     * The lock's service, the characteristic the app writes commands to, and the one that notifies
     * the answers; newLock builds every lock with these three.
     */
    static final UUID LOCK_SERVICE = UUID.fromString("68869b00-a37d-e411-bedb-d4f51378eeef");
    static final UUID LOCK_WRITE = UUID.fromString("68869b01-a37d-e411-bedb-d4f51378eeef");
    static final UUID LOCK_NOTIFY = UUID.fromString("68869b02-a37d-e411-bedb-d4f51378eeef");
    /**
     * The address most tests connect to. MANUFACTURER and PASSWORD are what blueOpenLock is given,
     * and lock() opens only for PASSWORD's digits.
     */
    static final String MAC = "C0:11:22:33:44:55";
    static final String MANUFACTURER = "1234";
    static final String PASSWORD = "1357";

    /**
     * The lock: it checks an open-lock command (manufacturer id, length, digits, XOR check)
     * against its password and answers 1 or 0; it answers the request to transmit with "ok".
     */
    static Object[] lock(UUID characteristic, byte[] w) {
        if (!characteristic.equals(LOCK_WRITE)) {
            return null;
        }
        if (Arrays.equals(w, "BlueXRF08-ZXKBLE".getBytes())) {
            return new Object[]{LOCK_NOTIFY, "ok".getBytes()};
        }
        // The check byte is the XOR of every byte from the length byte up to, but not including,
        // the last byte. For PASSWORD 1357 that is 05^00^01^03^05^07 = 05, so the accepted frame
        // is 12 34 05 00 01 03 05 07 05.
        byte check = 0;
        for (int i = 2; i < w.length - 1; i++) {
            check ^= w[i];
        }
        // For a four-digit password the frame is nine bytes: header 0x12 0x34, a length byte of
        // digits plus one, a zero, the digits, then a last byte equal to the XOR above.
        boolean open = w.length == PASSWORD.length() + 5 && w[0] == 0x12 && w[1] == 0x34
                && w[2] == PASSWORD.length() + 1 && w[3] == 0 && w[w.length - 1] == check;
        // Digits are compared as byte values, so '1' must arrive as 1. The loop ends at the first
        // mismatch and is skipped when the frame's shape already failed.
        for (int i = 0; open && i < PASSWORD.length(); i++) {
            open = w[4 + i] == PASSWORD.charAt(i) - '0';
        }
        // The answer echoes the two header bytes, then 1 for opened or 0 for refused, then the
        // computed check. For 1358 sent in the same layout the check is 0x0A, but the last digit
        // fails, so the status is 0.
        return new Object[]{LOCK_NOTIFY, new byte[]{w[0], w[1], 0, 0, (byte) (open ? 1 : 0), check}};
    }

    private IndexPage app;

    @Before
    public void bluetoothOnAndFreshManagers() {
        // Swaps each manager's static singleton for a newly constructed one, so nothing an earlier
        // test left in them is seen here.
        ReflectionHelpers.setStaticField(BluetoothManage.class, "instance", ReflectionHelpers.callConstructor(BluetoothManage.class));
        ReflectionHelpers.setStaticField(WWZLBLEManager.class, "instance", ReflectionHelpers.callConstructor(WWZLBLEManager.class));
        // The adapter must report enabled before blueInit runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = new IndexPage();
        app.call("blueSdk", "blueInit");
        app.call("blueSdk", "blueAddListener");
    }

    private GattPeripheral newLock(String mac, String name) {
        return newLock(mac, name, BlueLockTest::lock);
    }

    private GattPeripheral newLock(String mac, String name, GattPeripheral.Answer answer) {
        // The notify characteristic gets the client configuration descriptor that GattPeripheral
        // adds for NOTIFY properties.
        return new GattPeripheral(mac, name, answer).service(LOCK_SERVICE,
                LOCK_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                LOCK_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Test
    public void scanReportsTheLockOnly() throws InterruptedException {
        app.call("blueSdk", "blueScan");
        // advertise() reaches only scans that are already registered, so the test waits for the
        // scan before any lock advertises.
        GattPeripheral.awaitScan();
        // A device with another name yields no callback, so the page has still been given no
        // JavaScript.
        newLock("C0:00:00:00:00:09", "OTHER").advertise();
        IndexPage.idle();
        assertEquals(null, app.lastJs());
        newLock(MAC, "ZXKBLE").advertise();
        // The -50 in the callback is the signal strength that advertise() reports.
        assertEquals("javascript:app.blueScan_callback('" + MAC + "','ZXKBLE','-50')", app.awaitJs("javascript:app.blueScan_callback", 5000));
        assertTrue((Boolean) app.call("blueSdk", "blueIsScanning"));
        app.call("blueSdk", "blueStop");
        assertEquals("javascript:app.blueStop_callback()", app.lastJs());
        assertFalse((Boolean) app.call("blueSdk", "blueIsScanning"));
    }

    @Test
    public void connectOpenAndDisconnectTheLock() {
        GattPeripheral lock = newLock(MAC, "ZXKBLE");
        // The connect is requested before the lock is in range; it succeeds only once the lock
        // advertises.
        app.call("blueSdk", "blueConnect", MAC);
        lock.advertise();
        assertEquals("javascript:app.blueConnectSucceed_callback('10','" + MAC + "')", app.awaitJs("javascript:app.blueConnectSucceed_callback", 10000));
        assertTrue((Boolean) app.call("blueSdk", "blueIsConnected", MAC));

        app.call("blueSdk", "blueOpenLock", MAC, MANUFACTURER, PASSWORD, "");
        // The prefix matches both the success and the error callback, so only the equality tells
        // which one came.
        assertEquals("javascript:app.blueOpenLockSucceedCallback('" + MAC + "')", app.awaitJs("javascript:app.blueOpenLock", 5000));
        // A wrong last digit: lock() answers status 0, and the page gets the error callback.
        app.call("blueSdk", "blueOpenLock", MAC, MANUFACTURER, "1358", "");
        assertEquals("javascript:app.blueOpenLockErrorCallback('" + MAC + "')", app.awaitJs("javascript:app.blueOpenLock", 5000));

        app.call("blueSdk", "blueDisconnect", MAC);
        assertEquals("javascript:app.blueDisconnectSucceed_callback('10','" + MAC + "')", app.awaitJs("javascript:app.blueDisconnectSucceed_callback", 5000));
        assertFalse((Boolean) app.call("blueSdk", "blueIsConnected", MAC));

        // Reads the SDK's per-address function log under the key that long2yy makes from the
        // current time. Its last entry must be the disconnect, with isSuccess 1.
        JSONArray log = SDKSaveLogUtils.getFunction(MAC, CommonBLEFunc.long2yy(System.currentTimeMillis()));
        assertEquals("disconnect", log.getJSONObject(log.size() - 1).getString("functionName"));
        assertEquals(1, log.getJSONObject(log.size() - 1).getIntValue("isSuccess"));
    }

    @Test
    public void aLockNotInRangeFailsAfterTheScanTimeoutAndLeavesTheManagerFree() {
        // With a one-second scan timeout and no lock advertising, the connect's scan gives up:
        // first a scan error, then a connect failure.
        app.call("blueSdk", "blueSetScanTimeOut", 1);
        app.call("blueSdk", "blueConnect", MAC);
        assertEquals("javascript:app.blueScanError_callback('10','" + MAC + "')", app.awaitJs("javascript:app.blueScanError_callback", 5000));
        assertEquals("javascript:app.blueConnectFail_callback('" + MAC + "')", app.awaitJs("javascript:app.blueConnectFail_callback", 5000));
        app.call("blueSdk", "blueSetScanTimeOut", 5);

        // the lock not found leaves the manager free for the next connect
        app.call("blueSdk", "blueConnectDevice", MAC, 10);
        newLock(MAC, "ZXKBLE").advertise();
        assertEquals("javascript:app.blueConnectSucceed_callback('10','" + MAC + "')", app.awaitJs("javascript:app.blueConnectSucceed_callback", 5000));
    }

    /** Waits for the page to be given JavaScript that starts with prefix, from fromMillis to toMillis ms (wall clock) after start. */
    private void awaitWithin(String prefix, long start, long fromMillis, long toMillis) {
        // The wait left is toMillis minus the time already spent: with toMillis 4000 and 300 ms
        // gone, awaitJs gets 3700.
        app.awaitJs(prefix, toMillis - (System.currentTimeMillis() - start));
        // The lower bound shows the callback did not come before the page's timeout could have run
        // out.
        assertTrue(System.currentTimeMillis() - start >= fromMillis);
    }

    @Test
    public void theTimeoutsThePageGivesBoundConnectAndOpenLock() throws InterruptedException {
        // This lock answers no write, so after connecting, an open-lock command can only end by
        // timing out.
        GattPeripheral silent = newLock(MAC, "ZXKBLE", (characteristic, written) -> null);
        app.call("blueSdk", "blueConnect", MAC);
        silent.advertise();
        app.awaitJs("javascript:app.blueConnectSucceed_callback", 10000);

        // the page's 1 s, not the default set here to 30 s
        app.call("blueSdk", "blueSetConnectTimeOut", 30);
        // The no-op interceptor replaces the one GattPeripheral set, so this device's link never
        // comes up and only the connect timeout can end the attempt.
        GattPeripheral linkless = newLock("C0:00:00:00:00:07", "ZXKBLE");
        shadowOf(linkless.device).setGattConnectionInterceptor(gatt -> { });
        app.call("blueSdk", "blueConnect", "C0:00:00:00:00:07", "10", "1");
        long start = System.currentTimeMillis();
        linkless.advertise();
        awaitWithin("javascript:app.blueConnectError_callback", start, 1000, 10000);
        app.call("blueSdk", "blueSetConnectTimeOut", 5);

        // the page's 1 s, not the 5 s the command waited before; it times out on the device's timer
        GattPeripheral.awaitTimer(ReflectionHelpers.<Map<String, Object>>getField(BluetoothManage.getInstance(), "wlMap").get(MAC));
        start = System.currentTimeMillis();
        app.call("blueSdk", "blueOpenLock", MAC, MANUFACTURER, PASSWORD, "1");
        // The error must arrive at least 1 s after the call and under 4 s, short of the 5 s set
        // just before.
        awaitWithin("javascript:app.blueOpenLockErrorCallback", start, 1000, 4000);
    }

    @Test
    public void anEmptyMacIsAScanError() {
        // An empty address fails before the call returns, so lastJs already holds the scan error.
        app.call("blueSdk", "blueConnect", "");
        assertEquals("javascript:app.blueScanError_callback('10','')", app.lastJs());
    }

    @Test
    public void aMissingOrUnknownMacDisconnectsNothing() {
        // The cast makes the varargs array hold one null argument; a bare null would be passed as
        // the array itself.
        app.call("blueSdk", "blueDisconnect", (Object) null);
        assertTrue(app.lastJs(), app.lastJs().startsWith("javascript:app.blueDisconnectError_callback("));
        // Disconnecting an address that never connected returns normally and leaves it not
        // connected.
        BluetoothManage.getInstance().disconnect(MAC);
        assertFalse((Boolean) app.call("blueSdk", "blueIsConnected", MAC));
    }

    @Test
    public void aConnectAddedWhileTheQueueDrainsConnectsInItsTurn() {
        GattPeripheral[] locks = new GattPeripheral[4];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = newLock("C0:00:00:00:00:0" + i, "ZXKBLE");
        }
        // All three connects are queued before any lock advertises, and they succeed in the order
        // they were called.
        for (int i = 0; i < 3; i++) {
            app.call("blueSdk", "blueConnect", locks[i].device.getAddress());
        }
        for (int i = 0; i < 3; i++) {
            locks[i].advertise();
        }
        for (int i = 0; i < 2; i++) {
            assertEquals("javascript:app.blueConnectSucceed_callback('10','C0:00:00:00:00:0" + i + "')", app.awaitJs("javascript:app.blueConnectSucceed_callback", 10000));
        }
        // the third is connecting, the first two are out of the queue
        app.call("blueSdk", "blueConnect", locks[3].device.getAddress());
        locks[3].advertise();
        assertEquals("javascript:app.blueConnectSucceed_callback('10','C0:00:00:00:00:02')", app.awaitJs("javascript:app.blueConnectSucceed_callback", 10000));
        assertEquals("javascript:app.blueConnectSucceed_callback('10','C0:00:00:00:00:03')", app.awaitJs("javascript:app.blueConnectSucceed_callback", 10000));
    }
}
