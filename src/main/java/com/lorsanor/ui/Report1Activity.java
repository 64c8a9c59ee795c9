/*
 * Lets the user report another user with a typed reason. A click reads the reason on the main
 * thread, and then a worker thread calls report, which posts the reason to the report API and
 * turns the reply into a code. Message 2130 carries that code back to handler. On 0 the handler
 * toasts and closes the screen; on any other code the screen stays open for another try.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reports the user given by the "contactId" extra: the reason typed here goes to the server's
 * report endpoint on a worker thread.
 */
@SuppressLint("HandlerLeak")
public class Report1Activity extends BaseActivity {
	static final String TAG = "Report1Activity";

	private Button btnBack, btnReport;
	private EditText etReason;
	/**
	 * Taken from the "contactId" extra; it is 0 when the extra is absent.
	 */
	private int contactId;

	View.OnClickListener reportClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Read on the main thread, since views must not be touched from the worker.
			final String reason = etReason.getText().toString().trim();
			new Thread() {
				@Override
				public void run() {
					// -1 stays when an exception happens, so one message is always sent
					int ret = -1;
					try {
						ret = report(contactId, reason);
					} catch (Exception e) {
						Logger.e(TAG, "report fail.", e);
					}
					handler.sendMessage(handler.obtainMessage(2130, ret));
				}
			}.start();
		}
	};

	/**
	 * 2130 carries the report's ret_code: 0 toasts success and closes the screen.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2130:
				// Report's codes 10 and 20 and the exception's -1 all count as failure here.
				int ret = (Integer) msg.obj;
				if (ret == 0) {
					CommonUtils.toast(Report1Activity.this, getString(R.string.report_success));
					// Finishing only on success keeps the typed reason on screen for a retry.
					Report1Activity.this.finish();
				} else {
					CommonUtils.toast(Report1Activity.this, getString(R.string.report_failed));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_step1);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		contactId = getIntent().getIntExtra("contactId", 0);

		etReason = (EditText) findViewById(R.id.report_step1_et_reason);
		btnReport = (Button) findViewById(R.id.report_step1_btn_report);
		btnReport.setOnClickListener(reportClick);

		btnBack = (Button) findViewById(R.id.report_step1_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Report1Activity.this.finish();
			}
		});
	}

	/**
	 * Sends the report (user_id, contact_id, reason) and waits for the reply: the server's
	 * ret_code, 10 when it has none, 20 on an empty reply.
	 */
	int report(int contactId, String reason) {
		// 20 remains when getHtml returns null or empty, which tells an empty reply apart from a
		// reply without ret_code (10).
		int ret = 20;
		HttpHelper http = new HttpHelper();
		// Common request parameters come from ParamUtils, and the report's own fields are added to
		// that map.
		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);
		params.put("reason", reason);

		// This is a blocking call, so report must run off the main thread, as reportClick does.
		String strRet = http.getHtml(Constant.URL_API + "report", params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			ret = jsonRet.optInt("ret_code", 10);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing starts here and ends in onPause, one pair per visit.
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
