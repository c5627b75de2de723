/*
 * Spreads YUV420P-to-RGB565 conversion over up to four worker threads, each calling
 * LysH264Decode.yuv420PDecodeToRGB565. decode hands an incoming frame to an idle worker, then
 * blocks until the worker whose turn it is has finished, and returns that worker's RGB array.
 * Results therefore come back in round-robin worker order and lag behind the input. Callers and
 * workers share state only through each worker's volatile yuvDatas and isDecoding fields, and
 * stopDecode ends every worker.
 */
package com.video.h264;

import android.util.Log;

import java.nio.ByteBuffer;

public class Yuv2RGBThreads {

    int threads = 2;
    DecodeTread[] decodeTread;
    int currentRGBIndex = 0;
    public boolean isStopDecode = false;

    public Yuv2RGBThreads(int t) {
        setThreads(t);
    }

    public void setThreads(int threads) {
        // The pool size is fixed once the array exists, so later calls change nothing; a request
        // above 4 is reduced to 4.
        if (decodeTread != null) return;
        if (threads > 4) threads = 4;
        this.threads = threads;
        decodeTread = new DecodeTread[threads];
    }

    public synchronized byte[] decode(byte[] yuvData, int width, int height) {
        if (decodeTread == null) return null;
        boolean isReturn = false;

        // hand the frame to the first idle worker; a freshly started worker has no output yet
        for (int i = 0; i < decodeTread.length; i++) {
            isReturn = false;
            if (decodeTread[i] == null) {
                decodeTread[i] = new DecodeTread();
                decodeTread[i].start();
                isReturn = true;
            }
            if (decodeTread[i].yuvDatas == null && !decodeTread[i].isDecoding()) {
                decodeTread[i].width = width;
                decodeTread[i].height = height;
                decodeTread[i].yuvDatas = yuvData;
                if (isReturn) return null;
                else break;
            }
        }
        // wait until the worker whose turn it is has finished its frame
        DecodeTread reader = decodeTread[currentRGBIndex];
        // wait(5) releases this object's monitor while polling. If every worker was busy in the
        // loop above, this frame was not handed over, but a finished result is still collected
        // here.
        while (reader.yuvDatas != null) {
            try {
                if (isStopDecode) return null;
                wait(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        // This is the worker's own buffer, which is passed to the conversion again for that
        // worker's next frame.
        byte[] rgbData = reader.rgbDatas.array();
        if (rgbData != null) {
            reader.clearData();
            // Example with 2 threads: the index goes 0, 1, 0, so results are read in the order the
            // workers were filled.
            if (currentRGBIndex == threads - 1) currentRGBIndex = 0;
            else currentRGBIndex++;
            Log.d("yuvThreads.decode", "yuvData : " + currentRGBIndex);
            return rgbData;
        }
        return null;
    }

    public synchronized void stopDecode() {
        if (decodeTread == null) return;
        for (int i = 0; i < decodeTread.length; i++) {
            if (decodeTread[i] != null) {
                decodeTread[i].stopDecode();
                decodeTread[i] = null;
            }
        }
        // Runs while decode waits, and lets that caller return null.
        isStopDecode = true;
        decodeTread = null;
    }

    /**
     * Polls every 10 ms for yuvDatas. A non-null yuvDatas or isDecoding marks the worker busy;
     * isDecoding stays set from the pick-up of a frame until decode has read its result.
     */
    class DecodeTread extends Thread {
        volatile byte[] yuvDatas;
        ByteBuffer rgbDatas;
        public volatile boolean isDecoding = false;
        volatile boolean isAlive = true;
        public int width, height;

        public void clearData() {
            yuvDatas = null;
            isDecoding = false;
        }

        public void stopDecode() {
            // run checks isAlive once per loop, so the thread ends after its current conversion or
            // within about one 10 ms sleep.
            isAlive = false;
            isDecoding = false;
        }

        public boolean isDecoding() {
            return isDecoding;
        }

        public void inputYuv(byte[] yuvData) {
            this.yuvDatas = yuvData;
        }

        @Override
        public void run() {

            int ret = 0;
            try {

                while (isAlive) {
                    if (yuvDatas == null) {
                        Thread.sleep(10);
                        continue;
                    }
                    isDecoding = true;
                    // The size is ((width + 10) * height * 3) << 1, because << binds looser than
                    // *; for 352x288 that is 362 * 288 * 6 = 625,536 bytes. The buffer is replaced
                    // only when it is too small.
                    if (rgbDatas == null || rgbDatas.capacity() < (width + 10) * height * 3 << 1)
                        rgbDatas = ByteBuffer.allocate((width + 10) * height * 3 << 1);

                    rgbDatas.position(0);
                    ret = LysH264Decode.yuv420PDecodeToRGB565(yuvDatas, rgbDatas.array(), width, height);

                    if (rgbDatas == null) Log.d("yuvThreads.decode", "yuvThreads.decode isNull ");
                    else
                        Log.d("yuvThreads.decode", "yuvThreads.decode : " + rgbDatas.capacity() + ",ret=" + ret);
                    // Clearing yuvDatas is what ends the wait loop in decode for this worker.
                    yuvDatas = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isDecoding = false;
        }
    }

}
