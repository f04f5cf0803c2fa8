/*
 * Estimates frames per second from a ring of the last 1000 frame times, in milliseconds.
 */
package se.kth.csc.ev.connect;

import java.util.Date;

public class Fps {

	public Fps() {
		frameDates[0] = new Date().getTime();
	}

	long lastFrame = -1;
	long frameCount = 0;
	final int SIZE = 1000;
	long frameDates[] = new long[SIZE];
	int fps;

	public void oneMoreFrame() {
		update();
		frameCount++;
	}

	/**
	 * Once 1000 frames are counted, the slot about to be overwritten holds the time 1000 frames
	 * back, so 1000 frames over 2000 ms gives 500.
	 */
	public void update() {
		int index = (int) (frameCount % SIZE);
		long base = frameDates[index];
		long frms = SIZE ;
		if (frameCount < SIZE) {
			base = frameDates[0];
			frms = frameCount;
		}
		frameDates[index] = new Date().getTime();
		fps = (int) (frms * 1000f / (frameDates[index] - base));
	}

	public int getFPS() {
		return fps;
	}

	public long getFrameCount() {
		return frameCount;
	}
}
