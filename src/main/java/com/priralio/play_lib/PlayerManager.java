/*
 * Uses a single eagerly built instance. loadPlayer logs the index, then sends it as a decimal
 * string to LoadPlayer on the Unity object PlayerController.
 */
package com.priralio.play_lib;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PlayerManager {
    private static final PlayerManager instance = new PlayerManager();

    public static PlayerManager getInstance() {
        return instance;
    }

    public void loadPlayer(int index) {
        Log.d("kky", " : LoadPlayer : " +index);
        UnityPlayer.UnitySendMessage("PlayerController", "LoadPlayer", String.valueOf(index));
    }
}
