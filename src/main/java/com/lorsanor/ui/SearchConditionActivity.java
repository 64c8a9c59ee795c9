/*
 * Lets the user edit saved search filters for age, location, height, marital status and monthly
 * income through five spinners. On creation, init() reads the stored QueryParams and turns each
 * field into a spinner position. The save button maps each position back to stored values, writes
 * them to MyProfile, and then calls query(). The back button, the system back key and save all end
 * in query(), which closes the screen with result code 2101. Only the save path writes anything.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.utils.Place;
import com.umeng.analytics.MobclickAgent;

public class SearchConditionActivity extends BaseActivity {
	/**
	 * Used as the page name in both onPageStart and onPageEnd, so the analytics start and end
	 * events for this screen match.
	 */
	static final String TAG = "SearchConditionActivity";
	
	/**
	 * These row containers are the touch targets; each row's click listener opens the dropdown of
	 * its spinner.
	 */
	private RelativeLayout rllytAge;
	private RelativeLayout rllytLocation;
	private RelativeLayout rllytHeight;
	private RelativeLayout rllytMarriage;
	private RelativeLayout rllytMonthIncome;
	
	private Spinner spinnerAge;
	private Spinner spinnerLocation;
	private Spinner spinnerHeight;
	private Spinner spinnerMarriage;
	private Spinner spinnerIncome;
	
	/**
	 * Each label shows the text of its spinner's current item and is kept up to date by the
	 * item-selected listeners set in onCreate.
	 */
	private TextView tvAge;
	private TextView tvLocation;
	private TextView tvHeight;
	private TextView tvMarriage;
	private TextView tvIncome;
	private Button btnBack;
	private Button btnSave;
	
	/**
	 * Calling performClick on a Spinner opens its dropdown as if the spinner itself had been
	 * tapped.
	 */
	View.OnClickListener ageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerAge.performClick();
		}
		
	};
	View.OnClickListener locationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerLocation.performClick();
		}	
	};
	View.OnClickListener heightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerHeight.performClick();
		}
	};
	View.OnClickListener marriageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerMarriage.performClick();
		}
	};
	View.OnClickListener monthIncomeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			spinnerIncome.performClick();
		}
	};
	
	/**
	 * Turns the stored filter into spinner positions and must run only after all five spinners
	 * have been assigned. Age and height are matched by their lower bound only, location by
	 * searching the code table, and marital status and income are used directly as positions.
	 */
	void init() {
		QueryParams params = MyProfile.getQueryParams(this);
		// For example, a stored ageFrom of 26 selects position 3, which save writes back as 26 to
		// 35. Any unlisted lower bound falls back to position 0.
		switch (params.ageFrom) {
		case 0:
			spinnerAge.setSelection(0);
			break;
		case 3:
			spinnerAge.setSelection(1);
			break;
		case 18:
			spinnerAge.setSelection(2);
			break;
		case 26:
			spinnerAge.setSelection(3);
			break;
		case 36:
			spinnerAge.setSelection(4);
			break;
		case 46:
			spinnerAge.setSelection(5);
			break;
		case 56:
			spinnerAge.setSelection(6);
			break;
		default:
			spinnerAge.setSelection(0);
			break;
		}
		// Picks the first index whose code equals the stored location. If no code matches, the
		// spinner keeps the selection it already had.
		int location = params.location;
		int len = Place.locationCodes.length;
		for (int i = 0; i < len; ++i) {
			if (Place.locationCodes[i] == location) {
				spinnerLocation.setSelection(i);
				break;
			}
		}
		// For example, a stored heightFrom of 171 selects position 4. Save maps position 4 back to
		// 171 to 175.
		switch (params.heightFrom) {
		case 0:
			spinnerHeight.setSelection(0);
			break;
		case 50:
			spinnerHeight.setSelection(1);
			break;
		case 160:
			spinnerHeight.setSelection(2);
			break;
		case 166:
			spinnerHeight.setSelection(3);
			break;
		case 171:
			spinnerHeight.setSelection(4);
			break;
		case 176:
			spinnerHeight.setSelection(5);
			break;
		case 181:
			spinnerHeight.setSelection(6);
			break;
		default:
			spinnerHeight.setSelection(0);
			break;
		}
		// Marital status and income are stored as raw spinner positions, so these values must stay
		// within each spinner's item range.
		spinnerMarriage.setSelection(params.marriage);

		spinnerIncome.setSelection(params.income);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_condition);

		((RoseApp) getApplicationContext()).init();

		RoseApp.getInstance().addActivity(this);// 保存到list中管理

		rllytAge = (RelativeLayout) findViewById(R.id.search_condition_rlyt_age); 
		rllytAge.setOnClickListener(ageClick);
		
		rllytHeight = (RelativeLayout)findViewById(R.id.search_condition_rlyt_height);
		rllytHeight.setOnClickListener(heightClick);
		
		rllytLocation = (RelativeLayout)findViewById(R.id.search_condition_rlyt_location);
		rllytLocation.setOnClickListener(locationClick);
		
		rllytMarriage = (RelativeLayout)findViewById(R.id.search_condition_rlyt_marriage);
		rllytMarriage.setOnClickListener(marriageClick);
		
		rllytMonthIncome = (RelativeLayout)findViewById(R.id.search_condition_rlyt_month_income);
		rllytMonthIncome.setOnClickListener(monthIncomeClick);
		
		tvAge = (TextView)findViewById(R.id.search_condition_tv_age);
		tvLocation = (TextView)findViewById(R.id.search_condition_tv_location);
		tvHeight = (TextView)findViewById(R.id.search_condition_tv_height);
		tvMarriage = (TextView)findViewById(R.id.search_condition_tv_marriage);
		tvIncome = (TextView)findViewById(R.id.search_condition_tv_income);

		btnBack = (Button) findViewById(R.id.search_condition_btn_back); 
		// Leaves without saving, so any spinner changes made on this screen are discarded.
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				query();
			}
		});
		
		btnSave = (Button)findViewById(R.id.search_condition_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Fetches the stored object and updates only the seven fields below. Any other
				// fields of that object pass through to setQueryParams unchanged.
				QueryParams params = MyProfile.getQueryParams(SearchConditionActivity.this);
				
				int age = spinnerAge.getSelectedItemPosition();
				int location = spinnerLocation.getSelectedItemPosition();
				int height = spinnerHeight.getSelectedItemPosition();
				int marriage = spinnerMarriage.getSelectedItemPosition();
				int income =  spinnerIncome.getSelectedItemPosition();
				
				// Each position stands for a fixed inclusive range. For example, position 2 is
				// stored as ageFrom 18 and ageTo 25.
				switch (age) {
		    	case 0:
		    		params.ageFrom = 0;
		    		params.ageTo = 80;
		    		break;
		    	case 1:
		    		params.ageFrom = 3;
		    		params.ageTo = 17;
		    		break;
		    	case 2:
		    		params.ageFrom = 18;
		    		params.ageTo = 25;
		    		break;
		    	case 3:
		    		params.ageFrom = 26;
		    		params.ageTo = 35;
		    		break;
		    	case 4:
		    		params.ageFrom = 36;
		    		params.ageTo = 45;
		    		break;
		    	case 5:
		    		params.ageFrom = 46;
		    		params.ageTo = 55;
		    		break;
		    	case 6:
		    		params.ageFrom = 56;
		    		params.ageTo = 65;
		    		break;
		    	// This branch runs only if the position is outside 0 to 6.
		    	default:
		    		params.ageFrom = 0;
		    		params.ageTo = 100;
		    		break;
				}
				// The spinner position is used as an index into locationCodes, so the spinner
				// items must follow the same order as that array.
				params.location = Place.locationCodes[location];
				// Position 0 means no height limit (0 to 220), and position 6 is open-ended up to
				// 220.
				switch (height) {
		    	case 0:
		    		params.heightFrom = 0;
		    		params.heightTo = 220;
		    		break;
		    	case 1:
		    		params.heightFrom = 50;
		    		params.heightTo = 159;
		    		break;
		    	case 2:
		    		params.heightFrom = 160;
		    		params.heightTo = 165;
		    		break;
		    	case 3:
		    		params.heightFrom = 166;
		    		params.heightTo = 170;
		    		break;
		    	case 4:
		    		params.heightFrom = 171;
		    		params.heightTo = 175;
		    		break;
		    	case 5:
		    		params.heightFrom = 176;
		    		params.heightTo = 180;
		    		break;
		    	case 6:
		    		params.heightFrom = 181;
		    		params.heightTo = 220;
		    		break;
		    	default:
		    		params.heightFrom = 0;
		    		params.heightTo = 240;
		    		break;
				}
				params.marriage = marriage;
				params.income = income;
				
				// Saved before query() finishes the activity, because the result intent carries no
				// filter fields of its own.
				MyProfile.setQueryParams(SearchConditionActivity.this, params);
				query();
			}
		});

		// The spinners are looked up after the buttons but before init(). The selections init()
		// makes are then reported to these listeners when the spinners lay out, so the labels show
		// the saved filter.
		spinnerAge = (Spinner) findViewById(R.id.search_condition_age);
		spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The cast assumes the adapter's item views are TextViews.
				TextView tvItem = (TextView) arg1;
				tvAge.setText(tvItem.getText());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinnerLocation = (Spinner) findViewById(R.id.search_condition_sp_location);
		spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TextView tvItem = (TextView) arg1;
				tvLocation.setText(tvItem.getText());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinnerHeight = (Spinner) findViewById(R.id.search_condition_sp_height);
		spinnerHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TextView tvItem = (TextView) arg1;
				tvHeight.setText(tvItem.getText());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinnerMarriage = (Spinner) findViewById(R.id.search_condition_sp_marriage);
		spinnerMarriage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TextView tvItem = (TextView) arg1;
				tvMarriage.setText(tvItem.getText());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	
		
		spinnerIncome = (Spinner) findViewById(R.id.search_condition_sp_income);
		spinnerIncome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TextView tvItem = (TextView) arg1;
				tvIncome.setText(tvItem.getText());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Runs last because it needs all five spinner fields to be assigned.
		init();
	}
	
	/**
	 * Returns the activity's own starting intent with code 2101 and closes the screen. Saving and
	 * cancelling both produce the same result code.
	 */
	protected void query(){
		Intent intent = getIntent();
		setResult(2101, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		query();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Starts the page and duration tracking that onPause ends with the matching calls.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
