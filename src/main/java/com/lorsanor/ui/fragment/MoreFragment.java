/*
 * Drives the user's own profile page: header info, a row of entries that open other screens,
 * avatar replacement, and an upgrade check. Views and the handler are static, so the static
 * setMember and setAvatar methods and MyHandler always update the most recently created view.
 * Avatar changes use a hidden spinner: option 0 picks from the gallery (request 2212), option 1
 * shoots with the camera (request 2210). Both paths go on to CropAvatarActivity (request 2211),
 * whose output file is then decoded into the avatar. Background threads post their results to
 * MyHandler by message code: 8070 avatar image, 8071 upgrade result, 8072 member badge, 8073
 * avatar reload.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.domain.ApkInfo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.UpgradeService;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChooseMateActivity;
import com.lorsanor.ui.CropAvatarActivity;
import com.lorsanor.ui.FeelingActivity;
import com.lorsanor.ui.HelpingActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.LoginInfoActivity;
import com.lorsanor.ui.MyLifePhotoActivity;
import com.lorsanor.ui.ProfileUpdateActivity;
import com.lorsanor.ui.PushSetActivity;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MoreFragment extends BaseFragment {
	static final String TAG = "MoreFragment";
	private RelativeLayout rlytLoginInfo, rlytBuyService, rlytClearFix,
			rlytHelping, rlytMyLifePhoto, rlytMyProfile, rlytFeeling,
			rlytPushSet, rlytUpgrade;
	private static Button btnChangeAccount;
	private static TextView tvNickname, tvLightIcon, tvUid, tvComplete;
	private static ImageView ivMember, ivAvatar;
	private static ArrayAdapter<String> adapterAvatar;
	private static Spinner spAvatar;
	/**
	 * Replaced with a new handler bound to the current activity in onActivityCreated. setAvatar
	 * creates one only if it is still null.
	 */
	public static MyHandler handler;

	View.OnClickListener avatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resetting to index 2, which matches no case in the selection listener, makes picking
			// option 0 or 1 count as a change every time. Without the reset, picking the same
			// option twice in a row would not fire onItemSelected.
			spAvatar.setSelection(2, true);
			spAvatar.performClick();
		}
	};

	View.OnClickListener openLoginInfo = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), LoginInfoActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openBuyService = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), BuyServiceActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openClearFix = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), ChooseMateActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openHelping = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), HelpingActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openMyLifePhoto = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), MyLifePhotoActivity.class);
			// 2113 and 2116 both lead onActivityResult back to init, so the header is redrawn
			// after photos or profile data are edited.
			startActivityForResult(i, 2113);
		}
	};

	View.OnClickListener openMyProfile = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), ProfileUpdateActivity.class);
			startActivityForResult(i, 2116);
		}
	};

	View.OnClickListener openFeeling = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), FeelingActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openPushSet = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), PushSetActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openUpgrade = new View.OnClickListener() {
		public void onClick(View arg0) {
			// The upgrade check runs off the UI thread. Its JSON result comes back as message 8071
			// to a fresh handler built for the current activity.
			new UpgradeThread(new MyHandler(getActivity())).start();
		}
	};

	View.OnClickListener openLogin = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(getActivity(), LoginActivity.class);
			i.putExtra("isBack", 1);
			startActivity(i);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new MyHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_more, container, false);
		btnChangeAccount = (Button) v.findViewById(R.id.more_btn_change_account);
		btnChangeAccount.setOnClickListener(openLogin);
		tvNickname = (TextView) v.findViewById(R.id.more_tv_nickname);
		ivMember = (ImageView) v.findViewById(R.id.more_iv_member);

		tvLightIcon = (TextView) v.findViewById(R.id.more_tv_light_icon);
		tvLightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						BuyServiceActivity.class);
				startActivity(intent);
			}
		});

		tvUid = (TextView) v.findViewById(R.id.more_tv_uid);
		tvComplete = (TextView) v.findViewById(R.id.more_tv_complete);
		rlytLoginInfo = (RelativeLayout) v
				.findViewById(R.id.more_rlyt_login_info);
		rlytLoginInfo.setOnClickListener(openLoginInfo);
		rlytBuyService = (RelativeLayout) v
				.findViewById(R.id.more_rlyt_buy_service);
		rlytBuyService.setOnClickListener(openBuyService);
		rlytClearFix = (RelativeLayout) v.findViewById(R.id.more_rlyt_clearfix);
		rlytClearFix.setOnClickListener(openClearFix);
		rlytHelping = (RelativeLayout) v.findViewById(R.id.more_rlyt_helping);
		rlytHelping.setOnClickListener(openHelping);
		rlytMyLifePhoto = (RelativeLayout) v
				.findViewById(R.id.more_rlyt_my_life_photo);
		rlytMyLifePhoto.setOnClickListener(openMyLifePhoto);
		rlytMyProfile = (RelativeLayout) v
				.findViewById(R.id.more_rlyt_my_life_profile);
		rlytMyProfile.setOnClickListener(openMyProfile);
		rlytFeeling = (RelativeLayout) v
				.findViewById(R.id.more_rlyt_my_life_introduce);
		rlytFeeling.setOnClickListener(openFeeling);
		rlytPushSet = (RelativeLayout) v.findViewById(R.id.more_rlyt_pushset);
		rlytPushSet.setOnClickListener(openPushSet);
		rlytUpgrade = (RelativeLayout) v.findViewById(R.id.more_rlyt_upgrade);
		rlytUpgrade.setOnClickListener(openUpgrade);
		ivAvatar = (ImageView) v.findViewById(R.id.more_iv_avatar);
		ivAvatar.setOnClickListener(avatarClick);
		spAvatar = (Spinner) v.findViewById(R.id.more_sp_avatar);
		adapterAvatar = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.avatar_value));
		adapterAvatar
				.setDropDownViewResource(R.layout.spinner_item_avatar);
		spAvatar.setAdapter(adapterAvatar);
		// Index 2 is the resting selection. The listener ignores it, so setting it here starts
		// neither the gallery nor the camera.
		spAvatar.setSelection(2, true);
		spAvatar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				switch (arg2) {
				// 从本地相册取图
				case 0:
					final Intent picture = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picture, 2212);
					break;
				// 拍照
				case 1:
					// The camera app writes its full-size picture to tmpDir plus CROP_AVATAR_NAME,
					// so that directory must exist before the capture intent is sent.
					File dir = new File(Global.getInstance(getActivity())
							.getTmpDir());
					if (!dir.exists()) {
						dir.mkdirs();
					}

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Global.getInstance(
									getActivity()).getTmpDir()
									+ Constant.CROP_AVATAR_NAME)));
					// The camera result gives no path, so the 2210 branch starts the crop screen
					// without a picturePath extra.
					startActivityForResult(intent,
							2210);
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		init();
		return v;
	}

	/**
	 * Reads the profile once for the completion percentage and again for the header fields. If
	 * there is no profile, only the completion text is set.
	 */
	void init() {
		tvComplete.setText(getResources().getString(
				R.string.label_profile_complete)
				+ " "
				+ CommonUtils.calcComplete(MyProfile.getProfile(getActivity()))
				+ "%");

		UserInfo userInfo = MyProfile.getProfile(getActivity());
		if (userInfo != null) {
			tvUid.setText(getResources().getString(R.string.label_id) + "： "
					+ userInfo.getUserId());
			// Nickname fallback: the new nickname, else the old one, else a gender label. A sex of
			// 0 gives the female label, and any other value, including null, gives the male label.
			String nickname = userInfo.getNicknameNew();
			if (TextUtils.isEmpty(nickname)) {
				nickname = userInfo.getNickname();
				if (TextUtils.isEmpty(nickname)) {
					if (userInfo.getSex() != null && userInfo.getSex() == 0) {
						nickname = getResources().getString(R.string.female);
					} else {
						nickname = getResources().getString(R.string.male);
					}
				}
			}
			tvNickname.setText(nickname);

			setMember(userInfo);
			final String avatarUrl = userInfo.getAvatar();
			setAvatar(getActivity(), avatarUrl);
		}
	}

	static void setMember(UserInfo userInfo) {
		// Identity 20 marks a member: that user gets the member badge and the buy-service prompt
		// is hidden. Every other value, including null, shows the unmember badge and the prompt.
		if (userInfo.getIdentity() != null && userInfo.getIdentity() == 20) {
			ivMember.setImageResource(R.drawable.member);
			tvLightIcon.setVisibility(View.GONE);
		} else {
			ivMember.setImageResource(R.drawable.unmember);
			tvLightIcon.setVisibility(View.VISIBLE);
		}
	}

	static void setAvatar(final Context context, final String avatarUrl) {
		// With no avatar URL, a default picture is chosen by sex using the same 0-means-female
		// rule as the nickname.
		if (TextUtils.isEmpty(avatarUrl)) {
			if (MyProfile.getProfile(context).getSex() != null && MyProfile.getProfile(context).getSex() == 0) {
				ivAvatar.setImageResource(R.drawable.av_female);
			} else {
				ivAvatar.setImageResource(R.drawable.av_male);
			}
		} else {
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// The image is fetched on a background thread, and after a 1000 ms pause
						// its Uri is posted as message 8070. A failed fetch is only logged, so the
						// old avatar stays.
						Uri uri = PhotoNet.getImage(context, avatarUrl);
						Thread.sleep(1000);
						if (handler == null) {
							handler = new MyHandler(context);
						}
						final Message msg = handler.obtainMessage(8070, uri);
						handler.sendMessage(msg);
					} catch (Exception e) {
						Logger.e(TAG, "avatar get failed.", e);
					}
				}
			}.start();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2210:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(getActivity(),
						CropAvatarActivity.class);
				// Gallery and camera both finish at request 2211, so cropping results are handled
				// in one place.
				startActivityForResult(intent, 2211);
			}
			break;
		case 2212:
			if (resultCode == Activity.RESULT_OK) {
				String picturePath = "";
				// The picked Uri is resolved to a file path through the MediaStore DATA column.
				// Any missing activity, Uri, cursor, row or column ends handling without starting
				// the crop screen.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				FragmentActivity fa = this.getActivity();
				if (fa == null || selectedImage == null || filePathColumn == null) {
					return;
				}
				ContentResolver cr = fa.getContentResolver();
				if (cr != null) {
					Cursor cursor = cr.query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor == null) {
						return;
					}
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// A null path from an empty cursor or a missing column also aborts. If the
					// content resolver itself is null, picturePath stays the empty string and
					// cropping still starts with it.
					picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();
					if (picturePath == null) {
						return;
					}
				}

				Intent intent = new Intent(getActivity(),
						CropAvatarActivity.class);
				intent.putExtra("picturePath", picturePath);
				startActivityForResult(intent, 2211);
			}
			break;

		case 2113:
		case 2116:
			init();
			break;

		case 2211:
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bitmap = null;
				// The cropped result is read from tmpDir plus TMP_AVATAR_NAME, not from the
				// returned intent. If the file cannot be read, bitmap stays null and the avatar
				// view is cleared.
				String path = Global.getInstance(getActivity()).getTmpDir()
						+ Constant.TMP_AVATAR_NAME;
				try {
					FileInputStream fis = new FileInputStream(path);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception e) {
					Logger.e(TAG, "tmp avatar not found.", e);
				}
				ivAvatar.setImageBitmap(bitmap);
			}
			break;
		default:
			break;
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MoreFragment");
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MoreFragment");
	}

	class AvatarThread extends Thread {

	}

	class UpgradeThread extends Thread {

		private MyHandler handler;

		public UpgradeThread(MyHandler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				// upgrade may return null. The handler treats a null object the same as an empty
				// URL and reports that no new version was found.
				JSONObject obj = new UpgradeService(getActivity())
						.upgrade();
				Message msg = handler.obtainMessage(8071, obj);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "upgrade failed.", e);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public static final class MyHandler extends Handler {

		private Context context;

		public MyHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 8071:
				if (obj != null) {
					// A missing or empty "url" means there is no newer version. Any other value is
					// treated as the download address of the new package.
					String url = ((JSONObject) obj).optString("url", "");
					if (TextUtils.isEmpty(url)) {
						CommonUtils.toast(context, context.getResources()
								.getString(R.string.not_found_new_version));
					} else {
						// Above API level 10 the package is queued through FileUtils.downloadApp.
						// Its download id and file name are saved in MyProfile as ApkInfo. Older
						// versions hand the URL to a viewer activity instead.
						if (Build.VERSION.SDK_INT > 10) {
							// The file name is the text after the last slash, so a URL ending in
							// "/files/app.apk" gives "app.apk".
							final String apkName = url.substring(url.lastIndexOf("/") + 1);
							long downId = FileUtils.downloadApp(context, url, apkName);
							ApkInfo apkInfo = new ApkInfo(downId, apkName);
							MyProfile.setApkInfo(context, apkInfo);
						} else {
							Uri uri = Uri.parse(url);
							Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
									uri);
							context.startActivity(downloadIntent);
						}
						CommonUtils.toast(
								context,
								context.getResources().getString(
										R.string.found_new_version_downloading));
					}
				} else {
					CommonUtils.toast(context, context.getResources()
							.getString(R.string.not_found_new_version));
				}
				break;
			case 8072:
				UserInfo userInfo = MyProfile.getProfile(context);
				if (userInfo != null) {
					setMember(userInfo);
				}
				break;
			case 8070:
				if (obj != null) {
					Uri uri = (Uri) obj;
					// The Uri comes from the avatar fetch in setAvatar. A null Uri leaves the
					// current image unchanged.
					ivAvatar.setImageURI(uri);
				}
				break;
			case 8073:
				// Reloads the avatar from the saved profile. This goes back through setAvatar,
				// which picks a default picture or starts another fetch that posts 8070.
				UserInfo profile = MyProfile.getProfile(context);
				if (profile != null) {
					final String avatarUrl = profile.getAvatar();
					setAvatar(context, avatarUrl);
				}
				break;
			default:
				break;
			}
		}
	}

}
