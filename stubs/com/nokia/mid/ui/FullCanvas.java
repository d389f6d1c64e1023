/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a plain MIDP
 * Canvas that asks for the whole screen, with only what this project uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands still attach here; Nokia's FullCanvas throws IllegalStateException from addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
