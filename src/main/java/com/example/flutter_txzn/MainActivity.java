/*
 * Hosts the Flutter UI and coordinates which side owns the BLE link. On create it registers
 * bleStatusReceiver and stops ForegroundService, BleBackgroundService and every running service it
 * can list; on destroy it restarts BleBackgroundService if an address is saved. The
 * "com.txzn.tourbillon/bleAddress" channel lets Dart save that address under "BLEKEY" and announce
 * itself with a "com.txzn.flutterActivate" broadcast. Connect broadcasts start ForegroundService
 * through startForegroundMonitor, and disconnect broadcasts stop it and post a notice.
 */
package com.example.flutter_txzn;

import util.PrefsUtil;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    private String logTag = getClass().getSimpleName();
    /**
     * Set only by startForegroundMonitor. While it is null, the disconnect case and onDestroy skip
     * stopService.
     */
    private Intent foregroundServiceIntent;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts only while the activity
     * exists.
     */
    private BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("MainActivity#receiver----------" + intent.getAction());
            switch (intent.getAction()) {
                case "com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST":
                    if (foregroundServiceIntent != null) {
                        System.out.println("收到断开蓝牙的广播，停止前台服务了");
                        // Stops the monitor, then posts the disconnect notice. If the monitor was
                        // never started, neither happens.
                        stopService(foregroundServiceIntent);
                        showDisconnectNotification(context);
                    }
                    break;
                case "com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST":
                    //取消所有通知
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    // Clears every notification this app posted, including an earlier disconnect
                    // notice, before starting the monitor.
                    mNotificationManager.cancelAll();
                    startForegroundMonitor();
                    System.out.println("蓝牙已连接：来了老弟");
                    break;
                case "com.bleconnect.broadcast":
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts a "disconnected" notice with id 11, the same id BleBackgroundService uses, so it
     * replaces any earlier notice from either class. Android O and later use the platform builder
     * on channel "txzn_foregroundService_channelId". Older versions use the compat builder with a
     * custom RemoteViews layout, a large icon and auto-cancel. The tap action wraps an empty
     * Intent.
     */
    private void showDisconnectNotification(Context context) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**实例化通知类*/
            Notification.Builder notificationBuilder = new Notification.Builder(context, "txzn_foregroundService_channelId");
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            /**设置通知标题*/
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            /**设置通知内容*/
            notificationBuilder.setContentText(getString(R.string.ble_disconnected));
            /**设置通知产生的时间，会在通知信息里显示*/
            notificationBuilder.setWhen(System.currentTimeMillis());
            /**设置通知小ICON*/
            notificationBuilder.setSmallIcon(R.drawable.app_icon);
            /**设置通知的点击行为：这里启动一个Activity*/
            notificationBuilder.setContentIntent(pendingIntent);
            notification = notificationBuilder.build();
        } else {
            /**实例化通知类*/
            RemoteViews layout = new RemoteViews(getPackageName(), R.layout.layout);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "txzn_foregroundService_channelId").
                    setContent(layout);
            /**设置通知标题*/
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            /**设置通知内容*/
            notificationBuilder.setContentText(getString(R.string.ble_disconnected));
            /**设置通知产生的时间，会在通知信息里显示*/
            notificationBuilder.setWhen(System.currentTimeMillis());
            /**设置通知小ICON*/
            notificationBuilder.setSmallIcon(R.drawable.app_icon);
            /**设置通知大ICON*/
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.app_icon));
            /**设置通知的点击事件*/
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(pendingIntent);
            notification = notificationBuilder.build();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
//        设置的notificationId是唯一的，这样就可以发布多个通知。对于一些相同的通知，只需要将notificationId设置为一样的，这样就可以覆盖
        notificationManager.notify(11, notification);
    }

    /**
     * 尝试停止正在运行的后台服务
     */
    private void stopRunningServices() {
        // Stops every service that getRunningServices reports, logging each class name.
        // Integer.MAX_VALUE asks for the whole list.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            ComponentName componentName = runningServiceInfo.service;
            Log.d("正在后台运行的后台服务:", componentName.getClassName());
            stopService(new Intent().setComponent(componentName));
        }

    }

    private void startForegroundMonitor() {
        // The intent is kept so the disconnect case and onDestroy can stop the same service later.
        // O and later use startForegroundService, which obliges the service to call
        // startForeground.
        foregroundServiceIntent = new Intent(this, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(foregroundServiceIntent);
        } else {
            startService(foregroundServiceIntent);
        }
    }

    /**
     * Handles two methods, each answering "success". "bleAddress" stores the map's "bleAddress"
     * value under "BLEKEY", the key that BleBackgroundService and onDestroy read.
     * "flutterActivate" broadcasts the action that makes BleBackgroundService close its client.
     * Any other name gets error code "-200".
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("bleAddress")) {
            //保存地址
            Map<String, String> map = call.arguments();
            String bleAddress = map.get("bleAddress");
            PrefsUtil.putString(this, "BLEKEY", bleAddress);
            System.out.println("需要保存的地址：" + PrefsUtil.getString(this, "BLEKEY", ""));
            result.success("success");
        } else if (call.method.equals("flutterActivate")) {
            System.out.println("Flutter启动了，通知断开原生蓝牙连接");
            Intent intent = new Intent("com.txzn.flutterActivate");
            // Sent without setPackage. BleBackgroundService's commandReceiver handles it only
            // while that service is running.
            sendBroadcast(intent);
            result.success("success");
        } else {
            String errorCode = "-200";
            String errorMessage = "The method has not been implemented";
            String errorDetails = "";
            result.error(errorCode, errorMessage, errorDetails);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Dart must use this exact channel name, and every call on it goes to handleMethodCall.
        MethodChannel bleAddressChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.txzn.tourbillon/bleAddress");
        bleAddressChannel.setMethodCallHandler(
                (call, result) -> {
                    handleMethodCall(call, result);
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST");
        intentFilter.addAction("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST");
        registerReceiver(bleStatusReceiver, intentFilter);
        // dart 启动了，关掉原来的前台服务
        Intent serviceIntent = new Intent(MainActivity.this, ForegroundService.class);
        // Stopping both native services at launch leaves BLE to the Flutter side, and onDestroy
        // restarts BleBackgroundService.
        stopService(serviceIntent);
        Intent bleServiceIntent = new Intent(MainActivity.this, BleBackgroundService.class);
        stopService(bleServiceIntent);

        System.out.println("MainActivity启动");
        stopRunningServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bleStatusReceiver);
        if (foregroundServiceIntent != null) {
            // Stops the monitor only if this activity started it.
            stopService(foregroundServiceIntent);
        }
        System.out.println("程序已被销毁");

        //读取地址
        String bleKey = PrefsUtil.getString(this, "BLEKEY", "");
        // Same rule as in BleBackgroundService: fewer than 5 characters, including the empty
        // default, means no device is saved, so no background service starts.
        if (bleKey.length() < 5) {
            //地址有误
            return;
        }
        // Hands the link back to native code once the UI goes away. The startForegroundService
        // path on O and later is matched by startForeground in BleBackgroundService.onCreate.
        Intent serviceIntent = new Intent(this, BleBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
