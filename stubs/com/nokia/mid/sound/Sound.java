// Stand-in for the Nokia UI API's tone player (a device): keeps its state and plays nothing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;
	private int gain;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
