/*
 * Bridges a native video player from the cudo package to Unity on Android. createPlayer builds the
 * player with the Unity activity as context and hands it a Surface that feeds a SurfaceTexture.
 * Each frame, onFrameAvailable raises a flag, and UpdateVideoTexture copies the latest frame
 * through a framebuffer into a Texture2D, then returns that texture's GL id to Unity. Player state
 * changes arrive through the static OnECPEvent, which posts to a Handler that updates state fields
 * on the shared singleton; those fields decide whether frames are copied. Calls go in this order:
 * getInstance, createPlayer, the prepare and run calls, UpdateVideoTexture each frame, then
 * releaseCudo. Most other public methods pass straight through to the player.
 */
package com.priralio.cudounitywrapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import cudo.error_proc;
import cudo.player;
import cudo.state;

public class CudoUnityBridge implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Null until createPlayer runs and again after releaseCudo; every forwarding method below
     * dereferences it, so calling one outside that window throws NullPointerException.
     */
    public player mPlayer = null;
    /**
     * Set from UnityPlayer.currentActivity on the first createPlayer; UpdateVideoTexture later
     * casts it to Activity, and the headset receiver registers through it.
     */
    private Context mContext = null;

    /**
     * Receives decoded frames from the player through mSurface; it is bound to the texture id of
     * mUnityTextureExtension.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * -1 is the sentinel for "no SurfaceTexture yet"; initializeTexture creates one only at -1,
     * and releaseTexture resets it to -1 after deleting the GL texture.
     */
    private int mSurfaceTextureId = -1;
    /**
     * Set true by onFrameAvailable. Only updateSet(false), a new SurfaceTexture in
     * initializeTexture, or releaseTexture clear it. UpdateVideoTexture never clears it, so it
     * keeps copying on every call until the caller resets the flag.
     */
    private boolean mIsFrameUpdated;
    private Texture2DExtension mUnityTextureExtension;
    /**
     * Destination texture whose id goes back to Unity; created lazily on the first call to
     * UpdateVideoTexture that copies a frame.
     */
    private Texture2D mUnityTexture;
    private FramebufferObject mFramebufferObject;
    /**
     * Width and height are fixed when mUnityTexture is created; later calls reuse them until
     * releaseTexture drops the texture.
     */
    private int mTextureWidth;
    private int mTextureHeight;
    /**
     * Created only in the constructor; it brackets the frame copy by saving the caller's render
     * state and restoring it afterwards.
     */
    private SurfaceManager mSurfaceManager;
    /**
     * Shared instance; the static OnECPEvent reaches every field through it.
     */
    private static CudoUnityBridge mInstance;
    private BroadcastReceiver mHeadsetStateReceiver;

    /**
     * Bridge-level playback state; GetValue exposes the integer given to each constant, 0 through
     * 6.
     */
    private enum CudoState
    {
        NotReady(0),
        Ready(1),
        End(2),
        Playing(3),
        Paused(4),
        Stopped(5),
        Error(6);

        private int intValue;
        CudoState (int value) {
            intValue = value;
        }

        public int GetValue() {
            return intValue;
        }
    }
    /**
     * Gates UpdateVideoTexture, which copies only in Playing or Paused, and tells releaseCudo
     * whether to stop the player before releasing it.
     */
    private CudoState mCurrentCudoState = CudoState.NotReady;

    /**
     * mStateMessage, mStateNumber and mCudoIntState hold, in turn, the last event's state name,
     * its raw index and the code the switch in OnECPEvent maps it to.
     */
    private String mStateMessage;
    private int mStateNumber;
    private int mCudoIntState;
    private CudoUnityCallback mCudoUnityCallback;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls createPlayer, so
     * OnECPEvent's updates run on that thread.
     */
    private Handler mEventProc;

    /**
     * Only getInstance calls this; the SurfaceManager made here is never recreated, even after
     * releaseTexture releases it.
     */
    private CudoUnityBridge()
    {
        mSurfaceManager = new SurfaceManager();
    }

    /**
     * Creates the instance on first use, and again after releaseCudo or destroy has cleared
     * mInstance; a new instance starts with every field at its default.
     */
    public static CudoUnityBridge getInstance()
    {
        if (mInstance == null) {
            mInstance = new CudoUnityBridge();
        }

        return mInstance;
    }

    /**
     * Each step is guarded by a null check, so a repeated call reuses the existing handler,
     * context and player. The player must exist before initializeTexture, because that method ends
     * by passing the Surface to mPlayer. The calling thread needs a Looper, or new Handler()
     * throws.
     */
    public void createPlayer() {
        if (mEventProc == null) {
            mEventProc = new Handler();
        }

        if (mContext == null) {
            mContext = UnityPlayer.currentActivity;
        }

        if (mPlayer == null) {
            mPlayer = new player(mContext);
        }

        initializeTexture();
    }

    /**
     * Reports the frame flag, which stays true after the first frame until updateSet(false) clears
     * it.
     */
    public boolean IsUpdateFrame() {
        return mIsFrameUpdated;
    }

    /**
     * Depends on mContext, so it belongs after createPlayer; any exception from registration is
     * caught and printed instead of being thrown.
     */
    public void createHeadsetStateReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        mHeadsetStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioManager am = null;
                am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                // The "state" extra is greater than 0 when something is plugged in; a missing
                // extra defaults to 0 and counts as unplugged. This broadcast is sticky, so
                // registering may deliver the current state at once and trigger OnHeadsetPlugoff
                // right away.
                boolean isHeadset = (intent.getIntExtra("state", 0) > 0);

                if(isHeadset) {
                    Log.d("placeB", "Earphone is plugged.");

                } else {
                    // Only unplugging reaches the Unity callback; plugging in is just logged.
                    if(mCudoUnityCallback != null) {
                        mCudoUnityCallback.OnHeadsetPlugoff();
                    }

                    Log.d("placeB", "Earphone is unplugged.");
                }
            }
        };
        try {
            mContext.registerReceiver(mHeadsetStateReceiver, filter);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no receiver is registered; nulling the field lets
     * createHeadsetStateReceiver register a fresh one later.
     */
    public void destroyHeadsetStateReceiver()
    {
        if(mHeadsetStateReceiver != null) {
            mContext.unregisterReceiver(mHeadsetStateReceiver);
            mHeadsetStateReceiver = null;
        }
    }

    /**
     * The caller uses this to consume the frame flag, for example updateSet(false) after taking a
     * texture, so the next copy waits for a new onFrameAvailable.
     */
    public void updateSet(boolean isUpdate)
    {
        mIsFrameUpdated = isUpdate;
    }

    /**
     * Returns -1 unless the player exists, a frame is flagged and the state is Playing or Paused.
     * Otherwise it latches the newest frame, switches to the internal surface, draws the external
     * texture into the framebuffer that wraps mUnityTexture, resets the viewport, restores the
     * caller's surface and returns mUnityTexture's id. The save/restore pair must wrap all the
     * drawing, or Unity's own context would be left unbound.
     */
    public int UpdateVideoTexture() {
        int textureId = -1;

        if (mPlayer != null && mIsFrameUpdated == true &&
                (mCurrentCudoState == CudoState.Playing || mCurrentCudoState == CudoState.Paused)) {
            // SurfaceTexture contains the latest frame, but we must update it since we might use multiple GL contexts
            mSurfaceTexture.updateTexImage();

            // save current Surface
            mSurfaceManager.saveRenderState();
            // set internal Surface
            mSurfaceManager.makeCurrent();

            // Sized from the player's reported video size the first time only; a player that
            // reports 1280x720 here gets a 1280x720 texture that stays that size.
            if (mUnityTexture == null) {
                // Create 2D texture to which the decoded frame will be rendered
                mTextureWidth = this._get_width();
                mTextureHeight = this._get_height();
                // Each dimension falls back on its own: a reported 0x720 becomes 1920x720, and 0x0
                // becomes 1920x1080.
                if (mTextureWidth == 0) {
                    mTextureWidth = 1920;
                }
                if (mTextureHeight == 0) {
                    mTextureHeight = 1080;
                }
                mUnityTexture = new Texture2D(mContext, mTextureWidth, mTextureHeight);
                mUnityTexture.initialize();

                // The framebuffer targets mUnityTexture, so anything drawn between begin and end
                // lands in that texture.
                mFramebufferObject = new FramebufferObject(mUnityTexture);
            }

            mFramebufferObject.begin();

            // Reset viewport as otherwise decoded frame might be cropped
            GLES20.glViewport(0, 0, mTextureWidth, mTextureHeight);
            // draw SurfaceTexture to mUnityTexture. Output frame is accessible in mUnityTexture object
            mUnityTextureExtension.draw();

            mFramebufferObject.end();

            // restore viewport to the screen size
            Point size = new Point();
            // The cast holds when mContext came from UnityPlayer.currentActivity; a non-Activity
            // context would throw ClassCastException here.
            Activity activity = (Activity)mContext;
            // getRealSize gives the full display size, such as 2400x1080, and that size is set as
            // the viewport instead of whatever viewport was in effect before this call.
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            GLES20.glViewport(0, 0, size.x, size.y);

            // restore Surface
            mSurfaceManager.restoreRenderState();

            // get mUnityTexture ID to texture ID
            textureId = mUnityTexture.getTextureID();
        } else {
            // -1 tells the caller that no texture is available from this call.
            textureId = -1;
        }

        return textureId;
    }

    /**
     * Held until releaseCudo clears it; only the headset receiver calls it in this class.
     */
    public void setCudoUnityCallback(CudoUnityCallback callback) {
        mCudoUnityCallback = callback;
    }

    /**
     * Frees the player's own resources only; mPlayer, the textures and the state stay as they are.
     */
    public void release() {
        if(mPlayer!=null) {
            mPlayer.release();
        }
    }

    /**
     * Full teardown. It stops the player if any state beyond NotReady was reached, releases it,
     * frees all textures and GL objects, resets the state, drops the callback and the singleton,
     * and clears pending handler messages. SecurityException and IllegalStateException from stop
     * or release are printed, so teardown still continues.
     */
    public void releaseCudo() {
        Log.e("xyz : ","releaseCudo mPlayer : "+ mPlayer);
        Log.e("xyz : ","releaseCudo mCurrentCudoState : "+ mCurrentCudoState);

        if(mPlayer!= null) {

            // NotReady means neither a play event nor a frame has arrived, so the player is
            // released without being stopped.
            if(mCurrentCudoState != CudoState.NotReady ) {

                try{
                    _stop();

                    release();
                }catch(SecurityException | IllegalStateException e){
                    e.printStackTrace();
                }
            }
            else{
                try{
                    release();
                }catch(SecurityException | IllegalStateException e){
                    e.printStackTrace();
                }
            }
            // Cleared whether or not stop or release threw, so later forwarding calls on this
            // instance find no player.
            mPlayer = null;
        }

        releaseTexture();
        mCurrentCudoState = CudoState.NotReady;
        mCudoUnityCallback = null;

        // After this, getInstance builds a new bridge, and the new bridge's createPlayer makes a
        // new player and textures.
        if(mInstance != null) { mInstance = null; }
        if(mEventProc != null) {
            // Posted Runnables carry message code 0, so this also discards state updates from
            // OnECPEvent that have not run yet.
            mEventProc.removeMessages(0);
            mEventProc = null;
        }
    }

    /**
     * This only drops the references and the queued events, which would read the dropped instance.
     * Unlike releaseCudo, it frees no player, surface or GL texture.
     */
    public void destroy() {
        mInstance = null;
        if(mEventProc != null) {
            mEventProc.removeMessages(0);
        }
        // A later createPlayer on this object makes a new Handler on its own calling thread.
        mEventProc = null;
    }

    /**
     * Static entry point for player state events. curSate is an index into state.values(), so it
     * must lie between 0 and the enum's size minus 1, or the posted Runnable throws
     * ArrayIndexOutOfBoundsException. mInstance and its mEventProc must both be non-null when this
     * is called. The work runs later on the Handler's thread, not on the caller's.
     */
    public static void OnECPEvent(final int event, int curSate, final int arg) {
        final int stateIndex = curSate;
        mInstance.mEventProc.post(() -> {
            // Relies on the order of the state enum matching the indices the caller sends.
            state mode = state.values()[stateIndex];
            mInstance.mStateMessage = mode.name();
            mInstance.mStateNumber = stateIndex;

            // Each case sets mCudoIntState to its position in this switch, from 0 to 22; for
            // example STATE_SEEK gives 4. Only STATE_PLAY, STATE_STOP and STATE_ERROR change
            // mCurrentCudoState.
            switch(mode) {
                case STATE_IDLE:
                    mInstance.mStateMessage = "STATE_IDLE";
                    mInstance.mCudoIntState = 0;
                    break;
                case STATE_PREPARE:
                    mInstance.mStateMessage = "STATE_PREPARE";
                    mInstance.mCudoIntState = 1;
                    break;
                case STATE_PREPARE_DONE:
                    mInstance.mStateMessage = "STATE_PREPARE_DONE";
                    mInstance.mCudoIntState = 2;
                    break;
                case STATE_PLAY:
                    mInstance.mStateMessage = "STATE_PLAY";
                    mInstance.mCudoIntState = 3;
                    // Playing lets UpdateVideoTexture copy frames again.
                    mInstance.mCurrentCudoState = CudoState.Playing;
                    break;
                case STATE_SEEK:
                    mInstance.mStateMessage = "STATE_SEEK";
                    mInstance.mCudoIntState = 4;
                    break;
                case STATE_SEEK_DONE:
                    mInstance.mStateMessage = "STATE_SEEK_DONE";
                    mInstance.mCudoIntState = 5;
                    break;
                case STATE_BUFFERING:
                    mInstance.mStateMessage = "STATE_BUFFERING";
                    mInstance.mCudoIntState = 6;
                    break;
                case STATE_BUFFERING_DONE:
                    mInstance.mStateMessage = "STATE_BUFFERING_DONE";
                    mInstance.mCudoIntState = 7;
                    break;
                case STATE_REQUEST_URL:
                    mInstance.mStateMessage = "STATE_REQUEST_URL";
                    mInstance.mCudoIntState = 8;
                    break;
                case STATE_STOP:
                    mInstance.mStateMessage = "STATE_STOP";
                    mInstance.mCudoIntState = 9;
                    // Stopped makes UpdateVideoTexture return -1; releaseCudo still calls _stop,
                    // because Stopped is not NotReady.
                    mInstance.mCurrentCudoState = CudoState.Stopped;
                    break;
                case STATE_WARNING:
                    mInstance.mStateMessage = "STATE_WARNING";
                    mInstance.mCudoIntState = 10;
                    break;
                case STATE_REPORT:
                    mInstance.mStateMessage = "STATE_REPORT";
                    mInstance.mCudoIntState = 11;
                    break;
                case STATE_META:
                    mInstance.mStateMessage = "STATE_META";
                    mInstance.mCudoIntState = 12;
                    break;
                case STATE_ERROR:
                    mInstance.mStateMessage = "STATE_ERROR";
                    mInstance.mCudoIntState = 13;

                    String error_message = error_proc._get_string(arg);

                    // Error also blocks frame copies until another play event or frame sets
                    // Playing.
                    mInstance.mCurrentCudoState = CudoState.Error;
                    break;

                case STATE_VRENDER_START:
                    mInstance.mStateMessage = "STATE_VENDER_START";
                    mInstance.mCudoIntState = 14;
                    break;
                case STATE_VIDEO_SUSPENDED:
                    mInstance.mStateMessage = "STATE_VIDEO_SUSPENDED";
                    mInstance.mCudoIntState = 15;
                    break;
                case STATE_VIDEO_RESUMED:
                    mInstance.mStateMessage = "STATE_VIDEO_RESUMED";
                    mInstance.mCudoIntState = 16;
                    break;
                case STATE_REVERSEPLAY_READY:
                    mInstance.mStateMessage = "STATE_REVERSEPLAY_READY";
                    mInstance.mCudoIntState = 17;
                    break;
                case STATE_REVERSEPLAY_PLAY:
                    mInstance.mStateMessage = "STATE_REVERSEPLAY_PLAY";
                    mInstance.mCudoIntState = 18;
                    break;
                case STATE_REVERSEPLAY_STOPPED:
                    mInstance.mStateMessage = "STATE_REVERSEPLAY_STOPPED";
                    mInstance.mCudoIntState = 19;
                    break;
                case STATE_REVERSEPLAY_EOS:
                    mInstance.mStateMessage = "STATE_REVERSEPLAY_EOS";
                    mInstance.mCudoIntState = 20;
                    break;
                case STATE_PLAY_SUBVIEW:
                    mInstance.mStateMessage = "STATE_PLAY_SUBVIEW";
                    mInstance.mCudoIntState = 21;
                    break;
                case STATE_STOP_SUBVIEW:
                    mInstance.mStateMessage = "STATE_STOP_SUBVIEW";
                    mInstance.mCudoIntState = 22;
                    break;
                // A state with no case keeps the name and index set before the switch, and
                // mCudoIntState keeps its previous value.
                default:
                    break;
            }
        });
    }

    /**
     * The SurfaceTexture calls this when the player queues a frame. Setting Playing here lets
     * copies start even before a STATE_PLAY event, and lets them resume after Stopped or Error if
     * more frames arrive.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        mCurrentCudoState = CudoState.Playing;
        mIsFrameUpdated = true;
    }

    /**
     * Creates each resource only if it is absent, in dependency order: the external texture, then
     * its id, then the SurfaceTexture, then the Surface. The frame flag resets only when a new
     * SurfaceTexture is built, so the first copy waits for its first frame.
     */
    private void initializeTexture() {
        if (mUnityTextureExtension == null) {
            mUnityTextureExtension = new Texture2DExtension(mContext, 0, 0);
            mUnityTextureExtension.initialize();
        }

        if (mSurfaceTextureId == -1) {
            mSurfaceTextureId = mUnityTextureExtension.getTextureID();
            mSurfaceTexture = new SurfaceTexture(mSurfaceTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mIsFrameUpdated = false;
        }

        if (mSurface == null) {
            mSurface = new Surface(mSurfaceTexture);
        }

        // Runs on every call, even when all resources already existed, so the player is always
        // handed the current Surface.
        _set_surface();
    }

    /**
     * Tears down roughly in the reverse order of creation: the Surface before its SurfaceTexture,
     * and the framebuffer before the texture it renders into. Each field is nulled or reset to -1,
     * so a second call does nothing.
     */
    private void releaseTexture() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            mIsFrameUpdated = false;
        }
        if (mSurfaceTextureId != -1) {
            // glDeleteTextures takes an array and an offset, so the single id is wrapped in a
            // one-element array.
            int[] id = new int[1];
            id[0] = mSurfaceTextureId;
            GLES20.glDeleteTextures(1, id, 0);
            mSurfaceTextureId = -1;
        }

        if (mFramebufferObject != null) {
            mFramebufferObject.destroy();
            mFramebufferObject = null;
        }

        if (mUnityTexture != null) {
            mUnityTexture.destroy();
            mUnityTexture = null;
        }

        if (mUnityTextureExtension != null) {
            mUnityTextureExtension.destroy();
            mUnityTextureExtension = null;
        }

        if (mSurfaceManager != null) {
            mSurfaceManager.release();
            mSurfaceManager = null;
        }
    }

    /**
     * Returns null before createPlayer and after releaseTexture.
     */
    public Surface playerSurface() {
        if (mSurface != null) {
            return mSurface;
        } else {
            return null;
        }
    }

    /**
     * Passes the Surface together with this class's name in slash-separated form, and returns the
     * player's result code.
     */
    public int _set_surface() {
        return mPlayer._set_surface(this.mSurface, "com/priralio/cudounitywrapper/CudoUnityBridge");
    }

    /**
     * This method and those below forward their arguments unchanged to mPlayer and return its
     * result, so each needs createPlayer to have run.
     */
    public String _get_version() {
        return this.mPlayer._get_version();
    }

    public int _get_instance_num() {
        return this.mPlayer._get_instance_num();
    }

    public void _set_hevc_codec_state(boolean is_try_decoding_hevc, boolean is_try_decoding_hevc_ps) {
        this.mPlayer._set_hevc_codec_state(is_try_decoding_hevc, is_try_decoding_hevc_ps);
    }

    public int _activate_drm(boolean is_active) {
        return this.mPlayer._activate_drm(is_active);
    }

    public int _set_carm(String carm_key, String carm_disk, String rsc_drm_name, String rsc_drm_pass, String rsc_privatekey, String rsc_publickey, String rsc_certificate) {
        return this.mPlayer._set_carm(carm_key, carm_disk, rsc_drm_name, rsc_drm_pass, rsc_privatekey, rsc_publickey, rsc_certificate);
    }

    public int _init_drm(String media_url, boolean is_mp4_file, boolean useEMMData, boolean useLicenseData, boolean is_persistent) {
        return this.mPlayer._init_drm(media_url, is_mp4_file, useEMMData, useLicenseData, is_persistent);
    }

    public int _uninit_drm() {
        return this.mPlayer._uninit_drm();
    }

    /**
     * The two-argument overload leaves the player's own default for the DCF flag, which the
     * three-argument form below sets explicitly.
     */
    public int _save_drm(String emm_path, String ecm_path) {
        return this.mPlayer._save_drm(emm_path, ecm_path);
    }

    public int _save_drm(String emm_path, String ecm_path, boolean saveOnlyDCF) {
        return this.mPlayer._save_drm(emm_path, ecm_path, saveOnlyDCF);
    }

    public int _load_drm(String emm_path, String ecm_path) {
        return this.mPlayer._load_drm(emm_path, ecm_path);
    }

    public int _load_drm(String emm_path, String ecm_path, boolean useOnlyDCF) {
        return this.mPlayer._load_drm(emm_path, ecm_path, useOnlyDCF);
    }

    public long _get_drm_error() {
        return this.mPlayer._get_drm_error();
    }

    /**
     * Forwards all twelve booting arguments in the same order; a reordered call site would
     * silently swap string parameters.
     */
    public int _booting_process(String ip, String port, String carmIndex, String scode, String id, String regedDrmid, int timeout, String protocol, int drmType, String payperview_opt, String drm_provider, boolean saveDRMdatatofile) {
        return this.mPlayer._booting_process(ip, port, carmIndex, scode, id, regedDrmid, timeout, protocol, drmType, payperview_opt, drm_provider, saveDRMdatatofile);
    }

    public int _init_stbdrm_ts(String headerdata, boolean enNotifyData) {
        return this.mPlayer._init_stbdrm_ts(headerdata, enNotifyData);
    }

    public int _init_stbdrm_mp4(String headerdata, boolean dmtdata_infilename) {
        return this.mPlayer._init_stbdrm_mp4(headerdata, dmtdata_infilename);
    }

    public int _uninit_stbdrm() {
        return this.mPlayer._uninit_stbdrm();
    }

    public int _init_emm(String ip, int port) {
        return this.mPlayer._init_emm(ip, port);
    }

    public int _set_stbdrm_opts(int buffersize, int timeout) {
        return this.mPlayer._set_stbdrm_opts(buffersize, timeout);
    }

    public int _is_connected_emm() {
        return this.mPlayer._is_connected_emm();
    }

    public int _is_valid_channel(String svc_id, int source_id) {
        return this.mPlayer._is_valid_channel(svc_id, source_id);
    }

    public String _get_valid_channel_list() {
        return this.mPlayer._get_valid_channel_list();
    }

    public long _get_stbdrm_error() {
        return this.mPlayer._get_stbdrm_error();
    }

    /**
     * Takes a URL, an options string and a local cache path; _prepare_roughseek adds a start time
     * for the rough seek.
     */
    public int _prepare(String url, String options, String localcache_path) {
        return this.mPlayer._prepare(url, options, localcache_path);
    }

    public int _prepare_roughseek(String url, String options, String localcache_path, int roughseek_time) {
        return this.mPlayer._prepare_roughseek(url, options, localcache_path, roughseek_time);
    }

    public int _zapping(String emm_path, String ecm_path, String url, String local_path, boolean lockedzapping, boolean ignoredisklimit) {
        return this.mPlayer._zapping(emm_path, ecm_path, url, local_path, lockedzapping, ignoredisklimit);
    }

    /**
     * position is passed as given; its unit comes from the player.
     */
    public int _run(int position) {
        return this.mPlayer._run(position);
    }

    public int _pause() {
        return this.mPlayer._pause();
    }

    public int _pause_live() {
        return this.mPlayer._pause_live();
    }

    public int _resume() {
        return this.mPlayer._resume();
    }

    public int _resume_live() {
        return this.mPlayer._resume_live();
    }

    public int _seek(int position) {
        return this.mPlayer._seek(position);
    }

    public int _seek_ms(int position_ms) {
        return this.mPlayer._seek_ms(position_ms);
    }

    public int _rough_seek(int position) {
        return this.mPlayer._rough_seek(position);
    }

    /**
     * Logs before forwarding; releaseCudo calls this on any state other than NotReady.
     */
    public int _stop() {
        Log.d("xyz", "_stop");
        return this.mPlayer._stop();
    }

    public int _run_infinite(int position) {
        return this.mPlayer._run_infinite(position);
    }

    public int _response_url(String url, String options, String localcache_path) {
        return this.mPlayer._response_url(url, options, localcache_path);
    }

    public int _timemachine(String url, String options, String localcache_path, int time_machine_duration) {
        return this.mPlayer._timemachine(url, options, localcache_path, time_machine_duration);
    }

    public int _prepare_timemachine(String url, String options, String localcache_path, int time_machine_duration) {
        return this.mPlayer._prepare_timemachine(url, options, localcache_path, time_machine_duration);
    }

    public int _set_callback_pcm(boolean is_set) {
        return this.mPlayer._set_callback_pcm(is_set);
    }

    public int _set_mute(boolean mute) {
        return this.mPlayer._set_mute(mute);
    }

    /**
     * The float rate passes through unchanged; this method does no range check.
     */
    public int _set_rate(float setRate) {
        return this.mPlayer._set_rate(setRate);
    }

    public int _set_timeout(int secs) {
        return this.mPlayer._set_timeout(secs);
    }

    public int _set_buffering_timeout(int secs) {
        return this.mPlayer._set_buffering_timeout(secs);
    }

    /**
     * Enables logging to a fixed file under the external storage directory, capped at 300 * 1000 =
     * 300000 bytes.
     */
    public int _set_debug() {
        return this.mPlayer._set_debug(true, Environment.getExternalStorageDirectory() + "/drmplay/debug/cudo_log.txt", 300 * 1000);
    }

    public int _set_debug(boolean flag, String log_path, long max_byte) {
        return this.mPlayer._set_debug(flag, log_path, max_byte);
    }

    public int _is_mute() {
        return this.mPlayer._is_mute();
    }

    public int _is_pause() {
        return this.mPlayer._is_pause();
    }

    public int _is_running() {
        return this.mPlayer._is_running();
    }

    public int _is_seekable() {
        return this.mPlayer._is_seekable();
    }

    /**
     * UpdateVideoTexture calls this and _get_height to size its texture; a result of 0 there
     * triggers the 1920 or 1080 fallback.
     */
    public int _get_width() {
        return this.mPlayer._get_width();
    }

    public int _get_height() {
        return this.mPlayer._get_height();
    }

    public int _get_total_time() {
        return this.mPlayer._get_total_time();
    }

    public int _get_current_time() {
        return this.mPlayer._get_current_time();
    }

    /**
     * The ms variants return long, unlike the int results of _get_current_time and
     * _get_total_time.
     */
    public long _get_current_mstime() {
        return this.mPlayer._get_current_mstime();
    }

    public long _get_total_mstime() {
        return this.mPlayer._get_total_mstime();
    }

    public int _get_receiver_error() {
        return this.mPlayer._get_receiver_error();
    }

    public String _get_metadata() {
        return this.mPlayer._get_metadata();
    }

    public int _set_p2p_timeout(int receiveTimeout, int serverTimeout) {
        return this.mPlayer._set_p2p_timeout(receiveTimeout, serverTimeout);
    }

    public int _set_prepare_timeout(int sec) {
        return this.mPlayer._set_prepare_timeout(sec);
    }

    /**
     * The ClockInfo object is passed to the player as is; whether the player fills it or reads it
     * depends on the method called.
     */
    public int _get_clock(player.ClockInfo clock) {
        return this.mPlayer._get_clock(clock);
    }

    public int _set_clock(player.ClockInfo clock) {
        return this.mPlayer._set_clock(clock);
    }

    public int _set_ntp_server(final String mServer, String mdomain, String mip) {
        return this.mPlayer._set_ntp_server(mServer, mdomain, mip);
    }

    public int _get_decoder_error() {
        return this.mPlayer._get_decoder_error();
    }

    public int _load_st(String location) {
        return this.mPlayer._load_st(location);
    }

    public int _set_tvx(String location, int timeout) {
        return this.mPlayer._set_tvx(location, timeout);
    }

    /**
     * The three int flags and bandwidth limits pass through without checks.
     */
    public int _init_cingo(final int p2pEnable, final int useMaxBw, final int maxBw) {
        return this.mPlayer._init_cingo(p2pEnable, useMaxBw, maxBw);
    }

    public int _cingo_mmsetfrontchannels(final int channels) {
        return this.mPlayer._cingo_mmsetfrontchannels(channels);
    }

    public int _hls_set_enable_adaptive(boolean is_enable) {
        return this.mPlayer._hls_set_enable_adaptive(is_enable);
    }

    public int _hls_set_enable_save_chunk(boolean is_enable, String file_name) {
        return this.mPlayer._hls_set_enable_save_chunk(is_enable, file_name);
    }

    public int _hls_set_enable_shuffle(boolean is_random_access) {
        return this.mPlayer._hls_set_enable_shuffle(is_random_access);
    }

    public int _hls_set_enable_slow_adaptive(boolean is_slow_adaptive) {
        return this.mPlayer._hls_set_enable_slow_adaptive(is_slow_adaptive);
    }

    public int _hls_set_vod_brink_adaptive(boolean is_active , int max_buffered_milliseconds) {
         return mPlayer._hls_set_vod_brink_adaptive(is_active, max_buffered_milliseconds);
    }

    public int _hls_set_avg_bps_calc_chunk_count( int count) {
        return mPlayer._hls_set_avg_bps_calc_chunk_count(count);
    }

    public int _hls_set_guard_chunk_duration(int duration) {
        return mPlayer._hls_set_guard_chunk_duration(duration);
    }

    public int _hls_set_start_seq_of_live(int seq) {
        return mPlayer._hls_set_start_seq_of_live(seq);
    }

    public int _hls_set_shuffle_chunk_count( int ChunkCount){
        return mPlayer._hls_set_shuffle_chunk_count(ChunkCount);
    }

    public int _hls_set_vod_max_chunk_count( int seek_count){
        return mPlayer._hls_set_vod_max_chunk_count(seek_count);
    }

    public int _hls_set_last_retry_timeout( int milliseconds){
        return mPlayer._hls_set_last_retry_timeout(milliseconds);
    }

    public int _hls_set_chunk_receive_timeout( int milliseconds){
        return mPlayer._hls_set_chunk_receive_timeout(milliseconds);
    }

    /**
     * Bandwidth values are longs in bits per second, as the parameter name says; the 3G, LTE and
     * Wi-Fi setters each take a min and a max.
     */
    public int _hls_set_fixed_bandwidth( long bandwidth_bps) {
        return mPlayer._hls_set_fixed_bandwidth(bandwidth_bps);
    }

    public int _hls_set_3g_bandwidth( long min_bps, long max_bps) {
        return mPlayer._hls_set_3g_bandwidth(min_bps, max_bps);
    }

    public int _hls_set_lte_bandwidth( long min_bps, long max_bps) {
        return mPlayer._hls_set_lte_bandwidth(min_bps, max_bps);
    }

    public int _hls_set_wifi_bandwidth( long min_bps, long max_bps) {
        return mPlayer._hls_set_wifi_bandwidth(min_bps, max_bps);
    }

    public int _hls_set_appname( String appname) {
        return mPlayer._hls_set_appname(appname);
    }

    public int _hls_set_albumid( String albumId) {
        return mPlayer._hls_set_albumid(albumId);
    }

    public int _hls_set_localcode( String localCode) {
        return mPlayer._hls_set_localcode(localCode);
    }

    public int _hls_set_macaddress( String macAddress) {
        return mPlayer._hls_set_macaddress(macAddress);
    }

    public int _hls_set_contents_resolution( String contentsResolution) {
        return mPlayer._hls_set_contents_resolution(contentsResolution);
    }

    public int _hls_set_contract_num( String contractNum) {
        return mPlayer._hls_set_contract_num(contractNum);
    }

    public int _hls_set_network_type( String networkType) {
        return mPlayer._hls_set_network_type(networkType);
    }

    public int _hls_set_onetime_key( String oneTimeKey) {
        return mPlayer._hls_set_onetime_key(oneTimeKey);
    }

    public int _hls_set_terminal_type( String terminalType) {
        return mPlayer._hls_set_terminal_type(terminalType);
    }

    public int _hls_set_virtual_mac( String virtualMac) {
        return mPlayer._hls_set_virtual_mac(virtualMac);
    }

    public int _hls_set_unique_id( String uniqueId) {
        return mPlayer._hls_set_unique_id(uniqueId);
    }

    /**
     * Sets one key and value pair per call.
     */
    public int _hls_set_df_key( String key,  String value) {
        return mPlayer._hls_set_df_key(key, value);
    }

    public int _hls_set_enable_dncontrol( boolean isEnabled) {
        return mPlayer._hls_set_enable_dncontrol(isEnabled);
    }

    /**
     * The Object array goes to the player unchanged; this method imposes no element type or
     * length.
     */
    public int _hls_set_period(Object[] period) {
        return mPlayer._hls_set_period(period);
    }


    public int _hls_get_buffered_chunk(){
        return  mPlayer._hls_get_buffered_chunk();
    }

    /**
     * The player writes into the ReceiverError argument; the int result is its return code.
     */
    public int _hls_get_lasterror( player.ReceiverError error){
        return mPlayer._hls_get_lasterror(error);
    }

    public int _hls_set_enable_cache_period( boolean is_enable){
        return mPlayer._hls_set_enable_cache_period(is_enable);
    }


    public int _hls_set_cache_period(Object[] period){
        return mPlayer._hls_set_cache_period(period);
    }

    public int _hls_clear_cache_period(){
        return mPlayer._hls_clear_cache_period();
    }

    public int _hls_set_enable_favorites( boolean is_enable){
        return mPlayer._hls_set_enable_favorites(is_enable);
    }

    public int _hls_add_favorite( int stream_id,  int expire_time)
    {
        return mPlayer._hls_add_favorite(stream_id, expire_time);
    }

    public int _hls_remove_favorite( int stream_id,  int expire_time)
    {
        return mPlayer._hls_remove_favorite(stream_id, expire_time);
    }

    public String _hls_get_current_request_url()
    {
        return mPlayer._hls_get_current_request_url();
    }

    public int _hls_set_enable_bandwidth_limit(boolean enable)
    {
        return mPlayer._hls_set_enable_bandwidth_limit(enable);
    }


    /**
     * The void methods here discard whatever the player returns.
     */
    public void _hls_set_adaptive_threshold(float adaptive_threshold)
    {
        mPlayer._hls_set_adaptive_threshold(adaptive_threshold);
    }


    public void _hls_set_min_bandwith(long bandwidth)
    {
        // Forwards to the player's _hls_set_min_bandwidth; callers of the bridge must use the
        // spelling _hls_set_min_bandwith.
        mPlayer._hls_set_min_bandwidth(bandwidth);
    }


    //cdn
    public int _cdn_set_appname( String appname) {
        // These cdn setters take the same argument types as their hls counterparts and forward to
        // the player's cdn methods.
        return mPlayer._cdn_set_appname(appname);
    }

    public int _cdn_set_albumid( String albumId) {
        return mPlayer._cdn_set_albumid(albumId);
    }

    public int _cdn_set_localcode( String localCode) {
        return mPlayer._cdn_set_localcode(localCode);
    }

    public int _cdn_set_macaddress( String macAddress) {
        return mPlayer._cdn_set_macaddress(macAddress);
    }

    public int _cdn_set_contents_resolution( String contentsResolution) {
        return mPlayer._cdn_set_contents_resolution(contentsResolution);
    }

    public int _cdn_set_contract_num( String contractNum) {
        return mPlayer._cdn_set_contract_num(contractNum);
    }

    public int _cdn_set_network_type( String networkType) {
        return mPlayer._cdn_set_network_type(networkType);
    }

    public int _cdn_set_onetime_key( String oneTimeKey) {
        return mPlayer._cdn_set_onetime_key(oneTimeKey);
    }

    public int _cdn_set_terminal_type( String terminalType) {
        return mPlayer._cdn_set_terminal_type(terminalType);
    }

    public int _cdn_set_virtual_mac( String virtualMac) {
        return mPlayer._cdn_set_virtual_mac(virtualMac);
    }

    public int _set_mcc(String mcc) {
        return mPlayer._set_mcc(mcc);
    }

    public int _set_roaming_value(String value) {
        return mPlayer._set_roaming_value(value);
    }

    // 360 Video
    public int _set_enable_360degree_mode( boolean enable) {
        // The 360-degree controls pass angles and zoom as floats with no range check.
        return mPlayer._set_enable_360degree_mode(enable);
    }

    public int _set_contents_rotate( float latitude,  float longitude) {
        return mPlayer._set_contents_rotate(latitude, longitude);
    }

    public int _set_contents_zoom( float zoom) {
        return mPlayer._set_contents_zoom(zoom);
    }

    public int _set_video_only( boolean isVideoOnly) {
        return mPlayer._set_video_only(isVideoOnly);
    }

    /**
     * Headers set here stay until _clear_httpheaders; _set_enable_httpheaders switches their use
     * on or off.
     */
    public void _set_httpheader( String name,  String value) {
        mPlayer._set_httpheader(name, value);
    }

    public void _clear_httpheaders() {
        mPlayer._clear_httpheaders();
    }

    public void _set_enable_httpheaders( boolean is_enalbe_http_header) {
        mPlayer._set_enable_httpheaders(is_enalbe_http_header);
    }

    public int _find_hevc_decoder() {
        return mPlayer._find_hevc_decoder();
    }

    public void _set_enable_ipv6( boolean is_ipv6 , String tracker_addr , String ipv4_addr) {
        mPlayer._set_enable_ipv6(is_ipv6, tracker_addr, ipv4_addr);
    }

    public int _set_audio_track_pid(int pid) {
        return mPlayer._set_audio_track_pid(pid);
    }

    public void _set_hdr_capability(boolean is_hdr, boolean use_tunnelplay) {
        mPlayer._set_hdr_capability(is_hdr, use_tunnelplay);
    }

    /**
     * Six string arguments for the sub views, passed through in order.
     */
    public int _prepare_omniview(String sub1_url, String sub2_url, String sub3_url, String sub2_guide_url, String sub3_guide_url, String sub_ignore_list) {
        return mPlayer._prepare_omniview ( sub1_url, sub2_url,  sub3_url,  sub2_guide_url,  sub3_guide_url,  sub_ignore_list);
    }

    /**
     * The four sub surfaces are typed as Object and passed to the player unchanged.
     */
    public int _set_sub_surface(Object sub1_surface, Object sub2_surface, Object sub3_surface, Object sub4_surface) {
        return mPlayer._set_sub_surface ( sub1_surface, sub2_surface,  sub3_surface,  sub4_surface);
    }


    public int _omniview_sub_start() {
        return mPlayer._omniview_sub_start();
    }

    public int _omniview_sub_stop() {
        return mPlayer._omniview_sub_stop();
    }

    /**
     * The sub-view counterpart of _init_drm, with the same argument order.
     */
    public int _init_drm_sub (String url, boolean is_mp4_file, boolean useEMMData, boolean useLicenseData, boolean is_persistent) {
        return this.mPlayer._init_drm_sub(  url,   is_mp4_file,   useEMMData,   useLicenseData,   is_persistent );
    }

    public int _uninit_drm_sub() {
        return this.mPlayer._uninit_drm_sub();
    }

    public int _zapping_omniview ( String emm_path,  String ecm_path, String local_path,  String pop, boolean lockedzapping, boolean ignoredisklimit, String sub1, String sub2, String sub3, String subignore, boolean ignorehttpresult, boolean usedrm)
    {
        // Twelve arguments go through unchanged, in order; the booleans sit in three separate
        // groups, so a call site must keep their order.
        return this.mPlayer._zapping_omniview (  emm_path,   ecm_path,  local_path,   pop, lockedzapping, ignoredisklimit,  sub1,  sub2, sub3, subignore, ignorehttpresult, usedrm);
    }

    public int _hls_get_rendering_seqnum() {
        return this.mPlayer._hls_get_rendering_seqnum();
    }

    /**
     * on_demand_timeout is a long, while port is an int.
     */
    public int _hls_set_enable_live_relay( boolean enable,  int port,  long on_demand_timeout) {
        return this.mPlayer._hls_set_enable_live_relay(  enable, port, on_demand_timeout);
    }

    /**
     * The reverse-play prepare and timemachine methods mirror their forward counterparts'
     * arguments.
     */
    public int _prepare_reverseplay ( String url,  String options,  String localcache_path)
    {
        return this.mPlayer._prepare_reverseplay(  url,  options, localcache_path);
    }
    public int _prepare_timemachine_reverseplay ( String url,  String options,  String localcache_path,  int time_machine_duration)
    {
        return this.mPlayer._prepare_timemachine_reverseplay (  url,  options, localcache_path, time_machine_duration );
    }

    public int _timemachine_reverseplay ( String url,  String options,  String localcache_path,  int time_machine_duration)
    {
        return this.mPlayer._timemachine_reverseplay (  url,  options, localcache_path, time_machine_duration );
    }

    /**
     * The reverse-play events handled in OnECPEvent, codes 17 to 20, report what these calls lead
     * to.
     */
    public int _reverseplay_start()
    {
        return this.mPlayer._reverseplay_start ();
    }

    public int _reverseplay_stop()
    {
        return this.mPlayer._reverseplay_stop();
    }

    public int _reverseplay_forward() {
        return mPlayer._reverseplay_forward();
    }

    public int _reverseplay_rewind() {
        return mPlayer._reverseplay_rewind();
    }
    /**
     * The interval is in milliseconds, as the parameter name says, and is passed unchanged.
     */
    public int _reverseplay_rendering_interval( int interval_ms) {
        return mPlayer._reverseplay_rendering_interval(interval_ms);
    }

}
