/*
 * Lists the remaining preconditions for identity verification, which are mobile number, life
 * photos and basic profile, and hides each row whose profile flag is already 1. Tapping a row
 * opens the matching screen and finishes this one, so pressing Back on that screen skips this
 * list.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;

public class IdentityConditionActivity extends BaseActivity {

	private Button btnBack;
	private RelativeLayout rlMobile, rlPhoto, rlProfile;
	
	/**
	 * 验证手机号
	 */
	View.OnClickListener openMobile = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// The new screen is started before finish(), so it is placed on top while this one
			// leaves the stack.
			Intent intent = new Intent(IdentityConditionActivity.this, MobileAuthActivity.class);
			startActivity(intent);
			
			back();
		}
	};
	
	/**
	 * 验证生活照
	 */
	View.OnClickListener openPhoto = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(IdentityConditionActivity.this, MyLifePhotoActivity.class);
			startActivity(intent);
			
			back();
		}
	};

	/**
	 * 验证基本资料
	 */
	View.OnClickListener openProfile = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(IdentityConditionActivity.this, ProfileUpdateActivity.class);
			startActivity(intent);
			
			back();
		}
	};

	/**
	 * 返回
	 */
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
		setContentView(R.layout.activity_identity_condition);
		
		RoseApp.getInstance().addActivity(this);
		
		super.onCreate(savedInstanceState);
		
		btnBack = (Button) findViewById(R.id.identity_condition_btn_back);
		btnBack.setOnClickListener(backClick);
		
		rlMobile = (RelativeLayout) findViewById(R.id.identity_rlyt_mobile);
		rlPhoto = (RelativeLayout) findViewById(R.id.identity_rlyt_photo);
		rlProfile = (RelativeLayout) findViewById(R.id.identity_rlyt_profile);
		
		rlMobile.setOnClickListener(openMobile);
		rlPhoto.setOnClickListener(openPhoto);
		rlProfile.setOnClickListener(openProfile);
		
		initUI();
	}
	
	void initUI() // 隐藏已完成的认证条件
	{
		// Only a flag equal to 1 hides a row. A null, 0 or other value, or a missing profile,
		// leaves the rows visible.
		UserInfo profile = MyProfile.getProfile(getApplicationContext());
		if (profile != null)
		{
			if (profile.getInteMobile() != null)
			{
				if (profile.getInteMobile() == 1)
				{
					rlMobile.setVisibility(View.GONE);
				}
			}
			
			if (profile.getIntePhoto() != null)
			{
				if (profile.getIntePhoto() == 1)
				{
					rlPhoto.setVisibility(View.GONE);
				}
			}
			
			if (profile.getInteProfile() != null)
			{
				if (profile.getInteProfile() == 1)
				{
					rlProfile.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Used by every row listener as well as the back button.
	 */
	void back()
	{
		finish();
	}

}
