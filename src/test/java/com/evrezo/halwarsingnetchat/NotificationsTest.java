/*
 * Checks the notifications that EvrezoNetChat posts while the activity is bound to the service.
 * Before each test a chat API server with chats 12 and 15 is started, a service created and the
 * activity launched against it; afterwards the service is destroyed, which stops its chat, and the
 * server stopped. Tests log in, add messages encrypted with each chat's key from LOCAL_STORAGE,
 * and wait for posted notifications, or for further getAllNewMessages answers where none should
 * appear.
 */
package com.evrezo.halwarsingnetchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static final String SELECT_CHAT = "https://chat.netportal.example/selectChat";

    private chatapp.ChatApiServer server;
    private ServiceController<EvrezoNetChatService> service;
    private ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        server = Host.startServer();
        service = Robolectric.buildService(EvrezoNetChatService.class).create();
        app = Host.launch(service, new Intent());
    }

    @After
    public void close() {
        service.destroy();
        server.stop();
    }

    /**
     * Waits for one getAllNewMessages answer after login, so messages added later come in as new.
     */
    private void logIn(String url) throws InterruptedException {
        Host.logIn(app.get(), url);
        server.awaitAnswers("getAllNewMessages", 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void newMessagePostsItsDecryptedTextAndItsTapOpensItsChat() throws Exception {
        logIn(SELECT_CHAT);
        // Each message is encrypted with the key that LOCAL_STORAGE holds for its chat, or the
        // service could not decode it.
        server.addMessage(12, "Анна", false, Host.encrypt("Привет [emoji-smile]", "k7Qz"));
        server.addMessage(15, "Олег", false, Host.encrypt("ответ", "p2Wn"));

        Notification notification = Host.awaitNotifications(2).stream()
                .filter(posted -> text(posted).startsWith("Анна")).findFirst().get();
        assertEquals("Общий чат", notification.extras.getString(Notification.EXTRA_TITLE));
        // The title is the chat's title, and the text is "sender: message" with the [emoji-smile]
        // placeholder replaced by the emoji, written here as its UTF-16 pair.
        assertEquals("Анна: Привет \uD83D\uDE42", text(notification));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A posted message also vibrates for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // The tap's saved intent, handed to the running activity, opens the chat by its name.
        app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("https://chat.netportal.example/chat?id=general", shadowOf(app.get().webView).getLastLoadedUrl());
    }

    @Test
    public void messagesInTheOpenChatAndOwnMessagesPostNothingNowOrLater() throws Exception {
        // With chat 12 open, neither its message nor the own message (own flag true) is notified;
        // waiting for two more answers makes sure the poll that returned them has run.
        logIn("https://chat.netportal.example/chat?id=general");
        server.addMessage(12, "Анна", false, Host.encrypt("в открытом чате", "k7Qz"));
        server.addMessage(15, "Я", true, Host.encrypt("моё", "p2Wn"));
        server.awaitAnswers("getAllNewMessages", 2);
        assertEquals(0, Host.awaitNotifications(0).size());

        // After leaving for the chat list, one more answer after the new notification shows the
        // earlier suppressed messages are not posted later.
        Host.pageFinished(app.get(), SELECT_CHAT, Host.LOCAL_STORAGE, "rgb(34, 40, 49)", "7");
        server.addMessage(15, "Олег", false, Host.encrypt("ответ", "p2Wn"));
        Host.awaitNotifications(1);
        server.awaitAnswers("getAllNewMessages", 1);
        List<Notification> notifications = Host.awaitNotifications(0);
        assertEquals(1, notifications.size());
        assertEquals("Олег: ответ", text(notifications.get(0)));
    }

    @Test
    public void attachmentsAndLongTextGetTheirPhrasesAndTheSecondAddsOneSummary() throws Exception {
        logIn(SELECT_CHAT);
        // 110 characters, so "sender: text" passes 100 and is expected cut at 100.
        String longText = "0123456789".repeat(11);
        server.addMessage(12, "Анна", false, Host.encrypt("фото", "k7Qz"), "a.jpg");
        server.addMessage(12, "Анна", false, Host.encrypt("фото", "k7Qz"), "a.jpg", "b.jpg");
        server.addMessage(12, "Анна", false, Host.encrypt(longText, "k7Qz"));

        List<String> texts = new ArrayList<>();
        int summaries = 0;
        // Three message notifications plus a single group summary, told apart by
        // FLAG_GROUP_SUMMARY.
        for (Notification notification : Host.awaitNotifications(4)) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summaries++;
            } else {
                texts.add(text(notification));
            }
        }
        Collections.sort(texts);
        // Sorted so posting order does not matter: one attachment gets the singular phrase, two
        // the plural.
        assertEquals(Arrays.asList(("Анна: " + longText).substring(0, 100), "Прикреплены файлы", "Прикреплён файл"), texts);
        assertEquals(1, summaries);
    }

    @Test
    public void chatListIsAskedAgainUntilTheCookieIsThere() throws Exception {
        // A logged-in page without the session cookie makes the server be asked for the chat list
        // at least twice; once logIn sets the cookie, messages are notified.
        Host.pageFinished(app.get(), SELECT_CHAT, Host.LOCAL_STORAGE, "rgb(34, 40, 49)", "7");
        server.awaitAnswers("getListChats", 2);

        logIn(SELECT_CHAT);
        server.addMessage(15, "Олег", false, Host.encrypt("ответ", "p2Wn"));
        assertEquals("Олег: ответ", text(Host.awaitNotifications(1).get(0)));
    }

    /** A device's player: it takes the address of a remote sound, then cannot load it. */
    @Implements(MediaPlayer.class)
    public static class UnreachableSoundPlayer extends ShadowMediaPlayer {
        /**
         * The source last set through the String overload, which this player cannot load.
         */
        private DataSource remote;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            super.setDataSource(path);
            remote = getDataSource();
        }

        @Implementation
        @Override
        protected void prepare() {
            // Only that source fails; one set through another overload prepares normally.
            if (getDataSource().equals(remote)) {
                // The player goes to ERROR before throwing, as on a device.
                setState(State.ERROR);
                UnreachableSoundPlayer.<RuntimeException>fail(new IOException("404"));
            }
            super.prepare();
        }

        /** Throws the IOException that MediaPlayer.prepare declares and the shadow's prepare does not. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void fail(Exception e) throws E {
            // The cast to E is erased, so the checked IOException leaves a method that declares
            // only E, which the caller makes RuntimeException.
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = UnreachableSoundPlayer.class)
    public void bundledSoundPlaysWhenTheRemoteOneCannotBeLoadedAndEachOldPlayerIsReleased() throws Exception {
        // Synchronized, since players may be created off the test thread.
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a device, a call in the wrong state throws or leaves the player in ERROR.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });

        logIn(SELECT_CHAT);
        server.addMessage(12, "Анна", false, Host.encrypt("раз", "k7Qz"));
        server.addMessage(15, "Олег", false, Host.encrypt("два", "p2Wn"));
        assertEquals(2, Host.awaitNotifications(2).size());
        // Two notifications make three players: the first two end released and the last is still
        // playing.
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
    }
}
