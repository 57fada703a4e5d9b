// Stand-in for the Getui push SDK's PushManager (a push service, not served): initialize gives this device its
// client id once, a random one kept in the app's SharedPreferences; getClientid returns it, null before initialize.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String id = preferences.getString("clientid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientid", id).apply();
        }
        clientId = id;
    }

    public String getClientid(Context context) {
        return clientId;
    }
}
