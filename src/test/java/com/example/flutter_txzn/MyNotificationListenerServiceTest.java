/*
 * Tests MyNotificationListenerService by posting notices and reading the broadcast it sends with
 * action com.flutter_installapk_plugin.NOTIFICATION. That broadcast's bundle extra type holds a
 * mapData map of title, content and type. The tests check the type given to each package, the
 * packages that are dropped, the whitelist kept in notify_app_Array, and the log lines for
 * listener events.
 */
package com.example.flutter_txzn;

import static com.example.flutter_txzn.BleBackgroundServiceTest.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test gets a freshly created listener.
     */
    private final MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();

    private Map<?, ?> post(String packageName) {
        return post(packageName, "标题");
    }

    /** Posts a notice from the package and returns the mapData it forwards, or null when it forwards none. */
    private Map<?, ?> post(String packageName, CharSequence title) {
        // A copy of the earlier broadcasts is kept so that a new one shows up as a change in size.
        List<Intent> before = List.copyOf(shadowOf(app).getBroadcastIntents());
        listener.onNotificationPosted(notice(packageName, title, "内容"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // No new broadcast means the listener dropped the notice.
        if (sent.size() == before.size()) {
            return null;
        }
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.flutter_installapk_plugin.NOTIFICATION", intent.getAction());
        // The map travels as a Serializable under mapData inside the bundle extra type.
        return (Map<?, ?>) intent.getBundleExtra("type").getSerializable("mapData");
    }

    private List<String> logs() {
        return ShadowLog.getLogsForTag("MyNotificationListenerService").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void noticesAreForwardedWithTheirType() {
        Map<?, ?> call = post("com.android.incallui");
        // A call notice from incallui is type 1, an SMS from mms is type 2, and any other package
        // is type 3.
        assertEquals(Map.of("title", "标题", "content", "内容", "type", "1"), call);
        assertEquals("2", post("com.android.mms").get("type"));
        assertEquals("3", post("org.example.news").get("type"));

        ShadowLog.clear();
        // This package is type 3 as well, but the listener also logs a line for it, expected to be
        // 微信 followed by a space.
        assertEquals("3", post("com.tencent.mm").get("type"));
        List<String> logs = logs();
        assertEquals("微信 ", logs.get(logs.size() - 1));

        SpannableString styledTitle = new SpannableString("张三");
        styledTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
        // The bold span is stripped, so the title arrives as plain text.
        assertEquals("张三", post("com.android.mms", styledTitle).get("title"));
    }

    @Test
    public void ownContactsAndSettingsNoticesAreDropped() {
        assertNull(post("com.example.flutter_txzn"));
        assertNull(post("com.android.contacts"));
        assertNull(post("com.android.settings"));
    }

    @Test
    public void whitelistDropsUnlistedApps() {
        // The whitelist is stored as a JSON array string, and commit writes it before the next
        // post.
        app.getSharedPreferences("notify_app_Array", Context.MODE_PRIVATE).edit().putString("apps", "[\"com.android.mms\"]").commit();
        assertEquals("2", post("com.android.mms").get("type"));
        // Once the list is non-empty, packages outside it are dropped.
        assertNull(post("com.android.incallui"));

        app.getSharedPreferences("notify_app_Array", Context.MODE_PRIVATE).edit().putString("apps", "[]").commit();
        // An empty list drops nothing.
        assertEquals("1", post("com.android.incallui").get("type"));
    }

    @Test
    public void listenerEventsAreLogged() {
        listener.onListenerConnected();
        listener.onNotificationRemoved(notice("com.android.mms", "标题", "内容"));
        listener.onListenerDisconnected();

        // The removed-notice event is logged with the prefix onNotificationPosted, and the
        // assertion expects exactly that.
        assertEquals(List.of("onListenerConnected: 通知监听器连接", "onNotificationPosted: 通知移除",
                "onListenerDisconnected: 通知监听器断开连接"), logs().subList(logs().size() - 3, logs().size()));
    }
}
