package com.evrezo.halwarsingnetchat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for the start and the tests: what the system, the user and the chat page do
 * around the app.
 */
class Host {
    /**
     * The session cookie the chat API server expects; logIn sets it.
     */
    static final String COOKIE = "hal_session=5b1e90";
    /**
     * Chat ids 12 and 15 match the chats that startServer adds.
     */
    static final String LOCAL_STORAGE = "{\"12\":\"k7Qz\",\"15\":\"p2Wn\"}";

    /** Starts the chat API stand-in with the two chats whose keys the page holds. */
    static chatapp.ChatApiServer startServer() throws Exception {
        chatapp.ChatApiServer server = new chatapp.ChatApiServer(COOKIE);
        server.addChat(12, "general", "Общий чат", "general.png");
        server.addChat(15, "team", "Команда", "team.png");
        // Both chats share one icon read from the test resources.
        byte[] icon = Host.class.getResourceAsStream("/icon.png").readAllBytes();
        server.addFile("general.png", icon);
        server.addFile("team.png", icon);
        return server;
    }

    /** Grants the permissions as a user would, lets bindService reach service, and launches the app. */
    static ActivityController<MainActivity> launch(ServiceController<EvrezoNetChatService> service, Intent intent) {
        // The host's MediaPlayer plays every sound that the server or the app holds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Without this, bindService never connects; the activity gets this test's service through
        // its binder.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, EvrezoNetChatService.class), service.get().onBind(null));
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Plays the page: its answers to the three scripts that the activity evaluates once it loads. */
    static void pageFinished(MainActivity activity, String url, String localStorage, String background, String idUser) {
        // Answers each script at once, picked by its text; a string result comes quoted as JSON,
        // while the user id comes raw, so "null" reads as null.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                callback.onReceiveValue(script.contains("localStorage") ? JSONObject.quote(localStorage)
                        : script.contains("background-color") ? JSONObject.quote(background) : idUser);
            }
        };
        // The page's own WebViewClient handles the finish, as it would after a real load.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(page, url);
        // Runs the work that the finish posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user is logged in: the session cookie is set, and the page at url reports user 7 and the chat keys. */
    static void logIn(MainActivity activity, String url) {
        // Without this cookie the chat list is asked for again and again.
        CookieManager.getInstance().setCookie("https://chatapp.example", COOKIE);
        pageFinished(activity, url, LOCAL_STORAGE, "rgb(34, 40, 49)", "7");
    }

    /** The chat's cipher is an XOR, so decoding the text gives its ciphertext. */
    static String encrypt(String text, String key) {
        StringBuilder hex = new StringBuilder();
        // The 10 rounds must match those the app decodes with, or the notifications would show
        // noise.
        for (byte b : new HalEncryption().decodeByHash(text.getBytes(StandardCharsets.UTF_8), key, 10)) {
            // Two lowercase hex digits per byte.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The posted notifications, once there are count of them or ten seconds have passed. */
    static List<Notification> awaitNotifications(int count) throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // At most 100 waits of 100 ms, so 10 seconds; a count of 0 returns at once.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().size() < count; i++) {
            Thread.sleep(100);
        }
        return shadowOf(manager).getAllNotifications();
    }
}
