/*
 * Keeps the app in the foreground while the Flutter side holds a Bluetooth connection. On creation
 * it posts foreground notification 10, which shows the app name and the connected text and reopens
 * MainActivity when tapped. Binding is refused, so the service only runs by being started and
 * stopped.
 */
package com.example.flutter_txzn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Flutter 端蓝牙连接期间的前台服务
 */
public class ForegroundService extends Service {
    private static final String CHANNEL_ID = "txzn_foregroundService_channelId";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through startService
        // and stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Below that, the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建通知渠道
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "foregroundService_name", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.ble_connected));
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        // Android 12 and later require FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT keeps a single pending
        // intent for request code 1 and replaces its extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = builder.build();
        // 与 MainActivity 的断开通知 11 分开，停止服务时不会带走那条通知
        startForeground(10, notification);
    }
}
