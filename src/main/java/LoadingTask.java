public final class LoadingTask implements Runnable {
	GameScreen engine;
	public boolean started;
	public boolean finished = false;

	public LoadingTask(GameScreen screen) {
		engine = screen;
		started = false;
		// The thread starts in the constructor; callers poll started and finished. A screen value
		// not handled below finishes at once.
		Thread aThread = new Thread(this);
		aThread.start();
	}

	public final void run() {
		started = true;
		switch (engine.screen) {
		case 1: // load level
			try {
				engine.loadLevelAssets();
			} catch (Exception ex) {
				ex.printStackTrace();
				return; // not finished: the assets did not load
			}
			break;

		case 13: // load cutscene
			GameScreen.loadCutscene();
			break;

		case 4: // start game
			engine.startGame();
			break;

		case 8: // resume game
			engine.loadLevelResources();
			break;
		}
		finished = true;
	}
}
