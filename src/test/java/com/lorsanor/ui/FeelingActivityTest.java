/*
 * Tests the personal-text screen: a save goes to the server, is kept locally as new content and in
 * preferences, shows again when the screen reopens, and is not carried over to another account
 * that logs in. It also covers texts refused before any request is made and a save the server
 * refuses.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.EditText;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeelingActivityTest extends AppTest {

	private FeelingActivity save(String text) {
		FeelingActivity a = Robolectric.buildActivity(FeelingActivity.class).setup().get();
		((EditText) a.findViewById(R.id.feeling_et_content)).setText(text);
		a.findViewById(R.id.feeling_btn_save).performClick();
		return a;
	}

	private String serverFeeling(int uid) {
		// Reads the text back from the server's copy of the profile, not from local storage.
		return new ProfileService(context).getProfiles(Collections.singletonList(uid)).get(0).getFeeling();
	}

	@Test
	public void savedOnTheServerAndKeptAsPending() throws Exception {
		int other = signUp(1, 30, true);
		String[] pair = FileUtils.readAccount(context);
		int uid = signUp(0, 26, true);
		String text = "喜欢旅行和安静的午后";
		FeelingActivity a = save(text);
		// The screen closes only after the server accepts the save, so finishing marks completion.
		waitFor(a::isFinishing);
		assertEquals(context.getString(R.string.save_success), lastToast());
		assertEquals(text, serverFeeling(uid));
		// The text is kept as new content of the local profile and in preferences, and the
		// reopened editor is filled from it.
		assertEquals(text, MyProfile.getFeeling(context).getNewContent());
		assertEquals(text, context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE)
				.getString("feeling_new_content", null));
		FeelingActivity again = Robolectric.buildActivity(FeelingActivity.class).setup().get();
		assertEquals(text, ((EditText) again.findViewById(R.id.feeling_et_content)).getText().toString());

		// another account logs in: its monologue starts empty, and the same text is sent for it
		nextStarted(logIn(pair));
		// After logging into the other account, the editor starts empty instead of showing the
		// previous account's text.
		FeelingActivity next = Robolectric.buildActivity(FeelingActivity.class).setup().get();
		assertEquals("", ((EditText) next.findViewById(R.id.feeling_et_content)).getText().toString());
		// The same text saved for the second account reaches that account's server profile.
		waitFor(save(text)::isFinishing);
		assertEquals(text, serverFeeling(other));
	}

	@Test
	public void emptyTextContactDetailsAndAFailedSaveKeepTheScreen() throws Exception {
		int uid = signUp(1, 30, true);
		// An empty text and one with contact details are both refused with a toast at once, and
		// the screen stays open.
		FeelingActivity a = save("");
		assertEquals(context.getString(R.string.content_can_not_empty), lastToast());
		assertFalse(a.isFinishing());
		a = save("加我微信 13812345678");
		assertEquals(context.getString(R.string.can_not_write_contact_way), lastToast());
		assertFalse(a.isFinishing());

		// With a wrong stored password the server refuses: the screen stays open and neither the
		// local new content nor the server copy changes from empty.
		FileUtils.writeAccount(context, FileUtils.readAccount(context)[0], "wrong");
		final FeelingActivity refused = save("周末爱爬山");
		waitFor(() -> context.getString(R.string.save_failed).equals(lastToast()));
		assertFalse(refused.isFinishing());
		assertEquals("", MyProfile.getFeeling(context).getNewContent());
		assertEquals("", serverFeeling(uid));
	}
}
