/*
 * Hosts the Unity runtime on Android and relays player settings to the Unity object UnityListener,
 * keeping the player object only in mCudoObject. Most setters store the value in a field and send
 * a message with an empty payload; SetFOV and ShowUnityDebugMsg send their value as the message
 * string. On the first onResume, PlayerManager is asked to load a player, and that player can
 * later be handed back through SetCudoPlayer(Object), which also notifies Unity. GetContext
 * returns the activity itself for callers that need a Context.
 */
package co.kr.fensatra.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import co.kr.fensatra.manager.PlayerManager;

import com.unity3d.player.UnityPlayer;

public class VRPlayer extends UnityBaseActivity {
    public static final String TAG = "CudoVR";

    /**
     * Each constant carries an explicit int code (LIVE 0 to MAX 3), which GetValue returns and
     * GetPlayType passes on.
     */
    public enum PLAY_TYPE {
        LIVE(0),
        VOD(1),
        LOCAL(2),
        MAX(3),
        ;

        int value;

        PLAY_TYPE(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }
    }

    /**
     * Holds whatever SetCudoPlayer(Object) last received; GetCudoPlayer returns it.
     */
    protected Object mCudoObject = null;
    /**
     * Starts as MAX, so GetPlayType returns 3 until SetPlayType is called.
     */
    protected PLAY_TYPE mPlayType = PLAY_TYPE.MAX;
    protected UnityAndroidInterface mUnityAndroid = null;

    protected String debugLogPath;
    protected String drmLogPath;
    protected String certificationPath;

    /**
     * Starting values for the Unity-facing settings; each is replaced only by its setter, and that
     * setter also notifies Unity.
     */
    private float GazeTime = 1.0f;
    private float sensitivity = .05f;
    /**
     * Default key codes, replaced together by SetDirectionKey or one at a time by the
     * per-direction setters.
     */
    private int key_up = 237;
    private int key_down = 274;
    private int key_left = 276;
    private int key_right = 275;

