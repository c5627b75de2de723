/*
 * Stand-in for com.video.h264.Streamtomp4, an outside native muxer that can't be had here. It
 * muxes only the H.264 video temp file, through the project's own MP4Thread; the audio file and
 * the two timestamp files are not muxed.
 */
package com.video.h264;

import com.mp4.maker.MP4Thread;
import com.mp4.maker.OWSPUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class Streamtomp4 {

    /**
     * Splits the Annex B stream in videoPath into frames, each ending after a slice NALU (type 1
     * or 5), and writes them to outPath at frameRate.
     */
    public static boolean writemp4Ex(String videoPath, String audioPath, String videoTsPath, String audioTsPath,
                                     String outPath, int frameRate) {
        try {
            byte[] data = Files.readAllBytes(new File(videoPath).toPath());
            MP4Thread mp4 = new MP4Thread();
            if (!mp4.initMP4Writer(mp4.width, mp4.height, frameRate, outPath + ".tmp")) return false;
            int frameStart = OWSPUtil.getFirstNalu(data);
            int nalu = frameStart;
            while (nalu >= 0 && nalu + 4 < data.length) {
                int end = nalu + 4 + OWSPUtil.getNalLen(data, nalu + 4);
                int type = data[nalu + 4] & 0x1F;
                if (type == 1 || type == 5) {
                    mp4.writeQueue(Arrays.copyOfRange(data, frameStart, end));
                    frameStart = end;
                }
                nalu = end;
            }
            return mp4.WriteMP4(outPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
