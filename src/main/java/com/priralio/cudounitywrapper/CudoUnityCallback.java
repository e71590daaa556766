package com.priralio.cudounitywrapper;

/**
 * Told by CudoUnityBridge when the headset is unplugged.
 */
public interface CudoUnityCallback {
    void OnHeadsetPlugoff();
}
