/*
 * Stand-in for com.Player.Core.PlayerCore, the core of an outside player SDK that can't be had
 * here: only the fields and the Stop() that DisplayHandler uses. It plays nothing.
 */
package com.Player.Core;

public class PlayerCore {
    public boolean bCleanLastView = false;
    public int DisplayMode = 0;
    public int FMT_RGB = 0;
    public boolean ThreadisTrue = false;

    /**
     * Ends the playing that ThreadisTrue shows.
     */
    public void Stop() {
        ThreadisTrue = false;
    }
}
