import com.hellomoto.fullscreen.FullCn;
import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Graphics;

public final class GameView extends GAMECANVAS {
	public Graphics graphics;

	public GameView() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	public final void showNotify() {
		// waits until the lock is free
		synchronized (Main.lock) {}
	}

	public final void hideNotify() {
		Main.pauseGame();
	}
	
	/**
	 * Key presses and releases go straight to the game canvas's key handling with the key code
	 * unchanged; this view keeps no input state.
	 */
	public final void KEYPRESSED(int key) {
		Main.canvas.keyPressed(key);
	}
	
	public final void KEYRELEASED(int key) {
		Main.canvas.keyReleased(key);
	}
}
