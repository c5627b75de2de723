package com.mp4.maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP4ThreadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An Annex B NALU: start code, header byte, then filler up to length bytes after the start code. */
	static byte[] nalu(int header, int length) {
		byte[] nalu = new byte[4 + length];
		Arrays.fill(nalu, (byte) header);
		nalu[0] = nalu[1] = nalu[2] = 0;
		nalu[3] = 1;
		return nalu;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** Start of the first box of that type. */
	static int box(byte[] file, String type) {
		for (int i = 4; i + 4 <= file.length; i++)
			if (new String(file, i, 4).equals(type))
				return i - 4;
		throw new AssertionError("no " + type);
	}

	static int intAt(byte[] file, int offset) {
		return ByteBuffer.wrap(file).getInt(offset);
	}

	@Test
	public void writesFramesAsMp4Samples() throws Exception {
		byte[] sps = nalu(0x67, 10), pps = nalu(0x68, 4);
		// the first two frames have a zero byte before their first start code
		byte[][] frames = { concat(new byte[1], sps, pps, nalu(0x65, 300)), concat(new byte[1], nalu(0x41, 50)), concat(nalu(0x41, 40), nalu(0x41, 30)) };
		int[] leading = { 1, 1, 0 };
		MP4Thread mp4 = new MP4Thread();
		assertTrue(mp4.initMP4Writer(352, 288, 15, new File(tmp.getRoot(), "frames.tmp").getPath()));
		for (byte[] frame : frames)
			mp4.writeQueue(frame.clone());
		File out = new File(tmp.getRoot(), "out.mp4");
		assertTrue(mp4.WriteMP4(out.getPath()));

		byte[] file = Files.readAllBytes(out.toPath());
		assertEquals(0, box(file, "ftyp"));
		int moov = box(file, "moov");
		assertTrue(box(file, "mdat") < moov);
		assertEquals(file.length, moov + intAt(file, moov));
		int stsz = box(file, "stsz"), stco = box(file, "stco");
		assertEquals(frames.length, intAt(file, stsz + 16));
		assertEquals(frames.length, intAt(file, stco + 12));
		int[] firstNaluLengths = { 10, 50, 40 };
		for (int i = 0; i < frames.length; i++) {
			int size = intAt(file, stsz + 20 + 4 * i), offset = intAt(file, stco + 16 + 4 * i);
			assertEquals(frames[i].length - leading[i], size);
			assertEquals(firstNaluLengths[i], intAt(file, offset));
			int next = offset;
			while (next < offset + size)
				next += 4 + intAt(file, next);
			assertEquals(offset + size, next);
		}
		int avcC = box(file, "avcC");
		assertEquals(10, file[avcC + 15]);
		assertArrayEquals(Arrays.copyOfRange(sps, 4, 14), Arrays.copyOfRange(file, avcC + 16, avcC + 26));
		assertEquals(4, file[avcC + 28]);
		assertArrayEquals(Arrays.copyOfRange(pps, 4, 8), Arrays.copyOfRange(file, avcC + 29, avcC + 33));
	}
}
