/*
 * Lets the user edit their own profile on one screen and send it to the server. onCreate clones
 * the cached profile from MyProfile and fills the rows from that copy. It then wires each row to
 * an editor: most rows open a hidden Spinner, while nickname, birthday, place, hobby and
 * personality open dialogs. Every editor writes its choice into the shared profile field and then
 * calls calcComplete, so the completion percentage stays current. Save hands that profile to
 * UptProfileThread, which calls ProfileService off the UI thread and posts the result code back
 * through handler. The handler then shows a toast and finishes the screen.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.lorsanor.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Views are looked up once in onCreate and kept in fields, because the anonymous listeners below
 * read and update them long after onCreate returns. All of those listeners, and the save thread,
 * work on the single profile field.
 */
@SuppressLint("HandlerLeak")
public class ProfileUpdateActivity extends BaseActivity{
	
	static final String TAG = "ProfileUpdateActivity";
	private Button btnBack;
	private Button btnSave;
	
	private TextView tvComplete;
	private TextView tvUid;
	private TextView tvNickname;
	private TextView tvBirthday;
	private TextView tvNation;
	private TextView tvHeight;
	private TextView tvWeight;
	private TextView tvBloodType;
	private TextView tvPlace;
	private TextView tvEducation;
	private TextView tvJob;
	private TextView tvIncome;
	private TextView tvMarriage;
	private TextView tvHouse;
	private TextView tvSmoke;
	private TextView tvDrink;
	private TextView tvRemoteLove;
	private TextView tvChild;
	private TextView tvWithParent;
	private TextView tvHobby;
	private TextView tvPersonality;
	
	private RelativeLayout rlytNickname;
	private RelativeLayout rlytBirthday;
	private RelativeLayout rlytNation;
	private RelativeLayout rlytHeight;
	private RelativeLayout rlytWeight;
	private RelativeLayout rlytBloodType;
	private RelativeLayout rlytPlace;
	private RelativeLayout rlytEducation;
	private RelativeLayout rlytJob;
	private RelativeLayout rlytIncome;
	private RelativeLayout rlytMarriage;
	private RelativeLayout rlytHouse;
	private RelativeLayout rlytSmoke;
	private RelativeLayout rlytDrink;
	private RelativeLayout rlytRemoteLove;
	private RelativeLayout rlytChild;
	private RelativeLayout rlytWithParent;
	private RelativeLayout rlytHobby;
	private RelativeLayout rlytPersonality;
	
	private Spinner spinnerNation;
	private Spinner spinnerHeight;
	private Spinner spinnerWeight;
	private Spinner spinnerBloodType;
	private Spinner spinnerEducation;
	private Spinner spinnerJob;
	private Spinner spinnerIncome;
	private Spinner spinnerMarriage;
	private Spinner spinnerHouse;
	private Spinner spinnerSmoke;
	private Spinner spinnerDrink;
	private Spinner spinnerRemoteLove;
	private Spinner spinnerChild;
	private Spinner spinnerWithParent;
	
	/**
	 * Rebuilt every time a province is picked in the location dialog, holding that province's city
	 * names in the order the city map's values() returns them.
	 */
	ArrayAdapter<String> adapterCity;
	
