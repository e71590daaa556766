/*
 * Hosts a Unity player as an Android activity and passes settings between Java and Unity.
 * CreateUnityPlayer makes the UnityPlayer the content view. After that, the lifecycle, memory,
 * configuration, focus, key and motion callbacks are forwarded to it, and most of them are skipped
 * while it is null. Each setter stores its value in a field, logs, and sends UnitySendMessage to
 * the UnityListener object, usually with an empty argument, while the getters return the stored
 * field. Methods that use mCudoUnityBridge need it to be non-null. On the first onResume the
 * activity asks PlayerManager to load a player in mode 0.
 */
package co.kr.fensatra.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;

import co.kr.fensatra.manager.PlayerManager;

import com.priralio.cudounitywrapper.CudoUnityBridge;
import com.unity3d.player.UnityPlayer;

import cudo.player;

/**
 * Because each setting is written to a Java field before Unity is messaged, a getter returns the
 * last value set, or the field default, whatever Unity did with the message.
 */
public class UnityBaseActivity extends Activity {
    public final static String TAG = "kky";

    /**
     * Each constant's value equals its ordinal. MAX is the initial mPlayType, so GetPlayType
     * returns 3 until SetPlayType is called.
     */
    protected enum PLAY_TYPE {
        LIVE(0),
        VOD(1),
        LOCAL(2),
        MAX(3);

        int value = 0;

        PLAY_TYPE(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }
    }

    /**
     * MAX (6) is the initial mScreenType, so GetScreenType returns 6 until SetScreenType or
     * setScreenTypeTopdown runs.
     */
    public enum SCREEN_TYPE {
        NORMAL(0),
        LEFTRIGHT_PLANE(1),
        TOPDOWN_PLANE(2),
        PANORAMA(3),
        LEFTRIGHT(4),
        TOPDOWN(5),
        MAX(6);

        public int value = 0;

        SCREEN_TYPE(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }
    }

    /**
     * Null until CreateUnityPlayer runs. The forwarders below that check it return false or only
     * run the base behaviour before then.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Holds the last player passed to SetCudoPlayer(player).
     */
    protected Object mCudoObject;
    private Context mContext = null;
    /**
     * Not assigned in this class. setUnityTextureUpdate, updateTextureUnityActivity and
     * SetCudoPlayer(player) dereference it directly, so it must be set before they are called,
     * while releaseSurface and destroyMovieTexture do nothing when it is null.
     */
    protected CudoUnityBridge mCudoUnityBridge = null;
    protected UnityAndroidInterface mUnityAndroid = null;

    protected PLAY_TYPE mPlayType = PLAY_TYPE.MAX;
    protected SCREEN_TYPE mScreenType = SCREEN_TYPE.MAX;
    protected String drmLogPath;
    protected String debugLogPath;
    protected String certificationPath;

    private LinearLayout mUnityLayout;
    /**
     * Defaults reported by the getters until the matching setter runs; a new activity returns 1.0
     * from GetDefaultUIGazeTime and 0.05 from GetCameraRotationSensitivity.
     */
    private float GazeTime = 1.0f;
    private float sensitivity = 0.05f;
    /**
     * Default direction key codes, replaced one at a time by SetUpKey and the related setters, or
     * all together by SetDirectionKey.
     */
    private int key_up = 273;
    private int key_down = 274;
    private int key_left = 276;
    private int key_right = 275;
    private boolean useHMD = false;
    private boolean useDefaultUI = true;
    private boolean checkUnityKey = false;
    private boolean useSwipe = true;
    private boolean useGyro = true;

