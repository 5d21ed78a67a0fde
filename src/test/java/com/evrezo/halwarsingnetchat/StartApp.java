/*
 * Runs the app end to end: starts the chat server, creates the service, launches and logs in
 * MainActivity, waits for one message poll, then adds two messages and replays each notification's
 * tap.
 */
package com.evrezo.halwarsingnetchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=StartApp. Launches the app against the chat
 * API stand-in, logs in, posts two messages and prints the notifications that the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        chatapp.ChatApiServer server = Host.startServer();
        ServiceController<EvrezoNetChatService> service = Robolectric.buildService(EvrezoNetChatService.class).create();
        ActivityController<MainActivity> app = Host.launch(service, new Intent());
        Host.logIn(app.get(), "https://chat.netportal.example/selectChat");
        // Returns once one more getAllNewMessages request has been answered, or silently after 20
        // s, so the messages below are added after that poll.
        server.awaitAnswers("getAllNewMessages", 1);

        // addMessage reads the chat's stringId, name and icon, so chats 12 and 15 must already
        // exist on the server.
        server.addMessage(12, "Анна", false, Host.encrypt("Привет [emoji-smile], как дела?", "k7Qz"));
        server.addMessage(15, "Олег", false, Host.encrypt("Созвон в 15:00", "p2Wn"));
        for (Notification notification : Host.awaitNotifications(2)) {
            // Replays a tap by handing the activity the Intent inside the notification's
            // PendingIntent, so the printed URL is the one that tap loads.
            app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            System.out.println(notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " | tap opens "
                    + shadowOf(app.get().webView).getLastLoadedUrl());
        }
        service.destroy();
        server.stop();
    }
}