	/**
	 * Ids accepted by onCreateDialog. Personality has two ids because female and male profiles use
	 * different option arrays of possibly different lengths.
	 */
	final int MUTI_CHOICE_DIALOG_HOBBY=1;
	final int MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE=2;
	final int MUTI_CHOICE_DIALOG_PERSONALITY_MALE=3;
	/**
	 * One flag per entry of hobby_value, where index i is checked when hobby id i is in the
	 * profile. The arrays are sized and filled in onCreate, handed to the multi-choice dialogs as
	 * their checked state, and written by those dialogs' item listeners.
	 */
	boolean[] selectedHobby;
	boolean[] selectedPersonality;
	/**
	 * Edited in place by every listener and sent as-is by the save thread. It is the object
	 * returned by clone() in onCreate, not the instance MyProfile hands out.
	 */
	private UserInfo profile;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_update);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		btnBack = (Button) findViewById(R.id.profile_update_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// This row gets a click listener only later, and only when no pending new nickname exists.
		rlytNickname = (RelativeLayout) findViewById(R.id.profile_update_rlyt_nickname);
		
		// Rows that edit through a spinner just forward the tap to it via performClick; place,
		// birthday, hobby and personality open dialogs instead.
		rlytBirthday = (RelativeLayout) findViewById(R.id.profile_update_rlyt_birthday);
		rlytBirthday.setOnClickListener(clickBirthday);
		
		rlytNation = (RelativeLayout) findViewById(R.id.profile_update_rlyt_nation);
		rlytNation.setOnClickListener(clickNation);
		
		rlytHeight = (RelativeLayout) findViewById(R.id.profile_update_rlyt_height);
		rlytHeight.setOnClickListener(clickHeight);
		
		rlytWeight = (RelativeLayout) findViewById(R.id.profile_update_rlyt_weight);
		rlytWeight.setOnClickListener(clickWeight);
		
		rlytBloodType = (RelativeLayout) findViewById(R.id.profile_update_rlyt_blood_type);
		rlytBloodType.setOnClickListener(clickBloodType);
		
		rlytPlace = (RelativeLayout) findViewById(R.id.profile_update_rlyt_place);
		rlytPlace.setOnClickListener(clickPlace);
		
		rlytEducation = (RelativeLayout) findViewById(R.id.profile_update_rlyt_edu);
		rlytEducation.setOnClickListener(clickEducation);
		
		rlytJob = (RelativeLayout) findViewById(R.id.profile_update_rlyt_job);
		rlytJob.setOnClickListener(clickJob);
		
		rlytIncome = (RelativeLayout) findViewById(R.id.profile_update_rlyt_income);
		rlytIncome.setOnClickListener(clickIncome);
		
		rlytMarriage = (RelativeLayout) findViewById(R.id.profile_update_rlyt_marriage);
		rlytMarriage.setOnClickListener(clickMarriage);
		
		rlytHouse = (RelativeLayout) findViewById(R.id.profile_update_rlyt_house);
		rlytHouse.setOnClickListener(clickHouse);
		
		rlytSmoke = (RelativeLayout) findViewById(R.id.profile_update_rlyt_smoke);
		rlytSmoke.setOnClickListener(clickSmoke);
		
		rlytDrink = (RelativeLayout) findViewById(R.id.profile_update_rlyt_drink);
		rlytDrink.setOnClickListener(clickDrink);
		
		rlytRemoteLove = (RelativeLayout) findViewById(R.id.profile_update_rlyt_remote_love);
		rlytRemoteLove.setOnClickListener(clickRemoteLove);
		
		rlytChild = (RelativeLayout) findViewById(R.id.profile_update_rlyt_want_child);
		rlytChild.setOnClickListener(clickChild);
		
		rlytWithParent = (RelativeLayout) findViewById(R.id.profile_update_rlyt_with_parent);
		rlytWithParent.setOnClickListener(clickWithParent);
		
		rlytHobby = (RelativeLayout) findViewById(R.id.profile_update_rlyt_hobby);
		rlytHobby.setOnClickListener(clickHobby);
		
		rlytPersonality = (RelativeLayout) findViewById(R.id.profile_update_rlyt_personality);
    	rlytPersonality.setOnClickListener(clickPersonality);
		
		tvComplete = (TextView) findViewById(R.id.profile_tv_complete_rate);
		tvUid = (TextView) findViewById(R.id.profile_tv_id_value);
		tvNickname = (TextView) findViewById(R.id.profile_update_tv_nickname_value);
		tvBirthday = (TextView) findViewById(R.id.profile_update_tv_birthday_value);
		tvNation = (TextView) findViewById(R.id.profile_update_tv_nation_value);
		tvHeight = (TextView) findViewById(R.id.profile_update_tv_height_value);
		tvWeight = (TextView) findViewById(R.id.profile_update_tv_weight_value);
		tvBloodType = (TextView) findViewById(R.id.profile_update_tv_blood_type_value);
		tvPlace = (TextView) findViewById(R.id.profile_update_tv_place_value);
		tvEducation = (TextView) findViewById(R.id.profile_update_tv_edu_value);
		tvJob = (TextView) findViewById(R.id.profile_update_tv_job_value);
		tvIncome = (TextView) findViewById(R.id.profile_update_tv_income_value);
		tvMarriage = (TextView) findViewById(R.id.profile_update_tv_marriage_value);
		tvHouse = (TextView) findViewById(R.id.profile_update_tv_house_value);
		tvSmoke = (TextView) findViewById(R.id.profile_update_tv_smoke_value);
		tvDrink = (TextView) findViewById(R.id.profile_update_tv_drink_value);
		tvRemoteLove = (TextView) findViewById(R.id.profile_update_tv_remote_love_value);
		tvChild = (TextView) findViewById(R.id.profile_update_tv_want_child_value);
		tvWithParent = (TextView) findViewById(R.id.profile_update_tv_with_parent_value);
		tvHobby = (TextView) findViewById(R.id.profile_update_tv_hobby_value);
		tvPersonality = (TextView) findViewById(R.id.profile_update_tv_personality_value);
		
		btnSave = (Button) findViewById(R.id.profile_update_btn_save);
		btnSave.setOnClickListener(clickSave);
		
		// Must run before calcComplete and the row filling below, since both read this field. The
		// clone() result is what every later edit changes.
		profile = MyProfile.getProfile(getBaseContext()).clone();
		
		// Shows the percentage for the profile as loaded, before any edit.
		calcComplete();
		tvUid.setText(String.valueOf(MyProfile.userId));
		// A non-empty new nickname shows that value with the auth label visible and leaves the row
		// without a click listener, so the nickname cannot be edited again here. Otherwise the
		// current nickname is shown and the row opens showDialogNickname.
		if (TextUtils.isEmpty(profile.getNicknameNew())) {
			tvNickname.setText(profile.getNickname());
			rlytNickname.setOnClickListener(clickNickname);
		}
		else {
			tvNickname.setText(profile.getNicknameNew());
			TextView tvNicknameAuth = (TextView) findViewById(R.id.profile_update_tv_nickname_auth);
			tvNicknameAuth.setVisibility(View.VISIBLE);
		}
		tvBirthday.setText(profile.getBirthday());
		
		// The stored hobby is a comma-separated id list, the same format the hobby dialog writes,
		// e.g. "0,2,5". Each id indexes hobby_value, so with 8 names an id of 9 is skipped rather
		// than shown.
		Integer[] hobby = StringUtils.convertIntArray(profile.getHobby());
		String[] hobbyArray = getResources().getStringArray(R.array.hobby_value);
		
		int hobbyLen = hobbyArray.length;

		StringBuffer hobbyBuffer = new StringBuffer();
		String hobbyName = "";
		if (hobby != null) {
			for (int id : hobby) {
				if (id < hobbyLen) {
					hobbyBuffer.append(hobbyArray[id]).append(",");
				}
			}
			// The loop appends "name," for each id, so one trailing comma is cut; an empty buffer
			// stays "" and is left alone.
			hobbyName = hobbyBuffer.toString();
			if (hobbyName.length() > 0) {
				hobbyName = hobbyName.substring(0, hobbyName.length() - 1);
			}
		}
		tvHobby.setText(hobbyName);

		// Flags start all false and only in-range ids (0 to hobbyLen-1) are set, so a stale or
		// negative id in the stored string cannot index past the array.
		selectedHobby=new boolean[hobbyLen];
        int i=0;
        for (; i < hobbyLen; i++) {
        	selectedHobby[i] = false;
        }
        if (hobby != null) {
	        for (int select : hobby) {
				if (select >=0 && select <hobbyLen) {
					selectedHobby[select] =true;
	        	}
	        }
        }
        
        // Sex 0 selects the female personality list and any other value selects the male list. The
        // same ids mean different words in each list, so the display text and flag array must use
        // the matching one.
        Integer[] personality = StringUtils.convertIntArray(profile.getPersonality());
		String[] personalityArray;
		if (profile.getSex() == 0) {
			personalityArray = getResources().getStringArray(R.array.personality_female_value);
		}
		else {
			personalityArray = getResources().getStringArray(R.array.personality_male_value);
		}
		int personalityLen = personalityArray.length;
		
		StringBuffer personalityBuffer = new StringBuffer();
		String personalityName = "";
		if (personality != null) {
			for (int id : personality) {
				if (id < personalityLen) {
					personalityBuffer.append(personalityArray[id]).append(",");
				}
			}
			personalityName = personalityBuffer.toString();
			if (personalityName.length() > 0) {
				personalityName = personalityName.substring(0, personalityName.length() - 1);
			}
		}
		tvPersonality.setText(personalityName);
	    
		// Sized to the chosen personality list, so it matches whichever dialog clickPersonality
		// later opens, as long as both read the same sex.
		selectedPersonality = new boolean[personalityLen];
		
		for (i=0; i < personalityLen; i++) {
			selectedPersonality[i]=false;
		}
		if (personality != null) {
	        for (int select : personality) {
				if (select >=0 && select <personalityLen) {
					selectedPersonality[select] =true;
	        	}
	        }
		}
		
		// Every spinner row below follows the same rule: -1 means unset, shown as the unwrite text
		// with position 0. Any other value is used directly as the spinner position and array
		// index. A value at or past the array length sets neither, and the row keeps whatever text
		// the layout gave it.
		spinnerNation = (Spinner) findViewById(R.id.profile_update_sp_nation);
		if (profile.getNation() == -1) {
			tvNation.setText(getString(R.string.unwrite));
			spinnerNation.setSelection(0, true);
		}
		else {
			String[] nations = getResources().getStringArray(R.array.nations);
			if (profile.getNation() < nations.length) {
				spinnerNation.setSelection(profile.getNation(), true);
				tvNation.setText(nations[profile.getNation()]);
			}
		}
		// The listener is attached only after the initial setSelection. Picking an item copies its
		// label into the row and stores the position itself as the new value.
		spinnerNation.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvNation.setText(tvItem.getText());
				profile.setNation(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerHeight = (Spinner) findViewById(R.id.profile_update_sp_height);
		if (profile.getHeight() == -1) {
			tvHeight.setText(getString(R.string.unwrite));
			spinnerHeight.setSelection(0, true);
		}
		else {
			String[] heights = getResources().getStringArray(R.array.height_value);
			// item 0 is the "unset" entry, heights start at 140
			int heightIdx = profile.getHeight() - 140 + 1;
			// Clamping keeps heights[heightIdx] in bounds for stored values outside the list's
			// range, e.g. a very tall height maps to the last entry instead of throwing.
			if (heightIdx < 0)
				heightIdx = 0;
			else if (heightIdx >= heights.length)
				heightIdx = heights.length - 1;
			spinnerHeight.setSelection(heightIdx, true);
			tvHeight.setText(heights[heightIdx]);
		}
		spinnerHeight.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvHeight.setText(tvItem.getText());
				// The stored height is looked up in Constant.HEIGHT_ARRAY by position rather than
				// reversing the 140 offset used when loading. Loading and saving agree only as
				// long as that table and height_value line up.
				profile.setHeight(Constant.HEIGHT_ARRAY[position]);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerWeight = (Spinner) findViewById(R.id.profile_update_sp_weight);
		if (profile.getWeight() == -1) {
			tvWeight.setText(getString(R.string.unwrite));
			spinnerWeight.setSelection(0, true);
		}
		else {
			String[] weights = getResources().getStringArray(R.array.weight_value);
			// Steps of 5 from 35, with position 0 reserved for unset: a stored 60 gives (60 - 35)
			// / 5 + 1 = 6. Integer division means 62 also lands on 6, so the listener would write
			// 60 back if the item is reselected.
			int weightIdx = (profile.getWeight() - 35) / 5 + 1;
			if (weightIdx < 0)
				weightIdx = 0;
			else if (weightIdx >= weights.length)
				weightIdx = weights.length - 1;
			spinnerWeight.setSelection(weightIdx, true);
			tvWeight.setText(weights[weightIdx]);
		}
		spinnerWeight.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvWeight.setText(tvItem.getText());
				// Position 0 stores -1 (unset); position 6 stores 6*5+30 = 60.
				int weight = -1;
				if (position > 0)
					weight = (position) * 5 + 30;
				profile.setWeight(weight);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerBloodType = (Spinner) findViewById(R.id.profile_update_sp_blood_type);
		if (profile.getBloodType() == -1) {
			tvBloodType.setText(getString(R.string.unwrite));
			spinnerBloodType.setSelection(0, true);
		}
		else {
			// Blood type, like the rows after it, stores the spinner position directly, so
			// position 0 of these arrays is a real value rather than an unset entry.
			int bloodTypeIdx = (profile.getBloodType());
			String[] bloodTypes = getResources().getStringArray(R.array.blood_type_value);
			if (bloodTypeIdx < bloodTypes.length) {
				spinnerBloodType.setSelection(profile.getBloodType(), true);
				tvBloodType.setText(bloodTypes[bloodTypeIdx]);
			}
		}
		spinnerBloodType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvBloodType.setText(tvItem.getText());
				profile.setBloodType(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerEducation = (Spinner) findViewById(R.id.profile_update_sp_education);
		if (profile.getEducation() == -1) {
			tvEducation.setText(getString(R.string.unwrite));
			spinnerEducation.setSelection(0, true);
		}
		else {
			int eduIdx = profile.getEducation();
			String[] edus  = getResources().getStringArray(R.array.education_value);
			if (eduIdx < edus.length) {
				spinnerEducation.setSelection(eduIdx, true);
				tvEducation.setText(edus[eduIdx]);
			}
		}
		spinnerEducation.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvEducation.setText(tvItem.getText());
				profile.setEducation(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerJob = (Spinner) findViewById(R.id.profile_update_sp_job);
		if (profile.getJob() == -1) {
			tvJob.setText(getString(R.string.unwrite));
			spinnerJob.setSelection(0, true);
		}
		else {
			int idx = profile.getJob();
			String[] array = getResources().getStringArray(R.array.job_value);
			if (idx < array.length) {
				spinnerJob.setSelection(idx, true);
				tvJob.setText(array[idx]);
			}
		}
		spinnerJob.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvJob.setText(tvItem.getText());
				profile.setJob(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerIncome = (Spinner) findViewById(R.id.profile_update_sp_income);
		if (profile.getIncome() == -1) {
			tvIncome.setText(getString(R.string.unwrite));
			spinnerIncome.setSelection(0, true);
		}
		else {
			int idx = profile.getIncome();
			String[] array = getResources().getStringArray(R.array.income_value);
			if (idx < array.length) {
				spinnerIncome.setSelection(idx, true);
				tvIncome.setText(array[idx]);
			}
		}
		spinnerIncome.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvIncome.setText(tvItem.getText());
				profile.setIncome(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerMarriage = (Spinner) findViewById(R.id.profile_update_sp_marriage);
		if (profile.getMarriage() == -1) {
			tvMarriage.setText(getString(R.string.unwrite));
			spinnerMarriage.setSelection(0, true);
		}
		else {
			int idx = profile.getMarriage();
			String[] array = getResources().getStringArray(R.array.marriage_value);
			if (idx < array.length) {
				spinnerMarriage.setSelection(idx, true);
				tvMarriage.setText(array[idx]);
			}
		}
		spinnerMarriage.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvMarriage.setText(tvItem.getText());
				profile.setMarriage(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerHouse = (Spinner) findViewById(R.id.profile_update_sp_house);
		if (profile.getHouse() == -1) {
			tvHouse.setText(getString(R.string.unwrite));
			spinnerHouse.setSelection(0, true);
		}
		else {
			int idx = profile.getHouse();
			String[] array = getResources().getStringArray(R.array.house_value);
			if (idx < array.length) {
				spinnerHouse.setSelection(idx, true);
				tvHouse.setText(array[idx]);
			}
		}
		spinnerHouse.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvHouse.setText(tvItem.getText());
				profile.setHouse(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerSmoke = (Spinner) findViewById(R.id.profile_update_sp_smoke);
		if (profile.getSmoke() == -1) {
			tvSmoke.setText(getString(R.string.unwrite));
			spinnerSmoke.setSelection(0, true);
		}
		else {
			int idx = profile.getSmoke();
			String[] array = getResources().getStringArray(R.array.smoke_value);
			if (idx < array.length) {
				spinnerSmoke.setSelection(idx, true);
				tvSmoke.setText(array[idx]);
			}
		}
		spinnerSmoke.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvSmoke.setText(tvItem.getText());
				profile.setSmoke(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerDrink = (Spinner) findViewById(R.id.profile_update_sp_drink);
		if (profile.getDrink() == -1) {
			tvDrink.setText(getString(R.string.unwrite));
			spinnerDrink.setSelection(0, true);
		}
		else {
			int idx = profile.getDrink();
			String[] array = getResources().getStringArray(R.array.drink_value);
			if (idx < array.length) {
				spinnerDrink.setSelection(idx, true);
				tvDrink.setText(array[idx]);
			}
		}
		spinnerDrink.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvDrink.setText(tvItem.getText());
				profile.setDrink(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerRemoteLove = (Spinner) findViewById(R.id.profile_update_sp_remote_love);
		if (profile.getRemoteLove() == -1) {
			tvRemoteLove.setText(getString(R.string.unwrite));
			spinnerRemoteLove.setSelection(0, true);
		}
		else {
			int idx = profile.getRemoteLove();
			String[] array = getResources().getStringArray(R.array.remote_love_value);
			if (idx < array.length) {
				spinnerRemoteLove.setSelection(idx, true);
				tvRemoteLove.setText(array[idx]);
			}
		}
		spinnerRemoteLove.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvRemoteLove.setText(tvItem.getText());
				profile.setRemoteLove(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerChild = (Spinner) findViewById(R.id.profile_update_sp_child);
		if (profile.getChildren() == -1) {
			tvChild.setText(getString(R.string.unwrite));
			spinnerChild.setSelection(0, true);
		}
		else {
			int idx = profile.getChildren();
			String[] array = getResources().getStringArray(R.array.child_value);
			if (idx < array.length) {
				spinnerChild.setSelection(idx, true);
				tvChild.setText(array[idx]);
			}
		}
		spinnerChild.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvChild.setText(tvItem.getText());
				profile.setChildren(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerWithParent = (Spinner) findViewById(R.id.profile_update_sp_with_parent);
		if (profile.getWithParent() == -1) {
			// The resource-id overload of setText is used here, which shows the same string as
			// getString(R.string.unwrite) in the other rows.
			tvWithParent.setText(R.string.unwrite);
			spinnerWithParent.setSelection(0, true);
		}
		else {
			int idx = profile.getWithParent();
			String[] array = getResources().getStringArray(R.array.with_parent_value);
			if (idx < array.length) {
				spinnerWithParent.setSelection(idx, true);
				tvWithParent.setText(array[idx]);
			}
		}
		spinnerWithParent.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvItem = (TextView) view;
				tvWithParent.setText(tvItem.getText());
				profile.setWithParent(position);
				calcComplete();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Province and city are codes, not positions. Province 0 or less leaves the place empty.
		// The city name is appended only when a city code is set and differs from the province
		// code, e.g. province 11 with city 11 shows just the province name.
		int province = profile.getProvince();
		String place = "";
		if (province > 0) {
			place = Place.locationMap.get(province);
			int city = profile.getCity();
			if (city > 0 && province != city)
				place += " " + Place.cityMap.get(province).get(city);
		}
		tvPlace.setText(place);
	}
	
	/**
	 * Recomputes the completion figure from the whole profile through CommonUtils and shows it as
	 * "NN%". Each editor calls this after changing profile so the header never lags behind the
	 * edits.
	 */
	protected void calcComplete() {
		int complete = CommonUtils.calcComplete(profile);
		tvComplete.setText(complete + "%");
	}
	
	View.OnClickListener clickNickname = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showDialogNickname(ProfileUpdateActivity.this);
		}
	};
	
	View.OnClickListener clickBirthday = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Opens the picker on the stored birthday. If DateFormatUtils cannot turn it into a
			// Date (null), the picker opens on today's date instead.
			Calendar c = Calendar.getInstance(Locale.CHINA);
			Date birthday = DateFormatUtils.convertDate(profile.getBirthday());
			if (birthday != null)
				c.setTime(birthday);
			new DatePickerDialog(ProfileUpdateActivity.this, new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					// DatePicker months are zero-based like Calendar.MONTH, so month passes
					// straight through; only year, month and day are set, and the time of day
					// comes from the current clock.
					Calendar c = Calendar.getInstance(Locale.CHINA);
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					// The formatted string is both stored and shown, so the row shows exactly what
					// will be sent.
					profile.setBirthday(DateFormatUtils.formatDate(c.getTime()));
					tvBirthday.setText(profile.getBirthday());
					calcComplete();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}
	};
	
	View.OnClickListener clickNation = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The spinner itself is hidden behind the row; performClick opens its drop-down as if
			// the spinner had been tapped.
			spinnerNation.performClick();
		}
	};
	
	View.OnClickListener clickHeight = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerHeight.performClick();
		}
	};
	
	View.OnClickListener clickWeight = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerWeight.performClick();
		}
	};
	
	View.OnClickListener clickBloodType = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerBloodType.performClick();
		}
	};
	
	View.OnClickListener clickPlace = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showDialogLocation(ProfileUpdateActivity.this);
		}
	};
	
	View.OnClickListener clickEducation = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerEducation.performClick();
		}
	};
	
	View.OnClickListener clickJob = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerJob.performClick();
		}
	};
	
	View.OnClickListener clickIncome = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerIncome.performClick();
		}
	};
	
	View.OnClickListener clickMarriage = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerMarriage.performClick();
		}
	};
	
	View.OnClickListener clickHouse = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerHouse.performClick();
		}
	};
	
	View.OnClickListener clickSmoke = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerSmoke.performClick();
		}
	};
	
	View.OnClickListener clickDrink = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerDrink.performClick();
		}
	};
	
	View.OnClickListener clickRemoteLove = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerRemoteLove.performClick();
		}
	};
	
	View.OnClickListener clickChild = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerChild.performClick();
		}
	};
	
	View.OnClickListener clickWithParent = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			spinnerWithParent.performClick();
		}
	};
	
	View.OnClickListener clickHobby = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// onCreateDialog is called directly, not through showDialog, so every tap builds and
			// shows a fresh dialog. That dialog starts from the current selectedHobby flags.
			Dialog dialog = onCreateDialog(MUTI_CHOICE_DIALOG_HOBBY);
			dialog.show();
		}
	};
	
	View.OnClickListener clickPersonality = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Dialog dialog;
			// The sex is read from MyProfile here, while onCreate read it from the cloned profile
			// to size selectedPersonality and pick the display list.
			if (MyProfile.getProfile(ProfileUpdateActivity.this).getSex() == 0) {
				dialog = onCreateDialog(MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE);
			}
			else {
				dialog = onCreateDialog(MUTI_CHOICE_DIALOG_PERSONALITY_MALE);
			}
			dialog.show();
		}
	};
	
	View.OnClickListener clickSave = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The thread gets a reference to profile, and its run sends that object, including
			// every edit made so far; the outcome arrives later as message 5001 on handler.
			UptProfileThread thread = new UptProfileThread(profile);
			thread.start();
		}
	};
	
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// result of the profile update; obj is 0 on success
				case 5001:
					// obj is the Integer state that UptProfileThread put into the message, so the
					// cast holds for messages built by that thread.
					int state = (Integer)msg.obj;
					String content;
					if (state == 0) {
						content = getResources().getString(R.string.profile_update_success);
					}
					else {
						content = getResources().getString(R.string.profile_update_fail);
					}
					CommonUtils.toast(getApplicationContext(), content);
					// RESULT_OK is returned to the caller whether the update succeeded or not, and
					// the screen finishes either way; only the toast text differs.
					Intent intent = getIntent();
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
	    	}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Leaves without calling setResult, so the caller gets the default RESULT_CANCELED and the
		// edited clone is dropped unsent.
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case MUTI_CHOICE_DIALOG_HOBBY:
				AlertDialog.Builder builder =new AlertDialog.Builder(this);
				builder.setTitle(R.string.choose_hobby);
				builder.setIcon(null);
				OnMultiChoiceClickListener mutiListener = new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which,
							boolean isChecked) {
						selectedHobby[which]=isChecked;
					}
				};
				// The field array itself is passed as the checked state, so the dialog opens with
				// the current flags and the item listener keeps the array in step with the
				// checkboxes.
				builder.setMultiChoiceItems(R.array.hobby_value, selectedHobby, mutiListener);

				OnClickListener btnListener =new OnClickListener() {
					 @Override
					public void onClick(DialogInterface dialogInterface, int which) {
						 // Confirm walks all flags in index order, so ids come out sorted no
						 // matter the order in which items were checked.
						 String selectedStr="";   
						 StringBuffer idBuffer = new StringBuffer();
					      for(int i=0;i<selectedHobby.length;i++){
					        if(selectedHobby[i]==true){
					          selectedStr+= ( " " + getResources().getStringArray(R.array.hobby_value)[i]) ;  
					          idBuffer.append(i).append(",");
					        }
					      }
					      // The row text is cut to 12 characters plus "..."; e.g. a 20-character
					      // string " Reading Music Chess" keeps its first 12 characters. Only the
					      // display is cut, and the stored ids keep every selection.
					      if (selectedStr.length() > 12) {
					    	  selectedStr = selectedStr.substring(0, 12) + "...";
					      }
					      tvHobby.setText(selectedStr);
					      // Ids are stored as a comma-separated list of checked indices, such as
					      // "0,2,5", with the trailing comma removed, or "" when none is checked.
					      if (idBuffer.length() > 0) {
					    	  String ids =idBuffer.toString();
					    	  ids = ids.substring(0, ids.length() - 1);
					    	  profile.setHobby(ids);
					      } else {
					    	  profile.setHobby("");
					      }
					      
					      calcComplete();
					}
				};
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.setPositiveButton(getString(R.string.confirm), btnListener);
				dialog=builder.create();
				break;
			// Same flow as the hobby case but with selectedPersonality and the female list; the
			// builder and listener locals declared in the hobby case are reused, which the shared
			// switch scope allows.
			case MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE:
				builder =new AlertDialog.Builder(this);
				builder.setTitle(R.string.choose_personality);
				builder.setIcon(null);
				mutiListener = new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which,
							boolean isChecked) {
						selectedPersonality[which]=isChecked;
					}
				};
				builder.setMultiChoiceItems(R.array.personality_female_value, selectedPersonality, mutiListener);

				btnListener =new OnClickListener() {
					 @Override
					public void onClick(DialogInterface dialogInterface, int which) {
						 String selectedStr="";   
					      StringBuffer idBuffer = new StringBuffer();
					      for(int i=0;i<selectedPersonality.length;i++){
					        if(selectedPersonality[i]==true){
					          selectedStr+= (" " + getResources().getStringArray(R.array.personality_female_value)[i]) ;   
					          idBuffer.append(i).append(",");
					        }
					      }
					      if (selectedStr.length() > 12) {
					    	  selectedStr = selectedStr.substring(0, 12) + "...";
					      }
					      tvPersonality.setText(selectedStr);
					      if (idBuffer.length() > 0) {
					    	  String ids =idBuffer.toString();
					    	  ids = ids.substring(0, ids.length() - 1);
					    	  profile.setPersonality(ids);
					      } else {
					    	  profile.setPersonality("");
					      }
					      
					      calcComplete();
					}
				};
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.setPositiveButton(getString(R.string.confirm), btnListener);
				dialog=builder.create();
				break;
			// Identical to the female case except for personality_male_value, used both for the
			// dialog items and for the names shown on Confirm.
			case MUTI_CHOICE_DIALOG_PERSONALITY_MALE:
				builder =new AlertDialog.Builder(this);
				builder.setTitle(R.string.choose_personality);
				builder.setIcon(null);
				mutiListener = new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which,
							boolean isChecked) {
						selectedPersonality[which]=isChecked;
					}
				};
				builder.setMultiChoiceItems(R.array.personality_male_value, selectedPersonality, mutiListener);

				btnListener =new OnClickListener() {
					 @Override
					public void onClick(DialogInterface dialogInterface, int which) {
						 String selectedStr="";   
					      StringBuffer idBuffer = new StringBuffer();
					      for(int i=0; i< selectedPersonality.length; i++){
					        if(selectedPersonality[i]==true){
					          selectedStr+= (" " + getResources().getStringArray(R.array.personality_male_value)[i] );   
					          idBuffer.append(i).append(",");
					        }
					      }
					      if (selectedStr.length() > 12) {
					    	  selectedStr = selectedStr.substring(0, 12) + "...";
					      }
					      tvPersonality.setText(selectedStr);
					      if (idBuffer.length() > 0) {
					    	  String ids =idBuffer.toString();
					    	  ids = ids.substring(0, ids.length() - 1);
					    	  profile.setPersonality(ids);
					      } else {
					    	  profile.setPersonality("");
					      }
					      
					      calcComplete();
					}
				};
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.setPositiveButton(getString(R.string.confirm), btnListener);
				dialog=builder.create();
				break;
		}
		return dialog;
	}
	
	private void showDialogNickname(Context context) {
		// The dialog's own edit field is prefilled with the current nickname, not the pending new
		// one shown on the row.
		final View form = LayoutInflater.from(this).inflate(R.layout.dialog_profile_nickname, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		EditText etNickname = (EditText) form.findViewById(R.id.profile_update_ev_nickname);
		etNickname.setText(profile.getNickname());
		
		builder.setCancelable(true);
		builder.setIcon(null);
		builder.setTitle(R.string.update_nickname);
		builder.setView(form);
		
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The field is looked up again through the final form view because the local
				// etNickname is not final and cannot be captured by this listener.
				EditText evNickname = (EditText) form.findViewById(R.id.profile_update_ev_nickname);
				profile.setNickname(evNickname.getText().toString());
				tvNickname.setText(profile.getNickname());
				calcComplete();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	
	private void showDialogLocation(final Context context) {
		View entryView = LayoutInflater.from(this).inflate(R.layout.dialog_profile_update_location, null);
		final Spinner spProvince = (Spinner) entryView.findViewById(R.id.profile_update_sp_province);
		final Spinner spCity = (Spinner) entryView.findViewById(R.id.profile_update_sp_city);
		// Reset for each dialog so the province listener preselects the saved city once, on its
		// first call for this dialog.
		isFirst = true;
		
		int province = profile.getProvince();
		// Province codes are turned back into spinner positions by a linear search of
		// Place.locationCodes; with no match or no saved province the spinner stays at position 0.
		if (province > 0) {
			int len = Place.locationCodes.length;
			for (int i = 0; i < len; i++) {
				if (province == Place.locationCodes[i]) {
					spProvince.setSelection(i);
					break;
				}
			}
		}
		
		spProvince.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The province spinner's position indexes Place.locationCodes, and that code keys
				// Place.cityMap; the city names come from that inner map's values().
				int code = Place.locationCodes[position];
				Object[] cityObjs = Place.cityMap.get(code).values().toArray();
				
				String[] cityArray = null;
				
				if (cityObjs != null) {
					int len = cityObjs.length;
					cityArray = new String[len];
					for (int i = 0; i < len; i++) {
						cityArray[i] = cityObjs[i].toString();
					}
				}
				
				// A new adapter is made each time so the city list always belongs to the currently
				// selected province.
				adapterCity = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cityArray);
				adapterCity.setDropDownViewResource(R.layout.spinner_item_age);
				spCity.setAdapter(adapterCity);
				
				// preselect the saved city only on the first province selection of this dialog
				if (isFirst) {
					int city = profile.getCity();
					if (city > 0 && cityObjs != null) {
						// City positions are matched to codes through keySet().toArray(), which
						// relies on keySet() and values() of the same map listing entries in the
						// same order.
						Object[] cityCodeArray = Place.cityMap.get(code).keySet().toArray();
						int len = cityCodeArray.length;
						for (int i = 0; i < len; i++) {
							Integer val = (Integer) cityCodeArray[i];
							if (val.intValue() ==city) {
								spCity.setSelection(i);
								break;
							}
						}
					}
					// Cleared after the first call, so when the user later picks another province
					// the city list starts at its first entry instead of a city from the old
					// province.
					isFirst = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		Builder builder = new Builder(context);
		builder.setIcon(null);
		builder.setTitle(R.string.choose_place);
		builder.setView(entryView);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The row text is built from the selected item strings; a city named the same as
				// its province is not repeated, e.g. "A" and "A" show just "A".
				String province = spProvince.getSelectedItem().toString();
				String city = spCity.getSelectedItem().toString();
				String place = province;
				if (!province.equals(city)) {
					place += " " + city;
				}
				tvPlace.setText(place);
				int provinceId = spProvince.getSelectedItemPosition();
				int cityId = spCity.getSelectedItemPosition();
				int provinceCode = Place.locationCodes[provinceId];
				// Turns the city spinner position back into a city code using the same key order
				// the names were built from, then stores both codes on the profile.
				int cityCode = (Integer) Place.cityMap.get(provinceCode).keySet().toArray()[cityId];
				profile.setProvince(provinceCode);
				profile.setCity(cityCode);
				
				calcComplete();
			}
		});
		builder.show();
	}
	
	/**
	 * Shared between showDialogLocation and the province listener it installs.
	 */
	boolean isFirst = true;
	/**
	 * Runs one profile update off the UI thread and reports back through handler. It holds its own
	 * reference to the profile passed by the Save click.
	 */
	class UptProfileThread extends Thread{
		private UserInfo profile;
		
		public UptProfileThread(UserInfo profile) {
			this.profile = profile;
		}
		
		public void run() {
			// Starts at 20 so that if ProfileService throws, the logged failure still produces a
			// non-zero state and the handler shows the failure toast.
			int state = 20;
			try {
				ProfileService ps = new ProfileService(ProfileUpdateActivity.this);
				state = ps.uptProfile(profile);
			}catch(Exception e) {
				Logger.e(TAG, "update profile fail.", e);
			}
			// Always sent, success or not, so the activity always gets its toast and finishes
			// after Save.
			handler.sendMessage(handler.obtainMessage(5001, state));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page and session tracking for this screen, paired with the onPageEnd and onPause calls
		// in onPause using the same TAG.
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
