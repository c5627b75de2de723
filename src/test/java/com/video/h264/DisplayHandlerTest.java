package com.video.h264;

import static com.video.h264.Yuv2RGBThreadsTest.SIZE;
import static com.video.h264.Yuv2RGBThreadsTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Core.PlayerCore;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayHandlerTest {

    private static Bitmap shown(ImageView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void drawsDecodedFrameThenClears() throws Exception {
        Yuv2RGBThreads threads = new Yuv2RGBThreads(1);
        byte[] rgb = null;
        while (rgb == null)
            rgb = threads.decode(frame(0, 2), SIZE, SIZE);
        threads.stopDecode();
        PlayerCore core = new PlayerCore();
        core.FMT_RGB = 1;
        core.ThreadisTrue = true;
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        DisplayHandler handler = new DisplayHandler(core, view);
        handler.pRGBBuffer = ByteBuffer.wrap(rgb);

        handler.obtainMessage(1, SIZE, SIZE).sendToTarget();
        Bitmap bitmap = shown(view);
        assertEquals(SIZE, bitmap.getWidth());
        assertEquals(SIZE, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, bitmap.getPixel(SIZE - 1, SIZE - 1));

        handler.obtainMessage(1, 5000, SIZE).sendToTarget();
        assertSame(bitmap, shown(view));
        assertEquals(SIZE, bitmap.getWidth());

        core.bCleanLastView = true;
        handler.sendEmptyMessage(0);
        assertNull(shown(view));
    }
}
