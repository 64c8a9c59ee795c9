/*
 * Shows one conversation with a contact and lets the user send messages, open a purchase screen,
 * report the contact, or add or remove them from a block list. Worker threads do the network and
 * storage work through MsgService and DislikeNet. They post results, tagged by the what codes at
 * the end, to chatHandler, which updates the list and labels on the main thread. onCreate reads
 * the contact from the intent and builds the views and handler, and onStart publishes that handler
 * in the static field and reloads messages. The block list is the shared Global.dislikeList,
 * fetched once and then kept in step by the add and remove threads.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.DislikeNet;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.adapter.ChatAdapter;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ChatActivity extends BaseActivity {
	/**
	 * Used as the log tag and as the page name given to MobclickAgent in onResume and onPause.
	 */
	static final String TAG = "ChatActivity";
	/**
	 * Holds 0 when the intent lacks it; a value of 0 or below makes send and the spinner choices
	 * close the screen, and 10000 hides the report button, footer and send bar.
	 */
	private int contactId;
	/**
	 * onCreate sets it from the intent with default 0, so it is non-null afterwards; the value 20
	 * lets a user whose own identity is 0 send, and skips the phone check in sendClick.
	 */
	private Integer contactIdentity = null;
	private String contactAvatar;

	/**
	 * The messages currently shown; getMsgs replaces it, and send appends the pending message to
	 * it.
	 */
	private List<Msg> data;
	private ListView lvChat;
	private ChatAdapter adapter;
	private EditText etContent;
	private RelativeLayout rlSend;
	private Button btnSend, btnBack, btnBuy, btnReportDislike;
	private LinearLayout listFooter;

	private Spinner spReportDislike;
	private ArrayAdapter<String> adapterReportDislike;

	/**
	 * Labels for the report spinner; element 0 opens the report screen and element 1 switches
	 * between the add and remove block labels as the contact's block status changes.
	 */
	private String[] report_dislike;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onStart, so these replace the intent values after
		// openSendSwitch has already used them.
		contactId = savedInstanceState.getInt("contactId");
		// getInt returns 0 when the key was not saved, which happens when contactIdentity was null
		// at save time.
		contactIdentity = savedInstanceState.getInt("contactIdentity");
		contactAvatar = savedInstanceState.getString("contactAvatar");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactId", contactId);
		outState.putString("contactAvatar", contactAvatar);
		// putInt takes a primitive int, so a null identity is skipped instead of being unboxed.
		if (contactIdentity != null) {
			outState.putInt("contactIdentity", contactIdentity);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		RoseApp.getInstance().addActivity(this);

		// Keeps the keyboard closed when the screen opens; send sets this again after posting.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btnBack = (Button) findViewById(R.id.msg_btn_back);
		btnBack.setOnClickListener(backClick);

		lvChat = (ListView) findViewById(R.id.chat_lv);
		rlSend = (RelativeLayout) findViewById(R.id.chat_rl_send);
		etContent = (EditText) findViewById(R.id.chat_et_content);
		btnSend = (Button) findViewById(R.id.chat_btn_send);
		btnSend.setOnClickListener(sendClick);

		btnReportDislike = (Button) findViewById(R.id.chat_btn_report_dislike);
		btnReportDislike.setOnClickListener(reportDislikeClick);

		Intent intent = getIntent();
		contactId = intent.getIntExtra("contactId", 0);
		contactIdentity = intent.getIntExtra("contactIdentity", 0);
		contactAvatar = intent.getStringExtra("contactAvatar");

		if (10000 == contactId) {
			btnReportDislike.setVisibility(View.GONE);
		}

		// lv 添加footer
		listFooter = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.list_footer_chat, null);
		btnBuy = (Button) listFooter.findViewById(R.id.chat_btn_buy);
		btnBuy.setOnClickListener(buyClick);
		lvChat.addFooterView(listFooter);

		// getMsgs also stores the loaded list in data, which the handler and send reuse later.
		adapter = new ChatAdapter(this, lvChat, getMsgs(this), contactId,
				contactAvatar);
		lvChat.setAdapter(adapter);
		// The count includes the footer row, so this selects the last row, the footer.
		lvChat.setSelection(lvChat.getCount() - 1);

		// Runs on the main thread, and every worker thread reports here, so all view and label
		// changes happen in this switch.
		chatHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case what_refresh_msg:
					// Reloads from storage after GetThread's server pull, which posts this even
					// when the pull failed.
					data = getMsgs(ChatActivity.this.getApplicationContext());
					adapter.refreshData(data);
					lvChat.setSelection(lvChat.getCount() - 1);
					break;
				case what_send_msg:
					String str = null;
					// 0 means sent, 1 and 2 are the two sending limits, and any other code,
					// including the 20 SendThread keeps when send throws, shows the generic
					// failure text.
					int ret = (Integer) msg.obj;
					switch (ret) {
					case 0:
						// The last item is treated as the pending message send appended; its
						// placeholder time text is replaced with the current time.
						if (data != null && data.size() > 0) {
							Msg lastMsg = data.get(data.size() - 1);
							lastMsg.setSendTime(DateFormatUtils
									.formatDateTime(new Date()));
							adapter.refreshData(data);
							lvChat.setSelection(lvChat.getCount() - 1);
						}
						break;
					case 1:
						str = "会员发信次数达到上限，请联系客服";
						CommonUtils.toast(getApplicationContext(), str);
						break;
					case 2:
						str = "今天免费发信次数用完了";
						CommonUtils.toast(ChatActivity.this
								.getApplicationContext(), str);
						break;
					default:
						str = getString(R.string.send_msg_fail);
						CommonUtils.toast(getApplicationContext(), str);
						break;
					}
					if (ret != 0) {
						// Not sent: reloading the stored chat drops the pending placeholder.
						adapter.refreshData(getMsgs(getApplicationContext()));
					}
					break;
				case what_get_dislike:
					// Comes after GetDislikeListThread; if the fetch failed the list stays null
					// and nothing changes.
					if (contactId > 0 && Global.dislikeList != null
							&& Global.dislikeList.contains(contactId)) {
						if (report_dislike == null) {
							Resources res = getResources();
							report_dislike = res
									.getStringArray(R.array.report_dislike);
						}
						// Writes into the array the spinner adapter was built from, so item 1 now
						// offers removal.
						report_dislike[1] = "取消拉黑";
					}
					break;
				case what_add_dislike:
					// On success item 1 offers removal, otherwise it keeps offering to block.
					int respCode = (Integer) msg.obj;
					if (respCode == 0) {
						CommonUtils.toast(getApplicationContext(), "拉黑成功");
						report_dislike[1] = "取消拉黑";
					} else {
						CommonUtils.toast(getApplicationContext(), "拉黑失败");
						report_dislike[1] = "拉黑";
					}
					break;
				case what_remove_dislike:
					int resultCode = (Integer) msg.obj;
					if (resultCode == 0) {
						CommonUtils.toast(getApplicationContext(), "取消拉黑成功");
						report_dislike[1] = "拉黑";
					} else {
						CommonUtils.toast(getApplicationContext(), "取消拉黑失败");
						report_dislike[1] = "取消拉黑";
					}
					break;
				}
			}
		};
		bindSpReportDislike();
	}

	/**
	 * Builds the report spinner; its item 1 label depends on whether the contact is in
	 * Global.dislikeList, and when that list is not yet fetched GetDislikeListThread loads it and
	 * the handler patches the label.
	 */
	void bindSpReportDislike() {
		Resources res = getResources();
		report_dislike = res.getStringArray(R.array.report_dislike);

		spReportDislike = (Spinner) findViewById(R.id.chat_sp_report_dislike);
		if (Global.dislikeList == null) {
			new GetDislikeListThread(this).start();
		} else {
			if (contactId > 0 && Global.dislikeList.contains(contactId)) {
				// getStringArray returns a new array, so this replaces the one loaded above before
				// the adapter gets it.
				report_dislike = getResources().getStringArray(
						R.array.report_dislike);
				report_dislike[1] = "取消拉黑";
			}
		}

		adapterReportDislike = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, report_dislike);
		adapterReportDislike
				.setDropDownViewResource(R.layout.spinner_item_report_dislike);
		spReportDislike.setAdapter(adapterReportDislike);

		// Position 2 has no case in the listener, so it is the idle entry and only picks of 0 or 1
		// cause an action.
		spReportDislike.setSelection(2, true);
		spReportDislike.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					if (contactId > 0) {
						Intent intent = new Intent(ChatActivity.this,
								Report1Activity.class);
						intent.putExtra("contactId", contactId);
						startActivity(intent);
					} else {
						back();
					}
					break;
				case 1:
					// Without a loaded list the toggle direction is unknown, so this only fetches
					// the list and the user must pick again.
					if (Global.dislikeList != null) {
						if (contactId > 0) {
							if (!Global.dislikeList.contains(contactId)) {
								new AddDislikeThread(getApplicationContext(),
										contactId).start();
							} else {
								new RemoveDislikeThread(
										getApplicationContext(), contactId)
										.start();
							}
						} else {
							back();
						}
					} else {
						new GetDislikeListThread(ChatActivity.this).start();
					}
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws with data, which send or the handler may have changed while the screen was
		// paused.
		adapter.refreshData(data);

		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// From here on, anything posting through the static handler reaches this screen.
		handler = chatHandler;

		openSendSwitch();

		Thread get = new GetThread();
		get.start();
	}

	/**
	 * Decides whether the user may write: for example own identity 0 with contactIdentity 20 shows
	 * the send bar, own identity 0 with contactIdentity 0 shows only the buy button, and contact
	 * 10000 hides footer and send bar.
	 */
	private void openSendSwitch() {
		if (contactId == 10000) {
			listFooter.setVisibility(View.GONE);
			rlSend.setVisibility(View.GONE);
		} else {
			int identify = 0;
			UserInfo userinfo = MyProfile.getProfile(this);
			if (userinfo != null) {
				identify = userinfo.getIdentity();
			}
			if (identify != 0) {
				btnBuy.setVisibility(View.GONE);
				rlSend.setVisibility(View.VISIBLE);
			} else {
				if (contactIdentity != null && contactIdentity == 20) {
					btnBuy.setVisibility(View.GONE);
					rlSend.setVisibility(View.VISIBLE);
				} else {
					btnBuy.setVisibility(View.VISIBLE);
					rlSend.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Loads the stored conversation on the calling thread and also assigns it to data.
	 */
	private List<Msg> getMsgs(Context context) {
		data = new MsgService(context).getChat(contactId);
		return data;
	}

	class GetThread extends Thread {
		public void run() {
			try {
				// A failed pull is logged, and the refresh below still runs so the list shows what
				// is stored.
				new MsgService(ChatActivity.this).refreshMsg();
			} catch (Exception e) {
				Logger.e(TAG, "get msg fail.", e);
			}
			chatHandler.sendMessage(chatHandler.obtainMessage(what_refresh_msg));
		}
	}

	OnClickListener sendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (contactId <= 0) {
				back();
				return;
			}
			String text = etContent.getText().toString();
			if (text == null) {
				return;
			}
			text = text.trim();
			if (text.length() > 0) {
				// Set only when the phone check below routes the text to the verification dialog
				// instead of sending.
				boolean isCallAuth = false;

				// 发送信件校验手机 begin
				UserInfo userinfo = MyProfile
						.getProfile(ChatActivity.this);
				// The check applies when the user's identity is 10, no mobile is stored and the
				// contact's identity is not 20; then text that containsContact flags opens the
				// dialog and is not sent.
				if (userinfo != null
						&& userinfo.getIdentity() == 10) {
					// 未认证手机
					if (TextUtils.isEmpty(userinfo.getMobile())) {
						if (contactIdentity == null || contactIdentity != 20) {
							// 信件是否包含手机信息
							isCallAuth = CommonUtils.containsContact(text);
						}
					}
				}
				// 发送信件校验手机 end
				if (isCallAuth) {
					auth();
				} else {
					send(text);
				}
			} else {
				// Blank or whitespace-only input only shows a centred toast.
				CommonUtils.toast(getApplicationContext(),
						getString(R.string.msg_content_not_null),
						Gravity.CENTER);
			}
		}
	};

	OnClickListener buyClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(ChatActivity.this,
					BuyServiceActivity.class);
			startActivity(intent);
		}
	};

	OnClickListener reportDislikeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isFinishing()) {
				// Resetting to the idle entry first makes a repeated pick of the same entry fire
				// onItemSelected again, since the spinner reports only changes.
				spReportDislike.setSelection(2, true);
				spReportDislike.performClick();
			}
		}
	};

	/**
	 * Offers phone verification or buying a membership; either button only opens that screen, and
	 * the text stays in the input unsent.
	 */
	void auth() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("对方安全等级较高，请选择如下方式突破限制！")
				.setPositiveButton("手机认证",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								Intent it = new Intent(ChatActivity.this,
										MobileAuthActivity.class);
								startActivity(it);
							}
						})
				.setNegativeButton("开通会员",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								Intent intent = new Intent(ChatActivity.this,
										BuyServiceActivity.class);
								startActivity(intent);
							}
						}).create().show();
	}

	/**
	 * Clears the input, appends a pending Msg with placeholder time text and starts SendThread;
	 * the handler later stamps the time, or reloads from storage on failure.
	 */
	public void send(String content) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		etContent.setText("");
		etContent.clearFocus();

		Msg m = new Msg(0, MyProfile.userId, contactId, content,
				1, 1, "发送中...");
		// Relies on data being non-null, which getMsgs in onCreate ensures.
		data.add(m);
		adapter.refreshData(data);
		lvChat.setSelection(lvChat.getCount() - 1);

		// The thread takes the id and text at this moment. It does not read the field
		// later.
		Thread thread = new SendThread(contactId, content);
		thread.start();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	class SendThread extends Thread {
		private int contactId;
		private String content;

		public SendThread(int contactId, String content) {
			this.contactId = contactId;
			this.content = content;
		}

		public void run() {
			// 20 stays when send throws, and the handler treats it as a generic failure.
			int ret = 20;// 1.会员发信次数达到上限, 2.今天免费发信次数用完
			try {
				ret = new MsgService(ChatActivity.this).send(contactId, content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			chatHandler.sendMessage(chatHandler.obtainMessage(what_send_msg, ret));
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Returns the contact id to the caller with RESULT_CANCELED, reusing the launching intent as
	 * the result.
	 */
	void back() {
		Intent intent = getIntent();

		intent.putExtra("contactId", contactId);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	OnClickListener backClick = new OnClickListener() {
		public void onClick(View v) {
			back();
		}
	};

	class GetDislikeListThread extends Thread {
		private Context c;

		public GetDislikeListThread(Context c) {
			this.c = c;
		}

		public void run() {
			try {
				// On failure Global.dislikeList keeps its old value, possibly null, and the
				// handler is still notified.
				Global.dislikeList = DislikeNet.getAll(c);
			} catch (Exception e) {
				Logger.e(TAG, "get dislike list fail.", e);
			}
			chatHandler.sendMessage(chatHandler.obtainMessage(what_get_dislike));
		}
	}

	class AddDislikeThread extends Thread {
		private Context c;
		private int dislike;

		public AddDislikeThread(Context c, int dislike) {
			this.c = c;
			this.dislike = dislike;
		}

		public void run() {
			// Stays 20 when the call throws, so the handler shows the failure toast.
			int retCode = 20;
			try {
				retCode = DislikeNet.add(c, dislike);
				// Keeps the shared list in step with the server so the next pick of item 1 goes
				// the other way.
				if (retCode == 0 && Global.dislikeList != null) {
					Global.dislikeList.add(dislike);
				}
			} catch (Exception e) {
				Logger.e(TAG, "add dislike fail.", e);
			}
			chatHandler.sendMessage(chatHandler.obtainMessage(what_add_dislike,
					retCode));
		}
	}

	class RemoveDislikeThread extends Thread {
		private Context c;
		private int dislike;

		public RemoveDislikeThread(Context c, int dislike) {
			this.c = c;
			this.dislike = dislike;
		}

		public void run() {
			// Stays 20 when the call throws, so the handler shows the failure toast.
			int retCode = 20;
			try {
				retCode = DislikeNet.remove(c, dislike);
				if (retCode == 0 && Global.dislikeList != null) {
					Global.dislikeList.remove(dislike);
				}
			} catch (Exception e) {
				Logger.e(TAG, "remove dislike fail.", e);
			}
			chatHandler.sendMessage(chatHandler.obtainMessage(what_remove_dislike,
					retCode));
		}
	}

	/**
	 * This screen's handler; its worker threads post their results to it.
	 */
	private Handler chatHandler;
	/**
	 * Static, and set to the started screen's handler in every onStart. MsgService posts through it,
	 * so new messages reach the ChatActivity started most recently. The what codes below must stay
	 * distinct.
	 */
	public static Handler handler;
	/**
	 * Public, unlike the others, so code outside this class can post a refresh through the static
	 * handler.
	 */
	public static final int what_refresh_msg = 4003;
	private static final int what_send_msg = 4002;
	private static final int what_get_dislike = 4010;
	private static final int what_add_dislike = 4011;
	private static final int what_remove_dislike = 4012;
}
