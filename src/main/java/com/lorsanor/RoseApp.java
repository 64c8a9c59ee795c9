/*
 * Holds the one Application object in a static field and a list of open screens, so code without a
 * Context can reach the app and close one screen or all of them. getInstance returns null until
 * onCreate has run.
 */
package com.lorsanor;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The application. Keeps the screens that registered themselves, so that one of them or all of
 * them can be closed from anywhere.
 */
public class RoseApp extends Application {

	private static RoseApp instance;

	/**
	 * Kept in registration order; addActivity skips nulls and screens already present, so each
	 * screen is listed once.
	 */
	private List<Activity> activities = new LinkedList<Activity>();

	public static RoseApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Brings back the signed-in user's id and profile from the local store when memory has lost
	 * them (a screen recreated after the process was killed). Does nothing when they are there.
	 */
	public void init() {
		if (!MyProfile.exist()) {
			MyProfile.getProfile(this);
		}
	}

	public void addActivity(Activity activity) {
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/**
	 * Finishes the screen and drops it from the list.
	 */
	public void closeActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every screen in the list, and the given one, and empties the list.
	 */
	public void exit(Activity activity) {
		// Iterates a copy made before the list is cleared, so a change to the list while screens
		// finish cannot disturb the loop.
		List<Activity> all = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity a : all) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
		// The given screen may not be registered, so it is finished on its own, after the listed
		// ones.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
