/*
 * Shows the bundled friend-making safety notes page from the app's assets in a WebView, with a
 * back button that finishes the screen. It reports page start and end, plus session resume and
 * pause, to Umeng's MobclickAgent analytics.
 */
package com.lorsanor.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 交友安全须知页面
 */
public class SafeActivity extends BaseActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_safe);
		
		((RoseApp) getApplicationContext()).init();
		
		RoseApp.getInstance().addActivity(this);
		
		wv = (WebView) findViewById(R.id.safe_webview);
		wv.loadUrl("file:///android_asset/safe_friend.html");
		
		btnBack = (Button) findViewById(R.id.safe_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private WebView	wv;
	
	private Button	btnBack;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Pairs with the onPageEnd and onPause calls in onPause, under the same page name
		// "SafeActivity".
		MobclickAgent.onPageStart("SafeActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("SafeActivity");
		MobclickAgent.onPause(this);
	}
	
}
