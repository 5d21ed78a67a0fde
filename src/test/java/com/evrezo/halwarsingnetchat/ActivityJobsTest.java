/*
 * Drives MainActivity under Robolectric through the jobs it does for the user and the system, each
 * time with a freshly created EvrezoNetChatService whose binder Host.launch hands to bindService.
 * Intents become page loads, finished pages become chat keys, a status-bar colour, the opened chat
 * id and a started or stopped service, and file-chooser answers come back through the page's
 * callback. Every service controller is kept in services and destroyed after the test, and its
 * onDestroy stops its EvrezoNetChat. The last job closes the activity while logged in and follows
 * the chat keys into the foreground service, a message notification and the tap that reopens the
 * app.
 */
package com.evrezo.halwarsingnetchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Base address that every expected page URL below is built on.
     */
    static final String SITE = "https://chat.netportal.example/";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds each service that launch creates, and also ones added by hand such as the foreground
     * service, so stopServices can destroy them all.
     */
    private final List<ServiceController<EvrezoNetChatService>> services = new ArrayList<>();

    /**
     * The service is created before the activity, so onCreate has already built its EvrezoNetChat
     * when the activity binds and sets its callbacks.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        ServiceController<EvrezoNetChatService> service = Robolectric.buildService(EvrezoNetChatService.class).create();
        services.add(service);
        return Host.launch(service, intent);
    }

    @After
    public void stopServices() {
        for (ServiceController<EvrezoNetChatService> service : services) {
            // destroy runs onDestroy, which stops the EvrezoNetChat, so no chat is left running
            // into the next test.
            service.destroy();
        }
    }

    private static String loaded(ActivityController<MainActivity> app) {
        // The URL that the activity last loaded into its web view, as the shadow recorded it.
        return shadowOf(app.get().webView).getLastLoadedUrl();
    }

    @Test
    public void openChatIntentLoadsTheChatAtStartAndWhenRunning() {
        // The id is expected percent-encoded, "&" as %26 and "=" as %3D, so "a&b=1" stays one id
        // value and does not split into parameters.
        ActivityController<MainActivity> app = launch(new Intent().putExtra("req", "openChat").putExtra("id", "a&b=1"));
        assertEquals(SITE + "chat?id=a%26b%3D1", loaded(app));

        // Sent to the running activity, any req other than openChat loads the chat list, and
        // openChat loads that chat, just as at launch.
        app.newIntent(new Intent().putExtra("req", "other"));
        assertEquals(SITE + "selectChat", loaded(app));
        app.newIntent(new Intent().putExtra("req", "openChat").putExtra("id", "team"));
        assertEquals(SITE + "chat?id=team", loaded(app));
    }

    @Test
    public void sharedTextGoesToTheChatListAtStartAndWhenRunning() {
        // Spaces are expected as %20, not "+", and "&" as %26, so the whole text stays in the one
        // text parameter.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi & bye");
        ActivityController<MainActivity> app = launch(share);
        assertEquals(SITE + "selectChat?req=sendMessage&text=hi%20%26%20bye", loaded(app));

        // A text/html share is handled like text/plain.
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "again"));
        assertEquals(SITE + "selectChat?req=sendMessage&text=again", loaded(app));
    }

    @Test
    public void finishedPagesGiveKeysColourLoginAndOpenChat() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        // The last three arguments are the page's answers for localStorage, its background colour
        // and the user id; "7" stands for a logged-in user.
        Host.pageFinished(activity, SITE + "chat/abc/info", Host.LOCAL_STORAGE, "rgb(12, 34, 56)", "7");
        // The id is read from the id parameter even when it is not first, so "x=1&id=def" gives
        // "def" and replaces "abc" from the info page.
        Host.pageFinished(activity, SITE + "chat?x=1&id=def", Host.LOCAL_STORAGE, "rgb(12, 34, 56)", "7");

        // Both sides go through JSONObject, so their key order and spacing match.
        assertEquals(new JSONObject(Host.LOCAL_STORAGE).toString(), activity.getChatsp().toString());
        assertEquals(Color.rgb(12, 34, 56), activity.getWindow().getStatusBarColor());
        assertEquals("def", activity.getOpenedChatId());
        assertEquals(EvrezoNetChatService.class.getName(), activity.hncsIntent.getComponent().getClassName());
        // One binding, and the service intent started once for each of the two finished pages with
        // a user id; a third getNextStartedService finds nothing.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        assertEquals(activity.hncsIntent, shadowOf(application).getNextStartedService());
        assertEquals(activity.hncsIntent, shadowOf(application).getNextStartedService());
        assertNull(shadowOf(application).getNextStartedService());

        // A localStorage value that is itself JSON text stays a string in the chat keys, the same
        // as a JSONObject parse of the text gives.
        String nested = "{\"12\":\"k7Qz\",\"draft\":\"{\\\"text\\\":\\\"hi\\\"}\"}";
        Host.pageFinished(activity, SITE + "chat/abc/info", nested, "transparent", "7");
        // For a chat/<id>/info path, the segment after chat/ is the opened chat id.
        assertEquals("abc", activity.getOpenedChatId());
        assertEquals(new JSONObject(nested).toString(), activity.getChatsp().toString());
        // Neither of the next two pages has an id; only the later one is checked, where the
        // valueless "new" parameter does not stop "team" from being read.
        Host.pageFinished(activity, SITE + "chat/", "{}", "transparent", "7");
        Host.pageFinished(activity, SITE + "chat", "{}", "transparent", "7");
        Host.pageFinished(activity, SITE + "chat?id=team&new", "{}", "transparent", "7");
        assertEquals("team", activity.getOpenedChatId());
        // A user id of "null" clears the opened chat, stops the service and drops hncsIntent.
        Host.pageFinished(activity, SITE + "selectChat", "{}", "transparent", "null");
        assertNull(activity.getOpenedChatId());
        assertEquals(EvrezoNetChatService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertNull(activity.hncsIntent);

        // A "transparent" background leaves the status bar black, here on a page outside SITE.
        Host.pageFinished(activity, "about:blank", "{}", "transparent", "7");
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    /**
     * Minimal parameters: open mode, images, no capture and a null createIntent, so the chooser
     * checked below is built by the activity itself.
     */
    private static WebChromeClient.FileChooserParams fileChooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** Opens the page's file chooser and returns the intent that the activity launched. */
    private static Intent chooseFile(MainActivity activity, List<Uri[]> answers) {
        // Every answer, null included, is appended, so answers.get(n) is the n-th answer handed
        // back.
        ValueCallback<Uri[]> callback = answers::add;
        WebView webView = activity.webView;
        // The chooser must report that it took the callback, and its intent is started for a
        // result.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, fileChooserParams()));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserOffersAllFilesAndImagesAndHandsBackThePickOrNull() {
        ActivityController<MainActivity> app = launch(new Intent());
        MainActivity activity = app.get();
        List<Uri[]> answers = new ArrayList<>();

        Intent chooser = chooseFile(activity, answers);
        // With no camera installed, the chooser wraps a GET_CONTENT for any type and offers
        // exactly one extra choice, a PICK for images.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent allFiles = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, allFiles.getAction());
        assertEquals("*/*", allFiles.getType());
        Intent[] extras = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extras.length);
        assertEquals(Intent.ACTION_PICK, extras[0].getAction());
        assertEquals("image/*", extras[0].getType());

        // A successful pick comes back as a one-element array of its data URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, answers.get(0));

        // A cancelled pick is answered with null, not an empty array.
        shadowOf(activity).receiveResult(chooseFile(activity, answers), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // The chooser is still open when the activity is recreated; the new one gets the cancel.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, fileChooserParams());
        // The request code is read before recreation so the result can reach the new activity;
        // answers still holding two entries shows the new activity takes the cancel without
        // calling the old callback.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        app.recreate();
        shadowOf(app.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
    }

    @Test
    public void fileChooserOffersTheCameraAndHandsBackItsPhoto() {
        MainActivity activity = launch(new Intent()).get();
        // A resolvable camera activity and an existing Pictures directory let the activity make a
        // photo file and offer a capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        List<Uri[]> answers = new ArrayList<>();

        Intent chooser = chooseFile(activity, answers);
        Intent[] extras = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With a camera, the first extra choice is the capture intent, carrying the output URI
        // where the photo goes.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, extras[0].getAction());
        Uri photo = extras[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera returns no data, so the answer is the output URI the activity chose; only
        // paths are compared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.get(0).length);
        assertEquals(photo.getPath(), answers.get(0)[0].getPath());
    }

    @Test
    public void networkComingBackReloadsTheCurrentPage() {
        MainActivity activity = launch(new Intent().putExtra("req", "openChat").putExtra("id", "team")).get();
        // The first load finishes before the network comes back, so a current page exists to be
        // reloaded.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();

        // The broadcast is delivered once the main looper idles.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The reloaded page finishes again and reports the chat that it shows.
        assertEquals("team", activity.getOpenedChatId());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity activity = launch(new Intent()).get();
        // Two history entries: the first back press returns to the list, and with no earlier entry
        // the second finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory(SITE + "selectChat");
        shadowOf(activity.webView).pushEntryToHistory(SITE + "chat?id=team");

        activity.onBackPressed();
        assertEquals(SITE + "selectChat", activity.webView.copyBackForwardList().getCurrentItem().getUrl());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingWhileLoggedInKeepsNotificationsThroughTheForegroundService() throws Exception {
        chatapp.ChatApiServer server = Host.startServer();
        try {
            ActivityController<MainActivity> app = launch(new Intent());
            Host.logIn(app.get(), SITE + "selectChat");
            // Forgets the service starts made while logging in, so the next started service found
            // below is the restart.
            shadowOf(application).clearStartedServices();

            // Closing the activity is expected to stop the bound service and start it again with
            // the chat keys in "chatsp", the extra that onStartCommand reads.
            app.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(EvrezoNetChatService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
            // Stops the first service's EvrezoNetChat before the foreground one starts.
            services.get(0).destroy();
            Intent restarted = shadowOf(application).getNextStartedService();
            assertEquals(new JSONObject(Host.LOCAL_STORAGE).toString(), new JSONObject(restarted.getStringExtra("chatsp")).toString());

            // Given "chatsp", onStartCommand goes foreground with notification id 22 and starts
            // the chat with callbacks that return the keys and no opened chat.
            ServiceController<EvrezoNetChatService> foreground = Robolectric.buildService(EvrezoNetChatService.class, restarted).create().startCommand(0, 0);
            services.add(foreground);
            assertNotNull(shadowOf(foreground.get()).getLastForegroundNotification());
            // Waits until the server has answered one getAllNewMessages, so the message added next
            // arrives as new.
            server.awaitAnswers("getAllNewMessages", 1);
            // The message is encrypted with chat 15's key from LOCAL_STORAGE; of the two
            // notifications awaited, the one titled with chat 15's title is the message.
            server.addMessage(15, "Олег", false, Host.encrypt("ответ", "p2Wn"));
            Notification notification = Host.awaitNotifications(2).stream()
                    .filter(posted -> "Команда".equals(posted.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // The tap opens the launcher activity with req openChat and the chat's name as id.
            assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
            assertEquals("openChat", tap.getStringExtra("req"));
            assertEquals("team", tap.getStringExtra("id"));

            // Bringing the activity back stops the foreground service.
            launch(tap);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(EvrezoNetChatService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recreatingKeepsTheOpenPage() {
        ActivityController<MainActivity> app = launch(new Intent());
        // Recreation keeps the web view's current page.
        shadowOf(app.get().webView).pushEntryToHistory(SITE + "chat?id=team");

        app.recreate();
        assertEquals(SITE + "chat?id=team", app.get().webView.copyBackForwardList().getCurrentItem().getUrl());
    }
}
