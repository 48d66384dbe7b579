/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
 * drawing with a manipulation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * manipulation is 90, 180 or 270 for a counter-clockwise turn, 8192 for a horizontal flip or
     * 16384 for a vertical flip.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
