// Stand-in for Unity Ads' player metadata: the values are kept in the app's preferences on commit.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

public class PlayerMetaData {
    private final Context context;
    private String serverId;

    public PlayerMetaData(Context context) {
        this.context = context;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void commit() {
        context.getSharedPreferences("unityads_player", Context.MODE_PRIVATE).edit().putString("server_id", serverId).apply();
        Log.i("UnityAds", "player metadata: server id " + serverId);
    }
}
