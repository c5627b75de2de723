/*
 * Event object holding one integer update type; IMAGE_UPDATE (1) and VIDEO_UPDATE (2) are the two
 * values defined here, and toString prints the raw number.
 */
package com.jalmeto.bean.event;

public class MultimediaUpdateEvent {
    public static final int IMAGE_UPDATE = 1;
    public static final int VIDEO_UPDATE = 2;
    /**
     * The constructor does not check this against the constants, so a value such as 0 is stored
     * and printed as is.
     */
    private int update_type;

    public MultimediaUpdateEvent(int update_type) {
        this.update_type = update_type;
    }

    public int getUpdate_type() {
        return update_type;
    }

    public void setUpdate_type(int update_type) {
        this.update_type = update_type;
    }

    @Override
    public String toString() {
        return "MultimediaUpdateEvent{" +
                "update_type=" + update_type +
                '}';
    }
}
