/*
 * Checks MainActivity's start with no service bound: with the storage and camera permissions
 * granted it loads the chat list and creates the HalChat channel, and without them it asks for
 * them and builds only after the answer.
 */
package com.evrezo.halwarsingnetchat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SELECT_CHAT = "https://chat.netportal.example/selectChat";

    @Test
    public void launchWithPermissionsLoadsChatListAndCreatesChannel() {
        // Granted beforehand, so setup builds the web view without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(SELECT_CHAT, shadowOf(activity.webView).getLastLoadedUrl());
        // "HalChat" is the channel the service's foreground notification is built on.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("HalChat"));
    }

    @Test
    public void launchWithoutPermissionsRequestsThemAndBuildsOnGrant() {
        // The device rotates while the prompt is shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The recreated activity asks again with request code 0, read, write and camera in this
        // order.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA}, request.requestedPermissions);
        // No web view exists until the permissions are granted.
        assertNull(activity.webView);

        // With all three granted, the activity builds the web view and loads the chat list.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(SELECT_CHAT, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
