/*
 * Keeps a private EGL context and 1x1 pbuffer surface, built lazily by makeCurrent from the
 * display and context current on the calling thread. The intended order is saveRenderState, then
 * makeCurrent, then the drawing, then restoreRenderState, which hands the thread back to its
 * previous context and surfaces. release destroys the surface and context and resets the fields,
 * so a later makeCurrent builds them again.
 */
package com.priralio.cudounitywrapper;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL context shared with the one current when it is first made current (Unity's), on a 1x1
 * pbuffer, so the video frame can be drawn without touching Unity's render state.
 * saveRenderState and restoreRenderState keep and bring back the caller's EGL state.
 */
public class SurfaceManager {
    /**
     * Stays EGL_NO_DISPLAY until ensureContext reads the current display; release resets it.
     */
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    /**
     * The saved fields stay null until saveRenderState runs, and restoreRenderState does nothing
     * while they are null.
     */
    private EGLDisplay mSavedDisplay;
    private EGLSurface mSavedDrawSurface;
    private EGLSurface mSavedReadSurface;
    private EGLContext mSavedContext;

    public SurfaceManager() {
    }

    /** Creates the shared context on the first call, from the context current on this thread. */
    private boolean ensureContext() {
        // Once a context exists, later calls return at once and reuse the same context and
        // surface.
        if (mContext != EGL14.EGL_NO_CONTEXT && mContext != null) return true;
        EGLContext shared = EGL14.eglGetCurrentContext();
        mDisplay = EGL14.eglGetCurrentDisplay();
        // Without a current display, nothing is created and makeCurrent leaves the thread's state
        // alone.
        if (mDisplay == null || mDisplay == EGL14.EGL_NO_DISPLAY || shared == null) return false;

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is asked for; a failed choice or zero matches ends creation
        // before any object is made.
        if (!EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, count, 0) || count[0] == 0) return false;

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Passing the current context as the share context lets both contexts see the same GL
        // objects, such as textures.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], shared, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
        // A failed creation leaves mContext at EGL_NO_CONTEXT, so the next makeCurrent tries
        // again.
        return mContext != null && mContext != EGL14.EGL_NO_CONTEXT;
    }

    /**
     * Call this before makeCurrent; afterwards the current state is this manager's own.
     */
    public void saveRenderState() {
        mSavedDisplay = EGL14.eglGetCurrentDisplay();
        mSavedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedContext = EGL14.eglGetCurrentContext();
    }

    public void makeCurrent() {
        if (ensureContext()) {
            EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        }
    }

    public void restoreRenderState() {
        if (mSavedDisplay != null && mSavedContext != null) {
            EGL14.eglMakeCurrent(mSavedDisplay, mSavedDrawSurface, mSavedReadSurface, mSavedContext);
        }
    }

    public void release() {
        if (mDisplay != null && mDisplay != EGL14.EGL_NO_DISPLAY) {
            if (mSurface != null && mSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, mSurface);
            if (mContext != null && mContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(mDisplay, mContext);
        }
        // Resetting to the "no" values makes ensureContext treat the manager as new.
        mSurface = EGL14.EGL_NO_SURFACE;
        mContext = EGL14.EGL_NO_CONTEXT;
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
