/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
 * full-screen mode, so that getWidth() and getHeight() give the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
