/*
 * Collects a prepaid card's serial and password for a product chosen on an earlier screen,
 * validates them and submits the order. The product id merId and the card type arrive as intent
 * extras; init uses them to choose the labels shown. They are also saved and restored with
 * instance state. A tap on submit checks the fields on the main thread, then calls
 * OrderPrepaidCardService on a worker thread. The worker reports to MyHandler with what 5100 or
 * 5102. MyHandler toasts the outcome and, on success, toggles the keyboard and finishes.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.OrderPrepaidCardService;
import com.lorsanor.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 话费充值提交页
 *
 */
public class PayPrepaidCardActivity extends BaseActivity {
	private Handler handler;
	private Button btnBack;
	private Button btnSubmit;
	private TextView tvProduct;
	private TextView tvPricePer;
	private TextView tvPrice;
	private EditText etSn;
	private EditText etPwd;
	private TextView tvCardType;

	// 由充值初始化页面带过来的商品ID
	private int merId;
	// 由充值初始化页面带过来的充值卡类型
	private String cardType;

	/**
	 * 提交充值卡
	 */
	OnClickListener submitClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are trimmed, so input made only of spaces counts as empty. An empty
			// field gets focus and a toast, and the serial is checked before the password.
			String sn = etSn.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			if (TextUtils.isEmpty(sn)) {
				etSn.requestFocus();
				CommonUtils.toast(
						PayPrepaidCardActivity.this,
						getResources().getString(R.string.input_prepaid_card_sn));
			} else if (TextUtils.isEmpty(pwd)) {
				etPwd.requestFocus();
				CommonUtils.toast(
						PayPrepaidCardActivity.this,
						getResources().getString(R.string.input_prepaid_card_pwd));
			} else {
				int snLen = sn.length();
				int pwdLen = pwd.length();
				String tips = "";
				// Length rules depend on card type: SZX needs a 17-character serial and an
				// 18-character password, UNICOM needs 15 and 19. For example, an SZX serial of 16
				// characters sets tips and only a toast is shown. Any other card type skips the
				// length check.
				if (cardType.equals("SZX")) {
					if (snLen != 17 || pwdLen != 18) {
						tips = getResources().getString(
								R.string.prepaid_card_sn_or_pwd_incorrect);
					}
				} else if (cardType.equals("UNICOM")) {
					if (snLen != 15 || pwdLen != 19) {
						tips = getResources().getString(
								R.string.prepaid_card_sn_or_pwd_incorrect);
					}
				}
				if (!TextUtils.isEmpty(tips)) {
					CommonUtils.toast(PayPrepaidCardActivity.this, tips);
				} else {
					final String fsn = sn;
					final String fpwd = pwd;
					// The service call runs on a new thread. A normal return sends 5100, and any
					// exception sends 5102.
					new Thread() {
						@Override
						public void run() {
							super.run();
							try {
								new OrderPrepaidCardService(
										PayPrepaidCardActivity.this).submit(
										merId, cardType, fsn, fpwd);
								handler.sendEmptyMessage(5100);
							} catch (Exception e) {
								Log.e("SignupActivity", "prepaid card submit", e);
								handler.sendEmptyMessage(5102);
							}
						}
					}.start();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pay_prepaid_card);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		init();
		super.onCreate(savedInstanceState);
	}

	void init() {
		// Created here, on the thread running onCreate, so messages sent from the submit thread
		// are handled on that thread.
		handler = new MyHandler(this);

		btnBack = (Button) findViewById(R.id.pay_prepaid_card_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnSubmit = (Button) findViewById(R.id.pay_prepaid_card_btn_submit);
		btnSubmit.setOnClickListener(submitClick);

		tvProduct = (TextView) findViewById(R.id.pay_prepaid_card_tv_product);
		tvPricePer = (TextView) findViewById(R.id.pay_prepaid_card_tv_price_per);
		tvPrice = (TextView) findViewById(R.id.pay_prepaid_card_tv_price);
		tvCardType = (TextView) findViewById(R.id.pay_prepaid_card_tv_card_type);
		etSn = (EditText) findViewById(R.id.pay_prepaid_card_et_sn);
		etPwd = (EditText) findViewById(R.id.pay_prepaid_card_et_pwd);

		Intent intent = getIntent();
		// The value 1001 is used when the extra is missing. It matches neither case in the switch
		// below, so the product and price labels keep their layout text.
		merId = intent.getIntExtra("merId", 1001);
		cardType = intent.getStringExtra("cardType");
		// Only "SZX" shows the first label. Every other value, UNICOM included, shows the second.
		if (cardType.equals("SZX")) {
			tvCardType.setText("移动");
		} else {
			tvCardType.setText("联通");
		}

		// Quantity, unit price and total are fixed constants per product. For 1010, 50 / 100 gives
		// the 0.5 shown. For 1011, 100 / 365 is about 0.274, shown as 0.27.
		switch (merId) {
		case 1010:
			String prodDetail = getResources().getString(R.string.prod_detail);
			int prod = 100;
			prodDetail = String.format(prodDetail, prod);
			tvProduct.setText(prodDetail);

			String pricePerDetail = getResources().getString(
					R.string.price_per_detail);
			double pricePer = 0.5;
			pricePerDetail = String.format(pricePerDetail, pricePer);
			tvPricePer.setText(pricePerDetail);

			String priceDetail = getResources().getString(R.string.price_detail);
			int price = 50;
			priceDetail = String.format(priceDetail, price);
			tvPrice.setText(priceDetail);
			break;
		case 1011:
			prodDetail = getResources().getString(R.string.prod_detail);
			prod = 365;
			prodDetail = String.format(prodDetail, prod);
			tvProduct.setText(prodDetail);

			pricePerDetail = getResources().getString(R.string.price_per_detail);
			pricePer = 0.27;
			pricePerDetail = String.format(pricePerDetail, pricePer);
			tvPricePer.setText(pricePerDetail);

			priceDetail = getResources().getString(R.string.price_detail);
			price = 100;
			priceDetail = String.format(priceDetail, price);
			tvPrice.setText(priceDetail);
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so these restored values replace those init read from the intent.
		// The text views init set are not updated again.
		merId = savedInstanceState.getInt("merId");
		cardType = savedInstanceState.getString("cardType");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("merId", merId);
		outState.putString("cardType", cardType);
	}

	@SuppressLint("HandlerLeak")
	public final class MyHandler extends Handler {
		private Context context;

		public MyHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// On 5100 the success toast is shown and the activity finishes. On 5102 only the
			// failure toast appears and the form stays open for another try.
			switch (msg.what) {
			case 5100:
				CommonUtils.toastLong(context, context.getResources()
						.getString(R.string.prepaid_card_submit_success));
				// 收起软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard with HIDE_NOT_ALWAYS just before the activity closes.
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				PayPrepaidCardActivity.this.finish();
				break;
			case 5102:
				CommonUtils.toastLong(context, context.getResources()
						.getString(R.string.prepaid_card_submit_fail));
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing is reported under the name passed here, the same name used in onPause.
		MobclickAgent.onPageStart("SignupActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignupActivity");
		MobclickAgent.onPause(this);
	}
}
