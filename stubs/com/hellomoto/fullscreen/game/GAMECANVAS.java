package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the other phone maker's full-screen game canvas, which no registry serves: an
 * off-screen image that getGraphics draws on and paint shows, and key events handed on to
 * KEYPRESSED and KEYRELEASED.
 */
public abstract class GAMECANVAS extends Canvas {
	private final Image buffer;

	protected GAMECANVAS(boolean suppressKeyEvents) {
		setFullScreenMode(true);
		buffer = Image.createImage(getWidth(), getHeight());
	}

	protected Graphics getGraphics() {
		return buffer.getGraphics();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
