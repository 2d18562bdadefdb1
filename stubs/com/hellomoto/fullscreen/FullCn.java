package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the other phone maker's full-screen canvas, which no registry serves. It is only
 * imported by GameView; no member of it is used.
 */
public abstract class FullCn extends Canvas {
}
