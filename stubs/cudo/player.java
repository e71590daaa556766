// Stand-in for the cudo player library (a native HLS/DRM player). Playback is handed on to
// android.media.MediaPlayer: prepare, run, pause, resume, seek, mute, rate, current and total time
// are the media player's own. Events go to the static OnECPEvent(int, int, int) of the class named in
// _set_surface, as the native library reports them. DRM and CARM calls go to a licence server that
// always refuses. Option setters keep their value and return 0. Status calls answer 0 for "yes".
package cudo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class player {
    public static class ReceiverError {
        public int error;
        public String server_url = "";
    }

    public static class ClockInfo {
        public long clock;
    }

    public interface ExtraEventListener {
        void onExtraEvent(int reason, String event, int paramId, long paramData, String paramString);
    }

    /** What the refusing licence server answers: the content licence can't be issued. */
    public static final long LICENCE_REFUSED = 0x20000037L;

    private static final AtomicInteger sInstances = new AtomicInteger();

    protected final Context mContext;
    private final int mInstanceNum = sInstances.incrementAndGet();
    /** Values given to the option setters, by setter name. */
    public final Map<String, Object> options = new HashMap<>();
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mEventClass;
    private String mUrl = "";
    private boolean mPrepared, mStarted, mMute, mDrm, mVideoSuspended, mReversePaused;
    private long mDrmError;
    private int mReceiverError;
    private ExtraEventListener mExtraEventListener;

    public player(Context context) {
        mContext = context;
    }

    /** Overridable event hook; the library itself reports to the class named in _set_surface. */
    public void onEcpEvent(int instance_num, int wparam, int lparam) {
    }

    public void setExtraEventListener(ExtraEventListener listener) {
        mExtraEventListener = listener;
    }

    private void event(state s, int arg) {
        if (mEventClass == null) return;
        try {
            Method m = Class.forName(mEventClass.replace('/', '.')).getMethod("OnECPEvent", int.class, int.class, int.class);
            m.invoke(null, mInstanceNum, s.ordinal(), arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no OnECPEvent in " + mEventClass, e);
        }
    }

    private int opt(String name, Object... values) {
        options.put(name, values.length == 1 ? values[0] : values);
        return 0;
    }

    public String _get_version() { return "stand-in"; }
    public int _get_instance_num() { return mInstanceNum; }

    public int _set_surface(Surface surface, String className) {
        mSurface = surface;
        mEventClass = className;
        if (mMediaPlayer != null && !mVideoSuspended) mMediaPlayer.setSurface(surface);
        return 0;
    }

    // ---- playback through MediaPlayer ----

    private int open(String url, int startSec) {
        if (url == null || url.isEmpty()) return -1;
        releaseMediaPlayer();
        mUrl = url;
        event(state.STATE_PREPARE, 0);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(url);
            if (mSurface != null && !mVideoSuspended) mp.setSurface(mSurface);
            mp.setOnCompletionListener(p -> event(state.STATE_STOP, 0));
            mp.setOnSeekCompleteListener(p -> event(state.STATE_SEEK_DONE, 0));
            mp.setOnErrorListener((p, what, extra) -> {
                event(state.STATE_ERROR, msg.ERR_FROMDECODER.ordinal());
                return true;
            });
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) event(state.STATE_BUFFERING, 0);
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) event(state.STATE_BUFFERING_DONE, 0);
                return false;
            });
            mp.prepare();
        } catch (Exception e) {
            mp.release();
            mReceiverError = -1;
            event(state.STATE_ERROR, msg.ERR_CONNECTSERVER.ordinal());
            return -1;
        }
        mMediaPlayer = mp;
        mPrepared = true;
        if (mExtraEventListener != null) mExtraEventListener.onExtraEvent(0, "RCV_HLS_DN_CHUNK", 0, 0, url);
        mp.setVolume(mMute ? 0f : 1f, mMute ? 0f : 1f);
        if (startSec > 0) mp.seekTo(startSec * 1000);
        event(state.STATE_PREPARE_DONE, 0);
        return 0;
    }

    public int _prepare(String url, String options, String localcache_path) { return open(url, 0); }
    public int _prepare_roughseek(String url, String options, String localcache_path, int roughseek_time) { return open(url, roughseek_time); }
    public int _prepare_timemachine(String url, String options, String localcache_path, int time_machine_duration) { return open(url, 0); }
    public int _prepare_reverseplay(String url, String options, String localcache_path) { return _prepare_reverseplay_roughseek(url, options, localcache_path, 0); }
    public int _prepare_timemachine_reverseplay(String url, String options, String localcache_path, int time_machine_duration) { return _prepare_reverseplay_roughseek(url, options, localcache_path, 0); }
    public int _response_url(String url, String options, String localcache_path) { return open(url, 0); }

    public int _timemachine(String url, String options, String localcache_path, int time_machine_duration) {
        return open(url, 0) == 0 ? _run(0) : -1;
    }

    public int _timemachine_reverseplay(String url, String options, String localcache_path, int time_machine_duration) {
        return _timemachine(url, options, localcache_path, time_machine_duration);
    }

    public int _zapping(String emm_path, String ecm_path, String url, String local_path, boolean lockedzapping, boolean ignoredisklimit) {
        return _timemachine(url, null, local_path, 0);
    }

    public int _zapping_omniview(String emm_path, String ecm_path, String local_path, String pop, boolean lockedzapping, boolean ignoredisklimit, String sub1, String sub2, String sub3, String subignore, boolean ignorehttpresult, boolean usedrm) {
        return _timemachine(pop, null, local_path, 0);
    }

    public int _run(int position) {
        if (!mPrepared) return -1;
        if (mDrm) {
            // Playing DRM content needs its licence from the licence server, which refuses.
            mDrmError = LICENCE_REFUSED;
            event(state.STATE_ERROR, msg.ERR_FROM_DRM.ordinal());
            return 0;
        }
        if (position > 0) mMediaPlayer.seekTo(position * 1000);
        mMediaPlayer.start();
        boolean first = !mStarted;
        mStarted = true;
        event(state.STATE_PLAY, 0);
        if (first && !mVideoSuspended) event(state.STATE_VRENDER_START, 0);
        return 0;
    }

    public int _run_infinite(int position) { return _run(position); }

    public int _pause() {
        if (!mPrepared || !mMediaPlayer.isPlaying()) return -1;
        mMediaPlayer.pause();
        return 0;
    }

    public int _pause_live() { return _pause(); }

    public int _resume() {
        if (_is_pause() != 0) return -1;
        mMediaPlayer.start();
        event(state.STATE_PLAY, 0);
        return 0;
    }

    public int _resume_live() { return _resume(); }

    public int _seek_ms(int position_ms) {
        if (_is_seekable() != 0) return -1;
        event(state.STATE_SEEK, 0);
        mMediaPlayer.seekTo(position_ms);
        return 0;
    }

    public int _seek(int position) { return _seek_ms(position * 1000); }
    public int _rough_seek(int position) { return _seek(position); }

    public int _stop() {
        if (mMediaPlayer == null) return -1;
        mMediaPlayer.stop();
        mPrepared = false;
        mStarted = false;
        return 0;
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = null;
        mPrepared = false;
        mStarted = false;
    }

    public void release() { releaseMediaPlayer(); }

    public int _set_mute(boolean mute) {
        mMute = mute;
        if (mMediaPlayer != null) mMediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
        return 0;
    }

    public int _set_rate(float setRate) {
        if (!mPrepared || setRate <= 0) return -1;
        try {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(setRate));
        } catch (RuntimeException e) {
            return -1;
        }
        return opt("_set_rate", setRate);
    }

    public int _is_mute() { return mMute ? 0 : -1; }
    public int _is_running() { return mPrepared && mMediaPlayer.isPlaying() ? 0 : -1; }
    public int _is_pause() { return mPrepared && mStarted && !mMediaPlayer.isPlaying() ? 0 : -1; }
    public int _is_seekable() { return mPrepared && mMediaPlayer.getDuration() > 0 ? 0 : -1; }
    public int _get_width() { return mPrepared ? mMediaPlayer.getVideoWidth() : 0; }
    public int _get_height() { return mPrepared ? mMediaPlayer.getVideoHeight() : 0; }
    public long _get_current_mstime() { return mPrepared ? mMediaPlayer.getCurrentPosition() : 0; }
    public long _get_total_mstime() { return mPrepared ? Math.max(mMediaPlayer.getDuration(), 0) : 0; }
    public int _get_current_time() { return (int) (_get_current_mstime() / 1000); }
    public int _get_total_time() { return (int) (_get_total_mstime() / 1000); }
    public String _hls_get_current_request_url() { return mUrl; }
    public String _get_metadata() { return ""; }

    public int _suspend_video() {
        mVideoSuspended = true;
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        event(state.STATE_VIDEO_SUSPENDED, 0);
        return 0;
    }

    public int _resume_suspend_video() {
        mVideoSuspended = false;
        if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
        event(state.STATE_VIDEO_RESUMED, 0);
        return 0;
    }

    // ---- reverse play: the media player plays it forward ----

    public int _prepare_reverseplay_roughseek(String url, String options, String localcache_path, int roughseek_time) {
        if (open(url, roughseek_time) != 0) {
            event(state.STATE_REVERSEPLAY_NOT_READY, 0);
            return -1;
        }
        event(state.STATE_REVERSEPLAY_READY, 0);
        return 0;
    }

    public int _reverseplay_start() {
        if (!mPrepared) return -1;
        mMediaPlayer.start();
        mStarted = true;
        mReversePaused = false;
        event(state.STATE_REVERSEPLAY_PLAY, 0);
        return 0;
    }

    public int _reverseplay_stop() {
        if (!mPrepared) return -1;
        mMediaPlayer.pause();
        event(state.STATE_REVERSEPLAY_STOPPED, 0);
        return 0;
    }

    public int _reverseplay_pause() {
        if (_is_running() != 0) return -1;
        mMediaPlayer.pause();
        mReversePaused = true;
        return 0;
    }

    public int _reverseplay_resume() {
        if (!mReversePaused) return -1;
        mMediaPlayer.start();
        mReversePaused = false;
        return 0;
    }

    /** 0 while reverse play is paused, -1 otherwise. */
    public int _reverseplay_is_pause() { return mReversePaused ? 0 : -1; }
    public int _reverseplay_forward() { return opt("_reverseplay_direction", "forward"); }
    public int _reverseplay_rewind() { return opt("_reverseplay_direction", "rewind"); }
    public int _reverseplay_rendering_interval(float interval_ms) { return opt("_reverseplay_rendering_interval", interval_ms); }

    /** Frames a second at the set rendering interval (ms a frame). */
    public int _reverseplay_get_fps() {
        Object interval = options.get("_reverseplay_rendering_interval");
        return interval instanceof Float && (Float) interval > 0 ? Math.round(1000 / (Float) interval) : 0;
    }

    // ---- DRM and CARM: the licence server refuses ----

    public int _activate_drm(boolean is_active) { return opt("_activate_drm", is_active); }

    public int _init_drm(String media_url, boolean is_mp4_file, boolean useEMMData, boolean useLicenseData, boolean is_persistent) {
        mDrm = true;
        return 0;
    }

    public int _init_drm_sub(String url, boolean is_mp4_file, boolean useEMMData, boolean useLicenseData, boolean is_persistent) { return _init_drm(url, is_mp4_file, useEMMData, useLicenseData, is_persistent); }

    public int _uninit_drm() {
        mDrm = false;
        return 0;
    }

    public int _uninit_drm_sub() { return _uninit_drm(); }

    private int refuse() {
        mDrmError = LICENCE_REFUSED;
        return -1;
    }

    public int _set_carm(String carm_key, String carm_disk, String rsc_drm_name, String rsc_drm_pass, String rsc_privatekey, String rsc_publickey, String rsc_certificate) { return refuse(); }
    public int _save_drm(String emm_path, String ecm_path) { return refuse(); }
    public int _save_drm(String emm_path, String ecm_path, boolean saveOnlyDCF) { return refuse(); }
    public int _load_drm(String emm_path, String ecm_path) { return refuse(); }
    public int _load_drm(String emm_path, String ecm_path, boolean useOnlyDCF) { return refuse(); }
    public int _booting_process(String ip, String port, String carmIndex, String scode, String id, String regedDrmid, int timeout, String protocol, int drmType, String payperview_opt, String drm_provider, boolean saveDRMdatatofile) { return refuse(); }
    public int _init_stbdrm_ts(String headerdata, boolean enNotifyData) { return refuse(); }
    public int _init_stbdrm_mp4(String headerdata, boolean dmtdata_infilename) { return refuse(); }
    public int _uninit_stbdrm() { return 0; }
    public int _init_emm(String ip, int port) { return refuse(); }
    public int _is_connected_emm() { return -1; }
    public int _is_valid_channel(String svc_id, int source_id) { return -1; }
    public String _get_valid_channel_list() { return ""; }
    public long _get_drm_error() { return mDrmError; }
    public long _get_stbdrm_error() { return mDrmError; }

    // ---- errors ----

    public int _get_decoder_error() { return 0; }
    public int _get_receiver_error() { return mReceiverError; }

    public int _hls_get_lasterror(ReceiverError error) {
        error.error = mReceiverError;
        error.server_url = mUrl;
        return 0;
    }

    // ---- options: kept, answered 0 ----

    public int _set_enable_timesync_mode(boolean enable, int mode) { return opt("_set_enable_timesync_mode", enable, mode); }
    public int _set_enable_rotate(boolean enable, int degree) { return opt("_set_enable_rotate", enable, degree); }
    public int _set_enable_ifseek(boolean enable) { return opt("_set_enable_ifseek", enable); }
    public int _set_enable_ipv6_ex(boolean enable, String prefix1, String prefix2, String prefix3, String internetPrefix) { return opt("_set_enable_ipv6_ex", enable, prefix1, prefix2, prefix3, internetPrefix); }
    public int _set_enable_ipv6_dualstack(boolean dualstack, boolean enable) { return opt("_set_enable_ipv6_dualstack", dualstack, enable); }
    public void _set_enable_ipv6(boolean is_ipv6, String tracker_addr, String ipv4_addr) { opt("_set_enable_ipv6", is_ipv6, tracker_addr, ipv4_addr); }
    public void _set_hevc_codec_state(boolean is_try_decoding_hevc, boolean is_try_decoding_hevc_ps) { opt("_set_hevc_codec_state", is_try_decoding_hevc, is_try_decoding_hevc_ps); }
    public void _set_hdr_capability(boolean is_hdr, boolean use_tunnelplay) { opt("_set_hdr_capability", is_hdr, use_tunnelplay); }
    public void _set_httpheader(String name, String value) { opt("_set_httpheader:" + name, value); }
    public void _clear_httpheaders() { options.keySet().removeIf(k -> k.startsWith("_set_httpheader:")); }
    public void _set_enable_httpheaders(boolean enable) { opt("_set_enable_httpheaders", enable); }
    public int _find_hevc_decoder() { return 0; }
    public int _set_callback_pcm(boolean is_set) { return opt("_set_callback_pcm", is_set); }
    public int _set_timeout(int secs) { return opt("_set_timeout", secs); }
    public int _set_buffering_timeout(int secs) { return opt("_set_buffering_timeout", secs); }
    public int _set_prepare_timeout(int sec) { return opt("_set_prepare_timeout", sec); }
    public int _set_p2p_timeout(int receiveTimeout, int serverTimeout) { return opt("_set_p2p_timeout", receiveTimeout, serverTimeout); }
    public int _set_debug() { return opt("_set_debug", true); }
    public int _set_debug(boolean flag, String log_path, long max_byte) { return opt("_set_debug", flag, log_path, max_byte); }
    public int _set_stbdrm_opts(int buffersize, int timeout) { return opt("_set_stbdrm_opts", buffersize, timeout); }
    public int _get_clock(ClockInfo clock) { clock.clock = System.currentTimeMillis(); return 0; }
    public int _set_clock(ClockInfo clock) { return opt("_set_clock", clock.clock); }
    public int _set_ntp_server(String mServer, String mdomain, String mip) { return opt("_set_ntp_server", mServer, mdomain, mip); }
    public int _load_st(String location) { return opt("_load_st", location); }
    public int _set_tvx(String location, int timeout) { return opt("_set_tvx", location, timeout); }
    public int _init_cingo(int p2pEnable, int useMaxBw, int maxBw) { return opt("_init_cingo", p2pEnable, useMaxBw, maxBw); }
    public int _cingo_mmsetfrontchannels(int channels) { return opt("_cingo_mmsetfrontchannels", channels); }
    public int _set_mcc(String mcc) { return opt("_set_mcc", mcc); }
    public int _set_roaming_value(String value) { return opt("_set_roaming_value", value); }
    public int _set_enable_360degree_mode(boolean enable) { return opt("_set_enable_360degree_mode", enable); }
    public int _set_contents_rotate(float latitude, float longitude) { return opt("_set_contents_rotate", latitude, longitude); }
    public int _set_contents_zoom(float zoom) { return opt("_set_contents_zoom", zoom); }
    public int _set_video_only(boolean isVideoOnly) { return opt("_set_video_only", isVideoOnly); }
    public int _set_audio_track_pid(int pid) { return opt("_set_audio_track_pid", pid); }
    public int _prepare_omniview(String sub1_url, String sub2_url, String sub3_url, String sub2_guide_url, String sub3_guide_url, String sub_ignore_list) { return opt("_prepare_omniview", sub1_url, sub2_url, sub3_url); }
    public int _set_sub_surface(Object sub1_surface, Object sub2_surface, Object sub3_surface, Object sub4_surface) { return opt("_set_sub_surface", sub1_surface, sub2_surface, sub3_surface, sub4_surface); }
    public int _omniview_sub_start() { return opt("_omniview_sub", true); }
    public int _omniview_sub_stop() { return opt("_omniview_sub", false); }
    public int _hls_set_enable_adaptive(boolean is_enable) { return opt("_hls_set_enable_adaptive", is_enable); }
    public int _hls_set_enable_save_chunk(boolean is_enable, String file_name) { return opt("_hls_set_enable_save_chunk", is_enable, file_name); }
    public int _hls_set_enable_shuffle(boolean is_random_access) { return opt("_hls_set_enable_shuffle", is_random_access); }
    public int _hls_set_enable_slow_adaptive(boolean is_slow_adaptive) { return opt("_hls_set_enable_slow_adaptive", is_slow_adaptive); }
    public int _hls_set_vod_brink_adaptive(boolean is_active, int max_buffered_milliseconds) { return opt("_hls_set_vod_brink_adaptive", is_active, max_buffered_milliseconds); }
    public int _hls_set_avg_bps_calc_chunk_count(int count) { return opt("_hls_set_avg_bps_calc_chunk_count", count); }
    public int _hls_set_guard_chunk_duration(int duration) { return opt("_hls_set_guard_chunk_duration", duration); }
    public int _hls_set_start_seq_of_live(int seq) { return opt("_hls_set_start_seq_of_live", seq); }
    public int _hls_set_shuffle_chunk_count(int ChunkCount) { return opt("_hls_set_shuffle_chunk_count", ChunkCount); }
    public int _hls_set_vod_max_chunk_count(int seek_count) { return opt("_hls_set_vod_max_chunk_count", seek_count); }
    public int _hls_set_last_retry_timeout(int milliseconds) { return opt("_hls_set_last_retry_timeout", milliseconds); }
    public int _hls_set_chunk_receive_timeout(int milliseconds) { return opt("_hls_set_chunk_receive_timeout", milliseconds); }
    public int _hls_set_fixed_bandwidth(long bandwidth_bps) { return opt("_hls_set_fixed_bandwidth", bandwidth_bps); }
    public int _hls_set_3g_bandwidth(long min_bps, long max_bps) { return opt("_hls_set_3g_bandwidth", min_bps, max_bps); }
    public int _hls_set_lte_bandwidth(long min_bps, long max_bps) { return opt("_hls_set_lte_bandwidth", min_bps, max_bps); }
    public int _hls_set_wifi_bandwidth(long min_bps, long max_bps) { return opt("_hls_set_wifi_bandwidth", min_bps, max_bps); }
    public int _hls_set_5g_bandwidth(long min_bps, long max_bps) { return opt("_hls_set_5g_bandwidth", min_bps, max_bps); }
    public int _hls_set_enable_bandwidth_limit(boolean enable) { return opt("_hls_set_enable_bandwidth_limit", enable); }
    public void _hls_set_adaptive_threshold(float adaptive_threshold) { opt("_hls_set_adaptive_threshold", adaptive_threshold); }
    public void _hls_set_min_bandwidth(long bandwidth) { opt("_hls_set_min_bandwidth", bandwidth); }
    public int _hls_set_enable_quality_adaptive(boolean enable) { return opt("_hls_set_enable_quality_adaptive", enable); }
    public int _hls_set_carrier_type(String carrier) { return opt("_hls_set_carrier_type", carrier); }
    public int _hls_set_appname(String appname) { return opt("_hls_set_appname", appname); }
    public int _hls_set_albumid(String albumId) { return opt("_hls_set_albumid", albumId); }
    public int _hls_set_localcode(String localCode) { return opt("_hls_set_localcode", localCode); }
    public int _hls_set_macaddress(String macAddress) { return opt("_hls_set_macaddress", macAddress); }
    public int _hls_set_contents_resolution(String contentsResolution) { return opt("_hls_set_contents_resolution", contentsResolution); }
    public int _hls_set_contract_num(String contractNum) { return opt("_hls_set_contract_num", contractNum); }
    public int _hls_set_network_type(String networkType) { return opt("_hls_set_network_type", networkType); }
    public int _hls_set_onetime_key(String oneTimeKey) { return opt("_hls_set_onetime_key", oneTimeKey); }
    public int _hls_set_terminal_type(String terminalType) { return opt("_hls_set_terminal_type", terminalType); }
    public int _hls_set_virtual_mac(String virtualMac) { return opt("_hls_set_virtual_mac", virtualMac); }
    public int _hls_set_unique_id(String uniqueId) { return opt("_hls_set_unique_id", uniqueId); }
    public int _hls_set_df_key(String key, String value) { return opt("_hls_set_df_key:" + key, value); }
    public int _hls_set_enable_dncontrol(boolean isEnabled) { return opt("_hls_set_enable_dncontrol", isEnabled); }
    public int _hls_set_period(Object[] period) { return opt("_hls_set_period", (Object) period); }
    public int _hls_get_buffered_chunk() { return 0; }
    public int _hls_set_enable_cache_period(boolean is_enable) { return opt("_hls_set_enable_cache_period", is_enable); }
    public int _hls_set_cache_period(Object[] period) { return opt("_hls_set_cache_period", (Object) period); }
    public int _hls_clear_cache_period() { options.remove("_hls_set_cache_period"); return 0; }
    public int _hls_set_enable_favorites(boolean is_enable) { return opt("_hls_set_enable_favorites", is_enable); }
    public int _hls_add_favorite(int stream_id, int expire_time) { return opt("_hls_favorite:" + stream_id, expire_time); }
    public int _hls_remove_favorite(int stream_id, int expire_time) { options.remove("_hls_favorite:" + stream_id); return 0; }
    public int _hls_get_rendering_seqnum() { return 0; }
    public int _hls_set_enable_live_relay(boolean enable, int port, long on_demand_timeout) { return opt("_hls_set_enable_live_relay", enable, port, on_demand_timeout); }
    public int _cdn_set_appname(String appname) { return opt("_cdn_set_appname", appname); }
    public int _cdn_set_albumid(String albumId) { return opt("_cdn_set_albumid", albumId); }
    public int _cdn_set_localcode(String localCode) { return opt("_cdn_set_localcode", localCode); }
    public int _cdn_set_macaddress(String macAddress) { return opt("_cdn_set_macaddress", macAddress); }
    public int _cdn_set_contents_resolution(String contentsResolution) { return opt("_cdn_set_contents_resolution", contentsResolution); }
    public int _cdn_set_contract_num(String contractNum) { return opt("_cdn_set_contract_num", contractNum); }
    public int _cdn_set_network_type(String networkType) { return opt("_cdn_set_network_type", networkType); }
    public int _cdn_set_onetime_key(String oneTimeKey) { return opt("_cdn_set_onetime_key", oneTimeKey); }
    public int _cdn_set_terminal_type(String terminalType) { return opt("_cdn_set_terminal_type", terminalType); }
    public int _cdn_set_virtual_mac(String virtualMac) { return opt("_cdn_set_virtual_mac", virtualMac); }
}
