/*
 * Polls a chat service in the background and turns new incoming messages into Android
 * notifications. start launches one thread that first requests the chat list until the server
 * answers with errorCode 0, which records the last message uid of each chat. It then posts those
 * uids every three seconds to ask for newer messages. A new message is notified only if it is
 * outside the chat open in the foreground app, has isFrom false, and belongs to a chat whose key
 * the ServiceCallbacks supply; it is then hex-decoded, decrypted with HalEncryption, has its emoji
 * codes replaced, and is shown with the chat's cached icon, a vibration and a sound. The volatile
 * isRun flag, set by start and cleared by stop, is checked after each poll and after each error to
 * end the thread.
 */
package com.evrezo.halwarsingnetchat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallbacks itself so that stop can put this object in place of the caller's
 * callbacks, whose getChatsp returns an empty object and whose getOpenedChatId returns an empty
 * string.
 */
public class EvrezoNetChat implements ServiceCallbacks {
    /**
     * Volatile because the polling thread reads it while stop writes it from another thread.
     */
    private volatile boolean isRun;
    /**
     * Supplies the per-chat decryption keys and the id of the chat currently open. If it is still
     * null when the thread reaches its second phase, the NullPointerException is caught at the end
     * of the thread's body and the thread ends without notifying.
     */
    public ServiceCallbacks serviceCallbacks;
    /**
     * Used only on the polling thread, where it is built once and then rebuilt for each notified
     * message.
     */
    private MediaPlayer receive_message_media_player;

    /**
     * File name appended to the files URL to fetch the ringtone; overwritten by the
     * receive_message_sound of every message that is notified.
     */
    private String receive_message_sound = "iflVRTuorf2mOTX8Qac2LU63p9XSASDgIXAM3Sv9vfdxninCP5Yv9Yvb8aiXLIJpZLZoYRK1ifBhCrzLQoRArYCLf6vtIJCKBRqr";

    private final Context context;
    private final NotificationManager notificationManager;
    private final Vibrator vibrator;

    /**
     * Caches chat icons by icon file name, so each name is downloaded once and reused for later
     * notifications.
     */
    private final Map<String, Bitmap> icons_chats = new HashMap<>();

    private static final HalEncryption halEncryption = new HalEncryption();

    /**
     * Maps the name inside an [emoji-name] code to its character; a name not listed here leaves
     * the code in the text unchanged.
     */
    public static final Map<String, String> emojis = new HashMap<String, String>() {{
        put("smile", "\uD83D\uDE42");
        put("sad", "\uD83D\uDE41");
        put("grinning", "\uD83D\uDE00");
        put("grinning_big_eyes", "\uD83D\uDE03");
        put("grinning_smiling_eyes", "\uD83D\uDE04");
        put("grinning_squinting", "\uD83D\uDE06");
        put("grinning_with_sweat", "\uD83D\uDE05");
        put("rolling_on_the_floor_laughing", "\uD83E\uDD23");
        put("upside-down-smile", "\uD83D\uDE43");
        put("cringe", "\uD83D\uDE11");
    }};

