/*
 * Checks that each plan button on the purchase screen starts the payment screen with an intent
 * from which that screen shows the plan's product, per-day price and total. A fresh purchase
 * screen is built for each plan, so every click is read from its own screen's started intents.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BuyServiceActivityTest extends AppTest {

	/** Each plan opens the payment screen with its product, unit price and total. */
	@Test
	public void choosingAPlanShowsItsPrices() throws Exception {
		signUp(1, 30, true);
		// Each row holds the button's amount and the three labels expected; the per-day price is
		// the total over the plan's days, so 50/100 gives 0.50 and 100/365 ≈ 0.274 gives 0.27.
		String[][] plans = { { "50", "产品：缘缘会员100天", "单价：0.50元/天", "总价：50元" },
				{ "100", "产品：缘缘会员365天", "单价：0.27元/天", "总价：100元" } };
		for (String[] plan : plans) {
			BuyServiceActivity buy = Robolectric.buildActivity(BuyServiceActivity.class).setup().get();
			// The amount in the row picks the button, so adding a plan means adding both a row and
			// a branch here.
			buy.findViewById(plan[0].equals("50") ? R.id.buy_service_btn_50 : R.id.buy_service_btn_100).performClick();
			Intent next = nextStarted(buy);
			assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
			// The payment screen is built from the very intent the click started, so the asserted
			// labels can only come from that intent's extras.
			PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
			assertEquals(plan[1], ((TextView) pay.findViewById(R.id.payment_tv_product)).getText().toString());
			assertEquals(plan[2], ((TextView) pay.findViewById(R.id.payment_tv_price_per)).getText().toString());
			assertEquals(plan[3], ((TextView) pay.findViewById(R.id.payment_tv_price)).getText().toString());
		}
	}
}
