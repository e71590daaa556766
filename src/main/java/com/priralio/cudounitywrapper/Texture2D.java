package com.priralio.cudounitywrapper;

import android.content.Context;
import android.opengl.GLES20;

/**
 * An RGBA texture of a fixed size, the target Unity reads the video frames from.
 */
public class Texture2D {
    private final int mWidth;
    private final int mHeight;
    private int mTextureId = -1;

    public Texture2D(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Makes a texture for [target] with linear filtering and edge clamping, and leaves it bound. */
    static int createBoundTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    public void initialize() {
        mTextureId = createBoundTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int getTextureID() {
        return mTextureId;
    }

    public void destroy() {
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
            mTextureId = -1;
        }
    }
}