    /**
     * Only fetches the system services; nothing runs until start is called.
     */
    public EvrezoNetChat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.context = context;
    }

    /**
     * doSideTg picks the intent a notification tap opens: MainActivity directly when false, the
     * package's launch intent when true.
     */
    public void start(boolean doSideTg) {
        // A second call while the thread is running returns here, so at most one polling thread is
        // started per running period.
        if (isRun) {
            return;
        }
        isRun = true;

        PackageManager packageManager = this.context.getPackageManager();

        new Thread(() -> {
            // Matches a bracketed run with no closing bracket inside, such as "[emoji-sad]" in "hi
            // [emoji-sad]".
            Pattern pattern = Pattern.compile("(\\[[^]]+\\])", Pattern.MULTILINE);

            receive_message_media_player = new MediaPlayer();
            // The ring stream is used so the message sound follows the ringer volume.
            receive_message_media_player.setAudioStreamType(AudioManager.STREAM_RING);

            // The remote sound is tried first, with the bundled raw resource as the fallback on
            // IOException. The failed player is reset first, as a source can be set only when idle.
            try {
                receive_message_media_player.setDataSource("https://files.chatapp.example/file/" + receive_message_sound);
                receive_message_media_player.prepare();
            } catch (IOException e) {
                receive_message_media_player.reset();
                AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(R.raw.receive_message);
                try {
                    receive_message_media_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    receive_message_media_player.prepare();
                    afd.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

            // Maps each chat uid, as a string, to the uid of the newest message already seen in
            // it; a chat with no last message starts at 0.
            JSONObject last_uids;

            // First phase: retries every three seconds until the chat list arrives, so polling
            // never starts without a baseline of uids.
            while (true) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) (new URL("https://api.chatapp.example/api?req=getListChats").openConnection());
                    // Sends the WebView's cookies for the site, so the request carries the same
                    // login session as the web page.
                    con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://chatapp.example"));
                    con.setRequestMethod("GET");
                    con.setDoOutput(true);
                    // Both connect and read timeouts are 30 seconds.
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    con.connect();

                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String output;
                    StringBuilder response = new StringBuilder();
                    // Reads the whole body line by line, and the JSON is parsed only after the
                    // stream is drained.
                    while ((output = br.readLine()) != null)
                        response.append(output).append("\n");
                    br.close();

                    JSONObject answer = new JSONObject(response.toString());
                    // Rebuilt from scratch on every attempt, so a partly filled map from an
                    // earlier failed attempt is discarded.
                    last_uids = new JSONObject();

                    if (answer.getInt("errorCode") == 0) {
                        JSONArray chats = answer.getJSONArray("chats");
                        for (int i = 0; i < chats.length(); ++i) {
                            JSONObject jsonObject = chats.getJSONObject(i);
                            // Example: a chat {"uid":7,"lastMessage":{"uid":42}} becomes "7":42,
                            // and one with a null lastMessage becomes "7":0.
                            last_uids.put(String.valueOf(jsonObject.getInt("uid")), jsonObject.isNull("lastMessage") ? 0 : jsonObject.getJSONObject("lastMessage").getInt("uid"));
                        }
                        // Leaves the retry loop only on errorCode 0; any other code falls through
                        // to the stop check and the pause.
                        break;
                    }

                    if (!isRun) return;
                    Thread.sleep(3000);
                } catch (InterruptedException | IOException | JSONException e) {
                    // Network, parse and interrupt errors are only logged; the loop keeps retrying
                    // unless isRun has been cleared.
                    System.out.println("ERROR: " + e.getMessage());
                    if (!isRun) return;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            JSONObject chatsp;

            try {
                // Second phase: the chat keys, keyed by chat uid string, are read from the
                // callbacks and refreshed whenever the open chat changes.
                chatsp = this.serviceCallbacks.getChatsp();
                String lastOpenedChatId, openedChatId;
                lastOpenedChatId = openedChatId = null;

                while (true) {
                    try {
                        // While no keys are available, the thread only waits three seconds and
                        // asks again, without polling the server.
                        if (chatsp == null) {
                            Thread.sleep(3000);
                            chatsp = this.serviceCallbacks.getChatsp();
                        }
                        else {
                            openedChatId = this.serviceCallbacks.getOpenedChatId();
                            // When the app is not in the foreground, no chat counts as open, so
                            // messages of the chat last viewed are notified too.
                            if (!isAppOnForeground(this.context)) {
                                lastOpenedChatId = null;
                                openedChatId = null;
                            }
                            if (openedChatId != null) {
                                // A change of open chat reloads the keys, which lets a chat opened
                                // for the first time get its key; staying in the same chat skips
                                // the reload.
                                if (!openedChatId.equals(lastOpenedChatId)) {
                                    chatsp = this.serviceCallbacks.getChatsp();
                                }
                                lastOpenedChatId = openedChatId;
                            }
                            HttpsURLConnection con = (HttpsURLConnection) (new URL("https://api.chatapp.example/api?req=getAllNewMessages").openConnection());
                            con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://chatapp.example"));
                            con.setDoOutput(true);

                            // The current uid map is sent as form data, e.g. chats={"7":42}, so
                            // the server can return only messages newer than these.
                            String message = "chats=" + last_uids;

                            con.setRequestProperty("Context-Length", Integer.toString(message.length()));
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                            con.setConnectTimeout(30000);
                            con.setReadTimeout(30000);
                            OutputStream os = con.getOutputStream();
                            OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                            writer.write(message);
                            writer.flush();
                            writer.close();
                            os.close();

                            con.connect();

                            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            String output;
                            StringBuilder response = new StringBuilder();
                            while ((output = br.readLine()) != null)
                                response.append(output).append("\n");
                            br.close();

                            JSONObject answer = new JSONObject(response.toString());
                            // Any errorCode other than 0 leaves last_uids unchanged, and the same
                            // uids are sent again on the next poll.
                            if (answer.getInt("errorCode") == 0) {
                                JSONArray messages = answer.getJSONArray("messages");
                                for (int i = 0; i < messages.length(); ++i) {
                                    JSONObject jsonObject = messages.getJSONObject(i);
                                    String chatStrId = jsonObject.getString("chatId");
                                    int chatId = jsonObject.getInt("chatUID");
                                    // Only messages newer than the stored uid for their chat are
                                    // handled; older or repeated ones are ignored.
                                    if (jsonObject.getInt("uid") > last_uids.getInt(String.valueOf(chatId))) {
                                        // A message in the chat the user is viewing only advances
                                        // that chat's uid and gets no notification.
                                        if (jsonObject.getString("chatStringId").equals(openedChatId)) {
                                            last_uids.put(String.valueOf(chatId), jsonObject.getInt("uid"));
                                            continue;
                                        }
                                        // Messages with isFrom true get no notification, but their
                                        // uid is still recorded below.
                                        if (!jsonObject.getBoolean("isFrom")) {
                                            // Without a key for this chat nothing is decrypted or
                                            // shown; the uid is still advanced.
                                            if (chatsp.has(String.valueOf(chatId))) {
                                                JSONArray attachments = jsonObject.getJSONArray("attachments");

                                                // The message arrives as a hex string of encrypted bytes
                                                String text = jsonObject.getString("message");
                                                // Each two hex digits form one byte, so "0aff"
                                                // becomes the two bytes 10 and -1.
                                                byte[] data = new byte[text.length() / 2];
                                                int hexIndex = 0;
                                                int k = 0;
                                                while (hexIndex < text.length()) {
                                                    data[k] = (byte) Integer.parseInt(text.substring(hexIndex, hexIndex + 2), 16);
                                                    k++;
                                                    hexIndex += 2;
                                                }
                                                // The chat's key string from chatsp is passed with
                                                // the constant 10 to decodeByHash, and the resulting
                                                // bytes are read as UTF-8.
                                                String decryptedText = new String(halEncryption.decodeByHash(data, chatsp.getString(String.valueOf(chatId)), 10), StandardCharsets.UTF_8);

                                                Intent notificationIntent;
                                                if (!doSideTg) notificationIntent = new Intent(context, MainActivity.class);
                                                else notificationIntent = packageManager.getLaunchIntentForPackage("com.evrezo.halwarsingnetchat");
                                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                                notificationIntent.putExtra("req", "openChat");
                                                notificationIntent.putExtra("id", chatStrId);
                                                // Replace [emoji-name] codes with their characters
                                                StringBuffer result = new StringBuffer();
                                                Matcher matcher = pattern.matcher(decryptedText);
                                                while (true) {
                                                    if (!matcher.find()) {
                                                        matcher.appendTail(result);
                                                        break;
                                                    }
                                                    String[] emojiParts = Objects.requireNonNull(matcher.group(1)).split("\\[emoji-");
                                                    // A bracketed run without the "[emoji-" prefix, such
                                                    // as "[note]", is skipped; the next
                                                    // appendReplacement or appendTail copies it
                                                    // unchanged.
                                                    if (emojiParts.length < 2) continue;
                                                    // For "[emoji-smile]" the split gives "smile]", and
                                                    // cutting at "]" leaves "smile" as the key.
                                                    String emoji_code = emojiParts[1].split("]")[0];
                                                    String emojiString = emojis.get(emoji_code);
                                                    // An unknown name gets no replacement, so the code
                                                    // stays in the output when the following text is
                                                    // appended.
                                                    if (emojiString != null) {
                                                        matcher.appendReplacement(result, emojiString);
                                                    }
                                                }

                                                // The sender's nickname is prefixed, e.g. "Ann:
                                                // hello".
                                                String senderAndText = jsonObject.getString("fromNickname") + ": " + result;
                                                String name = jsonObject.getString("nameChat");
                                                String icon_name = jsonObject.getString("icon");
                                                // The icon is fetched only on the first message that
                                                // uses this name. Whatever
                                                // BitmapFactory.decodeStream returns is stored,
                                                // including null when the data cannot be decoded, in
                                                // which case the notification has no large icon.
                                                if (!icons_chats.containsKey(icon_name)) {
                                                    HttpsURLConnection con2 = (HttpsURLConnection) (new URL("https://files.chatapp.example/file/" + icon_name).openConnection());
                                                    con2.setDoInput(true);
                                                    con2.setConnectTimeout(30000);
                                                    con2.connect();
                                                    InputStream input = con2.getInputStream();
                                                    icons_chats.put(icon_name, BitmapFactory.decodeStream(input));
                                                    input.close();
                                                }

                                                // Each message carries a sound name, so the previous
                                                // player is released and a new one built from it. If
                                                // the remote file cannot be loaded, the player is
                                                // reset and the bundled raw sound is used instead.
                                                try {
                                                    receive_message_sound = jsonObject.getString("receive_message_sound");
                                                    receive_message_media_player.release();
                                                    receive_message_media_player = new MediaPlayer();
                                                    receive_message_media_player.setAudioStreamType(AudioManager.STREAM_RING);
                                                    receive_message_media_player.setDataSource("https://files.chatapp.example/file/" + receive_message_sound);
                                                    receive_message_media_player.prepare();
                                                } catch (IOException e) {
                                                    receive_message_media_player.reset();
                                                    AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(R.raw.receive_message);
                                                    try {
                                                        receive_message_media_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                                        receive_message_media_player.prepare();
                                                        afd.close();
                                                    } catch (IOException ioException) {
                                                        ioException.printStackTrace();
                                                    }
                                                }

                                                // The intents differ only in extras, so the chat's
                                                // uid as request code gives each chat its own
                                                // PendingIntent, and a tap opens that chat.
                                                // FLAG_IMMUTABLE exists only from API 23.
                                                PendingIntent pi = PendingIntent.getActivity(this.context, chatId, notificationIntent,
                                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                                // The text shows at most the first 100 characters of
                                                // the sender and message; with attachments, it is a
                                                // fixed phrase, singular for one file and plural for
                                                // more. The notification itself is silent with no
                                                // sound, because the vibration and the media player
                                                // provide the alert.
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "HalChat")
                                                        .setSmallIcon(attachments.length() == 0 ? R.drawable.halchatlogotip : R.drawable.ic_baseline_attach_file_24)
                                                        .setContentTitle(name)
                                                        .setContentText(
                                                                attachments.length() == 0 ?
                                                                senderAndText.substring(0, Math.min(senderAndText.length(), 100)) :
                                                                attachments.length() == 1 ?
                                                                        "Прикреплён файл" :
                                                                            "Прикреплены файлы"
                                                        )
                                                        .setAutoCancel(true)
                                                        .setContentIntent(pi)
                                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                                        .setSilent(true)
                                                        .setSound(null)
                                                        .setGroup(String.valueOf(chatId))
                                                        .setLargeIcon(icons_chats.get(icon_name));

                                                // Vibrates for 300 milliseconds and plays the
                                                // prepared sound before posting the notification.
                                                vibrator.vibrate(300);
                                                receive_message_media_player.start();
                                                notificationManager.notify(NotificationID.getID(), builder.build());

                                                // The group counts read active notifications through
                                                // NotificationManager.getActiveNotifications, which
                                                // exists only from API 23.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                {
                                                    // The count includes the notification just posted,
                                                    // so a value of 2 means the chat's second
                                                    // notification is showing; a summary is added then,
                                                    // and only if none tagged "summary" exists yet.
                                                    if (getCountNotificationsByGroup(String.valueOf(chatId)) == 2 && getCountSummaryNotificationsByGroup(String.valueOf(chatId)) == 0) {
                                                        Notification summaryNotification =
                                                                new NotificationCompat.Builder(this.context, "HalChat")
                                                                        .setContentTitle(name)
                                                                        .setSmallIcon(R.drawable.halchatlogotip)
                                                                        .setGroup(String.valueOf(chatId))
                                                                        .setGroupSummary(true)
                                                                        .setLargeIcon(icons_chats.get(icon_name))
                                                                        .build();
                                                        // The "summary" tag is what
                                                        // getCountSummaryNotificationsByGroup looks for, so
                                                        // a later message in the same chat does not add a
                                                        // second summary.
                                                        notificationManager.notify("summary", NotificationID.getID(), summaryNotification);
                                                    }
                                                }

                                            }
                                            last_uids.put(String.valueOf(chatId), jsonObject.getInt("uid"));
                                        }
                                        last_uids.put(String.valueOf(chatId), jsonObject.getInt("uid"));
                                    }
                                }
                            }
                            // The stop flag is checked once per poll, so after stop the thread
                            // finishes the current request before it returns.
                            if (!isRun) return;
                            Thread.sleep(3000);
                        }
                    } catch (InterruptedException | IOException | JSONException e) {
                        System.out.println("ERROR: " + e.getMessage());
                        if (!isRun) return;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (NullPointerException ignored) { }

        }).start();
    }

    /**
     * Swaps in this object's callbacks before clearing the flag. A thread still mid-iteration
     * therefore gets an empty key set and an empty open chat id instead of calling the caller's
     * object.
     */
    public void stop() {
        this.serviceCallbacks = this;
        this.isRun = false;
    }

    /**
     * Returns true only when a running process named after this package has foreground importance;
     * a null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts every active notification in the group, including any summary notification for that
     * group.
     */
    private int getCountNotificationsByGroup(String groupKey) {
        StatusBarNotification[] sbNotifications = notificationManager.getActiveNotifications();
        int ret = 0;
        for (StatusBarNotification sbNotification : sbNotifications) {
            final String group = sbNotification.getNotification().getGroup();
            // Calling equals on groupKey handles notifications that have no group, whose getGroup
            // is null.
            if (groupKey.equals(group)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Counts only active notifications in the group whose tag is "summary", the tag used when a
     * summary is posted.
     */
    private int getCountSummaryNotificationsByGroup(String groupKey) {
        StatusBarNotification[] sbNotifications = notificationManager.getActiveNotifications();
        int ret = 0;
        for (StatusBarNotification sbNotification : sbNotifications) {
            final String group = sbNotification.getNotification().getGroup();
            final String tag = sbNotification.getTag();
            if (groupKey.equals(group) && "summary".equals(tag)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Used after stop replaces the callbacks: an empty object has no chat keys, so no message
     * passes the key check.
     */
    @Override
    public JSONObject getChatsp() {
        return new JSONObject();
    }

    /**
     * An empty string is not null, so the open-chat block still runs, but it matches no
     * chatStringId unless a chat's string id is itself empty.
     */
    @Override
    public String getOpenedChatId() {
        return "";
    }
}
