/*
 * Collects H.264 (or other) frames into a temporary file and then writes a finished MP4 file
 * around them. Each writeQueue call turns the frame's NAL start codes into 4-byte length prefixes,
 * keeps any SPS and PPS it meets, appends the frame to the temp file and records its size in
 * FrameSizelist. WriteMP4 passes those sizes to MP4Chunk. It writes the first moovLen bytes of the
 * chunk buffer, copies the raw frame data from the temp file, and ends with the rest of the
 * buffer. Calls must go initMP4Writer, then writeQueue per frame, then WriteMP4 once.
 */
package com.mp4.maker;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MP4Thread {

	public  int width=352;
	public  int height=288;
	public int FPS=5;
	String tempFilePath;
	FileOutputStream tempFileOutputStream;
	/**
	 * One entry per writeQueue call, in call order. The temp file is exactly these sizes laid end
	 * to end, which is what lets WriteMP4 describe the data without reading it.
	 */
	public List<Integer> FrameSizelist=new ArrayList<Integer>();
	/**
	 * Filled by getOneFrame from the most recent SPS and PPS units seen; both stay null if no such
	 * unit was ever queued before WriteMP4.
	 */
	byte[] SPS;
	byte[] PPS;
	byte[] DesInfo;
	/**
	 * Static, so the choice between SPS/PPS and DesInfo is shared by every instance in the
	 * process.
	 */
	public static boolean isH264=true;
	public MP4Chunk _mp4Chunk;
	
	public MP4Thread() {
		super();
	}
	
	/**
	 * Deletes any file at the path first, so that append mode starts from an empty file; returns
	 * false if the stream cannot be opened.
	 */
	public boolean initMP4Writer(int Width, int Height, int FRs,String  path)
	{
		width=Width;
		height=Height;
		FPS=FRs;
		tempFilePath=path;
		File oldfile=new File(tempFilePath);
		if(oldfile.exists())
			oldfile.delete();
		try {
			tempFileOutputStream=new FileOutputStream(tempFilePath,true);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean SetMP4WHF(int Width, int Height, int FRs)
	{
		width=Width;
		height=Height;
		FPS=FRs;
		return true;
	}
	
	/**
	 * Rewrites the caller's array in place. The NAL type is the low five bits of the byte after
	 * the 4-byte start code at the first NALU offset.
	 */
	public void writeQueue(byte[] date) throws IOException
	{
		SourceFrame tempSourceFrame=new SourceFrame();
		int start = OWSPUtil.getFirstNalu(date);
		int type = (date[start + 4] & 0x1F);
		// IDR帧、SEI、SPS或PPS
		if (type == 0x05 || type == 0x07 ||type == 0x06||type == 0x08)
		{
			tempSourceFrame.type = 0;
			tempSourceFrame.iData = getOneFrame(date, start, date.length);
		}
		
		// 非IDR帧
		else
		{
			tempSourceFrame.type = 1;
			tempSourceFrame.iData = getPFrame(date, date.length);
		}
		tempFileOutputStream.write(tempSourceFrame.iData);
		tempFileOutputStream.flush();
		FrameSizelist.add(tempSourceFrame.iData.length);
		
	}
	
	public boolean WriteMP4(String outfilepath)
	{

		try {
			
		tempFileOutputStream.close();
		File tmpfile = new File(tempFilePath);
		if (!tmpfile.exists())
			return false;
		DataOutputStream os=new DataOutputStream(new FileOutputStream(outfilepath));
		FileInputStream is =new FileInputStream(tmpfile);
		// The second argument grows by 8 per frame: 100 frames give 10*1024+800 = 11040.
		_mp4Chunk=new MP4Chunk(FrameSizelist.size(),10*1024+FrameSizelist.size()*8);
		_mp4Chunk.initWriter(FPS, width, height);
		if(isH264)
		_mp4Chunk.setSPSandPPS(SPS, PPS);
		else _mp4Chunk.setDesInfo(DesInfo);
		// Read before any chunk is added, so moovLen is the buffer size after only the writer
		// setup and SPS/PPS or DesInfo.
		int moovLen = getMP4FileSize();
		for(int i=0;i<FrameSizelist.size();i++)
		{
			_mp4Chunk.writeChunk(0, FrameSizelist.get(i));
		}
		_mp4Chunk.endWrite(moovLen);
		// The prefix of the chunk buffer is written before the media data, and the part added by
		// the writeChunk loop and endWrite goes after it.
		os.write(getMP4File(),0,moovLen);
		os.flush();
		
		// 保存数据
		byte[] buff=null;
		try {
			buff = new byte[256*1024];
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		}
		int len;
		while ((len = is.read(buff)) != -1) {
			os.write(buff, 0, len);
			os.flush();
		}

		is.close();
		
		tmpfile.delete();
		
		// Writes the rest of the buffer, from moovLen up to its final size, after all frame data.
		os.write(getMP4File(),moovLen,getMP4FileSize()-moovLen);
		os.flush();
		
		os.close();
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public byte[] getMP4File()
	{
		return _mp4Chunk.getChunkBuf();
	}
	
	public int getMP4FileSize()
	{
		return _mp4Chunk.getChunkSize();
	}
	
	public int getMP4FrameSize()
	{
		return FrameSizelist.size();
	}
	
	/**
	 * Walks NALUs from off, taking each length from OWSPUtil.getNalLen and putting the four bytes
	 * of LittleEdition(nal_len) over its start code. It stops at the first type other than 1, 5,
	 * 6, 7 or 8. Example: a 10-byte SPS at offset 0 has bytes 0 to 3 replaced and the next unit is
	 * read at 14.
	 */
	public byte[] getOneFrame(byte[] data, int off, int end)
	{
		int start = off;
		int k = 0;
		// 依次把每个NALU的起始码替换为长度，遇到未知类型时停止
		while (start + 4 < end)
		{
			int type = data[4 + start] & 0x1F;
			if (type == 0x06)// SEI
			{
				int nal_len = OWSPUtil.getNalLen(data,start+4);
				byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
				for (k = 0; k < 4; k++) {
					data[start + k] = lenByte[k];
				}
				start += (nal_len + 4);
			}
			else if (type == 0x07)// SPS
			{
				int nal_len = OWSPUtil.getNalLen(data,start+4);
				byte[] Sps = new byte[nal_len];
				System.arraycopy(data, start+4, Sps, 0, nal_len);
				SPS=Sps;
				byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
				for (k = 0; k < 4; k++) {
					data[start + k] = lenByte[k];
				}
				start += (nal_len + 4);
			}
			else if (type == 0x08)// PPS
			{
				int nal_len = OWSPUtil.getNalLen(data,start+4);
				byte[] Pps = new byte[nal_len];
				System.arraycopy(data, start+4, Pps, 0, nal_len);
				PPS=Pps;
				byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
				for (k = 0; k < 4; k++) {
					data[start + k] = lenByte[k];
				}
				start += (nal_len + 4);
			}
			else if (type == 0x05)// IDR帧
			{
				int nal_len = OWSPUtil.getNalLen(data,start+4);
				byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
				for (k = 0; k < 4; k++) {
					data[start + k] = lenByte[k];
				}
				start += (nal_len + 4);
			}
			else if (type == 0x01)// P帧
			{
				int nal_len = OWSPUtil.getNalLen(data,start+4);
				byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
				for (k = 0; k < 4; k++) {
					data[start + k] = lenByte[k];
				}
				start += (nal_len + 4);
			}
			else
				break;
		}
		// With a nonzero offset the bytes from off to end are copied out; otherwise the same, now
		// modified, array is returned.
		if (off > 0) {
			byte[] otherFrameBuf = new byte[end - off];
			System.arraycopy(data, off, otherFrameBuf, 0, otherFrameBuf.length);
			return otherFrameBuf;
		} else
			return data;
	}

	/**
	 * Scans byte by byte for 00 00 00 01. Each time one is found past index 0, it writes the
	 * length of the unit that began at the previous start code (temp) over that code.
	 */
	public byte[] getPFrame(byte[] data, int end) {
		int off = OWSPUtil.getFirstNalu(data);
		int start = off;
		int k = 0;
		int temp = 0;
		int now;
		// 找到每个起始码 00 00 00 01，把前一个NALU的起始码替换为其长度
		while (start + 4 <= end) {
			if (data[start] == 0x00 && data[start + 1] == 0x00
					&& data[start + 2] == 0x00 && data[start + 3] == 0x01) {
				now = start;
				if (now > 0) {
					// Example: start codes at 0 and 20 with end 50 give 20-0-4 = 16 at bytes 0 to
					// 3. The final step below writes 50-20-4 = 26 at bytes 20 to 23.
					int nal_len = now - temp - 4;
					byte[] lenByte=OWSPUtil.LittleEdition(nal_len);
					for (k = 0; k < 4; k++) {
						data[temp + k] = lenByte[k];
					}
				}
				temp = now;
			}
			start++;
		}
		// The last unit has no following start code, so its length runs to end.
		byte[] lenByte=OWSPUtil.LittleEdition((end-temp)-4);
		for (k = 0; k < 4; k++) {
			data[temp+ k] = lenByte[k];
		}
		
		if (off > 0) 
		{
			byte[] otherFrameBuf = new byte[end - off];
			System.arraycopy(data, off, otherFrameBuf, 0, otherFrameBuf.length);
			return otherFrameBuf;
		}
		else
			return data;

	}
	
}
