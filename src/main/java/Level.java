/*
 * Full-screen canvas that drives the game loop. Each paint draws through GameScreen and then
 * queues run with callSerially, and run ticks and repaints, so ticks and frames alternate on the
 * display thread. Key, show and hide events are forwarded to the engine.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class Level extends FullCanvas implements Runnable {

	public static int width;
	public static int height;

	Game game;
	GameScreen engine;

	public Level(Game midlet) {
		game = midlet;
		width = getWidth();
		height = getHeight();
		engine = new GameScreen(game, this);
	}

	public final void run() {
		engine.tick();
		repaint();
	}

	public static byte none() {
		return -1;
	}

	public final void paint(Graphics graphics) {
		Thread.yield();
		engine.paint(graphics);
		// schedule the next frame
		Game.display.callSerially(this);
	}

	public final void keyPressed(int keyCode) {
		engine.keyInput(keyCode);
	} // keyPressed

	protected final void keyReleased(int keyCode) {
		// A release only marks a tick pending; the key code is not passed on.
		engine.setTickPending();
	} // keyReleased

	protected final void showNotify() {
		engine.onResume();
	} // showNotify

	protected final void hideNotify() {
		engine.onPause();
	} // hideNotify

}
