package com.mp4.maker;

/**
 * One frame for MP4Thread: type 0 for a key or parameter-set frame, 1 for any other.
 */
public class SourceFrame {
	public int type;
	public byte[] iData;
}
