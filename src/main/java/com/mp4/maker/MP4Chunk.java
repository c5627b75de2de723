package com.mp4.maker;

import java.nio.ByteBuffer;

/**
 * Builds the boxes around MP4Thread's frame data: ftyp and the mdat header before it, then the
 * moov box with one video track after it. Every frame is a chunk of its own.
 */
public class MP4Chunk {
	private final ByteBuffer buf;
	private final int[] sampleSizes;
	private int sampleCount = 0;
	private int fps, width, height;
	private boolean isAvc = false;
	private byte[] sps, pps, desInfo;
	private final int[] boxStarts = new int[16];
	private int depth = 0;

	public MP4Chunk(int frameCount, int capacity)
	{
		buf = ByteBuffer.allocate(capacity);
		sampleSizes = new int[frameCount];
	}

	/**
	 * Writes ftyp and an mdat header whose size endWrite fills in.
	 */
	public void initWriter(int fps, int width, int height)
	{
		this.fps = fps;
		this.width = width;
		this.height = height;
		begin("ftyp");
		buf.put("isom".getBytes()).putInt(0x200).put("isomiso2avc1mp41".getBytes());
		end();
		buf.putInt(8).put("mdat".getBytes());
	}

	public void setSPSandPPS(byte[] sps, byte[] pps)
	{
		this.sps = sps;
		this.pps = pps;
		isAvc = true;
	}

	public void setDesInfo(byte[] desInfo)
	{
		this.desInfo = desInfo;
		isAvc = false;
	}

	/**
	 * Records one frame of size bytes on the only track.
	 */
	public void writeChunk(int track, int size)
	{
		sampleSizes[sampleCount++] = size;
	}

	/**
	 * Fills in the mdat size and appends moov; the frame data starts at dataOffset in the file.
	 */
	public void endWrite(int dataOffset)
	{
		int mdatSize = 8;
		for (int i = 0; i < sampleCount; i++)
			mdatSize += sampleSizes[i];
		buf.putInt(dataOffset - 8, mdatSize);
		int duration = sampleCount * 1000 / fps;

		begin("moov");
		begin("mvhd");
		buf.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(duration).putInt(0x00010000).putShort((short) 0x0100);
		buf.put(new byte[10]);
		matrix();
		buf.put(new byte[24]).putInt(2);
		end();
		begin("trak");
		begin("tkhd");
		buf.putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(duration).put(new byte[16]);
		matrix();
		buf.putInt(width << 16).putInt(height << 16);
		end();
		begin("mdia");
		begin("mdhd");
		buf.putInt(0).putInt(0).putInt(0).putInt(fps).putInt(sampleCount).putShort((short) 0x55C4).putShort((short) 0);
		end();
		begin("hdlr");
		buf.putInt(0).putInt(0).put("vide".getBytes()).put(new byte[12]).put("VideoHandler\0".getBytes());
		end();
		begin("minf");
		begin("vmhd");
		buf.putInt(1).putLong(0);
		end();
		begin("dinf");
		begin("dref");
		buf.putInt(0).putInt(1);
		begin("url ");
		buf.putInt(1);
		end();
		end();
		end();
		begin("stbl");
		begin("stsd");
		buf.putInt(0).putInt(1);
		begin(isAvc ? "avc1" : "mp4v");
		buf.put(new byte[6]).putShort((short) 1).put(new byte[16]).putShort((short) width).putShort((short) height)
				.putInt(0x00480000).putInt(0x00480000).putInt(0).putShort((short) 1).put(new byte[32])
				.putShort((short) 0x18).putShort((short) -1);
		if (isAvc) {
			begin("avcC");
			buf.put((byte) 1).put(sps[1]).put(sps[2]).put(sps[3]).put((byte) 0xFF).put((byte) 0xE1)
					.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
			end();
		} else {
			begin("esds");
			buf.putInt(0);
			descriptor(3, 3 + 5 + 13 + 5 + desInfo.length + 5 + 1);
			buf.putShort((short) 1).put((byte) 0);
			descriptor(4, 13 + 5 + desInfo.length);
			buf.put((byte) 0x20).put((byte) 0x11).put(new byte[11]);
			descriptor(5, desInfo.length);
			buf.put(desInfo);
			descriptor(6, 1);
			buf.put((byte) 2);
			end();
		}
		end();
		end();
		begin("stts");
		buf.putInt(0).putInt(1).putInt(sampleCount).putInt(1);
		end();
		begin("stsc");
		buf.putInt(0).putInt(1).putInt(1).putInt(1).putInt(1);
		end();
		begin("stsz");
		buf.putInt(0).putInt(0).putInt(sampleCount);
		for (int i = 0; i < sampleCount; i++)
			buf.putInt(sampleSizes[i]);
		end();
		begin("stco");
		buf.putInt(0).putInt(sampleCount);
		for (int i = 0, offset = dataOffset; i < sampleCount; offset += sampleSizes[i++])
			buf.putInt(offset);
		end();
		end();
		end();
		end();
		end();
		end();
	}

	public byte[] getChunkBuf()
	{
		return buf.array();
	}

	public int getChunkSize()
	{
		return buf.position();
	}

	private void begin(String type)
	{
		boxStarts[depth++] = buf.position();
		buf.putInt(0).put(type.getBytes());
	}

	private void end()
	{
		int start = boxStarts[--depth];
		buf.putInt(start, buf.position() - start);
	}

	private void matrix()
	{
		buf.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
	}

	/**
	 * An MPEG-4 descriptor header: its tag, then its length in four 7-bit bytes.
	 */
	private void descriptor(int tag, int length)
	{
		buf.put((byte) tag).put((byte) (0x80 | length >> 21)).put((byte) (0x80 | (length >> 14) & 0x7F))
				.put((byte) (0x80 | (length >> 7) & 0x7F)).put((byte) (length & 0x7F));
	}
}
