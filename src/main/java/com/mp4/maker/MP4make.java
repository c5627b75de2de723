/*
 * Records a live stream into four temporary files in external storage and converts them to MP4
 * through Streamtomp4.writemp4Ex. The files are video frames, audio frames, video timestamps and
 * audio timestamps, and all four names share one millisecond value. Video frames are appended as
 * they come, with MJPEG frames (types 2 and 3) given a small header first; the audio file gets one
 * header on its first write; the timestamp files take BigEdition(since1970) for each frame where
 * it is positive. Call initAudioParam before the first audio frame, since that header captures its
 * values. WriteMP4 ends a recording; ChangeTootherMP4 starts a fresh set of files at once and
 * converts the old set on a background thread.
 */
package com.mp4.maker;

import android.os.Environment;
import android.util.Log;

import com.video.h264.Streamtomp4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP4make { 
	FileOutputStream tempvideoFileOutputStream=null;
	FileOutputStream tempaudioFileOutputStream=null;
	
	FileOutputStream tempvideotsFileOutputStream=null;
	FileOutputStream tempaudiotsFileOutputStream=null;
	
	String tempvideoFilePath="";
	String tempaudioFilePath="";
	String tempvideotsFilePath="";
	String tempaudiotsFilePath="";
	/**
	 * Counts video frame calls since the last initMP4Writer, WriteMP4 or ChangeTootherMP4, and is
	 * stored in the audio header as the number of video frames written before the first audio
	 * frame.
	 */
	int Frameindex=0;
	int audioencodeid=0;	
	int audiosamplerate=0;	
	int audioframesize=0;
	/**
	 * True until the audio header has been written. It is reset by a successful WriteMP4 and by
	 * ChangeTootherMP4, but not by initMP4Writer.
	 */
	boolean isfirstaudio=true;
	String actmp4file="";
	/**
	 * Overwritten by each writevideoframeEx call and passed to writemp4Ex, so the rate of the last
	 * frame written is the one used.
	 */
	int videoframerate=15;
	public MP4make() {
		super();
	}
	public int getVideoframerate() {
		return videoframerate;
	}
	public void setVideoframerate(int videoframerate) {
		this.videoframerate = videoframerate;
	}
	
	/**
	 * Builds four new paths from the current time, clears any existing files there, and opens each
	 * in append mode. It returns false as soon as one cannot be opened.
	 */
	public boolean initMP4Writer()
	{
		long now=System.currentTimeMillis();
		// The same now value in all four names ties a set of temp files together, and
		// ChangeTootherMP4 relies on the new set having new names.
		tempvideoFilePath=Environment.getExternalStorageDirectory()+"/tempvideo"+now+".mp4";
		tempaudioFilePath=Environment.getExternalStorageDirectory()+"/tempaudio"+now+".mp4";
		tempvideotsFilePath=Environment.getExternalStorageDirectory()+"/tempvideots"+now+".dat";
		tempaudiotsFilePath=Environment.getExternalStorageDirectory()+"/tempaudiots"+now+".dat";
		Frameindex=0;
		File oldfile=new File(tempvideoFilePath);
		if(oldfile.exists())
			oldfile.delete();
		try {
			tempvideoFileOutputStream=new FileOutputStream(tempvideoFilePath,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		oldfile=new File(tempaudioFilePath);
		if(oldfile.exists())
			oldfile.delete();
		try {
			tempaudioFileOutputStream=new FileOutputStream(tempaudioFilePath,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		oldfile=new File(tempvideotsFilePath);
		if(oldfile.exists())
			oldfile.delete();
		try {
			tempvideotsFileOutputStream=new FileOutputStream(tempvideotsFilePath,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		oldfile=new File(tempaudiotsFilePath);
		if(oldfile.exists())
			oldfile.delete();
		try {
			tempaudiotsFileOutputStream=new FileOutputStream(tempaudiotsFilePath,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the frame unchanged. Frameindex still increments when the stream is null, but not
	 * when the write throws, since the exception is caught and only printed.
	 */
	public void writevideoframe(byte[] date) throws IOException
	{
		try {
		if(tempvideoFileOutputStream!=null)
		{
		tempvideoFileOutputStream.write(date);
		tempvideoFileOutputStream.flush();
		}
		Frameindex++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only video frame types 2 and 3 get the header; for other types the timestamp argument is not
	 * written at all.
	 */
	public void writevideoframeEx(byte[] date,int timestamp,int videoframerate,int videoframetype) throws IOException
	{
		try {
			this.videoframerate=videoframerate;
			if(tempvideoFileOutputStream!=null)
			{
				byte [] bvideoformat = new byte[4];
				byte[] videoframebigtime=new byte[8];
				
				// Header: the tag mjpg, then BigEdition of the frame type, the timestamp and the
				// frame rate, then 8 zero bytes, followed by the frame data.
				if(videoframetype==2||videoframetype==3)
				{
				bvideoformat[0]='m';
				bvideoformat[1]='j';
				bvideoformat[2]='p';
				bvideoformat[3]='g';
				tempvideoFileOutputStream.write(bvideoformat);
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(videoframetype));
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(timestamp));
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(videoframerate));
				tempvideoFileOutputStream.write(videoframebigtime);
				}
				
				
				tempvideoFileOutputStream.write(date);
				tempvideoFileOutputStream.flush();
			}
			Frameindex++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the four-argument overload, plus a timestamp record in the video timestamp file when
	 * since1970 is positive.
	 */
	public void writevideoframeEx(byte[] date,int timestamp,int videoframerate,int videoframetype,int since1970) throws IOException
	{
		try {
			this.videoframerate=videoframerate;
			if(tempvideoFileOutputStream!=null)
			{
				byte [] bvideoformat = new byte[4];
				byte[] videoframebigtime=new byte[8];
				
				if(videoframetype==2||videoframetype==3)
				{
				bvideoformat[0]='m';
				bvideoformat[1]='j';
				bvideoformat[2]='p';
				bvideoformat[3]='g';
				tempvideoFileOutputStream.write(bvideoformat);
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(videoframetype));
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(timestamp));
				tempvideoFileOutputStream.write(OWSPUtil.BigEdition(videoframerate));
				tempvideoFileOutputStream.write(videoframebigtime);
				}
				
				
				tempvideoFileOutputStream.write(date);
				tempvideoFileOutputStream.flush();
			}
			// A zero or negative since1970 writes no record, so this file can hold fewer entries
			// than there are video frames.
			if(tempvideotsFileOutputStream!=null  && since1970>0)
			{
				tempvideotsFileOutputStream.write(OWSPUtil.BigEdition(since1970));
				tempvideotsFileOutputStream.flush();
			}
			Frameindex++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Before the first audio frame of a recording, writes a header built from the values given to
	 * initAudioParam.
	 */
	public void writeaudioframe(byte[] date) throws IOException
	{
		try {
			if(tempaudioFileOutputStream!=null)
			{
				if(isfirstaudio)
				{
					byte [] baudioformat = new byte[8];
					byte[] baudioreserved = new byte[12];
					
					baudioformat[0]='a';
					baudioformat[1]='u';
					baudioformat[2]='d';
					baudioformat[3]='i';
					baudioformat[4]='o';
					// The last three tag bytes depend on the encode id: 10 gives pcm, 11 gives
					// 71a, 17 gives 71u, 18 gives 726, 14 gives aac, and any other id falls back
					// to pcm.
					if(audioencodeid==10)
					{
					baudioformat[5]='p';
					baudioformat[6]='c';
					baudioformat[7]='m';
					}
					else if(audioencodeid==11)
					{
					baudioformat[5]='7';
					baudioformat[6]='1';
					baudioformat[7]='a';
					}
					else if(audioencodeid==17)
					{
					baudioformat[5]='7';
					baudioformat[6]='1';
					baudioformat[7]='u';
					}
					else if(audioencodeid==18)
					{
					baudioformat[5]='7';
					baudioformat[6]='2';
					baudioformat[7]='6';
					}
					else if(audioencodeid==14)
					{
					baudioformat[5]='a';
					baudioformat[6]='a';
					baudioformat[7]='c';
					}
					else
					{
					baudioformat[5]='p';
					baudioformat[6]='c';
					baudioformat[7]='m';
					}
					tempaudioFileOutputStream.write(baudioformat);
					// After the 8-byte tag: BigEdition of 0, 0, the sample rate and 1, then the
					// first frame's length and Frameindex, then 12 zero bytes.
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(0));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(0));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(audiosamplerate));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(1));
					// The frame-length field comes from the first frame's array length, not from
					// the stored audioframesize.
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(date.length));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(Frameindex));
					tempaudioFileOutputStream.write(baudioreserved);
					isfirstaudio=false;
				}
				tempaudioFileOutputStream.write(date);
				tempaudioFileOutputStream.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same header and data as the one-argument overload, plus a timestamp record in the audio
	 * timestamp file when since1970 is positive.
	 */
	public void writeaudioframe(byte[] date,int since1970) throws IOException
	{
		try {
			if(tempaudioFileOutputStream!=null)
			{
				if(isfirstaudio)
				{
					byte [] baudioformat = new byte[8];
					byte[] baudioreserved = new byte[12];
					
					baudioformat[0]='a';
					baudioformat[1]='u';
					baudioformat[2]='d';
					baudioformat[3]='i';
					baudioformat[4]='o';
					if(audioencodeid==10)
					{
					baudioformat[5]='p';
					baudioformat[6]='c';
					baudioformat[7]='m';
					}
					else if(audioencodeid==11)
					{
					baudioformat[5]='7';
					baudioformat[6]='1';
					baudioformat[7]='a';
					}
					else if(audioencodeid==17)
					{
					baudioformat[5]='7';
					baudioformat[6]='1';
					baudioformat[7]='u';
					}
					else if(audioencodeid==18)
					{
					baudioformat[5]='7';
					baudioformat[6]='2';
					baudioformat[7]='6';
					}
					else if(audioencodeid==14)
					{
					baudioformat[5]='a';
					baudioformat[6]='a';
					baudioformat[7]='c';
					}
					else
					{
					baudioformat[5]='p';
					baudioformat[6]='c';
					baudioformat[7]='m';
					}
					tempaudioFileOutputStream.write(baudioformat);
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(0));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(0));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(audiosamplerate));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(1));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(date.length));
					tempaudioFileOutputStream.write(OWSPUtil.BigEdition(Frameindex));
					tempaudioFileOutputStream.write(baudioreserved);
					isfirstaudio=false;
				}
				tempaudioFileOutputStream.write(date);
				tempaudioFileOutputStream.flush();
			}
			
			if(tempaudiotsFileOutputStream!=null  && since1970>0)
			{
				tempaudiotsFileOutputStream.write(OWSPUtil.BigEdition(since1970));
				tempaudiotsFileOutputStream.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores codec id, sample rate and frame size. Only the first two reach the header, and only
	 * if set before the first audio write.
	 */
	public boolean initAudioParam(int encodeid,int samplerate,int audioframesize)
	{
		this.audioencodeid=encodeid;
		this.audiosamplerate=samplerate;
		this.audioframesize=audioframesize;
		return true;
	}
	/**
	 * Closes all four streams, converts the temp set into outfilepath, then deletes the temp
	 * files. A null stream from a failed initMP4Writer throws here and the method returns false.
	 */
	public boolean WriteMP4(String outfilepath)
	{

		try {
		
		tempaudioFileOutputStream.close();
		tempvideoFileOutputStream.close();
		
		tempaudiotsFileOutputStream.close();
		tempvideotsFileOutputStream.close();
		
		File tmpfile = new File(tempvideoFilePath);
		// If the video temp file is missing, it returns without converting, and the other temp
		// files and isfirstaudio are left as they are.
		if (!tmpfile.exists())
		{
			Log.e("WriteMP4 but have not exists",
					"tmpfile is " + tempvideoFilePath + " mp4file is "
							+ outfilepath);
			return false;
		}
		
		// The conversion runs on the calling thread, so this call blocks until writemp4Ex returns.
		Streamtomp4.writemp4Ex(tempvideoFilePath, tempaudioFilePath, tempvideotsFilePath, tempaudiotsFilePath, outfilepath, videoframerate);
		
		Log.e("WriteMP4",
				"tmpfile is " + tempvideoFilePath + " mp4file is "
						+ outfilepath);
		
		// All four temp files are removed once converted.
		tmpfile = new File(tempvideoFilePath);
		tmpfile.delete();
		new File(tempaudioFilePath).delete();
		new File(tempvideotsFilePath).delete();
		new File(tempaudiotsFilePath).delete();
		
		Frameindex=0;
		}catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		// Reached only on success, so the next recording gets a fresh audio header.
		isfirstaudio=true;
		return true;
	}
	
	/**
	 * Rotates to a new recording without a gap: it closes the current streams, saves their paths,
	 * and opens a fresh timestamped set through initMP4Writer. Writes after this call go to the
	 * new set while the old one is converted into Newactmp4file in the background. It returns
	 * false if closing or reopening throws.
	 */
	public boolean ChangeTootherMP4(String Newactmp4file)
	{

		try {
		
		tempaudioFileOutputStream.close();
		tempvideoFileOutputStream.close();
		
		tempaudiotsFileOutputStream.close();
		tempvideotsFileOutputStream.close();
		
		 actmp4file=Newactmp4file;
		
		// Paths are copied before initMP4Writer replaces the fields with a new timestamped set, so
		// the old files are converted while recording goes on at once into the new ones.
		final String mtempvideoFilePath=tempvideoFilePath;
		final String mtempaudioFilePath=tempaudioFilePath;
		final String mtempvideotsFilePath=tempvideotsFilePath;
		final String mtempaudiotsFilePath=tempaudiotsFilePath;
		final String mactmp4file=actmp4file;
		initMP4Writer();
		isfirstaudio=true;
		
		 // Each rotation creates its own Runnable, so the synchronized run locks a different
		 // object each time and does not order separate conversions.
		 new Thread(new Runnable() {

				@Override
				public  synchronized void run() {
					File tmpfile = new File(mtempvideoFilePath);
					if (!tmpfile.exists())
					{
						Log.e("WriteMP4 but have not exists",
								"tmpfile is " + mtempvideoFilePath + " mp4file is "
										+ mactmp4file);
						return ;
					}
					
					// videoframerate is read from the field when the thread runs, not copied at
					// rotation, so frames written to the new set meanwhile can change it.
					Streamtomp4.writemp4Ex(mtempvideoFilePath, mtempaudioFilePath, mtempvideotsFilePath, mtempaudiotsFilePath, mactmp4file, videoframerate);
					
					Log.e("WriteMP4",
							"tmpfile is " + mtempvideoFilePath + " mp4file is "
									+ mactmp4file);
					
					tmpfile = new File(mtempvideoFilePath);
					tmpfile.delete();
					new File(mtempaudioFilePath).delete();
					new File(mtempvideotsFilePath).delete();
					new File(mtempaudiotsFilePath).delete();
				}
				
		 }).start();
		
		// Reset after the new set is opened, so counting restarts for the new recording.
		Frameindex=0;
		}catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the video frame count since the last reset.
	 */
	public int getMP4FrameSize()
	{
		return Frameindex;
	}
	
}
