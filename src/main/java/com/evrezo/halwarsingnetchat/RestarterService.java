package com.evrezo.halwarsingnetchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Brings the chat service back in the foreground when the activity closes ("restartservice", with
 * the chat keys as "chatsp"), and stops it when the activity is back ("stop").
 */
public class RestarterService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, EvrezoNetChatService.class);
        if ("restartservice".equals(intent.getAction())) {
            // The extra is put even when it is null, so the service's hasExtra check still takes
            // the foreground path.
            serviceIntent.putExtra("chatsp", intent.getStringExtra("chatsp"));
            // The app may be in the background here; the service must call startForeground, which
            // it does on the "chatsp" path.
            ContextCompat.startForegroundService(context, serviceIntent);
        } else if ("stop".equals(intent.getAction())) {
            // Any other action is ignored.
            context.stopService(serviceIntent);
        }
    }
}
