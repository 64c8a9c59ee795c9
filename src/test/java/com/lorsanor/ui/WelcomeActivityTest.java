package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;

import com.lorsanor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void withoutAccountStartGoesToSignup() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(SignupActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}
}
