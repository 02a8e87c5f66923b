/*
 * Gives native code a drawing surface backed either by its own SurfaceTexture or by an external
 * Surface. With the texture, frames drawn on the Surface raise a native NotifyFrameAvailable call,
 * and the native side attaches the texture to its GL context, calls Update to latch each frame and
 * detaches it again. Canvas drawing is done as a GetCanvas and UnlockAndPostCanvas pair. Once
 * Destroy sets the destroying flag, the flag is never cleared and all later texture and canvas
 * calls do nothing.
 */
package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public class GLWebSurface implements IWebSurface, SurfaceTexture.OnFrameAvailableListener {
    private long peer;
    private SurfaceTexture texture;
    private Surface surface;
    private int textureWidth;
    private int textureHeight;

    public native void NotifyFrameAvailable();


    private final AtomicBoolean isDestroying = new AtomicBoolean(false);

    public GLWebSurface(int width, int height, long cppPeer) {
        peer = cppPeer;
        textureWidth = width;
        textureHeight = height;

        // Texture name 0 is only a placeholder; AttachTexture binds the real GL texture later.
        texture = new SurfaceTexture(0);
        this.surface = new Surface(texture);
        texture.setOnFrameAvailableListener(this);
        texture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    /**
     * With an external surface there is no texture, so the attach, detach, update and resize calls
     * only apply to instances made by the first constructor.
     */
    public GLWebSurface(Surface surface) {
        this.surface = surface;
        texture = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        if (!isDestroying.get())
            NotifyFrameAvailable();
    }

    void AttachTexture(int texname) {
        try {
            if (!isDestroying.get())
                texture.attachToGLContext(texname);
        }
        catch (Exception e) {
            Log(e.toString());
        }
    }

    public void Destroy() {
        // The flag is set first so frame callbacks arriving during release do not reach native
        // code.
        isDestroying.set(true);

        // An externally provided surface is not released here
        if (texture != null) {
            texture.setOnFrameAvailableListener(null);
            texture.release();
            surface.release();
            texture = null;
        }

        surface = null;
    }

    void DetachTexture() {
        if (!isDestroying.get())
            texture.detachFromGLContext();
    }

    @Override
    public Bitmap GetBitmap() {
        return null;
    }

    @Override
    public Canvas GetCanvas() {
        if (!isDestroying.get() &&
                surface != null &&
                surface.isValid()) {
            // A non-null canvas must be handed back through UnlockAndPostCanvas to post the frame.
            return surface.lockCanvas(null);
        }
        return null;
    }

    @Override
    public boolean UnlockAndPostCanvas(Canvas canvas) {
        if (!isDestroying.get() &&
                canvas != null &&
                surface != null &&
                surface.isValid()) {
            surface.unlockCanvasAndPost(canvas);
            return true;
        }
        return false;
    }

    @Override
    public void Update() {
        try {
            // updateTexImage needs the texture attached to the calling thread's GL context, and
            // exceptions are logged rather than thrown.
            if (!isDestroying.get())
                texture.updateTexImage();
        }
        catch (Exception e) {
            Log(e.toString());
        }
    }

    @Override
    public void Resize(int width, int height) {
        // The size fields are stored even after destruction, but the buffer size is only changed
        // while the texture is alive.
        textureWidth = width;
        textureHeight = height;

        try {
            if (!isDestroying.get())
                texture.setDefaultBufferSize(textureWidth, textureHeight);
        }
        catch (Exception e) {
            Log(e.toString());
        }
    }

    @Override
    public void UpdateSurface(Surface newSurface) {
        // The previous surface is only replaced here, not released.
        surface = newSurface;
    }

    @Override
    public Surface GetSurface() {
        return surface;
    }

    public native void Log(String message);
}
