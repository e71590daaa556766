/*
 * Hosts the Unity runtime on Android and relays player settings between Java callers and the Unity
 * scene. Most setters store the value in a field and then send the Unity object UnityListener a
 * message with an empty payload, so the stored field is where the new value is kept. SetFOV and
 * ShowUnityDebugMsg are different: they pass their value as the message string. GetSurface and
 * SetCudoPlayer(player) use the CudoUnityBridge singleton without a null check, so CreatePlayer or
 * SetCudoUnityBridge must run first. Shutdown takes two steps: exitUnity asks Unity to exit, then
 * exitUnityEnd closes the activity and kills the process.
 */
package co.kr.fensatra.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.priralio.cudounitywrapper.CudoUnityBridge;
import com.unity3d.player.UnityPlayer;

import cudo.player;

public class UnityPlayerActivity extends UnityBaseActivity {

    public static final String TAG = "UnityCudoSurfaceLib";
    /**
     * Set through SetUnityAndroidInterface; stays null until that call.
     */
    protected UnityAndroidInterface mUnityAndroid = null;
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
     * Codes run from NORMAL 0 to MAX 6; GetScreenType returns the code of the current constant, so
     * PANORAMA gives 3.
     */
    public enum SCREEN_TYPE
    {
        NORMAL(0),
        LEFTRIGHT_PLANE(1),
        TOPDOWN_PLANE(2),
        PANORAMA(3),
        LEFTRIGHT(4),
        TOPDOWN(5),
        MAX(6),
        ;
        public int value;
        private SCREEN_TYPE(int value){this.value = value;}
        public int GetValue(){return value;}
    }

    /**
     * After SetCudoPlayer(player) this holds the same object as the bridge's mPlayer;
     * GetCudoPlayer returns it.
     */
    protected Object mCudoObject = null;
    /**
     * Starts as MAX, so GetPlayType returns 3 until SetPlayType is called.
     */
    protected PLAY_TYPE mPlayType = PLAY_TYPE.MAX;
    /**
     * Static, so every instance shares one screen type, and it keeps its value when the activity
     * is recreated in the same process.
     */
    private static SCREEN_TYPE m_ScreenType = SCREEN_TYPE.NORMAL;

    protected String debugLogPath;
    protected String drmLogPath;
    protected String certificationPath;

    public void runPlayer()
    {

    }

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

    //exit unity
    public void exitUnity(String str)
    {
        Log.d("CudoVR", "exitUnity");
        // Only sends the request; this method does not finish the activity, exitUnityEnd does.
        UnityPlayer.UnitySendMessage("UnityListener", "ExitUnity", "");
    }

    // Called once Unity has shut down; closes the activity and kills the process
    public void exitUnityEnd(String str)
    {
        Log.d("CudoVR", "exitUnityEnd");
        finish();
        // killProcess ends the process right after finish, so later lifecycle callbacks such as
        // onDestroy cannot be counted on to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Focus is requested once, when the activity is created, after the base class has set
        // itself up.
        requestAudioFocus();
    }

    public void CreateUnityPlayerCall(ContextWrapper context){
        CreateUnityPlayer(context);
    }

    //load library
    public boolean loadLibrary(String StrPath)
    {
        return loadLibraryStatic(StrPath);
    }

