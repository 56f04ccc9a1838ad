// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: own code
// worked out from the game's calls, with only the members that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that takes the whole screen; the soft keys reach keyPressed as -6 and -7. */
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, addCommand does not throw here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
