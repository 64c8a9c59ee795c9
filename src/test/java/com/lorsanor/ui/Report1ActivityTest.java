/*
 * Covers the first report step. Opened from the chat menu, it sends the typed reason and closes on
 * success. When no account is signed in, it shows a failure toast and stays open. The server-side
 * record is matched by contact, reporter and reason.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lorsanor.AppTest;
import com.lorsanor.Peer;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Report1ActivityTest extends AppTest {

	@Test
	public void reportFromChat() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = signUp(1, 30, true);
		ChatActivity chat = ChatActivityTest.open(b.id, 10);
		ChatActivityTest.pick(chat, 0);
		// Picking menu item 0 in chat starts the report screen, and its intent carries the
		// contact.
		Intent next = nextStarted(chat);
		assertEquals(Report1Activity.class.getName(), next.getComponent().getClassName());
		Report1Activity report = Robolectric.buildActivity(Report1Activity.class, next).setup().get();
		((EditText) report.findViewById(R.id.report_step1_et_reason)).setText("发广告");
		report.findViewById(R.id.report_step1_btn_report).performClick();
		waitFor(() -> report.getString(R.string.report_success).equals(lastToast()));
		assertTrue(report.isFinishing());
		// Exactly one matching report is required, so a duplicate send would also fail.
		assertEquals(1, server.reports().stream().filter(r -> r.get("contact_id").equals(b.id)
				&& r.get("user_id").equals(a) && r.get("reason").equals("发广告")).count());
	}

	@Test
	public void reportRefusedWithoutAccount() throws Exception {
		Peer b = new Peer(context, 0, 25);
		// Only the contactId extra is supplied and no sign-up happened, so the send has no account
		// behind it.
		Intent intent = new Intent(context, Report1Activity.class).putExtra("contactId", b.id);
		Report1Activity report = Robolectric.buildActivity(Report1Activity.class, intent).setup().get();
		report.findViewById(R.id.report_step1_btn_report).performClick();
		waitFor(() -> report.getString(R.string.report_failed).equals(lastToast()));
		assertFalse(report.isFinishing());
	}
}
