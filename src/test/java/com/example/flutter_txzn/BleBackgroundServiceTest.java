/*
 * Robolectric tests for BleBackgroundService. It reads the watch address saved under BLEKEY, opens
 * a GATT to it through the shadow adapter and shows Bluetooth state in notification 11. The
 * helpers save the address before creating the service, fake the watch's service and
 * characteristic, bring the link up, and read notification 11's text. The tests cover start-up,
 * connect and disconnect notices, adapter on/off broadcasts, forwarding phone notices to the
 * watch, and closing the GATT on commands and on destroy.
 */
package com.example.flutter_txzn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class BleBackgroundServiceTest {
    /**
     * Every helper saves this full-length address, and gatts() reads the GATT list of its remote
     * device.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter is shadowed, so tests switch Bluetooth on or off with setEnabled instead
     * of touching hardware.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The address must be saved before create, because the service reads BLEKEY during onCreate.
     * Each call builds a new service instance.
     */
    private ServiceController<BleBackgroundService> create(String address) {
        PrefsUtil.putString(app, "BLEKEY", address);
        return Robolectric.buildService(BleBackgroundService.class).create();
    }

    /**
     * Lists each GATT opened to the device at ADDRESS, in order, so its size counts connect
     * attempts and index 1 is the second service's GATT.
     */
    private List<BluetoothGatt> gatts() {
        return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    /** The service connects the saved watch: service 0000fff0 with the writable characteristic 0000fff1, then the link comes up. */
    private BluetoothGatt connectWatch() {
        // The adapter must be on before create; otherwise the service only shows the off notice
        // and opens no GATT.
        shadowOf(adapter).setEnabled(true);
        create(ADDRESS);
        // This is the GATT opened by the service's onCreate.
        BluetoothGatt gatt = gatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleBackgroundService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleBackgroundService.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Registered before the link comes up so that discovery, which runs after connection,
        // finds 0000fff0 with its write characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    /**
     * Notification 11 is the state notice the service keeps updating. The getter returns null when
     * nothing with that id is posted.
     */
    private Notification notification11() {
        return shadowOf(notificationManager).getNotification(11);
    }

    private String text11() {
        return notification11().extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Broadcast delivery is queued on the main looper, so receivers run only once it idles.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a posted notice from the given package with channel c, id 1, the current user and
     * post time 0. MyNotificationListenerServiceTest also uses it.
     */
    static StatusBarNotification notice(String packageName, CharSequence title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0);
    }

    @Test
    public void createConnectsSavedWatch() {
        shadowOf(adapter).setEnabled(true);
        BleBackgroundService service = create(ADDRESS).get();

        // Foreground id 11 is the same notice whose text later changes with the Bluetooth state.
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        // The adapter-state receiver and the Flutter activation receiver are both registered
        // during create.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.txzn.flutterActivate")));
        // Exactly one connect attempt is made to the saved address.
        assertEquals(1, gatts().size());
    }

    @Test
    public void createDoesNotConnectWithBluetoothOffOrShortAddress() {
        shadowOf(adapter).setEnabled(false);
        create(ADDRESS);
        // With the adapter off, the service posts the off text instead of connecting.
        assertEquals(app.getString(R.string.ble_off), text11());
        assertTrue(gatts().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // A four-character address is expected not to open a GATT even with the adapter on.
        create("AA:B");
        assertTrue(gatts().isEmpty());
    }

    @Test
    public void connectionStateIsNotified() {
        BluetoothGatt gatt = connectWatch();

        assertNotNull("MTU 163 led on to discoverServices", gatt.getService(BleBackgroundService.SERVICE_UUID));
        assertEquals(app.getString(R.string.ble_connected), text11());
        // FLAG_ONGOING_EVENT marks the notice as belonging to the running foreground service.
        assertTrue((notification11().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Dropping the link rewrites the same id 11 notice rather than posting a new one.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(app.getString(R.string.ble_disconnected), text11());
    }

    @Test
    public void adapterStateReconnectsOrNotifies() {
        BluetoothGatt first = connectWatch();
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The watch is listed as connected through BluetoothManager before STATE_ON arrives. The
        // assertions then expect the old GATT disconnected and closed and a second connect
        // attempt.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(ADDRESS));

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        assertFalse(shadowOf(first).isConnected());
        assertTrue(shadowOf(first).isClosed());
        assertEquals(2, gatts().size());

        // STATE_OFF only changes the notice text to disconnected.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(app.getString(R.string.ble_disconnected), text11());
    }

    @Test
    public void phoneNoticeReachesWatch() {
        BluetoothGatt gatt = connectWatch();
        MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();

        // The main looper is idled after each post so that the queued write reaches the GATT.
        listener.onNotificationPosted(notice("com.android.incallui", "张三", "来电"));
        shadowOf(Looper.getMainLooper()).idle();
        // A call notice from incallui is written as Notice1, and an SMS from mms as Notice0.
        assertArrayEquals("Notice1".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        listener.onNotificationPosted(notice("com.android.mms", "10086", "短信"));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("Notice0".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).notifyDisconnection(ADDRESS);
        listener.onNotificationPosted(notice("com.android.incallui", "张三", "来电"));
        shadowOf(Looper.getMainLooper()).idle();
        // After disconnection the last written bytes stay Notice0, which shows no write happened
        // for the second call notice.
        assertArrayEquals("Notice0".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void commandsAndDestroyCloseGatt() {
        BluetoothGatt gatt = connectWatch();

        // The Flutter-side disconnect broadcast only changes the notice text.
        broadcast(new Intent("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST"));
        assertEquals(app.getString(R.string.ble_disconnected), text11());

        // The activation broadcast makes the service close its GATT.
        broadcast(new Intent("com.txzn.flutterActivate"));
        assertTrue(shadowOf(gatt).isClosed());

        // A second service instance opens the GATT at index 1, and destroying that instance closes
        // it.
        create(ADDRESS).destroy();
        assertTrue(shadowOf(gatts().get(1)).isClosed());
    }
}
