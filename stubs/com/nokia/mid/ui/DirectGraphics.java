// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: own code
// worked out from the game's calls, with only the members that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Draws images turned and flipped; DirectUtils.getDirectGraphics hands one out. */
public interface DirectGraphics {
    /**
     * Draws the whole image with the manipulation applied: a counter-clockwise rotation of 0, 90,
     * 180 or 270 degrees, turned first and then flipped horizontally when 0x2000 is added. The
     * anchor places the turned image.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
