/*
 * Entry point: the constructor loads language data and settings and then builds the Level canvas,
 * startApp shows that canvas, and quit saves settings before destroying the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	
	public static Display display;
	public static Game instance;
	public static Level gameCanvas;
	
	public Game() {
		super();
		instance = this;
		display = Display.getDisplay(this);
		try {
			GameScreen.loadLangData();
			GameScreen.loadSettings();
			// Exceptions are swallowed, so if any step throws, gameCanvas stays null and
			// startApp's setCurrent fails silently.
			gameCanvas = new Level(this);
		} catch (Exception e) {
		} // try-catch
	} // c-tor
	
	public void startApp() {
		try {
			display.setCurrent(gameCanvas);
		} catch (Exception e) {
		} // try-catch
	} // startApp

	public void pauseApp() {
		// Forwarded so the engine pauses through the same path as a hidden canvas.
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		try { Thread.sleep( 200 ); } catch (Exception ex) {}
		System.gc();
	}
	
	public final void quit() {
		try {
			GameScreen.saveSettings();
			destroyApp( false );
			notifyDestroyed();
		} catch (Exception e) {
		} // try-catch
	} // quit
}