    protected static boolean loadLibraryStatic(final String StrPath)
    {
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

    public int updateTextureCall(int unityTextureID){
        // Ignores the texture ID and always returns 0.
        return 0;
    }

    public int updateTextureCall(){
        // Passes the call to updateTextureUnityActivity and returns its result unchanged.
        return updateTextureUnityActivity();
    }

    void requestAudioFocus(){
        AudioManager audioManager;
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A null listener means no callback when focus is lost later, and the request's result
            // code is ignored; if getSystemService returned null, the NullPointerException is
            // caught and printed.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void SetUnityAndroidInterface(UnityAndroidInterface unityAndroid){
        // Logs under the literal tag "TAG", not the TAG constant.
        Log.d("TAG", "SetUnityAndroidInterface");
        mUnityAndroid = unityAndroid;
    }

    public void CreatePlayer(){
        // Creates the bridge lazily and reuses one that already exists, so calling this again only
        // triggers createPlayer again.
        if(mCudoUnityBridge == null){
            mCudoUnityBridge = CudoUnityBridge.getInstance();
        }
        mCudoUnityBridge.createPlayer();
    }

    //unity stop
    public void UnityStop() {
        Log.d("CudoVR", " : UnityStop");
        UnityPlayer.UnitySendMessage("UnityListener", "StopUnity", "");
    }

    //Get surface
    public Surface GetSurface() {
        // playerSurface is called twice and the second result is returned; a null surface is
        // logged and returned as null.
        if(mCudoUnityBridge.playerSurface() != null){
            return mCudoUnityBridge.playerSurface();
        }
        Log.e("GetSurface", "Surface null");
        return null;
    }

    public void SetCudoUnityBridge() {
        if(mCudoUnityBridge == null){
            mCudoUnityBridge = CudoUnityBridge.getInstance();
        }
    }

    //Notify Unity that the player bridge is set
    public void SetCudoPlayerBridge() {
        Log.d("CudoVR", " : SetCudoPlayerBridge");
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoplayerBridgeSet", "");
    }


    //Set Cudo Player
    @Override
    public void SetCudoPlayer() {
        Log.d("CudoVR", " : SetCudoPlayer");
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }

    @Override
    public void SetCudoPlayer(player _player){
        Log.d("CudoVR", " : SetCudoPlayer _player ");

        // Any earlier player is dropped, and the bridge and mCudoObject end up holding the same
        // object before Unity is told.
        if(mCudoUnityBridge.mPlayer != null){
            Log.d("CudoVR", " : SetCudoPlayer mCudoUnityBridge.mPlayer is not null !! ");
            mCudoUnityBridge.mPlayer = null;
        }

        mCudoUnityBridge.mPlayer = _player;

        if (mCudoObject != null) {
            mCudoObject = null;
        }
        mCudoObject = _player;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCudoPlayer", "");
    }

    //Get Cudo Player
    public Object GetCudoPlayer() {
        Log.d("CudoVR", " : GetCudoPlayer");
        return mCudoObject;
    }

    //Init Unity Surface
    public void InitUnitySurface() {
        Log.d("CudoVR", " : InitUnitySurface");
        UnityPlayer.UnitySendMessage("UnityListener", "InitUnitySurface_UnitySide", "");
    }

    //Reset Screen Material
    @Override
    public void ResetScreenMaterial() {
        Log.d("CudoVR", " : ResetScreenMaterial");
        UnityPlayer.UnitySendMessage("UnityListener", "ResetScreenMaterial", "");
    }

    @Override
    public void useDefault3DUI(boolean bUse) {
        Log.d("CudoVR", " : useDefault3DUI");
        // The flag is stored before the message is sent, so GetDefault3DUIState already returns
        // the new value when Unity is notified.
        useDefaultUI = bUse;
        UnityPlayer.UnitySendMessage("UnityListener", "UseDefault3DUI", "");
    }

    @Override
    public boolean GetDefault3DUIState() {
        return useDefaultUI;
    }

    @Override
    public void useHMD(boolean bUse) {
        Log.d("CudoVR", " : useHMD");
        useHMD = bUse;
        UnityPlayer.UnitySendMessage("UnityListener", "UseHMD", "");
    }

    @Override
    public boolean GetHMDState() {
        return useHMD;
    }

    public void SetPlayType(PLAY_TYPE iType) {
        mPlayType = iType;
    }

    @Override
    public int GetPlayType() {
        // Throws NullPointerException if SetPlayType was given null.
        return mPlayType.GetValue();
    }

    public void SetScreenType(SCREEN_TYPE iType) {
        m_ScreenType = iType;
    }

    @Override
    public int GetScreenType() {
        return m_ScreenType.GetValue();
    }

    @Override
    public void InitSlider() {
        Log.d("CudoVR", " : InitSlider");
        UnityPlayer.UnitySendMessage("UnityListener", "InitSliderBar", "");
    }

    @Override
    public void SetDirectionKey(int up, int down, int left, int right) {
        Log.d("CudoVR", " : SetDirectionKey");
        key_up = up;
        key_down = down;
        key_left = left;
        key_right = right;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDirectionKey", "");
    }

    @Override
    public void SetUpKey(int value) {
        Log.d("CudoVR", " : SetUpKey");
        key_up = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetUpKey", "");
    }

    @Override
    public void SetDownKey(int value) {
        Log.d("CudoVR", " : SetDownKey");
        key_down = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDownKey", "");
    }

    @Override
    public void SetLeftKey(int value) {
        Log.d("CudoVR", " : SetLeftKey");
        key_left = value;
        UnityPlayer.UnitySendMessage("UnityListener", "SetLeftKey", "");
    }

    @Override
    public void SetRightKey(int value) {
        Log.d("CudoVR", " : SetRightKey");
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

    @Override
    public void SetCheckUnityKeyCode(boolean bCheck) {
        Log.d("CudoVR", " : SetCheckUnityKeyCode");
        checkUnityKey = bCheck;
        UnityPlayer.UnitySendMessage("UnityListener", "CheckKeyCode", "");
    }

    private boolean GetCheckUnityKeyCode() {
        return checkUnityKey;
    }

    public void SetCameraRotationSensitivity(float _sensitivity) {
        Log.d("CudoVR", " : SetCameraRotationSensitivity");
        // The message carries no number, so the new sensitivity is held only in this field and
        // returned by GetCameraRotationSensitivity.
        sensitivity = _sensitivity;
        UnityPlayer.UnitySendMessage("UnityListener", "SetCameraRotationSensitivity", "");
    }

    @Override
    public float GetCameraRotationSensitivity() {
        return sensitivity;
    }

    @Override
    public void SetDefaultUIGazeTime(float _gazeTime) {
        Log.d("CudoVR", " : SetDefaultUIGazeTime");
        GazeTime = _gazeTime;
        UnityPlayer.UnitySendMessage("UnityListener", "SetDefaultUIGazeTime", "");
    }

    @Override
    public float GetDefaultUIGazeTime() {
        // Returns the same field as GetGazeTime.
        return GazeTime;
    }

    @Override
    public float GetGazeTime() {
        return GazeTime;
    }

    @Override
    public void RecenterCamera() {
        Log.d("CudoVR", " : RecenterCamera");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterCamera", "");
    }

    @Override
    public void SetUseSwipeRotation(boolean bSwipe) {
        Log.d("CudoVR", " : SetUseSwipeRotation");
        useSwipe = bSwipe;
        UnityPlayer.UnitySendMessage("UnityListener", "UseSwipeRotation", "");
    }

    @Override
    public boolean GetUseSwipeRotation() {
        return useSwipe;
    }

    @Override
    public void SetUseGyroRotation(boolean bGyro) {
        Log.d("CudoVR", " : SetUseGyroRotation");
        useGyro = bGyro;
        UnityPlayer.UnitySendMessage("UnityListener", "UseGyroRotation", "");
    }

    @Override
    public boolean GetUseGyroRotation() {
        return useGyro;
    }

    @Override
    public void SetFOV(float value) {
        // Float.toString turns 90f into "90.0", and that string is the message payload; it is
        // logged at error level.
        String StrValue = Float.toString(value);
        Log.e(TAG, "FOV = "+StrValue );
        UnityPlayer.UnitySendMessage("UnityListener", "SetFOV", StrValue);
    }

    @Override
    public void ShowUnityDebugMsg(boolean bShow) {
        Log.d("CudoVR", " : ShowUnityDebugMsg");
        // The payload is "true" or "false".
        String StrValue = Boolean.toString(bShow);
        UnityPlayer.UnitySendMessage("UnityListener", "ShowUnityDebugMsg", StrValue);
    }

    @Override
    public void RecenterHMD() {
        Log.d("CudoVR", " : RecenterHMD");
        UnityPlayer.UnitySendMessage("UnityListener", "RecenterHMD", "");
    }

}
