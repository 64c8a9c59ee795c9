/*
 * Plain holder for notification settings: two ints for the allowed hours and three switches.
 * Fields start at 0 and false, so a new PushSet is off, silent and without vibration.
 */
package com.lorsanor.domain;

/**
 * Push notification settings: the hours in which notifications may show, the on/off switch, and
 * whether they sound and vibrate.
 */
public class PushSet {

	private int timeFrom;
	private int timeTo;
	private boolean open;
	private boolean sound;
	private boolean vibrate;

	public int getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(int timeFrom) {
		this.timeFrom = timeFrom;
	}

	public int getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(int timeTo) {
		this.timeTo = timeTo;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

}