    private boolean useHMD = false;
    private boolean useDefaultUI = true;
    private boolean checkUnityKey = false;
    private boolean useSwipe = true;
    private boolean useGyro = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Focus is requested once, at creation, after the base class has set itself up.
        requestAudioFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load the player only on the first resume
        if (!mLoadPlayer) {
            // The flag is set before loadPlayer runs, so if loadPlayer throws, later resumes will
            // not retry it.
            mLoadPlayer = true;
            Log.d(TAG, "resume loadPlayer");
            PlayerManager.getInstance().loadPlayer(0);
        }
    }

    //load library
    public boolean loadLibrary(String StrPath) {
        return loadLibraryStatic(StrPath);
    }

    protected static boolean loadLibraryStatic(final String StrPath) {
        try {
            // System.load needs an absolute file path; an UnsatisfiedLinkError or any Exception is
            // turned into false, while other Errors still propagate.
            System.load(StrPath);
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    void requestAudioFocus() {
        AudioManager audioManager;
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A null listener means no callback on later focus loss, and the result code is
            // ignored; if getSystemService returned null, the NullPointerException is caught and
            // printed.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Notify Unity that the player bridge is set
    public void SetCudoPlayerBridge() {
        Log.d(TAG, "SetCudoPlayerBridge");
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoplayerBridgeSet", "");
    }


    //Set Cudo Player
    public void SetCudoPlayer() {
        Log.d(TAG, "SetCudoPlayer");
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }

    public void SetCudoPlayer(Object _player) {
        Log.d(TAG, "SetCudoPlayer");
        // Any earlier object is dropped; only mCudoObject receives the new one before Unity is
        // told.
        if (mCudoObject != null) {
            mCudoObject = null;
        }
        mCudoObject = _player;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }

    //Get Cudo Player
    public Object GetCudoPlayer() {
        Log.d(TAG, "GetCudoPlayer");
        return mCudoObject;
    }

    //Init Unity Surface
    public void InitUnitySurface() {
        Log.d(TAG, "InitUnitySurface");
        UnityPlayer.UnitySendMessage("UnityListener", "InitUnitySurface_UnitySide", "");
    }

    //Reset Screen Material
    public void ResetScreenMaterial() {
        Log.d(TAG, "ResetScreenMaterial");
        UnityPlayer.UnitySendMessage("UnityListener", "ResetScreenMaterial", "");
    }

    public void useDefault3DUI(boolean bUse) {
        Log.d(TAG, "useDefault3DUI");
        // The flag is stored before the message is sent, so GetDefault3DUIState already returns
        // the new value when Unity is notified.
        useDefaultUI = bUse;
        UnityPlayer.UnitySendMessage("UnityListener", "UseDefault3DUI", "");
    }

    public boolean GetDefault3DUIState() {
        return useDefaultUI;
    }

    public void useHMD(boolean bUse) {
        Log.d(TAG, "useHMD");
        useHMD = bUse;
        UnityPlayer.UnitySendMessage("UnityListener", "UseHMD", "");
    }

    public boolean GetHMDState() {
        return useHMD;
    }

    public void SetPlayType(PLAY_TYPE iType) {
        mPlayType = iType;
    }

    public int GetPlayType() {
        // Throws NullPointerException if SetPlayType was given null.
        return mPlayType.GetValue();
    }

    public void InitSlider() {
        Log.d(TAG, "InitSlider");
        UnityPlayer.UnitySendMessage("UnityListener", "InitSliderBar", "");
    }

    public void SetDirectionKey(int up, int down, int left, int right) {
        Log.d(TAG, "SetDirectionKey");
        // All four keys are updated before a single SetDirectionKey message goes out.
        key_up = up;
        key_down = down;
        key_left = left;
        key_right = right;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDirectionKey", "");
    }

    public void SetUpKey(int value) {
        Log.d(TAG, "SetUpKey");
        key_up = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetUpKey", "");
    }

    public void SetDownKey(int value) {
        Log.d(TAG, "SetDownKey");
        key_down = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDownKey", "");
    }

    public void SetLeftKey(int value) {
        Log.d(TAG, "SetLeftKey");
        key_left = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetLeftKey", "");
    }

    public void SetRightKey(int value) {
        Log.d(TAG, "SetRightKey");
        key_right = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetRightKey", "");
    }

    private int GetUpKey() {
        return key_up;
    }

    private int GetDownKey() {
        return key_down;
    }

    private int GetLeftKey() {
        return key_left;
    }

    private int GetRightKey() {
        return key_right;
    }

    public void SetCheckUnityKeyCode(boolean bCheck) {
        Log.d(TAG, "SetCheckUnityKeyCode");
        checkUnityKey = bCheck;
        UnityPlayer.UnitySendMessage("UnityListener", "CheckKeyCode", "");
    }

    private boolean GetCheckUnityKeyCode() {
        return checkUnityKey;
    }

    /**
     * The method name is spelled as shown, but the message it sends is
     * SetCameraRotationSensitivity.
     */
    public void SetCameraRotaionSensitivity(float _sensitivity) {
        Log.d(TAG, "SetCameraRotaionSensitivity");
        sensitivity = _sensitivity;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCameraRotationSensitivity", "");
    }

    public float GetCameraRotationSensitivity() {
        return sensitivity;
    }

    public void SetDefaultUIGazeTime(float _gazeTime) {
        Log.d(TAG, "SetDefaultUIGazeTime");
        GazeTime = _gazeTime;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDefaultUIGazeTime", "");
    }

    public float GetDefaultUIGazeTime() {
        return GazeTime;
    }

    public float GetGazeTime() {
        // Returns the same field as GetDefaultUIGazeTime.
        return GazeTime;
    }

    public void RecenterCamera() {
        Log.d(TAG, "RecenterCamera");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterCamera", "");
    }

    public void SetUseSwipeRotation(boolean bSwipe) {
        Log.d(TAG, "SetUseSwipeRotation");
        useSwipe = bSwipe;
        UnityPlayer.UnitySendMessage("UnityListener", "UseSwipeRotation", "");
    }

    public boolean GetUseSwipeRotation() {
        return useSwipe;
    }

    public void SetUseGyroRotation(boolean bGyro) {
        Log.d(TAG, "SetUseGyroRotation");
        useGyro = bGyro;
        UnityPlayer.UnitySendMessage("UnityListener", "UseGyroRotation", "");
    }

    public boolean GetUseGyroRotation() {
        return useGyro;
    }

    public void SetFOV(float value) {
        Log.d(TAG, "SetFOV");
        // Float.toString turns 90f into "90.0", which becomes the message payload.
        String StrValue = Float.toString(value);
        Log.e(TAG, "FOV = " + StrValue);
        UnityPlayer.UnitySendMessage("UnityListener", "SetFOV", StrValue);
    }

    public void ShowUnityDebugMsg(boolean bShow) {
        Log.d(TAG, "ShowUnityDebugMsg");
        // The payload is "true" or "false".
        String StrValue = Boolean.toString(bShow);
        UnityPlayer.UnitySendMessage("UnityListener", "ShowUnityDebugMsg", StrValue);
    }

    public void RecenterHMD() {
        Log.d(TAG, "RecenterHMD");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterHMD", "");
    }

    public Context GetContext()
    {
        // The activity itself serves as the Context.
        return this;
    }

}
