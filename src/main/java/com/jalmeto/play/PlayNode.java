package com.jalmeto.play;

/**
 * A node of the app's device and channel tree. The events and CommonData only hold it.
 */
public class PlayNode {
}
