/*
 * Robolectric tests for MainActivity, the Flutter host. During setup it stops the app's two
 * services and each running service it finds, registers the connect broadcast receiver, and
 * answers the method channel com.txzn.tourbillon/bleAddress. Calls go through the stub messenger
 * as Dart would send them, and Answer records the replies. Other tests cover saving the address,
 * sending the activation broadcast, starting and stopping ForegroundService on connect and
 * disconnect broadcasts, and starting BleBackgroundService on destroy.
 */
package com.example.flutter_txzn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Records what the channel answers, as the Dart side would receive it. */
    private static class Answer implements MethodChannel.Result {
        final List<Object> values = new ArrayList<>();

        @Override
        public void success(Object result) {
            values.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            values.add(errorCode);
            values.add(errorMessage);
        }
    }

    /**
     * The stub messenger calls the registered handler directly, so the answer is already filled
     * when this returns.
     */
    private Answer call(MainActivity activity, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invokeMethod("com.txzn.tourbillon/bleAddress", new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * Broadcast receivers run only when the main looper idles, so it is idled right after sending.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startStopsServicesAndOpensChannel() {
        // A foreign running service is faked to show that MainActivity stops services of other
        // packages too.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.other", "com.other.SyncService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> stopped = new ArrayList<>();
        // Drains the stopped-service intents in the order the activity stopped them.
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        // Expected order: the app's two services first, then the services from the running list.
        assertEquals(List.of(ForegroundService.class.getName(), BleBackgroundService.class.getName(),
                "com.other.SyncService"), stopped);
        assertTrue(shadowApp.hasReceiverForIntent(new Intent("com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST")));
        // An unknown method gets error code -200 with this message.
        assertEquals(List.of("-200", "The method has not been implemented"), call(activity, "unknown", null).values);
    }

    @Test
    public void bleAddressIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Answer answer = call(activity, "bleAddress", Collections.singletonMap("bleAddress", "AA:BB:CC:DD:EE:FF"));

        // The saved address is acknowledged with the string success.
        assertEquals(List.of("success"), answer.values);
        // The address is stored under BLEKEY, the key BleBackgroundServiceTest saves before
        // creating that service.
        assertEquals("AA:BB:CC:DD:EE:FF", PrefsUtil.getString(app, "BLEKEY", ""));
    }

    @Test
    public void flutterActivateIsBroadcast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        call(activity, "flutterActivate", null);

        // The first broadcast sent carries the activation action that BleBackgroundService
        // registers for.
        assertEquals("com.txzn.flutterActivate", shadowApp.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void bleConnectedRunsForegroundServiceAndDisconnectedStopsIt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Empties the stopped queue so that the later check sees only the stop caused by
        // disconnection.
        while (shadowApp.getNextStoppedService() != null) {
            // the services that the start stops
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unrelated notice with id 3 is posted, and the connect broadcast is then expected to
        // leave no notifications at all.
        notificationManager.notify(3, new Notification());

        broadcast("com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST");

        assertEquals(0, shadowOf(notificationManager).size());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // started intent.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("txzn_foregroundService_channelId", foreground.getChannelId());
        // The channel exists because the service creates it on API 26 and above.
        assertNotNull(notificationManager.getNotificationChannel("txzn_foregroundService_channelId"));
        assertEquals(app.getString(R.string.ble_connected), foreground.extras.getString(Notification.EXTRA_TEXT));

        broadcast("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST");

        // Disconnection stops exactly the ForegroundService intent that was started.
        assertEquals(started, shadowApp.getNextStoppedService());
        // The disconnected notice is posted with id 11 on the same channel, titled with the app
        // name.
        Notification disconnected = shadowOf(notificationManager).getNotification(11);
        assertEquals("txzn_foregroundService_channelId", disconnected.getChannelId());
        assertEquals(app.getString(R.string.app_name), disconnected.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ble_disconnected), disconnected.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void destroyStartsBleBackgroundServiceOnlyWithSavedAddress() {
        // AA:BB passes the check on destroy, while AA:B below does not.
        PrefsUtil.putString(app, "BLEKEY", "AA:BB");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();
        // Destroying the activity starts BleBackgroundService when an acceptable address is saved.
        assertEquals(BleBackgroundService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        PrefsUtil.putString(app, "BLEKEY", "AA:B");
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // With AA:B saved, nothing is started.
        assertNull(shadowApp.getNextStartedService());
    }
}
