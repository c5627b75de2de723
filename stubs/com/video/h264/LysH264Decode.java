/*
 * Replacement for com.video.h264.LysH264Decode, an outside native decoder library that can't be
 * had here: only the YUV420P to RGB565 conversion that Yuv2RGBThreads calls, done in Java.
 */
package com.video.h264;

public class LysH264Decode {

    /**
     * Converts a YUV420P frame (the Y plane, then U, then V) into RGB565 pixels, two bytes each,
     * low byte first, and returns the number of bytes written.
     */
    public static int yuv420PDecodeToRGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int uStart = width * height;
        int vStart = uStart + chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = (y / 2) * chromaWidth + x / 2;
                int c = (yuv[y * width + x] & 0xFF) - 16;
                int d = (yuv[uStart + chroma] & 0xFF) - 128;
                int e = (yuv[vStart + chroma] & 0xFF) - 128;
                int r = clip((298 * c + 409 * e + 128) >> 8);
                int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clip((298 * c + 516 * d + 128) >> 8);
                int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                rgb[(y * width + x) * 2] = (byte) pixel;
                rgb[(y * width + x) * 2 + 1] = (byte) (pixel >> 8);
            }
        }
        return width * height * 2;
    }

    private static int clip(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
