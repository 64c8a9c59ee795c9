/*
 * Tests the prepaid-card screen, reached through PaymentActivity so that the card type and price
 * come from the chosen merId and payment row. submit fills the serial and password and presses
 * submit. The tests cover a card that is recorded and closes the screen, input refused before any
 * server call, and a card of valid lengths that the server refuses, using PaymentActivityTest's
 * helpers to read orders and to check that the account stays free.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.telbevel.yuanyuan.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayPrepaidCardActivityTest extends AppTest {

	/**
	 * Length pairs as the tests use them: 17/18 is accepted for a mobile card but refused for
	 * unicom, 17/19 is refused for mobile, and 15/19 passes unicom's length check.
	 */
	private static final String SN17 = "12345678901234567";
	private static final String PWD18 = "123456789012345678";
	private static final String SN15 = "123456789012345";
	private static final String PWD19 = "1234567890123456789";

	/** The card screen as the payment screen's mobile (SZX) or unicom row opens it. */
	private PayPrepaidCardActivity cardScreen(int merId, int row) throws Exception {
		Intent intent = new Intent(context, PaymentActivity.class).putExtra("merId", merId);
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		pay.findViewById(row).performClick();
		// nextStarted(pay) is the intent the row click started, so the card screen gets exactly
		// the extras PaymentActivity passes.
		return Robolectric.buildActivity(PayPrepaidCardActivity.class, nextStarted(pay)).setup().get();
	}

	private static void submit(PayPrepaidCardActivity card, String sn, String pwd) {
		((EditText) card.findViewById(R.id.pay_prepaid_card_et_sn)).setText(sn);
		((EditText) card.findViewById(R.id.pay_prepaid_card_et_pwd)).setText(pwd);
		card.findViewById(R.id.pay_prepaid_card_btn_submit).performClick();
	}

	/** A mobile card is recorded on the server (unpaid), a success toast shows, the screen closes. */
	@Test
	public void mobileCardIsSubmitted() throws Exception {
		final int uid = signUp(1, 30, true);
		final PayPrepaidCardActivity card = cardScreen(1011, R.id.payment_rl_yidong);
		assertEquals("移动", ((TextView) card.findViewById(R.id.pay_prepaid_card_tv_card_type)).getText().toString());
		assertEquals("总价：100元", ((TextView) card.findViewById(R.id.pay_prepaid_card_tv_price)).getText().toString());
		// The leading space is trimmed: the server records SN17 without it, and a serial of only
		// spaces counts as empty.
		submit(card, " " + SN17, PWD18);
		waitFor(() -> card.isFinishing());
		assertEquals("充值卡已提交，我们会尽快为您处理", lastToast());
		Map<String, Object> order = PaymentActivityTest.orders(server, uid).get(0);
		assertEquals("prepaid_card", order.get("pay_type"));
		assertEquals(1011, order.get("mer_id"));
		// A mobile card is recorded with card type SZX.
		assertEquals("SZX", order.get("card_type"));
		assertEquals(SN17, order.get("sn"));
		assertEquals(PWD18, order.get("pwd"));
		PaymentActivityTest.assertStillFree(context, server, uid);
	}

	/** Empty serial, empty password and each card type's lengths are refused before any call. */
	@Test
	public void badSerialOrPasswordIsRefused() throws Exception {
		int uid = signUp(0, 26, true);
		PayPrepaidCardActivity mobile = cardScreen(1010, R.id.payment_rl_yidong);
		submit(mobile, "  ", PWD18);
		assertEquals("请输入充值卡序列号", lastToast());
		submit(mobile, SN17, "");
		assertEquals("请输入充值卡密码", lastToast());
		submit(mobile, SN17, PWD19);
		assertEquals("充值卡序列号或密码的长度不正确", lastToast());
		PayPrepaidCardActivity unicom = cardScreen(1010, R.id.payment_rl_liantong);
		assertEquals("联通", ((TextView) unicom.findViewById(R.id.pay_prepaid_card_tv_card_type)).getText().toString());
		submit(unicom, SN17, PWD18);
		assertEquals("充值卡序列号或密码的长度不正确", lastToast());
		// Every refusal above leaves both screens open and creates no order, showing the checks
		// run before any call.
		assertFalse(mobile.isFinishing() || unicom.isFinishing());
		assertTrue(PaymentActivityTest.orders(server, uid).isEmpty());
	}

	/** A unicom card of the right lengths for a product the server refuses: failure toast, screen stays. */
	@Test
	public void refusedCardShowsFailure() throws Exception {
		final int uid = signUp(1, 30, true);
		// merId 1001 with valid unicom lengths is refused by the server, so no order is made and
		// the screen stays open.
		final PayPrepaidCardActivity card = cardScreen(1001, R.id.payment_rl_liantong);
		submit(card, SN15, PWD19);
		waitFor(() -> "充值卡提交失败，请检查后重试".equals(lastToast()));
		assertFalse(card.isFinishing());
		assertTrue(PaymentActivityTest.orders(server, uid).isEmpty());
		PaymentActivityTest.assertStillFree(context, server, uid);
	}
}
