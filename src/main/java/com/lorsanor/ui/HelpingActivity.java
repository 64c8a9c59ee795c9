/*
 * Builds the help page at runtime from two string arrays. For each entry in helping_req it adds a
 * row with a square icon, the question in bold orange and the answer from helping_resp at the same
 * index, followed by a 20 px spacer. helping_resp must hold at least as many entries as
 * helping_req, or resps[i] throws ArrayIndexOutOfBoundsException.
 */
package com.lorsanor.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

public class HelpingActivity extends BaseActivity {

	private Button btnBack;
	private LinearLayout llBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helping);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		btnBack = (Button) findViewById(R.id.helping_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpingActivity.this.finish();
			}
		});

		llBody = (LinearLayout) findViewById(R.id.helping_ll_body);

		String[] reqs = getResources().getStringArray(R.array.helping_req);
		String[] resps = getResources().getStringArray(R.array.helping_resp);

		int i = 0;
		for (String str : reqs) {
			RelativeLayout rl = new RelativeLayout(this);

			ImageView img = new ImageView(this);
			// Gives the RIGHT_OF rules something to reference; every row reuses this id, which
			// works because each row has its own RelativeLayout.
			img.setId(111111);

			TextView tvReq = new TextView(this);
			tvReq.setTextColor(Color.parseColor("#dc5206"));
			// The float overload is in sp.
			tvReq.setTextSize(16);
			tvReq.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			TextView tvResp = new TextView(this);

			img.setImageResource(R.drawable.square);
			tvReq.setText(str);
			tvResp.setText(resps[i]);

			ViewGroup.MarginLayoutParams margin1 = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Pixel margins of 8 top and 12 right set the icon's offset and the gap to the text.
			margin1.setMargins(0, 8, 12, 0);

			// This constructor takes the size and the margins from margin1.
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					margin1);
			rl.addView(img, lparams);

			lparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lparams.addRule(RelativeLayout.RIGHT_OF, img.getId());
			rl.addView(tvReq, lparams);

			ViewGroup.MarginLayoutParams margin2 = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The 40 px top margin puts the answer below the question in the same column, since
			// both sit right of the icon.
			margin2.setMargins(0, 40, 0, 0);
			lparams = new RelativeLayout.LayoutParams(margin2);
			lparams.addRule(RelativeLayout.RIGHT_OF, img.getId());
			rl.addView(tvResp, lparams);

			llBody.addView(rl);

			// spacer between entries
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 20);
			llBody.addView(new View(this), lp);
			i++;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses a string literal as the page name, where the other screens use a TAG constant.
		MobclickAgent.onPageStart("HelpingActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HelpingActivity");
		MobclickAgent.onPause(this);
	}

}
