/*
 * Lets the user edit their partner-matching criteria: age and height ranges chosen in dialogs, and
 * location, education and monthly income chosen from spinners. On create it starts a background
 * fetch of the stored criteria for the current user, and the fetch always posts a message to the
 * main-thread handler. The handler takes a fresh copy of the stored criteria into cm and fills the
 * views through init. All edits write to that copy only. Save hands it to a background thread that
 * uploads it and, on success, stores it locally; back discards it.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Place;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class ChooseMateActivity extends BaseActivity{

	static final String TAG = "ChooseMateActivity";
	
	private Button btnBack;
	private RelativeLayout rllytAge;
	private RelativeLayout rllytHeight;
	private RelativeLayout rllytLocation;
	private RelativeLayout rllytEducation;
	private RelativeLayout rllytMonthIncome;
	
	private Spinner spLocation;
	private Spinner spEducation;
	private Spinner spMonthIncome;
	
	private TextView tvAge;
	private TextView tvLocation;
	private TextView tvHeight;
	private TextView tvEducation;
	private TextView tvMonthIncome;
	
	private Button btnSave;
	
	/**
	 * Working copy of the criteria; null until getCm or the handler fills it, and reset to null by
	 * onBackPressed.
	 */
	private ChooseMate cm;
	
	// Edits are made on a copy of the stored criteria until saved
	private ChooseMate getCm() {
		if (cm == null) {
			cm = MyProfile.getChooseMate(this).clone();
		}
		
		return cm;
	}
	
	/**
	 * Stays true until the first fetch result has been applied, so onStart does not fill views
	 * before the data is ready.
	 */
	private boolean isFirst = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_mate);
		
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		btnBack = (Button) findViewById(R.id.choose_mate_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rllytAge = (RelativeLayout) findViewById(R.id.choose_mate_rlyt_age);
		rllytAge.setOnClickListener(ageClick);
	
		rllytHeight = (RelativeLayout) findViewById(R.id.choose_mate_rlyt_height);
		rllytHeight.setOnClickListener(heightClick);
		
		rllytLocation = (RelativeLayout) findViewById(R.id.choose_mate_rlyt_location);
		rllytLocation.setOnClickListener(locationClick);
		
		rllytEducation = (RelativeLayout) findViewById(R.id.choose_mate_rlyt_education);
		rllytEducation.setOnClickListener(educationClick);
		
		rllytMonthIncome = (RelativeLayout) findViewById(R.id.choose_mate_rlyt_month_income);
		rllytMonthIncome.setOnClickListener(monthIncomeCick);
		
		spLocation = (Spinner) findViewById(R.id.choose_mate_sp_location);
	
		spEducation = (Spinner) findViewById(R.id.choose_mate_sp_education);
		
		spMonthIncome = (Spinner) findViewById(R.id.choose_mate_sp_income);
		
		tvAge = (TextView) findViewById(R.id.choose_mate_tv_age);
		tvLocation = (TextView) findViewById(R.id.choose_mate_tv_location);
		tvHeight = (TextView) findViewById(R.id.choose_mate_tv_height);
		tvEducation = (TextView) findViewById(R.id.choose_mate_tv_education);
		tvMonthIncome = (TextView) findViewById(R.id.choose_mate_tv_month_income);
		
		btnSave = (Button) findViewById(R.id.choose_mate_btn_save);
		btnSave.setOnClickListener(saveClick);
		
		// The views are filled only when this thread's message reaches the handler, not here.
		new GetChooseMateThread().start();
	}
	
	View.OnClickListener ageClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDialogAge(ChooseMateActivity.this);
		}
	};
	
	View.OnClickListener heightClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDialogHeight(ChooseMateActivity.this);
		}
	};
	
	View.OnClickListener locationClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			spLocation.performClick();
		}
	};
	
	View.OnClickListener educationClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			spEducation.performClick();
		}
	};
	
	
	View.OnClickListener monthIncomeCick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			spMonthIncome.performClick();
		}
	};
	
	View.OnClickListener saveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// cm is still null if neither the handler nor any edit has run yet, and then nothing
			// is uploaded; the screen closes either way without waiting for the upload.
			if (cm != null) {
				new SetChooseMateThread(cm).start();
			}
			
			finish();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// On later starts, the views are refilled from the current working copy, and init
		// registers the spinner listeners again.
		if (isFirst == false) {
			init();
		}
	}
	
	void init() {
		refreshAge();
		initLocation();
		refreshHeight();
		initEducation();
		initMonthIncome();
	}
	
	private void showDialogAge(Context context) {
		
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.dialog_choose_mate_age, null);
		final Spinner spAgeFrom = (Spinner) textEntryView.findViewById(R.id.choose_mate_sp_age_from);
		final Spinner spAgeTo = (Spinner) textEntryView.findViewById(R.id.choose_mate_sp_age_to);
		// Arrays.binarySearch needs this resource array sorted ascending; a stored age not found
		// in it gives a negative result, which falls back to position 0.
		final int[] ages = getResources().getIntArray(R.array.ages2_val);
		
		int ageFrom = getCm().getAgeFrom();
		int ageTo = getCm().getAgeTo();
		
		int ageFromIdx = Arrays.binarySearch(ages, ageFrom);
		int ageToIdx = Arrays.binarySearch(ages, ageTo);
		
		ageFromIdx = ageFromIdx < 0 ? 0 : ageFromIdx;
		ageToIdx = ageToIdx < 0 ? 0 : ageToIdx;
		
		spAgeFrom.setSelection(ageFromIdx);
		spAgeTo.setSelection(ageToIdx);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.choose_age_range);
		builder.setView(textEntryView);
		
		builder.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener(){
					
			public void onClick(DialogInterface dialog, int whichButton){
				int ageFromIdx = spAgeFrom.getSelectedItemPosition();
					
				int ageToIdx = spAgeTo.getSelectedItemPosition();
						
				// Index 0 means "no limit"; otherwise keep the range ordered
				if (ageFromIdx == 0) {
					ageToIdx = 0;
				} else {
					if (ageFromIdx > ageToIdx && ageToIdx != 0) {
						int ageTmp = ageFromIdx;
						ageFromIdx = ageToIdx;
						ageToIdx = ageTmp;
					}
				}
				
				// Positions are turned back into real ages through the same array, so the spinner
				// entries must line up with the values array.
				getCm().setAgeFrom(ages[ageFromIdx]);
				getCm().setAgeTo(ages[ageToIdx]);
				
				refreshAge();
			}
		});
		
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener(){
					
			public void onClick(DialogInterface dialog,int whichButton){
				
			}
		});
		builder.show();
	}
	
	private void showDialogHeight(Context context) {
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.dialog_choose_mate_height, null);
		final Spinner spHeightFrom = 
				(Spinner) textEntryView.findViewById(R.id.choose_mate_sp_height_from);
		final Spinner spHeightTo = 
				(Spinner) textEntryView.findViewById(R.id.choose_mate_sp_height_to);
		
		// Same lookup and fallback as the age dialog; the heights array must be sorted ascending
		// and match the spinner entries position by position.
		final int[] heights = getResources().getIntArray(R.array.heights2_val);
		
		int heightFrom = getCm().getHeightFrom();
		int heightTo = getCm().getHeightTo();
		
		int heightFromIdx = Arrays.binarySearch(heights, heightFrom);
		
		int heightToIdx = Arrays.binarySearch(heights, heightTo);
		
		heightFromIdx = heightFromIdx < 0 ? 0 : heightFromIdx;
		heightToIdx = heightToIdx < 0 ? 0 : heightToIdx;
		
		spHeightFrom.setSelection(heightFromIdx);
		spHeightTo.setSelection(heightToIdx);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.choose_height_range);
		builder.setView(textEntryView);
		
		builder.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener(){
					
			public void onClick(DialogInterface dialog, int whichButton){
				int heightFromIdx = spHeightFrom.getSelectedItemPosition();
					
				int heightToIdx = spHeightTo.getSelectedItemPosition();
					
				// Same ordering rule as for age: a from at position 0 clears the range, and a
				// reversed pair is swapped unless the upper end is open.
				if (heightFromIdx == 0) {
					heightToIdx = 0;
				} else {
					if (heightFromIdx > heightToIdx && heightToIdx != 0) {
						int heightTmp = heightFromIdx;
						heightFromIdx = heightToIdx;
						heightToIdx = heightTmp;
					} 
				}
				getCm().setHeightFrom(heights[heightFromIdx]);
				getCm().setHeightTo(heights[heightToIdx]);
				
				refreshHeight();
			}
		});
		
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener(){
					
			public void onClick(DialogInterface dialog,int whichButton){
					
			}
		});
		builder.show();
	}
	
	@Override
	public void onBackPressed() {
		// Dropping the working copy leaves the stored criteria unchanged, because they are only
		// updated after a successful save.
		cm = null;
		finish();
	}
	
	private void refreshAge() {
		int ageFrom = getCm().getAgeFrom();
		int ageTo = getCm().getAgeTo();
		String age;
		// A stored lower bound of 0 shows the no-limit text for the whole range; a stored upper
		// bound of 0 shows an open range, for example 25 and 0 give "25 - " plus that text.
		if (ageFrom == 0) {
			age = "不限";
		} else if (ageTo == 0) {
			age = ageFrom + " - " + "不限";
		} else {
			age = ageFrom + " - " + ageTo;
		}
		tvAge.setText(age);
	}
	
	void initLocation() {
		int location = getCm().getLocation();
		String locationName = "";
		int locationIdx = 0;
		
		// Codes of 0 or below leave the label empty and the spinner untouched; a code not found in
		// locationCodes selects position 0.
		if (location > 0) {
			locationName = Place.locationMap.get(location);
			int len = Place.locationCodes.length;
			for (int i = 0; i < len; ++i) {
				if (location == Place.locationCodes[i]) {
					locationIdx = i;
					break;
				}
			}
			spLocation.setSelection(locationIdx);
		}
		tvLocation.setText(locationName);

		spLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				TextView tvItem = (TextView)view;
				
				tvLocation.setText(tvItem.getText());
				
				// A spinner position maps to a location code through the same index, so
				// locationCodes must follow the spinner's item order.
				getCm().setLocation(Place.locationCodes[position]);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

	}

	void refreshHeight() {
		int heightFrom = getCm().getHeightFrom();
		int heightTo = getCm().getHeightTo();
		String height;
		if (heightFrom == 0) {
			height = "不限";
		} else if (heightTo == 0) {
			height = heightFrom + " - " + "不限";
		} else {
			height = heightFrom + " - " + heightTo;
		}
		tvHeight.setText(height);
	}
	
	void initEducation() {
		int education = getCm().getEducation();
		final String[] educations = getResources().getStringArray(R.array.educations2);
		
		// The stored value is the spinner position itself; an out-of-range value leaves the label
		// and the selection as they are.
		if (education >= 0 && education < educations.length) {
			String educationName = educations[education];
			tvEducation.setText(educationName);
			spEducation.setSelection(education);
		}
		
		spEducation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				
			public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3){
				TextView tvItem = (TextView)view;
				tvEducation.setText(tvItem.getText());
				
				// Stores the position, not the label, so the array order defines the saved value.
				getCm().setEducation(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});	
	}
	
	
	void initMonthIncome() {
		int income = getCm().getIncome();
		final String[] incomes = getResources().getStringArray(R.array.incomes);
		// Same scheme as education: the stored income is an index into the incomes array, and it
		// is used only when within range.
		if (income >= 0 && income < incomes.length) {
			String incomeName = incomes[income];
			tvMonthIncome.setText(incomeName);
			spMonthIncome.setSelection(income);
		}
		
		spMonthIncome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				
			public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3){
				TextView tvItem = (TextView)view;
				tvMonthIncome.setText(tvItem.getText());
				
				getCm().setIncome(position);

			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}
	
	/**
	 * Runs off the main thread. It stores fetched criteria locally only when the service returns
	 * some, then always signals the handler, so the screen falls back to the locally stored
	 * criteria when the fetch returns nothing.
	 */
	class GetChooseMateThread extends Thread {
		
		public void run() {
			super.run();
			ChooseMateService cms = new ChooseMateService(ChooseMateActivity.this);
			// This local cm shadows the activity's field; the field is set only by the handler.
			ChooseMate cm = cms.get(MyProfile.userId);
			if (cm != null) {
				MyProfile.setChooseMate(ChooseMateActivity.this, cm);
			}
			handler.sendEmptyMessage(8040);
		}
		
	}
	
	/**
	 * Uploads the given criteria off the main thread; it keeps its own reference because the
	 * activity has already finished when it runs.
	 */
	class SetChooseMateThread extends Thread {
		
		private ChooseMate cm;
		
		public SetChooseMateThread(ChooseMate cm) {
			this.cm = cm;
		}
		
		public void run() {
			super.run();
			ChooseMateService cms = new ChooseMateService(ChooseMateActivity.this);
			boolean success = cms.set(cm);
			if (success) {
				MyProfile.setChooseMate(ChooseMateActivity.this, cm);
			} else {
				// The toast is posted to the main thread because this code runs on the background
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						CommonUtils.toast(getApplicationContext(), getString(R.string.update_choose_mate_fail));
					}
				});
			}
		}
		
	}
	
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	final Handler handler = new Handler(){

		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
			// The same code is sent by GetChooseMateThread; any other message is ignored.
			case 8040:
				// Replaces the working copy with a fresh copy of what the fetch thread stored, so
				// the views show the fetched criteria.
				cm = MyProfile.getChooseMate(ChooseMateActivity.this).clone();
				init();
				isFirst = false;
				break;
			default:
				break;
			}
		}
	};

	
	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics is keyed by TAG and paired with the end call in onPause.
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
