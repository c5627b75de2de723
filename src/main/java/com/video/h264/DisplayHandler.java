/*
 * Handler that draws decoded video frames into an ImageView on the thread it is bound to. A
 * message with what 0 clears the view and releases the bitmap. Any other message carries the frame
 * width and height in arg1 and arg2: the handler makes sure bm matches that size, copies the
 * pixels other code left in pRGBBuffer into it, and shows it. When a bitmap allocation fails, it
 * recycles the bitmap, stops the PlayerCore on a background thread and drops the next frames
 * before trying to allocate again.
 */
package com.video.h264;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.Player.Core.PlayerCore;

import java.nio.ByteBuffer;

public class DisplayHandler extends Handler {
    /**
     * Filled with frame pixels by other code; handleMessage rewinds it and holds its lock while
     * copying.
     */
    public ByteBuffer pRGBBuffer = null;

    /**
     * Set after an OutOfMemoryError and cleared by the next successful allocation; with
     * BmpOutOfMemoryIndex it throttles retries.
     */
    boolean BmpHaveOutOfMemory = false;
    int BmpOutOfMemoryIndex = 0;

    private PlayerCore playercore;

    private ImageView mImageView;
    /**
     * Size bm was last created for; an incoming size that differs forces bm to be recreated.
     */
    private int LastVideoWidth = 352, LastVideoHeight = 288;
    public Bitmap bm;

    public int VideoWidth = 352, VideoHeight = 288;

    public DisplayHandler(PlayerCore pcore, ImageView iv) {
        this.playercore = pcore;
        this.mImageView = iv;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // Clear requests do nothing unless PlayerCore has bCleanLastView set.
            if (!playercore.bCleanLastView) return;
            if (mImageView != null) {
                mImageView.setImageBitmap(null);
            }

            if (mImageView != null) {
                mImageView.postInvalidate();
            }

            if (bm != null) {
                synchronized (bm) {
                    if (!bm.isRecycled()) {
                        bm.recycle();
                        bm = null;
                    }
                }
            }

            return;
        }

        int tmpVideoWidth, tmpVideoHeight;

        tmpVideoWidth = msg.arg1;
        tmpVideoHeight = msg.arg2;

        // VideoWidth and VideoHeight keep the raw size, taken before the 242-to-240 adjustment
        // below; DisplayMode 1 allocates from these values.
        VideoWidth = tmpVideoWidth;
        VideoHeight = tmpVideoHeight;
        mImageView.invalidate();

        if (tmpVideoHeight == 242) tmpVideoHeight = 240;

        // A frame whose width or height is outside 1 to 4500 is dropped without touching bm.
        if (tmpVideoWidth <= 0 || tmpVideoHeight <= 0 || tmpVideoWidth > 4500 || tmpVideoHeight > 4500) {
            Log.e("DisplayHandler", "tmpVideoWidth Invalid or tmpVideoHeight Invalid");
            return;
        }
        try {
            if (bm == null) {
                // after running out of memory, skip a few frames before trying to allocate again
                if (BmpHaveOutOfMemory) {
                    BmpOutOfMemoryIndex++;
                    // Example: after a failure the counter starts at 0, so the next nine frames
                    // return here and the tenth, with the counter at 10, tries allocation again.
                    if (BmpOutOfMemoryIndex < 10) {
                        Log.e("BmpOutOfMemoryIndex", "BmpOutOfMemoryIndex is " + BmpOutOfMemoryIndex);
                        return;
                    }
                }

                LastVideoWidth = tmpVideoWidth;
                LastVideoHeight = tmpVideoHeight;

                // DisplayMode 1 and FMT_RGB 1 give 2-byte RGB_565 pixels, otherwise 4-byte
                // ARGB_8888; copyPixelsFromBuffer later copies the buffer's bytes into this layout
                // unchanged.
                if (playercore.DisplayMode == 1) {
                    bm = Bitmap.createBitmap(VideoWidth, VideoHeight, Bitmap.Config.RGB_565);
                } else if (playercore.FMT_RGB == 1) {
                    bm = Bitmap.createBitmap(tmpVideoWidth, tmpVideoHeight, Bitmap.Config.RGB_565);
                } else bm = Bitmap.createBitmap(tmpVideoWidth, tmpVideoHeight, Bitmap.Config.ARGB_8888);

                BmpOutOfMemoryIndex = 0;
                BmpHaveOutOfMemory = false;
            } else if (tmpVideoWidth != LastVideoWidth || tmpVideoHeight != LastVideoHeight) {
                synchronized (bm) {
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                    bm = null;
                    RealeaseGC();

                    LastVideoWidth = tmpVideoWidth;
                    LastVideoHeight = tmpVideoHeight;
                    Log.w("Draw....", "tmpVideoWidth is: " + tmpVideoWidth + " tmpVideoHeight is:" + tmpVideoHeight);
                    if (playercore.DisplayMode == 1) {
                        bm = Bitmap.createBitmap(VideoWidth, VideoHeight, Bitmap.Config.RGB_565);
                    } else if (playercore.FMT_RGB == 1) {
                        bm = Bitmap.createBitmap(tmpVideoWidth, tmpVideoHeight, Bitmap.Config.RGB_565);
                    } else bm = Bitmap.createBitmap(tmpVideoWidth, tmpVideoHeight, Bitmap.Config.ARGB_8888);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e("OutOfMemoryError", "Bitmap OutOfMemoryError.........");
            try {
                if (bm != null) {
                    synchronized (bm) {
                        if (!bm.isRecycled()) {
                            bm.recycle();
                            Log.e("bm.recycle()", "bm.recycle()");
                        }
                        bm = null;
                    }
                }

                // Detaches the view from the failed bitmap, stops playback and requests GC;
                // returning here skips drawing this frame.
                mImageView.setImageBitmap(null);
                StopPlayerCore();
                RealeaseGC();
                BmpHaveOutOfMemory = true;
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                e.printStackTrace();
            }
        }

        // Checked before synchronized, because locking on a null reference throws
        // NullPointerException.
        if (pRGBBuffer == null) return;
        synchronized (pRGBBuffer) {
            if (pRGBBuffer == null) return;
            // Rewinds the buffer so copyPixelsFromBuffer reads from the first byte, since it
            // advances the position as it copies.
            pRGBBuffer.position(0);
            if (bm != null && pRGBBuffer != null)
                bm.copyPixelsFromBuffer(pRGBBuffer);
        }

        if (bm != null) {
            synchronized (bm) {
                // The bitmap is shown only while PlayerCore reports ThreadisTrue, so frames
                // arriving after that flag clears are not displayed.
                if (!bm.isRecycled() && playercore.ThreadisTrue) {
                    mImageView.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Requests garbage collection on a new thread so the handler's thread is not blocked; the 100
     * ms sleep only delays the end of that helper thread.
     */
    public void RealeaseGC() {
        new Thread(new Runnable() {
            public synchronized void run() {
                try {
                    Log.e("ThreadRealeaseGC", "ThreadRealeaseGC run");
                    System.gc();
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Calls PlayerCore.Stop on a new thread instead of the handler's own thread; any exception is
     * only printed.
     */
    public void StopPlayerCore() {
        new Thread(new Runnable() {
            public synchronized void run() {
                try {
                    Log.e("ThreadStopPlayerCore", "ThreadStopPlayerCore run");
                    playercore.Stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
