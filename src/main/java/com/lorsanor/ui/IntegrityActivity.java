/*
 * Shows the user's verification status as a five-star score and routes taps to the screens that
 * complete each check. initStar reads the stored profile flags, lights one small icon per
 * completed check and the matching number of score stars, and starts queryAlbum, whose background
 * thread loads the album and reports through handler. handler can clear the photo flag when fewer
 * than three approved photos exist, and then it reruns initStar. Each screen launched for a result
 * also reruns initStar when it returns.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.PhotoService;
import com.lorsanor.utils.CommonUtils;

import java.util.List;

public class IntegrityActivity extends BaseActivity
{
	private ImageView	iv1, iv2, iv3, iv4, iv5;
	private ImageView	ivProfile, ivPhoto, ivIdentity1, ivIdentity2, ivMobile;
	private Button		btnBack;
	private TextView	tvProfile, tvPhoto, tvIdentityAuth;
	
	private RelativeLayout rlIdentity, rlMobile, rlPhoto, rlProfile;
	
	/**
	 * Written by the album thread and read on the UI thread by handler and openIdentity, so
	 * volatile makes the newest list visible. It stays null until the first load finishes, or if
	 * loading fails.
	 */
	private volatile List<Photo>	photos;
	
	public final Handler	handler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Reads the photos field rather than msg.obj; a null or empty list changes
				// nothing.
				case 8032: // album loaded.
				{
					if (photos != null && photos.size() > 0)
					{
						tvPhoto.setText("有" + photos.size() + "张已审核生活照");
						
						// The photo flag is revoked when fewer than three approved photos exist;
						// for example 2 photos with flag 1 sets it to 0. The rerun of initStar
						// loads the album again, but the flag is then 0, so this branch does not
						// repeat.
						if (photos.size() < 3) // less than 3 photos.
						{
							UserInfo profile = MyProfile.getProfile(getApplicationContext());
							if (profile != null)
							{
								if (profile.getIntePhoto() != null
										&& profile.getIntePhoto() == 1)
								{
									ivPhoto.setImageResource(R.drawable.star);
									profile.setIntePhoto(0);
									MyProfile.setProfile(getApplicationContext(), profile);
									initStar();
								}
							}
						}
					}
					break;
				}
			}
		}
	};
	
	View.OnClickListener openIdentity = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			UserInfo profile = MyProfile.getProfile(getApplicationContext());
			// A null profile or a null identity flag makes the tap do nothing.
			if (profile != null && profile.getInteIdentity() != null)
			{
				Intent intent = null;
				if (profile.getInteIdentity() == 1)
				{
					// finished.
					CommonUtils.toast(IntegrityActivity.this.getApplicationContext(), "您的身份认证已成功，无须重复认证。");
				}
				else if (profile.getInteIdentity() == 2)
				{
					// verifying.
					CommonUtils.toast(IntegrityActivity.this.getApplicationContext(), "您的身份认证正在审核中...");
				}
				else
				{
					// Checks run in the order mobile, photo, profile, and the first unmet one
					// opens IdentityConditionActivity; only when all pass does IdentityActivity
					// open. For example mobile 1, photo 0 with 4 loaded photos and profile 1 goes
					// straight to IdentityActivity, since enough photos count in place of the
					// flag.
					Class<?> clazz;
					boolean putExtra = false;
					boolean photo = false;
					
					// A null or 0 flag counts as unmet; any other value counts as met.
					if (profile.getInteMobile() == null || profile.getInteMobile() == 0) // check mobile.
					{
						putExtra = true;
					}
					else if ((profile.getIntePhoto() == null || profile.getIntePhoto() == 0)
							&& (photos == null || photos.size() < 3)) // check photo and photos count.
					{
						putExtra = true;
						photo = true;
					}
					else if (profile.getInteProfile() == null || profile.getInteProfile() == 0) // check profile.
					{
						putExtra = true;
					}
					
					// The bundle is attached on both paths, but it holds the "photo" entry only
					// when the condition screen is opened.
					Bundle bundle = new Bundle();
					if (putExtra)
					{
						bundle.putBoolean("photo", photo);
						clazz = IdentityConditionActivity.class;
					}
					else
					{
						clazz = IdentityActivity.class;
					}
					intent = new Intent(IntegrityActivity.this, clazz);
					intent.putExtras(bundle);
					// Request 2120 makes onActivityResult redraw the stars when the identity flow
					// returns.
					startActivityForResult(intent, 2120);
				}
			}
		}
	};
	
	View.OnClickListener openMobile = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			UserInfo profile = MyProfile.getProfile(getApplicationContext());
			// A null mobile flag makes the tap do nothing, and a flag of 1 only shows a toast.
			if (profile != null && profile.getInteMobile() != null)
			{
				if (profile.getInteMobile() == 1)
				{
					CommonUtils.toast(getApplicationContext(), "您的手机号认证已成功，无须重复认证。");
				}
				else
				{
					Intent intent = new Intent(IntegrityActivity.this, MobileAuthActivity.class);
					startActivityForResult(intent, 2119);
				}
			}
		}
	};
	
	View.OnClickListener openPhoto = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(IntegrityActivity.this, MyLifePhotoActivity.class);
			startActivityForResult(intent, 2113);
		}
	};
	
	View.OnClickListener openProfile = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(IntegrityActivity.this, ProfileUpdateActivity.class);
			startActivityForResult(intent, 2116);
		}
	};
	
	View.OnClickListener backClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			back();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_integrity);
		
		RoseApp.getInstance().addActivity(this);
		
		super.onCreate(savedInstanceState);
		
		btnBack = (Button) findViewById(R.id.integrity_btn_back);
		btnBack.setOnClickListener(backClick);
		
		iv1 = (ImageView) findViewById(R.id.integrity_img_1);
		iv2 = (ImageView) findViewById(R.id.integrity_img_2);
		iv3 = (ImageView) findViewById(R.id.integrity_img_3);
		iv4 = (ImageView) findViewById(R.id.integrity_img_4);
		iv5 = (ImageView) findViewById(R.id.integrity_img_5);
		
		tvProfile = (TextView) findViewById(R.id.integrity_tv_profile_number);
		tvPhoto = (TextView) findViewById(R.id.integrity_tv_photo_number);
		tvIdentityAuth = (TextView) findViewById(R.id.integrity_tv_auth);
		
		ivIdentity1 = (ImageView) findViewById(R.id.integrity_img_identity_1);
		ivIdentity2 = (ImageView) findViewById(R.id.integrity_img_identity_2);
		ivMobile = (ImageView) findViewById(R.id.integrity_img_mobile);
		ivPhoto = (ImageView) findViewById(R.id.integrity_img_photo);
		ivProfile = (ImageView) findViewById(R.id.integrity_img_profile);
		
		rlIdentity = (RelativeLayout) findViewById(R.id.integrity_rlyt_identity);
		rlMobile = (RelativeLayout) findViewById(R.id.integrity_rlyt_mobile);
		rlPhoto = (RelativeLayout) findViewById(R.id.integrity_rlyt_photo);
		rlProfile = (RelativeLayout) findViewById(R.id.integrity_rlyt_profile);
		
		rlIdentity.setOnClickListener(openIdentity);
		rlMobile.setOnClickListener(openMobile);
		rlPhoto.setOnClickListener(openPhoto);
		rlProfile.setOnClickListener(openProfile);
		
		initStar();
	}

	/**
	 * According to the integrity status, to display star.
	 */
	void initStar()
	{
		// Started first so the album check runs alongside the flag-based drawing; its result
		// arrives later through handler.
		queryAlbum();
		
		UserInfo profile = MyProfile.getProfile(getApplicationContext());
		if (profile == null)
		{
			return;
		}

		// Identity counts 2 and mobile, photo and profile 1 each, so star ranges from 0 to 5.
		int star = 0;
		if (profile.getInteIdentity() != null)
		{
			if (profile.getInteIdentity() == 1)
			{
				star = 2;
				ivIdentity1.setImageResource(R.drawable.star_light);
				ivIdentity2.setImageResource(R.drawable.star_light);
			}
			else if (profile.getInteIdentity() == 2)
			{
				// A pending review shows the notice text but leaves the two identity icons as they
				// were drawn before.
				tvIdentityAuth.setVisibility(View.VISIBLE);
			}
			else
			{
				ivIdentity1.setImageResource(R.drawable.star); // init be dim.
				ivIdentity2.setImageResource(R.drawable.star);
			}
		}
		else
		{
			ivIdentity1.setImageResource(R.drawable.star); // init be dim.
			ivIdentity2.setImageResource(R.drawable.star);
		}

		if (profile.getInteMobile() != null && profile.getInteMobile() == 1)
		{
			star += 1;
			ivMobile.setImageResource(R.drawable.star_light);
		}
		else
		{
			ivMobile.setImageResource(R.drawable.star);
		}
		
		// A null photo flag leaves ivPhoto's current image unchanged.
		if (profile.getIntePhoto() != null)
		{
			if (profile.getIntePhoto() == 1)
			{
				star += 1;
				ivPhoto.setImageResource(R.drawable.star_light);
			}
			else
			{
				ivPhoto.setImageResource(R.drawable.star);
			}
		}
		
		if (profile.getInteProfile() != null && profile.getInteProfile() == 1)
		{
			star += 1;
			ivProfile.setImageResource(R.drawable.star_light);
		}
		else
		{
			ivProfile.setImageResource(R.drawable.star);
		}
		
		// All five are reset to dim first, so a lower count after a refresh does not leave earlier
		// stars lit.
		iv1.setImageResource(R.drawable.star);
		iv2.setImageResource(R.drawable.star);
		iv3.setImageResource(R.drawable.star);
		iv4.setImageResource(R.drawable.star);
		iv5.setImageResource(R.drawable.star);
		
		// Lights the first star icons in order; for example identity 1, mobile 1, photo 0 and
		// profile 1 give 4, lighting iv1 to iv4 and leaving iv5 dim.
		if (star > 0)
			iv1.setImageResource(R.drawable.star_light);
		if (star > 1)
			iv2.setImageResource(R.drawable.star_light);
		if (star > 2)
			iv3.setImageResource(R.drawable.star_light);
		if (star > 3)
			iv4.setImageResource(R.drawable.star_light);
		if (star > 4)
			iv5.setImageResource(R.drawable.star_light);

		// The percent comes from CommonUtils.calcComplete on a fresh read of the stored profile
		// and is appended to the string resource prefix.
		int percent = CommonUtils
				.calcComplete(MyProfile.getProfile(getApplicationContext()));
		tvProfile.setText(getResources().getString(
				R.string.profile_completed_zero_percent)
				+ percent + "%");
	}

	private void queryAlbum() 
	{
		// Each call starts a new thread, so every initStar triggers its own album load.
		new Thread(new Runnable() {
			public void run() {
				try {
					
					PhotoService photoService = new PhotoService(
							getApplicationContext());
					// A missing profile throws inside this block. That exception, or any
					// PhotoService error, is printed, no message is sent, and photos keeps its
					// earlier value.
					photos = photoService.getAlbum(
							MyProfile.getProfile(getApplicationContext())
									.getUserId(), 0);
					handler.sendMessage(handler.obtainMessage(
							8032, photos));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The refresh ignores resultCode, so the stars are redrawn even when the launched screen
		// was cancelled.
		switch (requestCode)
		{
			case 2119: // mobile
			case 2113: // photo
			case 2116: // profile
			case 2120: // identity
			{
				initStar();
				break;
			}
		}
	}

	void back()
	{
		finish();
	}
}
