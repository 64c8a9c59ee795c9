/*
 * Tests PaymentActivity's Alipay and UnionPay paths against the stub server, and supplies helpers
 * that the card test shares. orders filters the server's orders by user, and assertStillFree
 * checks that none of them is paid and that identity 10 holds on the server, in memory and in the
 * local row. The Alipay test follows a cancelled result into a toast and a server record, the
 * UnionPay test checks the ordered tn, and the last test feeds plug-in answers straight into
 * onActivityResult.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.net.ProfileNet;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class PaymentActivityTest extends AppTest {

	/** The user's orders on the server. */
	static List<Map<String, Object>> orders(StubServer server, int userId) {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : server.orders()) {
			// userId is boxed to an Integer for equals, so ids match by value as long as the
			// stored id is an Integer.
			if (o.get("user_id").equals(userId)) {
				mine.add(o);
			}
		}
		return mine;
	}

	/** Unpaid orders leave the user a free account (identity 10) on the server and locally. */
	static void assertStillFree(Context context, StubServer server, int userId) {
		for (Map<String, Object> o : orders(server, userId)) {
			// Compares against a boxed false, so a missing paid field would also fail.
			assertEquals(false, o.get("paid"));
		}
		assertEquals(10, ProfileNet.getProfiles(context, Arrays.asList(userId)).get(0).getIdentity().intValue());
		assertEquals(10, MyProfile.getProfile(context).getIdentity().intValue());
		assertEquals(10, new ProfileMapper(context).select().getIdentity().intValue());
	}

	private PaymentActivity payment(int merId) {
		Intent intent = new Intent(context, PaymentActivity.class).putExtra("merId", merId);
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	/** An Alipay order: PayTask answers unpaid, the result goes to the server and shows as a toast. */
	@Test
	public void alipayOrderIsReportedUnpaid() throws Exception {
		final int uid = signUp(1, 30, true);
		payment(1011).findViewById(R.id.payment_rl_alipay).performClick();
		// The toast can show before the result reaches the server, hence the second wait for
		// result_status.
		waitFor(() -> lastToast() != null);
		assertEquals("用户取消支付，订单未支付", lastToast());
		waitFor(() -> orders(server, uid).size() == 1 && orders(server, uid).get(0).get("result_status") != null);
		Map<String, Object> order = orders(server, uid).get(0);
		assertEquals("alipay", order.get("pay_type"));
		assertEquals(1011, order.get("mer_id"));
		// The cancelled status and its memo go to the server as strings, with result_success as
		// "false" and not a boolean.
		assertEquals("6001", order.get("result_status"));
		assertEquals("false", order.get("result_success"));
		assertEquals("用户取消支付，订单未支付", order.get("result_memo"));
		assertStillFree(context, server, uid);
	}

	/** A tn is ordered and handed to the UnionPay plug-in, which leaves the order unpaid. */
	@Test
	public void unionPayOrderStaysUnpaid() throws Exception {
		final int uid = signUp(1, 30, true);
		PaymentActivity pay = payment(1010);
		pay.findViewById(R.id.payment_rl_upmp).performClick();
		waitFor(() -> orders(server, uid).size() == 1);
		Map<String, Object> order = orders(server, uid).get(0);
		assertEquals("upmp", order.get("pay_type"));
		assertEquals(1010, order.get("mer_id"));
		// The order's tn ends with its order_id.
		assertTrue(((String) order.get("tn")).endsWith((String) order.get("order_id")));
		// Handing the tn to the plug-in shows no toast.
		assertNull(lastToast());
		assertStillFree(context, server, uid);
	}

	/** The plug-in's answer: success, fail and cancel each have their toast; no data is ignored. */
	@Test
	public void unionPayResultsShowTheirToasts() throws Exception {
		PaymentActivity pay = payment(1010);
		// Request code 10 with null data shows no toast.
		pay.onActivityResult(10, 0, null);
		assertNull(lastToast());
		String[][] results = { { "success", "操作成功！ " }, { "fail", "操作失败！ " },
				{ "CANCEL", "你已取消了本次订单的支付！ " } };
		for (String[] r : results) {
			// The toast is chosen from the pay_result extra alone, and the uppercase CANCEL is
			// matched as given.
			pay.onActivityResult(10, 0, new Intent().putExtra("pay_result", r[0]));
			assertEquals(r[1], lastToast());
		}
	}
}
