package com.evrezo.halwarsingnetchat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs EvrezoNetChat: bound to MainActivity, which hands it its callbacks, or in the foreground
 * with the chat keys that RestarterService passes on once the activity is gone.
 */
public class EvrezoNetChatService extends Service {
    /**
     * Hands out this very instance, so a bound MainActivity can call setCallbacks on it directly.
     */
    private final IBinder binder = new LocalBinder();
    private EvrezoNetChat evrezoNetChat;

    public class LocalBinder extends Binder {
        public EvrezoNetChatService getService() {
            return EvrezoNetChatService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once per service instance; setCallbacks and onStartCommand both write into it, so
        // it must exist before either runs.
        evrezoNetChat = new EvrezoNetChat(this);
    }

    /**
     * Replaces any callbacks set before, including those of the foreground path.
     */
    public void setCallbacks(ServiceCallbacks serviceCallbacks) {
        evrezoNetChat.serviceCallbacks = serviceCallbacks;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("chatsp")) {
            // Id 22 is the one that NotificationID never hands out.
            startForeground(22, new NotificationCompat.Builder(this, "HalChat")
                    .setSmallIcon(R.drawable.halchatlogotip)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
            JSONObject chatsp = null;
            try {
                String text = intent.getStringExtra("chatsp");
                // The text "null" means there are no keys, and so does text that fails to parse;
                // either way getChatsp returns null and the service still starts.
                if (!"null".equals(text)) {
                    chatsp = new JSONObject(text);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject keys = chatsp;
            evrezoNetChat.serviceCallbacks = new ServiceCallbacks() {
                @Override
                public JSONObject getChatsp() {
                    return keys;
                }

                @Override
                public String getOpenedChatId() {
                    // With no activity, no chat counts as open.
                    return null;
                }
            };
            evrezoNetChat.start(true);
        } else if (evrezoNetChat.serviceCallbacks != null) {
            // The system's own first call comes before the activity binds and finds no callbacks.
            evrezoNetChat.start(false);
        }
        // With START_STICKY the system recreates a killed service and may call this with a null
        // intent, which takes the bound branch.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the chat before the service is torn down, so nothing keeps running for a dead
        // service.
        evrezoNetChat.stop();
        super.onDestroy();
    }
}
