/*
 * Owns an external OES texture and a small GL program that samples it onto a triangle strip
 * covering the viewport. initialize must run on a thread with a current GL context before
 * getTextureID or draw; it creates the texture, compiles and links both shaders, and fills a
 * direct vertex buffer. draw binds that texture and program, draws, then unbinds both. destroy
 * deletes the texture and program and marks them gone.
 */
package com.priralio.cudounitywrapper;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external OES texture that a SurfaceTexture streams the decoded video into, and the program
 * that draws it as a full-viewport quad into whatever framebuffer is bound.
 */
public class Texture2DExtension {
    /**
     * Positions are passed through unchanged, so the quad's coordinates are already in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * Sampling through samplerExternalOES needs the external-image extension declared on the first
     * line.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, u, v for a triangle strip covering the viewport; v is flipped as SurfaceTexture frames are.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    /**
     * Stays -1 until initialize runs and returns to -1 after destroy, which is how destroy avoids
     * deleting twice.
     */
    private int mTextureId = -1;
    private int mProgram;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mSamplerHandle;
    private FloatBuffer mQuad;

    // The frame's size is the stream's own, so the size given here is not needed.
    public Texture2DExtension(Context context, int width, int height) {
    }

    public void initialize() {
        // The shared helper leaves the new texture bound, so the next line unbinds it right away.
        mTextureId = Texture2D.createBoundTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "sTexture");

        // GL reads vertex data outside the Java heap, so the buffer is direct and in native byte
        // order; 16 floats at 4 bytes each take 64 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    /**
     * The shader handle is returned whether or not compilation succeeded.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public int getTextureID() {
        return mTextureId;
    }

    /** Draws the latest streamed frame into the bound framebuffer. */
    public void draw() {
        // Needs initialize first and the same GL context current.
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // Unit 0 matches the GL_TEXTURE0 made active two lines above.
        GLES20.glUniform1i(mSamplerHandle, 0);
        mQuad.position(0);
        // A stride of 16 bytes skips one whole x, y, u, v row per vertex; from position 0 the
        // attribute reads x and y.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Position 2 is an offset of 8 bytes, so this attribute reads u and v from each row.
        mQuad.position(2);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture and program leave the bound framebuffer's
        // GL state as draw found it.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * The program is tracked by 0 rather than -1, matching what glCreateProgram returns on
     * failure.
     */
    public void destroy() {
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
            mTextureId = -1;
        }
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