    /**
     * Set on the first onResume, so the LoadPlayer message goes out once per activity instance
     * rather than on every resume.
     */
    boolean mLoadPlayer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before any content view is set. Calling it here puts it
        // ahead of the setContentView in CreateUnityPlayer.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Set Audio Focus
        requestAudioFocus();
    }
    /**
     * Requests permanent focus on the music stream with no listener, so focus changes are never
     * reported back, and the granted or denied result is ignored. Any exception is printed and
     * swallowed so that onCreate still completes.
     */
    void requestAudioFocus(){
        try {
            //Audio Focus
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            am.requestAudioFocus(null,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    //--------------------------unity-------------------------------------

    public void setScreenTypeTopdown() {
        mScreenType = SCREEN_TYPE.TOPDOWN;
    }

    /**
     * Passes the flag straight to the bridge; mCudoUnityBridge must already be set.
     */
    public void setUnityTextureUpdate(boolean update) {
        mCudoUnityBridge.updateSet(update);
    }

    /**
     * Returns the int reported by the bridge's UpdateVideoTexture unchanged.
     */
    public int updateTextureUnityActivity() {
        return mCudoUnityBridge.UpdateVideoTexture();
    }

    /**
     * This method and destroyMovieTexture both end in releaseCudo, and both do nothing when no
     * bridge is set.
     */
    public void releaseSurface() {
        if (mCudoUnityBridge != null) {
            mCudoUnityBridge.releaseCudo();
        }
    }

    //==============================================
    // Unity surface
    //==============================================
    public void destroyMovieTexture() {
        if (mCudoUnityBridge != null) {
            mCudoUnityBridge.releaseCudo();
        }
    }


    /**
     * Builds the Unity view on the given wrapper and makes it the whole content view. requestFocus
     * lets it receive key events at once.
     */
    public void CreateUnityPlayer(ContextWrapper wrapper) {
        mUnityPlayer = new UnityPlayer(wrapper);
        this.setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    public void SetUnityAndroidInterface(UnityAndroidInterface _UnityAndroidInterface){
        this.mUnityAndroid = _UnityAndroidInterface;
    }
    /**
     * UnitySendMessage takes a target object name, a method name and one string. Most calls in
     * this class send an empty string and keep the value only in a Java field.
     */
    public void ResetScreenMaterial() {
        Log.d(TAG, " : ResetScreenMaterial");
        UnityPlayer.UnitySendMessage("UnityListener", "ResetScreenMaterial", "");
    }

    // Setup Arguments
    public void useDefault3DUI(boolean use) {
        Log.d(TAG, " : useDefault3DUI");
        // The field is written before the message is sent, so GetDefault3DUIState reflects the new
        // value as soon as this returns.
        useDefaultUI = use;
        UnityPlayer.UnitySendMessage("UnityListener", "UseDefault3DUI", "");
    }

    public boolean GetDefault3DUIState() {
        return useDefaultUI;
    }

    public void useHMD(boolean use) {
        Log.d(TAG, " : useHMD");
        useHMD = use;
        UnityPlayer.UnitySendMessage("UnityListener", "UseHMD", "");
    }

    public void SetCudoPlayer() {
        Log.d(TAG, " : SetCudoPlayer");
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }
    /**
     * Stores the player both in the bridge and in mCudoObject, then sends the same SetCudoPlayer
     * message as the no-argument overload. mCudoUnityBridge must be non-null.
     */
    public void SetCudoPlayer(player _player) {
        Log.d(TAG, " : SetCudoPlayer _player");
        mCudoUnityBridge.mPlayer = _player;
        if(mCudoObject != null){
            mCudoObject = null;
        }
        mCudoObject = _player;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }

    public boolean GetHMDState() {
        return useHMD;
    }

    public void SetPlayType(PLAY_TYPE _type) {
        mPlayType = _type;
    }

    /**
     * Returns the int code of the stored type; after SetPlayType(PLAY_TYPE.VOD) it returns 1.
     */
    public int GetPlayType() {
        return mPlayType.GetValue();
    }

    public void SetScreenType(SCREEN_TYPE _type) {

        mScreenType = _type;
    }

    /**
     * Returns 5 after setScreenTypeTopdown, and 6 before any screen type is set.
     */
    public int GetScreenType() {
        return mScreenType.GetValue();
    }

    public void InitSlider() {
        Log.d(TAG, " : InitSlider");
        UnityPlayer.UnitySendMessage("UnityListener", "InitSliderBar", "");
    }

    //Button Key Setting
    public void SetDirectionKey(int key_up, int key_down, int key_left, int key_right) {
        Log.d(TAG, " : SetDirectionKey");
        this.key_up = key_up;
        this.key_down = key_down;
        this.key_left = key_left;
        this.key_right = key_right;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDirectionKey", "");
    }

    public void SetUpKey(int key) {
        Log.d(TAG, " : SetUpKey");
        key_up = key;
        UnityPlayer.UnitySendMessage("UnityListener", "SetUpKey", "");
    }

    public void SetDownKey(int key) {
        Log.d(TAG, " : SetDownKey");
        key_down = key;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDownKey", "");
    }

    public void SetLeftKey(int key) {
        Log.d(TAG, " : SetLeftKey");
        key_left = key;
        UnityPlayer.UnitySendMessage("UnityListener", "SetLeftKey", "");
    }

    public void SetRightKey(int key) {
        Log.d(TAG, " : SetRightKey");
        key_right = key;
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

    // Player Function
    public void SetCheckUnityKeyCode(boolean use) {
        Log.d(TAG, " : SetCheckUnityKeyCode");
        checkUnityKey = use;
        UnityPlayer.UnitySendMessage("UnityListener", "CheckKeyCode", "");
    }

    private boolean GetCheckUnityKeyCode() {
        return checkUnityKey;
    }

    /**
     * No range check is applied, so any float, including zero or a negative value, is stored and
     * later reported by the getter.
     */
    public void SetCameraRotaionSensitivity(float sensi) {
        Log.d(TAG, " : SetCameraRotaionSensitivity");
        sensitivity = sensi;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCameraRotationSensitivity", "");
    }

    public float GetCameraRotationSensitivity() {
        return sensitivity;
    }

    public void SetDefaultUIGazeTime(float time) {
        Log.d(TAG, " : SetDefaultUIGazeTime");
        GazeTime = time;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDefaultUIGazeTime", "");
    }

    public float GetDefaultUIGazeTime() {
        return GazeTime;
    }

    /**
     * Returns the same GazeTime field as GetDefaultUIGazeTime.
     */
    public float GetGazeTime() {
        return GazeTime;
    }

    public void RecenterCamera() {
        Log.d(TAG, " : RecenterCamera");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterCamera", "");
    }

    public void SetUseSwipeRotation(boolean use) {
        Log.d(TAG, " : SetUseSwipeRotation");
        useSwipe = use;
        UnityPlayer.UnitySendMessage("UnityListener", "UseSwipeRotation", "");
    }

    public boolean GetUseSwipeRotation() {
        return useSwipe;
    }

    public void SetUseGyroRotation(boolean use) {
        Log.d(TAG, " : SetUseGyroRotation");
        useGyro = use;
        UnityPlayer.UnitySendMessage("UnityListener", "UseGyroRotation", "");
    }

    public boolean GetUseGyroRotation() {
        return useGyro;
    }

    /**
     * Unlike most setters, nothing is stored here. The value travels in the message as
     * Float.toString text, so 90f is sent as "90.0", and it is logged at error level.
     */
    public void SetFOV(float param) {
        String fov = Float.toString(param);
        Log.e(TAG, "FOV = " + fov);
        UnityPlayer.UnitySendMessage("UnityListener", "SetFOV", fov);
    }

    /**
     * The argument is sent as "true" or "false".
     */
    public void ShowUnityDebugMsg(boolean show) {
        Log.d(TAG, " : ShowUnityDebugMsg");
        UnityPlayer.UnitySendMessage("UnityListener", "ShowUnityDebugMsg", Boolean.toString(show));
    }

    public void RecenterHMD() {
        Log.d(TAG, " : RecenterHMD");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterHMD", "");
    }

    //--------------------------unity(end)-------------------------------------


    @Override protected void onNewIntent(Intent intent)
    {
        // Keep the latest intent available through getIntent().
        setIntent(intent);
    }

    /**
     * quit shuts the Unity player down before the activity's own teardown runs.
     */
    @Override protected void onDestroy ()
    {
        Log.d(TAG, "onDestroy : ");
        if(mUnityPlayer != null)
            mUnityPlayer.quit();
        super.onDestroy();
    }

    // onPause()/onResume() are forwarded to UnityPlayer.
    @Override protected void onPause()
    {
        Log.d(TAG, "onPause : ");

        // The base pause runs first and Unity is paused after it, the reverse of onResume.
        super.onPause();
        if(mUnityPlayer != null)
            mUnityPlayer.pause();

    }

    @Override protected void onResume()
    {
        // The base resume runs before Unity is resumed.
        super.onResume();
        Log.d(TAG, "unity baseactivity onResume");
        Log.d(TAG, "mUnityPlayer"+mUnityPlayer);
        Log.d(TAG, "mLoadPlayer"+mLoadPlayer);

        if(mUnityPlayer != null)
        mUnityPlayer.resume();
        // Only the first resume calls loadPlayer(0), which sends LoadPlayer with "0". Later
        // resumes skip it because mLoadPlayer stays true.
        if(!mLoadPlayer){
            mLoadPlayer = true;
            PlayerManager.getInstance().loadPlayer(0);
        }
    }

    @Override protected void onStart()
    {
        // Unity is started after, and stopped after, the matching base lifecycle step.
        super.onStart();
        if(mUnityPlayer != null)
            mUnityPlayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();
        if(mUnityPlayer != null)
            mUnityPlayer.stop();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        if (mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is passed on, as a lowMemory call; other trim levels
        // reach only the base class.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotation and other configuration changes are handed to Unity after the base class has
        // processed them.
        if (mUnityPlayer != null)
            mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus gain and loss are forwarded so that Unity can react to the window losing focus.
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // ACTION_MULTIPLE key events go straight to Unity.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity and bypass normal dispatch. Other actions
        // take the normal path, which reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Unity's result becomes the return value, so a key Unity does not consume is reported as
        // unhandled. Without a player the key is reported as unhandled.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches go to Unity once it exists; otherwise the event is reported as unhandled.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return false;
    }

    /*API12*/
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Generic motion events, such as joystick or mouse movement, go to Unity in the same way
        // as touches.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return false;
    }

}
