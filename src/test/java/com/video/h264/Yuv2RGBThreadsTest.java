package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Yuv2RGBThreadsTest {
    static final int SIZE = 16;
    /** Y, U, V of red, green, blue, white and black, and the RGB565 each gives. */
    static final int[][] YUV = { { 82, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 }, { 235, 128, 128 }, { 16, 128, 128 } };
    static final int[] RGB565 = { 0xF800, 0x07E0, 0x001F, 0xFFFF, 0x0000 };

    /** A SIZE x SIZE YUV420P frame, colour top in its upper half and colour bottom in its lower. */
    static byte[] frame(int top, int bottom) {
        byte[] yuv = new byte[SIZE * SIZE * 3 / 2];
        int half = SIZE * SIZE / 2, quarter = SIZE * SIZE / 4;
        for (int plane = 0; plane < 3; plane++) {
            int start = plane == 0 ? 0 : SIZE * SIZE + (plane - 1) * quarter, length = plane == 0 ? SIZE * SIZE : quarter;
            Arrays.fill(yuv, start, start + length / 2, (byte) YUV[top][plane]);
            Arrays.fill(yuv, start + length / 2, start + length, (byte) YUV[bottom][plane]);
        }
        return yuv;
    }

    static int colourAt(byte[] rgb, int index) {
        int pixel = (rgb[index * 2] & 0xFF) | (rgb[index * 2 + 1] & 0xFF) << 8;
        for (int c = 0; c < RGB565.length; c++)
            if (RGB565[c] == pixel) return c;
        throw new AssertionError("unknown colour " + Integer.toHexString(pixel));
    }

    /** Which frame k, coloured k % 5 above and k / 5 below, gave this output. */
    static int frameOf(byte[] rgb) {
        return colourAt(rgb, 0) + 5 * colourAt(rgb, SIZE * SIZE - 1);
    }

    private void decodeInOrder(int count, long pause) throws Exception {
        Yuv2RGBThreads threads = new Yuv2RGBThreads(count);
        int last = -1;
        for (int k = 0; k < 20; k++) {
            byte[] rgb = threads.decode(frame(k % 5, k / 5), SIZE, SIZE);
            if (k < count) {
                assertNull(rgb);
            } else {
                assertNotNull(rgb);
                int got = frameOf(rgb);
                assertTrue("frame " + got + " after " + last + " at call " + k, got > last && got <= k);
                last = got;
            }
            Thread.sleep(pause);
        }
        assertTrue(last >= 18);
        threads.stopDecode();
    }

    @Test
    public void convertsFramesInOrderSteadyAndBackToBack() throws Exception {
        decodeInOrder(2, 50);
        decodeInOrder(2, 0);
        decodeInOrder(1, 0);
    }

    @Test(timeout = 10000)
    public void convertsLargerFrameAfterSmallerOne() throws Exception {
        Yuv2RGBThreads threads = new Yuv2RGBThreads(1);
        while (threads.decode(frame(0, 0), SIZE, SIZE) == null) ;
        int large = SIZE * 4;
        byte[] white = new byte[large * large * 3 / 2], rgb = null;
        Arrays.fill(white, (byte) 128);
        Arrays.fill(white, 0, large * large, (byte) 235);
        while (rgb == null)
            rgb = threads.decode(white, large, large);
        assertEquals(3, colourAt(rgb, large * large - 1));
        threads.stopDecode();
    }
}
