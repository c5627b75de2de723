package com.mp4.maker;

import static com.mp4.maker.MP4ThreadTest.box;
import static com.mp4.maker.MP4ThreadTest.concat;
import static com.mp4.maker.MP4ThreadTest.intAt;
import static com.mp4.maker.MP4ThreadTest.nalu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP4makeTest {
	private final File storage = Environment.getExternalStorageDirectory();
	private int since1970 = 1766000000;

	private void writeFrames(MP4make maker, int count) throws Exception {
		maker.writevideoframeEx(concat(nalu(0x67, 10), nalu(0x68, 4), nalu(0x65, 200)), 0, 15, 0, since1970++);
		for (int i = 1; i < count; i++)
			maker.writevideoframeEx(nalu(0x41, 60), i * 66, 15, 1, since1970++);
	}

	private static int samples(File mp4) throws Exception {
		byte[] file = Files.readAllBytes(mp4.toPath());
		return intAt(file, box(file, "stsz") + 16);
	}

	private int tempFiles() {
		return storage.list((dir, name) -> name.startsWith("temp")).length;
	}

	@Test
	public void recordsVideoAndAudioIntoMp4() throws Exception {
		MP4make maker = new MP4make();
		assertTrue(maker.initMP4Writer());
		maker.initAudioParam(11, 8000, 320);
		writeFrames(maker, 2);
		for (int i = 0; i < 3; i++)
			maker.writeaudioframe(new byte[320], since1970);
		writeFrames(maker, 3);
		File out = new File(storage, "out.mp4");

		assertTrue(maker.WriteMP4(out.getPath()));
		assertEquals(5, samples(out));
		assertEquals(0, tempFiles());
	}

	@Test
	public void changesToAnotherMp4WhileRecording() throws Exception {
		MP4make maker = new MP4make();
		assertTrue(maker.initMP4Writer());
		writeFrames(maker, 3);
		// the next temp files are named after the millisecond they are opened in
		Thread.sleep(5);
		File first = new File(storage, "first.mp4");
		assertTrue(maker.ChangeTootherMP4(first.getPath()));
		// recording goes on at once, into the next set of four temp files
		writeFrames(maker, 2);
		for (int i = 0; i < 500 && !(first.exists() && tempFiles() == 4); i++)
			Thread.sleep(10);
		assertEquals(3, samples(first));
		assertEquals(4, tempFiles());

		File second = new File(storage, "second.mp4");
		assertTrue(maker.WriteMP4(second.getPath()));
		assertEquals(2, samples(second));
	}
}
