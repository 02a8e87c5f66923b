/*
 * A drawing target for PelriviaWebView frames. DrawFrame locks a canvas with GetCanvas, draws the
 * view into it and posts it with UnlockAndPostCanvas; the native side uses the remaining calls to
 * latch frames and manage the underlying Surface. GLWebSurface is the implementation.
 */
package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

public interface IWebSurface {
    Bitmap GetBitmap();

    Canvas GetCanvas();

    boolean UnlockAndPostCanvas(Canvas canvas);

    void Update();

    void Resize(int width, int height);

    void UpdateSurface(Surface surface);

    Surface GetSurface();
}
