/*
 * Keeps a Bluetooth LE link to a saved device running as a foreground service while the Flutter UI
 * is gone, and forwards phone-notification events to that device. onCreate posts the foreground
 * notification, registers two receivers and calls connectSavedDevice, which reads the address
 * stored under "BLEKEY" and passes it to connect. gattCallback then moves from connection to an
 * MTU request to service discovery. stateReceiver reconnects when the adapter turns on, and it
 * turns each forwarded notification broadcast into a sendData write, which needs a non-null gatt
 * and connected set to true. Every notification here uses id 11, so each one replaces the last,
 * including the foreground one, and "com.txzn.flutterActivate" makes commandReceiver close the
 * client so the Flutter side can take over.
 */
package com.example.flutter_txzn;

import util.PrefsUtil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.UUID;

public class BleBackgroundService extends Service {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single GATT client for the service. connect and closeGatt replace or clear it, and
     * sendData and gattCallback read it.
     */
    private BluetoothGatt gatt;
    private String deviceAddress;
    private BluetoothManager bluetoothManager;
    /**
     * Only onConnectionStateChange sets this flag. sendData refuses to write while it is false,
     * even when gatt is non-null.
     */
    private boolean connected = false;
    /**
     * Registered in onCreate for adapter state changes and the notification-forwarding action, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to 0 when the extra is missing. Only STATE_ON and STATE_OFF act;
                    // the turning-on and turning-off states fall through.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // The adapter just came on, so the saved device is tried again. This
                            // covers the early return in connectSavedDevice taken while Bluetooth
                            // was off.
                            connectSavedDevice();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Notification notification = buildNotification(context.getString(R.string.app_name), context.getString(R.string.ble_disconnected), false);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify(11, notification);
                            break;
                    }
                    break;
                case "com.flutter_installapk_plugin.NOTIFICATION":
                    // Expects the Bundle extra "type" holding a Map under "mapData", as
                    // MyNotificationListenerService builds it. String.valueOf turns a missing
                    // "type" key into the text "null".
                    String valueStr = String.valueOf(((Map<?, ?>) intent.getBundleExtra("type").getSerializable("mapData")).get("type"));
                    // Only type "1" passes through and every other value collapses to "0". For
                    // example, "1" gives "Notice1", while "2", "3" or "null" give "Notice0".
                    String noticeStr = "Notice" + (valueStr.equals("1") ? valueStr : "0");
                    System.out.println("notification---收到了通知" + noticeStr);
                    // sendData returns false when there is no link or the service isn't found, and
                    // that result is ignored here.
                    sendData(noticeStr.getBytes());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds, but does not post, a notification on channel "txzn_backgroundService_channelId".
     * Callers post it or pass it to startForeground with id 11. Tapping it opens MainActivity, and
     * isOnGoing makes it non-dismissable, which is used for the foreground and connected states.
     */
    private Notification buildNotification(String title, String content, boolean isOnGoing) {
        NotificationManager notificationManager = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);//获取系统通知服务
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;//设置优先级为高
            String channelId = "txzn_backgroundService_channelId";
            String channelName = "backgroundService_name";
            //创建通知渠道
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription("channel description");
            // Runs on every build. The system keeps one channel per id, so repeated calls reuse
            // the same channel.
            notificationManager.createNotificationChannel(mChannel);
        }
        // This channel id must match the one created above for the notification to show on Android
        // O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "txzn_backgroundService_channelId");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(BleBackgroundService.this, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT means every notification built here shares and
        // refreshes the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(BleBackgroundService.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);//创建intent，这里写的是点击通知后打开MainActivity
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(isOnGoing);
        return builder.build();
    }

    /**
     * When the adapter is disabled, this posts a "Bluetooth off" notice and returns; otherwise it
     * connects to the stored address. It is called from onCreate and again on STATE_ON.
     */
    private void connectSavedDevice() {
        // 判断蓝牙是否开启
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.ble_off), false);
            //通知蓝牙未开启
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(11, notification);
            return;
        }
        // The address is saved by MainActivity's "bleAddress" method call. The empty default has
        // length 0, so it fails the check below, and nothing saved means nothing happens.
        String bleKey = PrefsUtil.getString(this, "BLEKEY", "");
        if (bleKey.length() < 5) {
            // 地址有误
            return;
        }
        // The manager and adapter fields are set only here, so connect and disconnectGatt depend
        // on this having run first.
        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.connect(bleKey);
        System.out.println("notification--开始连接蓝牙");
    }

    /**
     * The order is disconnect, then close, then drop the reference. Once gatt is null, sendData
     * returns false and a second closeGatt returns at once.
     */
    public void closeGatt() {
        if (this.gatt == null) {
            return;
        }
        this.deviceAddress = null;
        disconnectGatt();
        this.gatt.close();
        this.gatt = null;
    }

    /**
     * Tears down any existing client, then opens a new auto-connecting LE client to the address
     * and records it. A true result means only that the attempt started; connected flips later in
     * gattCallback. A malformed address makes getRemoteDevice throw rather than return null.
     */
    public boolean connect(String address) {
        // 先断开连接
        if (this.gatt != null && bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER) != null) {
            // 当前连接设备
            for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
                // Disconnects only if the target address is among the devices the manager reports
                // as connected. The old client is closed either way.
                if (device.getAddress().equals(address)) {
                    gatt.disconnect();
                }
            }
            this.gatt.close();
            this.gatt = null;
        }
        // Covers the case where the device list above was null, so a leftover client is still
        // closed before a new one opens.
        if (this.gatt != null) {
            gatt.close();
            this.gatt = null;
        }

        // 获取设备
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            System.out.print("无效设备.....");
            return false;
        }
        // 连接设备；1、auto 为true，系统会尽可能的建立回话，如果失败，则会等待直到成功为止（定向回连）。为false 系统会尽快建立，更优
        // 2、transport 传输协议，此处使用LE。
        this.gatt = Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M
                ? device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(this, true, gattCallback);
        // The address is recorded only after a client exists, and closeGatt clears it.
        this.deviceAddress = address;
        return true;
    }

    // 连接时 扫描服务 相关操作代码
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, a larger MTU is requested first. Service discovery waits for
            // onMtuChanged, so sendData can't find the service until that chain completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功
                // 请求MTU为163
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Uses the field rather than the callback's gatt parameter, so it acts on
                    // whichever client is current.
                    BleBackgroundService.this.gatt.requestMtu(163);
                }
                // The flag is set before discovery finishes, so an early sendData passes the
                // connected check but returns false for the missing service.
                connected = true;
                Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.ble_connected), true);
                //通知
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                // This ongoing notification, with the shared id 11, replaces the foreground notice
                // posted in onCreate.
                notificationManager.notify(11, notification);
                System.out.println("notification--蓝牙已连接");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 设备断开连接
                System.out.println("notification--蓝牙已断开" + status);
                connected = false;
                Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.ble_disconnected), false);
                //通知
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(11, notification);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts only after a successful MTU change. A failed request leaves
            // services undiscovered, and sendData then keeps returning false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleBackgroundService.this.gatt.discoverServices();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { // 可接收数据的通知

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

    };
