/*
 * Follows the app's start-up chain. Each screen is built from the intent the previous one started,
 * for at most five hops. The walk ends early when a screen starts nothing within waitFor's 15
 * seconds.
 */
package com.lorsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorsanor.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host: the launcher WelcomeActivity under Robolectric, against the server
 * that the lorsanor.server setting names, following each screen it starts, and prints where it
 * lands. Not part of the test run; the README says how to call it.
 */
@RunWith(AppTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		for (int i = 0; i < 5; i++) {
			final Activity current = screen;
			Intent next;
			try {
				final Intent[] started = new Intent[1];
				AppTest.waitFor(() -> (started[0] = shadowOf(current).getNextStartedActivity()) != null);
				next = started[0];
			} catch (AssertionError stayed) {
				break;
			}
			// The class is looked up by the intent's component name and built with that same
			// intent, so its extras reach the new screen.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Landed on: " + screen.getClass().getSimpleName());
	}
}
