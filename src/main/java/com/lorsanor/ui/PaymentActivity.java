/*
 * Shows the price details for the merchant code passed in the intent and starts one of four
 * payment routes. The two prepaid-card rows open PayPrepaidCardActivity. The other two rows fetch
 * order data from a service on a background thread and post it to mHandler, which runs on the main
 * thread and dispatches by message code. Trans data goes to submitAlipay, whose PayTask result
 * comes back as another message and is uploaded with the stored orderId; a tn goes to submitUpmp,
 * and that route's outcome arrives later through onActivityResult.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.msp.Result;
import com.alipay.sdk.app.PayTask;
import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.OrderAlipayService;
import com.lorsanor.service.OrderUpmpService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used both as the log tag and as the page name reported to MobclickAgent in onResume and
	 * onPause.
	 */
	static final String TAG = "BuyServiceActivity";
	
	private Button btnBack;
	private TextView tvProduct, tvPricePer, tvPrice;
	private RelativeLayout rlAlipay, rlUpmp; // 支付宝、银联支付
	private RelativeLayout rlYiDong, rlLianTong; // 移动卡、联通卡
	
	/**
	 * Static, so these two are shared by every instance and outlive a finished activity; merId is
	 * set in init and orderId in submitAlipay, and both are read later from worker threads and
	 * mHandler.
	 */
	private static int merId;
	private static String orderId;
	/**
	 * Message codes that mHandler switches on; each worker thread tags the value it posts with one
	 * of them.
	 */
	private static final int RQF_LOGIN = 2;
	private static final int RQF_PAY = 1;
	private static final int RQF_TRANS_DATA = 3;
	private static final int RQF_TN = 4;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        ((RoseApp) getApplicationContext()).init(); // 初始化变量
        RoseApp.getInstance().addActivity(this);

        // 返回
        btnBack = (Button) findViewById(R.id.payment_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
		});
		init();
    }
	
	/**
	 * 初始化控件
	 */
	void init () {
		tvProduct = (TextView)findViewById(R.id.payment_tv_product);
		tvPricePer = (TextView)findViewById(R.id.payment_tv_price_per);
		tvPrice = (TextView)findViewById(R.id.payment_tv_price);
		
		rlAlipay = (RelativeLayout)findViewById(R.id.payment_rl_alipay);
		rlAlipay.setOnClickListener(this);
		rlUpmp = (RelativeLayout)findViewById(R.id.payment_rl_upmp);
		rlUpmp.setOnClickListener(this);
		rlYiDong = (RelativeLayout)findViewById(R.id.payment_rl_yidong);
		rlYiDong.setOnClickListener(this);
		rlLianTong = (RelativeLayout)findViewById(R.id.payment_rl_liantong);
		rlLianTong.setOnClickListener(this);
		
		// 显示产品，单价，价格
		merId = this.getIntent().getIntExtra("merId", 1001);
		// An intent without merId yields 1001, which matches neither case, so the three labels
		// keep their layout text. Each case fills the same three format resources; for 1010 the
		// product, unit-price and price placeholders receive 100, 0.5 and 50.
		switch (merId) {
		case 1010: {
			String str = getResources().getString(R.string.prod_detail);
			str = String.format(str, 100);
			tvProduct.setText(str);
			
			str = getResources().getString(R.string.price_per_detail);
			str = String.format(str, 0.5);
			tvPricePer.setText(str);
			
			str = getResources().getString(R.string.price_detail);
			str = String.format(str, 50);
			tvPrice.setText(str);
			break;
		}
		case 1011: {
			String str = getResources().getString(R.string.prod_detail);
			str = String.format(str, 365);
			tvProduct.setText(str);
			
			str = getResources().getString(R.string.price_per_detail);
			str = String.format(str, 0.27);
			tvPricePer.setText(str);
			
			str = getResources().getString(R.string.price_detail);
			str = String.format(str, 100);
			tvPrice.setText(str);
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Card rows forward merId plus a cardType of SZX or UNICOM to PayPrepaidCardActivity; the
		// other two rows only start a network fetch, and the payment itself continues in mHandler.
		switch (v.getId()) {
		case R.id.payment_rl_yidong:
			intent = new Intent(this, PayPrepaidCardActivity.class);
			intent.putExtra("cardType", "SZX");
			intent.putExtra("merId", merId);
			this.startActivity(intent);
			break;
		case R.id.payment_rl_liantong:
			intent = new Intent(this, PayPrepaidCardActivity.class);
			intent.putExtra("cardType", "UNICOM");
			intent.putExtra("merId", merId);
			this.startActivity(intent);
			break;
		case R.id.payment_rl_upmp:
			getTn();
			break;
		case R.id.payment_rl_alipay:
			getTransData();
			break;
		}
	}
	
	private void getTn () {
		// merId is copied into a final local for the anonymous thread; the network call runs off
		// the main thread, and its result, possibly null, reaches the handler tagged RQF_TN.
		final int MER = merId;
		new Thread() {
    		public void run() {
    			OrderUpmpService service = new OrderUpmpService(PaymentActivity.this);
    			JSONObject data = service.getTn(MER);
    			Message msg = new Message();
    			msg.what = RQF_TN;
    			msg.obj = data;
    			mHandler.sendMessage(msg);
    		}
    	}.start();
	}
	
	private void getTransData() {
		// Same pattern as getTn, but the fetched body is tagged RQF_TRANS_DATA and later handed to
		// submitAlipay.
		final int MER = merId;
    	new Thread() {
    		public void run() {
    			OrderAlipayService service = new OrderAlipayService(PaymentActivity.this);
    			JSONObject data = service.getTransData(MER);
    			Message msg = new Message();
    			msg.what = RQF_TRANS_DATA;
    			msg.obj = data;
    			mHandler.sendMessage(msg);
    		}
    	}.start();
    }
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            
            Result result = null;
            switch (msg.what) {
            case RQF_PAY:
            	// For RQF_PAY, obj is the raw string returned by PayTask.pay, which Result splits
            	// into the status, success flag and message that are logged and uploaded.
            	result = new Result((String) obj);
            	final String resultStatus = result.getResultStatus();
				final String success = result.getSuccess();
				final String memo = result.getResult();
            	
            	Logger.i(TAG, "=======status: " + resultStatus);
            	Logger.i(TAG, "=======success: " + success);
            	Logger.i(TAG, "=======memo: " + memo);
            	// 上传支付结果
            	if (!TextUtils.isEmpty(orderId)) {
					// The upload needs the orderId stored by submitAlipay; when it is empty
					// nothing is sent. The network call gets its own thread so the handler does
					// not block the main thread.
					new Thread() {
						@Override
						public void run() {
							OrderAlipayService service = new OrderAlipayService(PaymentActivity.this);
							service.result(orderId, resultStatus, success, memo);
						}
					}.start();
				}
            // There is no break above, so RQF_PAY continues here and the result text is also shown
            // as a toast after the upload thread starts.
            case RQF_LOGIN:
            	Toast.makeText(PaymentActivity.this, result.getResult(), Toast.LENGTH_SHORT).show();
            	break;
            case RQF_TRANS_DATA:
            	JSONObject data = (JSONObject) obj;
            	// A null body means no payment is started and nothing is shown to the user.
            	if (data != null)
            		submitAlipay(data);
            	break;
            case RQF_TN:
            	JSONObject upmpData = (JSONObject) obj;
            	if (upmpData != null)
            	submitUpmp(upmpData);
            	break;
            }
        }
        
        /**
         * 消费
         */
        private void submitUpmp (final JSONObject data) {
        	try {
				Log.i(TAG, "upmp onItemClick");
				// getString throws when tn is absent; the catch below then only prints the trace,
				// and no payment starts.
				String tn = data.getString("tn");
                
				new Thread() {  
		            public void run() {  	            	
		            	String mode = "00";  
		                // A return of -1 from startPay makes this thread offer the plugin install
		                // instead of paying.
		                if(UPPayAssistEx.startPay(PaymentActivity.this, null, null, tn, mode) == -1){ 
		                    // 返回-1时提示安装插件
		                    UPPayAssistEx.installUPPayPlugin(PaymentActivity.this);
		                }
		            }
		        }.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * 提交支付请求
	 */
	private void submitAlipay (final JSONObject data) {
		try {
			Log.i(TAG, "alipay onItemClick");
			// Both keys must be present, or the JSONException ends the method before any thread
			// starts. orderId is stored first so the RQF_PAY handler can upload the result against
			// it.
			final String orderInfo = data.getString("trans_data");
			orderId = data.getString("order_id");
			new Thread() {  
	            public void run() {  
	            	// pay waits for the payment to finish, so it runs on its own thread and hands
	            	// the result string back to mHandler as RQF_PAY.
	            	PayTask alipay = new PayTask(PaymentActivity.this);
	                String result = alipay.pay(orderInfo); 
	                Message msg = new Message();
	    			msg.what = RQF_PAY;
	    			msg.obj = result;
	    			mHandler.sendMessage(msg);
	            }  
	        }.start();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 银联支付
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent shows nothing. Otherwise pay_result is compared case-insensitively with
		// success, fail and cancel, and any other value also shows nothing.
		if (data != null) {
			// 手机用户点击银联支付反馈响应结果
			String str = data.getExtras().getString("pay_result");
	        if( str.equalsIgnoreCase("success") ) {
	        		CommonUtils.toast(this, "操作成功！ ");
	        }else if( str.equalsIgnoreCase("fail") ) {
	                 CommonUtils.toast(this, "操作失败！ ");
	        }else if( str.equalsIgnoreCase("cancel") ) {
	                 CommonUtils.toast(this, "你已取消了本次订单的支付！ ");
	        }
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 自动收集页面信息
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 自动收集页面信息
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
