/*
 * Checks two static pages. The terms page opened from the sign-up link shows its text and closes
 * on back. The safety page loads a bundled HTML asset into a WebView and closes from its own back
 * button.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.lorsanor.AppTest;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StaticPagesTest extends AppTest {

	@Test
	public void termsFromSignupAndSafetyPageShowTheirTextAndGoBack() throws Exception {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		signup.findViewById(R.id.signup_tv_clause).performClick();
		ClauseActivity clause = Robolectric.buildActivity(ClauseActivity.class, nextStarted(signup)).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so a count of one means the
		// heading sits in a single view.
		clause.getWindow().getDecorView().findViewsWithText(found, "用户资格", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		clause.onBackPressed();
		assertTrue(clause.isFinishing());

		SafeActivity safe = Robolectric.buildActivity(SafeActivity.class).setup().get();
		WebView web = safe.findViewById(R.id.safe_webview);
		assertEquals("file:///android_asset/safe_friend.html", shadowOf(web).getLastLoadedUrl());
		safe.findViewById(R.id.safe_btn_back).performClick();
		assertTrue(safe.isFinishing());
	}
}
