package com.priralio.cudounitywrapper;

import android.opengl.GLES20;

/**
 * A framebuffer whose color attachment is the given texture. Between begin and end, drawing goes
 * into the texture; end binds back the framebuffer that was bound before.
 */
public class FramebufferObject {
    private int mFramebufferId;
    private int mPreviousFramebufferId;

    public FramebufferObject(Texture2D texture) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebufferId = ids[0];
        int previous = currentFramebuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getTextureID(), 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous);
    }

    private static int currentFramebuffer() {
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        return bound[0];
    }

    public void begin() {
        mPreviousFramebufferId = currentFramebuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
    }

    public void end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPreviousFramebufferId);
    }

    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[] {mFramebufferId}, 0);
    }
}
