/*
 * Purchase screen with two service options, each opening PaymentActivity with its own merchant id
 * in the merId extra. onCreate initialises the application object and registers this activity with
 * it before wiring up the back button and the two option rows.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

public class BuyServiceActivity extends BaseActivity {

	static final String TAG = "BuyServiceActivity";
	private RelativeLayout rlBuy100;
	private RelativeLayout rlBuy50;
	private Button btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_service);

		((RoseApp)getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		rlBuy100 = (RelativeLayout)findViewById(R.id.buy_service_btn_100);
		rlBuy50 = (RelativeLayout)findViewById(R.id.buy_service_btn_50);
		btnBack = (Button)findViewById(R.id.buy_service_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// rlBuy100 sends 1011 and rlBuy50 sends 1010. Both listeners are fields, so they are
		// already set when onCreate runs.
		rlBuy100.setOnClickListener(buy100Click);
		rlBuy50.setOnClickListener(buy50Click);
	}

	View.OnClickListener buy100Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			payment(1011);
		}
	};
	
	View.OnClickListener buy50Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			payment(1010);
		}
	};
	
	/**
	 * Starts PaymentActivity without waiting for a result, so this screen stays underneath it.
	 */
	void payment(int merId){
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("merId", merId);
		startActivity(intent);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
