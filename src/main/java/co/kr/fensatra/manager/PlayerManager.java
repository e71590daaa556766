/*
 * Singleton that asks Unity to load a player by sending the int mode, as a decimal string, to the
 * PlayerController object's LoadPlayer method.
 */
package co.kr.fensatra.manager;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PlayerManager {
    private final static PlayerManager instance = new PlayerManager();

    public static PlayerManager getInstance() {
        return instance;
    }

    public void loadPlayer(int mode) {
        Log.d("kky", " : loadPlayer");
        String type = String.valueOf(mode);
        // Unity messages carry a single string, so the mode is converted first; mode 0 is sent as
        // "0".
        UnityPlayer.UnitySendMessage("PlayerController", "LoadPlayer", type);
    }
}
