/*
 * Watches notifications posted by other apps and rebroadcasts them inside this package as
 * "com.flutter_installapk_plugin.NOTIFICATION", which BleBackgroundService turns into a write to
 * the BLE device. A notification is dropped if it is null, comes from this app, falls outside a
 * non-empty allow-list stored as JSON under "apps" in "notify_app_Array", or comes from the
 * contacts or settings packages. The rest get a type code chosen by sending package: "2" for the
 * listed SMS apps, "1" for the listed call screens and "3" for everything else. The code goes into
 * a HashMap with the title and content, placed as "mapData" in a Bundle under the "type" extra.
 */
package com.example.flutter_txzn;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyNotificationListenerService extends NotificationListenerService {
    private final String logTag = getClass().getSimpleName();
    /**
     * Both fields are reused: every onNotificationPosted call overwrites them.
     */
    Intent forwardIntent;
    Bundle extras ;
    /**
     * 接收到通知栏推送的消息
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        System.out.println("哈哈notification---01");
        //消息通知
        Notification notification = sbn.getNotification();
        if (notification == null){
            //通知为null 或者通知为App 发的通知
            return;
        }
        // Skips this app's own notifications, such as the BLE status notices, so they are never
        // forwarded back to the device.
        if(sbn.getPackageName().equals("com.example.flutter_txzn")){
            return;
        }
        //获取通知的附加信息
        extras = notification.extras;

        System.out.println("哈哈notification---1");
        Log.d(logTag, "哈哈onNotificationPosted: 收到" + sbn.getPackageName() +
                "通知-->title:" + extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        Log.d(logTag, " content-->" + extras.get(Notification.EXTRA_TEXT));
        forwardIntent = new Intent("com.flutter_installapk_plugin.NOTIFICATION");
        // setPackage keeps the broadcast inside this app, where BleBackgroundService's
        // stateReceiver picks it up.
        forwardIntent.setPackage(getPackageName());
        //发往白名单应用判断一下
        SharedPreferences sp = getSharedPreferences("notify_app_Array", MODE_PRIVATE);
        // Parses the stored JSON array. When this yields null, or an empty list, every package is
        // allowed.
        List<String> list = new Gson().fromJson(sp.getString("apps",""), new TypeToken<ArrayList<String>>(){}.getType());
        System.out.println("sp中的白名单应用："+list);
        System.out.println("收到通知："+ sbn.getPackageName());
        if(list != null){
            System.out.println("白名单应用列表："+list.toString());
            if(!list.isEmpty()&&!list.contains(sbn.getPackageName())){
                System.out.println("不是白名单应用--");
                return;
            }
        }
        /**这里需要判断是那个APP发送过来的通知。发给对应APP 去进行数据处理
         * 获取包名和通知内容
         */
        HashMap<String, String> map = new HashMap<String, String>();
        // Title and content travel along in the map, but BleBackgroundService reads only "type".
        map.put("title", extras.getCharSequence(Notification.EXTRA_TITLE, "") + "");
        map.put("content", extras.get(Notification.EXTRA_TEXT)+"");
        String mymsg="";
        Bundle bundle = new Bundle();
        // Only "1" survives in BleBackgroundService, where it becomes "Notice1"; "2" and "3" both
        // become "Notice0".
        switch (sbn.getPackageName()){
            case "com.android.mms":
                Log.d(logTag, "普通手机短信 " );
                mymsg = "2";
                break;
            case "com.samsung.android.messaging":
                Log.d(logTag, "三星手机短信 " );
                mymsg = "2";
                break;
            case "com.hihonor.mms":
                Log.d(logTag, "荣耀手机短信 " );
                mymsg = "2";
                break;
            case "com.oneplus.mms":
                Log.d(logTag, "一加手机短信 " );
                mymsg = "2";
                break;
            case "com.android.incallui":
                Log.d(logTag, "普通手机来电" );
                mymsg = "1";
                break;
            case "com.samsung.android.incallui":
                Log.d(logTag, "三星手机来电哈哈~ " );
                mymsg = "1";
                break;
            case "com.oneplus.dialer":
                Log.d(logTag, "一加手机来电 " );
                mymsg = "1";
                break;
            case "com.tencent.mm":
                Log.d(logTag, "微信 " );
                mymsg = "3";
                break;
            case "com.tencent.mobileqq":
                Log.d(logTag, "QQ " );
                mymsg = "3";
                break;
            case "com.eg.android.AlipayGphone":
                Log.d(logTag, "支付宝 " );
                System.out.println("哈哈notification---2");
                mymsg = "3";
                break;
            case "com.android.contacts":
                Log.d(logTag, "通讯录通知 " );
                // Returning here skips the broadcast entirely for the contacts and settings
                // packages.
                return;
            case "com.android.settings":
                Log.d(logTag, "设置，比如USB连接通知");
                return;
            default:
                Log.d(logTag, "未知通知" );
                mymsg = "3";
                break;
        }
        map.put("type", mymsg);
        bundle.putSerializable("mapData", map);
        forwardIntent.putExtra("type", bundle);

        sendBroadcast(forwardIntent);

    }

    /**
     * 移除通知
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.d(logTag, "onNotificationPosted: 通知移除");
    }

    /**
     * 监听通知的连接
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.e(logTag, "onListenerConnected: 通知监听器连接");
    }

    /**
     * 监听通知断开连接
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.e(logTag, "onListenerDisconnected: 通知监听器断开连接");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    //startService 的时候会不断调用
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means the system does not recreate this service by itself after killing
        // it unless start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("哈哈notification---0");
    }
}