/**
 * 断开连接
 */
public void disconnectGatt() {
    // Only disconnects; the client stays open until closeGatt calls close. It does nothing until
    // connectSavedDevice has set the adapter.
    if (this.bluetoothAdapter != null && this.gatt != null) {
        this.gatt.disconnect();
    }
}

/**
 * sendData looks up this service, then WRITE_CHARACTERISTIC_UUID within it.
 */
public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

/**
 * Returns true only if a write was started. That needs a non-null gatt, connected set to true, and
 * both the service and the write characteristic present after discovery. For example,
 * "Notice1".getBytes() is 7 bytes.
 */
public boolean sendData(byte[] value) {
    if (null != this.gatt && this.connected) {
        BluetoothGattService service = this.gatt.getService(SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        if (writeCharacteristic == null) {
            return false;
        }
        //设置数据
        writeCharacteristic.setValue(value);
        //将数据写入蓝牙板
        return this.gatt.writeCharacteristic(writeCharacteristic);
    } else {
        return false;
    }
}

/**
 * PendingIntent for action "com.example.receiver.BleService", limited to this package and built in
 * onCreate.
 */
PendingIntent servicePendingIntent;

@Override
public IBinder onBind(Intent intent) {
    return null;
}

@Override
public void onCreate() {
    super.onCreate();
    Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.ble_disconnected), true);
    // startForeground runs first, because a service launched through startForegroundService must
    // call it promptly.
    startForeground(11, notification);

    servicePendingIntent = PendingIntent.getForegroundService(BleBackgroundService.this, 0,
            new Intent("com.example.receiver.BleService").setPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // 开启蓝牙状态监听
    IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction("com.flutter_installapk_plugin.NOTIFICATION");
    // Adapter state changes and forwarded notifications go to stateReceiver, and control actions
    // go to commandReceiver; onDestroy removes both.
    registerReceiver(stateReceiver, intentFilter);
    // 注册广播接收，命令等
    IntentFilter commandFilter = new IntentFilter();
    commandFilter.addAction("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST");
    commandFilter.addAction("com.txzn.flutterActivate");
    commandFilter.addAction("com.txzn.onDestroy");
    registerReceiver(commandReceiver, commandFilter);
    System.out.println("创建了后台蓝牙连接");
    // The connect attempt comes last, after the receivers are in place, so a later STATE_ON
    // broadcast can still retry if Bluetooth is off now.
    connectSavedDevice();
}

@Override
public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(stateReceiver);
    unregisterReceiver(commandReceiver);
    // closeGatt runs after both receivers are removed, so no further broadcast reaches sendData or
    // connect during teardown.
    closeGatt();
}

private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            // Only logs; the service keeps running.
            case "com.txzn.onDestroy":
                System.out.println("开始原生蓝牙连接");
                break;
            case "com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST":
                //断开连接
                Notification notification = buildNotification(context.getString(R.string.app_name), context.getString(R.string.ble_disconnected), false);
                //通知
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(11, notification);
                break;
            // The Flutter engine is active (this broadcast comes from
            // MainActivity.handleMethodCall), so the native client is closed. The service itself
            // is not stopped.
            case "com.txzn.flutterActivate":
//                flutter engern 已经启动，到前台了，停止原生蓝牙连接
                System.out.println("Flutter启动了，停止原生蓝牙连接");
                closeGatt();
                break;
            default:
                break;
        }
    }
};
}
