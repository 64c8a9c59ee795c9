/*
 * Shows one user's profile and lets the viewer step to the next user, say hi, request photos or
 * open a chat. onCreate picks the user from the intent, either an index into a list held by a
 * fragment or a user id fetched in the background. init fills the views for userInfo and starts
 * worker threads for the partner-preference record, the album list, the avatar and each photo.
 * Every worker posts a Message with a numeric code to handler, which runs on the main thread and
 * updates views. When a new user or list arrives, the handler sets userInfo and calls init again.
 * The Next button moves idx through data and, at its end, loads a new lucky batch or the next
 * search page using lastId and nextPage.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.service.FollowService;
import com.lorsanor.service.LuckyService;
import com.lorsanor.service.MsgService;
import com.lorsanor.service.PhotoService;
import com.lorsanor.service.ProfileService;
import com.lorsanor.service.SearchService;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.lorsanor.ui.fragment.MsgFollowFragment;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.DensityUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.lorsanor.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ProfileInfoActivity extends BaseActivity {

	static final String TAG = "ProfileInfoActivity";
	private Button btnBack;
	
	Button btnMsg;
	ImageView ivAvatar;
	TextView tvNickname;
	TextView tvAge;

	TextView tvLocation;
	TextView tvHeight;
	TextView tvFeeling;
	TextView tvEducation;
	TextView tvMarriage;
	TextView tvIncome;	
	TextView tvWeight;
	TextView tvNation;
	TextView tvBloodType;	
	TextView tvBirthday;
	
	
	TextView tvJob;
	TextView tvSmoke;
	TextView tvDrink;
	TextView tvHouse;
	TextView tvRemoteLove;
	TextView tvChild;
	TextView tvHobby;
	TextView tvPersonality;	
	TextView tvLocation2;
	TextView tvHeight2;
	
	TextView tvChooseMateAge;
	TextView tvChooseMateLocation;
	TextView tvChooseMateHeight;	
	TextView tvChooseMateIncome;	
	TextView tvChooseMateEducation;
	
	LinearLayout llWithoutPhoto;
	LinearLayout llLifePhoto;
	Button btnSayHi;
	Button btnNext;
	/**
	 * Position of the shown user in data; -1 until onCreate reads it from the intent, then moved
	 * by the Next button and reset to 0 whenever a fresh list arrives.
	 */
	private int idx = -1;
	/**
	 * Source code from the intent: 0 is the lucky list, 1 the search list, 3 the follow list, and
	 * any other value (default -1) loads the user by userId; it controls whether Next is shown and
	 * what it does.
	 */
	private int src = -1;
	private int userId = 0;
	private UserInfo userInfo = null;
	/**
	 * List being browsed; for sources 0 and 1 it is the list returned by the fragment, later
	 * replaced by new lists from handler cases 8059 and 8060, and it stays null for the follow
	 * list and the by-id path.
	 */
	private List<UserInfo> data = null;
	/**
	 * Search paging cursor, seeded from the intent for source 1 and rewritten by SearchLoveThread
	 * on its worker thread before it posts the next page.
	 */
	private int lastId = 0;
	private boolean nextPage = false;
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
			case 8052: // avatar loaded
				if (obj != null) {
					Uri uri = (Uri)obj;
					ivAvatar.setImageURI(uri);
				}
				break;
			case 8051: // life photo list loaded
				if (obj != null) {
					llWithoutPhoto.setVisibility(View.GONE);
					// Keeps child 0 and drops everything after it, so calling init for another
					// user does not stack the new thumbnails after the old ones; with four
					// children, indices 1 to 3 are removed.
					llLifePhoto.removeViews(1, llLifePhoto.getChildCount()-1);
					final List<Photo> photos = (List<Photo>)obj;
					int photoIdx = 0;
					for (Photo p : photos) {
			    		ImageView ivPhoto = new ImageView(ProfileInfoActivity.this);
						// The placeholder is chosen by the viewer's own sex from MyProfile, not by
						// the shown user's, and stays until the photo thread posts a loaded image.
						if (MyProfile.getProfile(ProfileInfoActivity.this).getSex() == 0) {
							ivPhoto.setImageResource(R.drawable.av_male);
						} else {
							ivPhoto.setImageResource(R.drawable.av_female);
						}
						// The view id stores the photo's position, and the click listener reads it
						// back through v.getId() as the album start index; the third thumbnail has
						// id 2 and opens the album at index 2.
						ivPhoto.setId(photoIdx);
						ivPhoto.setOnClickListener (new OnClickListener() {
							public void onClick(View v) { 
								Intent intent = new Intent(ProfileInfoActivity.this, AlbumActivity.class);
								intent.putStringArrayListExtra("data", Photo.getUrls(photos));
								intent.putExtra("index", v.getId());
								intent.putExtra("self", 0);
								startActivity(intent);
							}
						});
						// Thumbnails are 72 by 96 dp converted to pixels for this screen, with a
						// 10 pixel gap on the right.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dip2px(ProfileInfoActivity.this, 72),DensityUtils.dip2px(ProfileInfoActivity.this, 96));
						params.setMargins(0, 0, 10, 0);
						llLifePhoto.addView(ivPhoto, params);
						// One thread per photo; each posts 8053 with a Wrapper so the handler
						// knows which thumbnail receives which image.
						new LifePhotoThread(ivPhoto, p.getUrl()).start();
						photoIdx++;
					}
				} else {
					llWithoutPhoto.setVisibility(View.VISIBLE);
					llLifePhoto.removeViews(1, llLifePhoto.getChildCount()-1);
				}
				break;
			case 8053: // single life photo loaded
				if (obj != null) {
					Wrapper wrapper = (Wrapper)obj;
					wrapper.ivPhoto.setImageURI(wrapper.uri);
				}
				break;
			case 8054: // say hi result
				if (obj != null) {
					if ( (Boolean) obj) {
						CommonUtils.toast(getApplicationContext(), getString(R.string.say_hi_success), Gravity.CENTER);
					} else {
						CommonUtils.toast(getApplicationContext(), getString(R.string.say_hi_fail), Gravity.CENTER);
					}
				}
				break;
			case 8055: // photo request result
				if (obj != null) {
					boolean result = (boolean)obj;
					if (result) {
						CommonUtils.toast(getApplicationContext(), getString(R.string.request_success), Gravity.CENTER);
					} else {
						CommonUtils.toast(getApplicationContext(), getString(R.string.request_fail), Gravity.CENTER);
					}
				}
				break;
			case 8058: // contact profile loaded
				if (obj != null) {
					UserInfo contact = (UserInfo) obj;
					if (contact != null) {
						userInfo = contact;
						init();
					}
				}
				break;
			case 8059: // next lucky list loaded
				if (obj != null) {
					// LuckyThread posts only non-empty lists, so get(0) has an element; the new
					// batch replaces data and browsing restarts at its first user.
					data = (List<UserInfo>) obj;
					idx = 0;
					userInfo = data.get(idx);
					init();
				}
				break;
				
			case 8060: // next search page loaded
				// SearchLoveThread posts only non-empty lists, which makes the lack of a null
				// check here safe to rely on for get(0).
				data = (List<UserInfo>) obj;
				idx = 0;
				userInfo = data.get(idx);
				init();
				break;
				
			case 8050: // choose mate loaded
				if (obj != null) {
					ChooseMate cm = (ChooseMate)obj;
					// Each zero bound is replaced on its own so the ranges never read "0-0"; a
					// record with ageFrom 25 and ageTo 0 shows "25-80".
					if (cm.getAgeFrom() == 0) {
						cm.setAgeFrom(16);
					}
					if (cm.getAgeTo() == 0) {
						cm.setAgeTo(80);
					}					
					if (cm.getHeightFrom() == 0) {
						cm.setHeightFrom(140);
					}	
					if (cm.getHeightTo() == 0) {
						cm.setHeightTo(220);
					}					
					initChooseMate(cm);
				}
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_info);
		
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		btnBack = (Button) findViewById(R.id.profile_info_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) { 		
				ProfileInfoActivity.this.finish();
			}});
		
		this.btnMsg = (Button) findViewById(R.id.profile_info_btn_msg);

		Intent intent = getIntent();
		// Defaults to true, so the message button is hidden only when the caller passes false
		// explicitly.
		boolean sendMsgShow = intent.getBooleanExtra("sendMsgShow", true);
		if (sendMsgShow) {
			btnMsg.setVisibility(View.VISIBLE);
		} else {
			btnMsg.setVisibility(View.GONE);
		}
		
		this.src = intent.getIntExtra("src", -1);
		switch (this.src) {
		case 0: // from lucky list
			// An index past the end of the list falls back to 0; idx 7 with a five-item list shows
			// item 0.
			this.idx = intent.getIntExtra("idx", 0);
			if (LuckyFragment.getData() != null) {
				this.data = LuckyFragment.getData();
				if (data != null) {
					int size = this.data.size();
					if (this.idx >= size) {
						this.idx = 0;
					}
					this.userInfo = this.data.get(this.idx);
					init();
				}
			}
			break;
		case 1: // from search list
			this.idx = intent.getIntExtra("idx", 0);
			// The search source also carries the paging cursor; nextPage defaults to true so Next
			// may try to fetch a further page.
			this.lastId = intent.getIntExtra("lastId", 0);
			this.nextPage = intent.getBooleanExtra("nextPage", true);
			if (SearchFragment.getData() != null) {
				this.data = SearchFragment.getData();
				if (data != null) {
					int size = this.data.size();
					if (size > 0) {
						if (this.idx >= size) {
							this.idx = 0;
						}
						this.userInfo = this.data.get(this.idx);
						init();
					}
				}
			}
			break;
		case 3: // from follow list
			this.idx = intent.getIntExtra("idx", 0);
			if (MsgFollowFragment.getData() != null) {
				// data stays null because Next is hidden for this source; the user is taken
				// straight from the follow list.
				this.data = null;
				this.userInfo = MsgFollowFragment.getData().get(this.idx);
				init();
			}
			break;
		default:
			// Nothing is shown yet; init runs later when GetContactThread posts 8058, and if that
			// lookup returns nothing the views are never filled.
			this.userId = intent.getIntExtra("userId", 0);
			new GetContactThread(this.userId).start();
		}
	}
	
	/**
	 * Binds every view to the current userInfo and does nothing when it is null. It runs from
	 * onCreate, from Next and from handler cases 8058, 8059 and 8060, so it looks up views and
	 * replaces listeners on every call. The two threads started first deliver through the handler,
	 * which cannot run until init returns on the main thread, so the layouts assigned below are
	 * set before their results are handled.
	 */
	void init() {
		if (userInfo != null) {
			new ChooseMateThread(userInfo.getUserId()).start();
			new LifePhotoDataThread(userInfo.getUserId()).start();
			llLifePhoto = (LinearLayout) findViewById(R.id.profile_info_ll_life_photo);
			llWithoutPhoto = (LinearLayout) findViewById(R.id.profile_info_ll_without_photo);
			if (llWithoutPhoto != null) {
				llWithoutPhoto.setOnClickListener(new OnClickListener(){
					public void onClick(View v) { 
						// MyProfile.getToPhotos holds ids already asked; the id is added before
						// the request thread starts, so a second tap only shows a toast whatever
						// the first request returned.
						if (MyProfile.getToPhotos().contains(userInfo.getUserId())) {
			    			CommonUtils.toast(getApplicationContext(), getString(R.string.have_been_invited), Gravity.CENTER);
						} else {
							MyProfile.getToPhotos().add(userInfo.getUserId());
							new ToPhotoThread(userInfo.getUserId()).start();
						}
					}});
			}
			this.btnSayHi = (Button) findViewById(R.id.profile_info_btn_say_hi);
			btnSayHi.setOnClickListener(new OnClickListener() {
				public void onClick(View view) { 		
					// Same rule for greetings, through MyProfile.getSayHies: the first tap records
					// the id and sends, later taps only show a toast.
					if (MyProfile.getSayHies().contains(userInfo.getUserId())) {
		    			CommonUtils.toast(getApplicationContext(), getString(R.string.have_been_say_hi), Gravity.CENTER);
					} else {
						MyProfile.getSayHies().add(userInfo.getUserId());
						new SayHiThread(userInfo.getUserId()).start();
					}
				}});
			
			this.btnNext = (Button) findViewById(R.id.profile_info_btn_next);
			// Next is shown only for the lucky and search sources, the two that fill data.
			if (this.src == 0 || this.src == 1 ) {
				this.btnNext.setVisibility(View.VISIBLE);
			}  else {
				this.btnNext.setVisibility(View.GONE);
			}
			this.btnNext.setOnClickListener(new OnClickListener() {
				public void onClick(View view) { 
					switch(src) {
					case 0:
						// Within the list Next moves one step and reruns init; on the last item it
						// fetches more instead, e.g. with five items at idx 4 the lucky source
						// starts LuckyThread.
						if (idx < data.size() -1) {
							idx++;
							userInfo = data.get(idx);
							init();
						} else {
							new LuckyThread().start();
						}
						break;
					case 1:
						if (idx < data.size() -1) {
							idx++;
							userInfo = data.get(idx);
							init();
						} else {
							// When the last page has been reached, nextPage is false and tapping
							// Next on the last item does nothing.
							if (nextPage) {
								new SearchLoveThread().start();
							}
						}
					break;
					default:
						break;
					}
			
				}});
			
			this.btnMsg.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Class<?> cls = ChatActivity.class;
					// A viewer with identity 0 is sent to BuyServiceActivity unless the contact's
					// identity is 20; every other case opens ChatActivity, and both get the same
					// three extras.
					if (MyProfile.getProfile(ProfileInfoActivity.this).getIdentity() == 0 && userInfo != null && userInfo.getIdentity() != 20) {
						cls = BuyServiceActivity.class;
					}					
					Intent intent = new Intent(ProfileInfoActivity.this, cls);
					intent.putExtra("contactId", userInfo.getUserId());
					intent.putExtra("contactAvatar", userInfo.getAvatar());
					intent.putExtra("contactIdentity", userInfo.getIdentity());
					startActivity(intent);
				}
			});
			
			ivAvatar = (ImageView) findViewById(R.id.profile_info_iv_avatar);
			setAvatar();
			
			tvNickname = (TextView) findViewById(R.id.profile_info_tv_nickname);
			// An empty nickname is replaced by a generic male or female label chosen by the
			// viewer's sex.
			if (TextUtils.isEmpty(userInfo.getNickname())) {
				if (MyProfile.getProfile(ProfileInfoActivity.this).getSex() == 0) {
					tvNickname.setText(getResources().getString(R.string.male));
				} else {
					tvNickname.setText(getResources().getString(R.string.female));
				}
				
			} else {
				tvNickname.setText(userInfo.getNickname());
			}
			
			tvAge = (TextView) findViewById(R.id.profile_info_tv_age);
			tvAge.setText(userInfo.getAge() + getResources().getString(R.string.sui));
			tvHeight = (TextView) findViewById(R.id.profile_info_tv_height);
			tvHeight2 = (TextView) findViewById(R.id.profile_info_tv_height2);			
			// A missing or non-positive height leaves the header blank and shows the secret label
			// in the detail section.
			if (userInfo.getHeight() != null && userInfo.getHeight() > 0) {
				tvHeight.setText((userInfo.getHeight() + getResources().getString(R.string.cm)));
				tvHeight2.setText((userInfo.getHeight() + getResources().getString(R.string.cm)));
			} else {
				tvHeight.setText("");
				tvHeight2.setText(getResources().getString(R.string.secret));
			}
			
			tvLocation = (TextView) findViewById(R.id.profile_info_tv_location);
			tvLocation2 = (TextView) findViewById(R.id.profile_info_tv_location2);
			if (userInfo.getProvince() != null) {
				// The province name comes from Place.locationMap; the city name is appended after
				// a space only when cityMap has a non-empty entry for that province and city pair.
				String location = Place.locationMap.get(userInfo.getProvince());
				
				if (userInfo.getCity() != null && Place.cityMap.get(userInfo.getProvince()) != null && !TextUtils.isEmpty(Place.cityMap.get(userInfo.getProvince()).get(userInfo.getCity()))) {
					location += (" " + Place.cityMap.get(userInfo.getProvince()).get(userInfo.getCity()));
				}	
				
				tvLocation.setText(location);
				tvLocation2.setText(location);
			}
			
			tvFeeling = (TextView) findViewById(R.id.profile_info_tv_feeling);
			if (!TextUtils.isEmpty(userInfo.getFeeling())) {
				tvFeeling.setText(userInfo.getFeeling());	
			} else {
				tvFeeling.setText("");
			}
			
			tvEducation = (TextView) findViewById(R.id.profile_info_tv_education);
			// Pattern used for the coded fields below: load the array, overwrite entry 0 with the
			// secret label, show array[code] when code is in [0, length), and entry 0 otherwise; a
			// code of 3 in a six-entry array shows entry 3, while 9 or null shows the secret
			// label.
			String[] educations = getResources().getStringArray(R.array.educations2);
			educations[0] = getResources().getString(R.string.secret);
			if (userInfo.getEducation() != null && userInfo.getEducation() >= 0 && userInfo.getEducation() < educations.length) {
				tvEducation.setText(educations[userInfo.getEducation()]);
			} else {
				tvEducation.setText(educations[0]);
			}
			
			tvMarriage = (TextView) findViewById(R.id.profile_info_tv_marriage);
			String[] marriages = getResources().getStringArray(R.array.marriages);
			marriages[0] = getResources().getString(R.string.secret);
			if (userInfo.getMarriage() != null && userInfo.getMarriage() >= 0 && userInfo.getMarriage() < marriages.length) {
				tvMarriage.setText(marriages[userInfo.getMarriage()]);
			} else {
				tvMarriage.setText(marriages[0]);
			}
			
			//月收入
			tvIncome = (TextView) findViewById(R.id.profile_info_tv_income);
			String[] incomes = getResources().getStringArray(R.array.incomes);
			incomes[0] = getResources().getString(R.string.secret);
			if (userInfo.getIncome() != null && userInfo.getIncome() >= 0 && userInfo.getIncome() < incomes.length) {
				tvIncome.setText(incomes[userInfo.getIncome()]);
			} else {
				tvIncome.setText(incomes[0]);
			}
			
			tvWeight = (TextView) findViewById(R.id.profile_info_tv_weight);
			// Entry 0 of this array is not overwritten, so an out-of-range or null weight shows
			// the array's own first entry rather than the secret label.
			String[] weights = getResources().getStringArray(R.array.weights2);
			if (userInfo.getWeight() != null && userInfo.getWeight() >= 0 && userInfo.getWeight() < weights.length) {
				tvWeight.setText((weights[userInfo.getWeight()]));
			} else {
				tvWeight.setText((weights[0]));
			}
			
			tvNation = (TextView) findViewById(R.id.profile_info_tv_nation);
			String[] nations = getResources().getStringArray(R.array.nations);
			nations[0] = getResources().getString(R.string.secret);
			if (userInfo.getNation() != null && userInfo.getNation() >= 0 && userInfo.getNation() < nations.length) {
				tvNation.setText(nations[userInfo.getNation()]);
			} else {
				tvNation.setText(nations[0]);
			}
			
			tvBloodType = (TextView) findViewById(R.id.profile_info_tv_blood_type);
			String[] bloodTypes = getResources().getStringArray(R.array.blood_type_value);
			bloodTypes[0] = getResources().getString(R.string.secret);
			if (userInfo.getBloodType() != null && userInfo.getBloodType() >= 0 && userInfo.getBloodType() < bloodTypes.length) {
				tvBloodType.setText(bloodTypes[userInfo.getBloodType()]);
			} else {
				tvBloodType.setText(bloodTypes[0]);
			}
			
			tvBirthday = (TextView) findViewById(R.id.profile_info_tv_birthday);
			// With no else branch, an empty birthday leaves whatever text the view already holds.
			if (!TextUtils.isEmpty(userInfo.getBirthday())) {
				tvBirthday.setText(userInfo.getBirthday());	
			} 
			
			tvJob = (TextView) findViewById(R.id.profile_info_tv_job);
			String[] jobs = getResources().getStringArray(R.array.job_value);
			jobs[0] = getResources().getString(R.string.secret);
			if (userInfo.getJob() != null && userInfo.getJob() >= 0 && userInfo.getJob() < jobs.length) {
				tvJob.setText(jobs[userInfo.getJob()]);
			} else {
				tvJob.setText(jobs[0]);
			}
			
			tvSmoke = (TextView) findViewById(R.id.profile_info_tv_smoke);
			String[] smokes= getResources().getStringArray(R.array.smoke_value);
			smokes[0] = getResources().getString(R.string.secret);
			if (userInfo.getSmoke() != null && userInfo.getSmoke() >= 0 && userInfo.getSmoke() < smokes.length) {
				tvSmoke.setText(smokes[userInfo.getSmoke()]);
			} else {
				tvSmoke.setText(smokes[0]);
			}
			
			tvDrink = (TextView) findViewById(R.id.profile_info_tv_drink);
			String[] drinks = getResources().getStringArray(R.array.drink_value);
			drinks[0] = getResources().getString(R.string.secret);
			if (userInfo.getDrink() != null && userInfo.getDrink() >= 0 && userInfo.getDrink() < drinks.length) {
				tvDrink.setText(drinks[userInfo.getDrink()]);
			} else {
				tvDrink.setText(drinks[0]);
			}
			
			tvHouse = (TextView) findViewById(R.id.profile_info_tv_house);
			String[] houses = getResources().getStringArray(R.array.house_value);
			houses[0] = getResources().getString(R.string.secret);
			if (userInfo.getHouse() != null && userInfo.getHouse() >= 0 && userInfo.getHouse() < houses.length) {
				tvHouse.setText(houses[userInfo.getHouse()]);
			} else {
				tvHouse.setText(houses[0]);
			}
			
			tvRemoteLove = (TextView) findViewById(R.id.profile_info_tv_remote_love);
			String[] remoteLoves = getResources().getStringArray(R.array.remote_love_value);
			remoteLoves[0] = getResources().getString(R.string.secret);
			if (userInfo.getRemoteLove() != null && userInfo.getRemoteLove() >= 0 && userInfo.getRemoteLove() < remoteLoves.length) {
				tvRemoteLove.setText(remoteLoves[userInfo.getRemoteLove()]);
			} else {
				tvRemoteLove.setText(remoteLoves[0]);
			}
			
			tvChild = (TextView) findViewById(R.id.profile_info_tv_child);
			String[] childs = getResources().getStringArray(R.array.child_value);
			childs[0] = getResources().getString(R.string.secret);
			if (userInfo.getChildren() != null && userInfo.getChildren() >= 0 && userInfo.getChildren() < childs.length) {
				tvChild.setText(childs[userInfo.getChildren()]);
			} else {
				tvChild.setText(childs[0]);
			}
			
			tvHobby = (TextView) findViewById(R.id.profile_info_tv_hobby);
			if (!TextUtils.isEmpty(userInfo.getHobby())) {
				String[] hobbies = getResources().getStringArray(R.array.hobby_value);
				// The stored string is converted to integer indices, each mapped to a hobby name
				// and joined with spaces; text over 12 characters keeps its first 12 and gets
				// "...", so a 15-character result ends in three dots after 12 characters.
				Integer[] selectedHobbies = StringUtils.convertIntArray(userInfo.getHobby());
				if (selectedHobbies != null) {
					StringBuffer sbHobby = new StringBuffer();
					for (Integer i : selectedHobbies) {
						sbHobby.append(hobbies[i]).append(" ");
					}			
					String strSelecteds = sbHobby.toString();
					if (strSelecteds.length() > 12) {
						strSelecteds = strSelecteds.substring(0, 12) + "...";
					}
					tvHobby.setText(strSelecteds);
				}
			}
			
			tvPersonality = (TextView) findViewById(R.id.profile_info_tv_personality);
			if (!TextUtils.isEmpty(userInfo.getPersonality())) {
				Integer[] selectedPersonalities = StringUtils.convertIntArray(userInfo.getPersonality());
				if (selectedPersonalities != null) {	
					String[] personalities = null;
					// The list is picked by the shown user's sex: 0 uses the female personality
					// names and any other value the male ones; it is then joined and cut to 12
					// characters like the hobbies.
					if (userInfo.getSex() == 0) {
						personalities = getResources().getStringArray(R.array.personality_female_value);
					} else {
						personalities = getResources().getStringArray(R.array.personality_male_value);
					}
					StringBuffer sbPersonality = new StringBuffer();
					for (Integer i : selectedPersonalities) {
						sbPersonality.append(personalities[i]).append(" ");
					}
					String strSelecteds = sbPersonality.toString();
					if (strSelecteds.length() > 12) {
						strSelecteds = strSelecteds.substring(0, 12) + "...";
					}
					tvPersonality.setText(strSelecteds);
				}
			}	
		}
	}	
	
	/**
	 * Called from handler case 8050 after the zero defaults are applied. Age and height show as
	 * "from-to", the location goes through Place.locationMap, and education and income codes index
	 * their arrays directly, without the range check or secret label used in init.
	 */
	void initChooseMate(ChooseMate cm) {
		tvChooseMateAge = (TextView) findViewById(R.id.profile_info_choose_mate_tv_age);
		tvChooseMateAge.setText(cm.getAgeFrom() + "-"+ cm.getAgeTo());
		tvChooseMateLocation = (TextView) findViewById(R.id.profile_info_choose_mate_tv_place);
		tvChooseMateLocation.setText(Place.locationMap.get(cm.getLocation()));
		tvChooseMateHeight = (TextView) findViewById(R.id.profile_info_choose_mate_tv_height);
		tvChooseMateHeight.setText(cm.getHeightFrom() + "-" + cm.getHeightTo());	
		tvChooseMateEducation = (TextView) findViewById(R.id.profile_info_choose_mate_tv_education);
		String educations[] = getResources().getStringArray(R.array.educations2);
		tvChooseMateEducation.setText(educations[cm.getEducation()]);	
		tvChooseMateIncome = (TextView) findViewById(R.id.profile_info_choose_mate_tv_income);
		String  incomes[] = getResources().getStringArray(R.array.incomes);
		tvChooseMateIncome.setText(incomes[cm.getIncome()]);
	}
	
	/**
	 * Wraps the single id in a list because getProfiles takes many ids; only a non-empty result is
	 * posted as 8058, and only its first profile is used.
	 */
	class GetContactThread extends Thread {
		
		private int contactId;
		
		public GetContactThread(int contactId) {
			this.contactId = contactId;
		}
		
		public void run() {
			super.run();
			
			List<Integer> contactIds = new ArrayList<Integer>();
			contactIds.add(this.contactId);
			List<UserInfo> contactList = new ProfileService(ProfileInfoActivity.this).getProfiles( contactIds);
			if ( contactList != null && contactList.size() > 0){
				Message msg = handler.obtainMessage(8058, contactList.get(0));
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Posts 8050 even when get returns null; the handler then skips it and the partner-preference
	 * fields stay as they are.
	 */
	class ChooseMateThread extends Thread {
		private int userId;
		
		public ChooseMateThread(int userId) {
			this.userId = userId;
		}

		public void run() {
			super.run();	
			
			ChooseMateService cms = new ChooseMateService(ProfileInfoActivity.this);
			try {
				ChooseMate cm = cms.get(userId);				
				Message msg = handler.obtainMessage(8050, cm);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "choose mate get failed.", e);
			}
		}
	}
	
	/**
	 * After calling the follow service, the id is appended to the stored follow list whatever the
	 * result was, then the result is posted as 8057.
	 */
	class FollowAddThread extends Thread {
		
		private int followId;
		
		public FollowAddThread(int followId) {
			this.followId = followId;
		}

		public void run() {
			super.run();
			
			try {
				FollowService service = new FollowService(ProfileInfoActivity.this);
				Boolean result = service.add(followId);
				List<Integer> follows = MyProfile.getFollows(ProfileInfoActivity.this);
				follows.add(Integer.valueOf(followId));
				MyProfile.setFollows(ProfileInfoActivity.this, follows);
				Message msg = handler.obtainMessage(8057, result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "add follow failed.", e);
			}
		}
	}
	
	class FollowCancelThread extends Thread {
		
		private int followId;
		
		public FollowCancelThread(int followId) {
			this.followId = followId;
		}

		public void run() {
			super.run();
			
			try {
				FollowService service = new FollowService(ProfileInfoActivity.this);
				Boolean result = service.cancel(followId);
				List<Integer> follows = MyProfile.getFollows(ProfileInfoActivity.this);
				// Integer.valueOf makes this remove the matching element by value; passing a bare
				// int would select the remove-by-index overload instead.
				follows.remove(Integer.valueOf(followId));
				MyProfile.setFollows(ProfileInfoActivity.this, follows);
				Message msg = handler.obtainMessage(8056, result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "cancel follow failed.", e);
			}
		}
	}
	
	class SayHiThread extends Thread {
		
		private int contactId;		
		
		public SayHiThread( int contactId) {
			this.contactId = contactId;
		}

		public void run() {
			super.run();
			
			try {			
				MsgService msgService = new MsgService(ProfileInfoActivity.this);
				Boolean result = msgService.sayHi( contactId);
				Message msg = handler.obtainMessage(8054, result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "say hi failed.", e);
			}
		}
	}
	
	class ToPhotoThread extends Thread {
		
		private int contactId;		
		public ToPhotoThread( int contactId) {
			this.contactId = contactId;
		}

		public void run() {
			super.run();	
			
			try {			
				MsgService msgService = new MsgService(ProfileInfoActivity.this);
				Boolean result = msgService.toPhoto( contactId);
				Message msg = handler.obtainMessage(8055, result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "to photo failed.", e);
			}
		}
	}
	
	/**
	 * An empty URL clears the foreground image so the sex-based placeholder set as background is
	 * visible; otherwise AvatarThread loads the image and the handler sets it.
	 */
	void setAvatar(){
		String avatarUrl = userInfo.getAvatar();
		if (TextUtils.isEmpty(avatarUrl)) {
			ivAvatar.setImageDrawable(null);
			if (MyProfile.getProfile(ProfileInfoActivity.this).getSex() == 0) {
				ivAvatar.setBackgroundResource(R.drawable.av_male);
			} else {
				ivAvatar.setBackgroundResource(R.drawable.av_female);
			}
		} else {
			new AvatarThread(avatarUrl).start();
		}		
	}
	
	class AvatarThread extends Thread{
		private String avatarUrl;
		
		public AvatarThread(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}
		
		/**
		 * 8052 is posted even when the fetch failed and uri is null; the handler ignores a null
		 * value, so the avatar keeps its current image.
		 */
		public void run(){
			super.run();
			
			Uri uri = null;
			try {
				uri = PhotoNet.getImage(ProfileInfoActivity.this, avatarUrl);
			} catch (Exception e) {
				Logger.e(TAG, "avatar get failed.", e);
			}
			Message msg = handler.obtainMessage(8052, uri);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Loads the shown user's album list and posts it as 8051; the handler builds one thumbnail per
	 * photo or shows the no-photo panel when the list is null.
	 */
	class LifePhotoDataThread extends Thread {
		
		private int userId;
		
		public LifePhotoDataThread(int userId) {
			this.userId = userId;
		}

		public void run() {
			super.run();	
			
			try {
				PhotoService ps = new PhotoService(ProfileInfoActivity.this);
				List<Photo> photos = ps.getAlbum(this.userId, 0);				
				Message msg = handler.obtainMessage(8051, photos);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "album get failed.", e);
			}
		}
	}
	
	class LifePhotoThread extends Thread{
		private String url;
		private ImageView ivPhoto;
		
		public LifePhotoThread(ImageView ivPhoto, String url) {
			this.url = url;
			this.ivPhoto = ivPhoto;
		}
		
		/**
		 * Only a loaded image is posted; on failure or a null uri the thumbnail keeps its
		 * placeholder.
		 */
		public void run(){
			super.run();
			try {
				Uri uri = PhotoNet.getImage(ProfileInfoActivity.this, url);
				if (uri != null) {
					Wrapper wrapper = new Wrapper(ivPhoto, uri);
					Message msg = handler.obtainMessage(8053, wrapper);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Logger.e(TAG, "life photo get failed.", e);
			}			
		}
	}	
	
	/**
	 * Pairs a thumbnail with its image so a single Message.obj can tell handler case 8053 which
	 * view to update.
	 */
	final class Wrapper {
		
		public ImageView ivPhoto;
		public Uri uri;
		
		public Wrapper(ImageView ivPhoto, Uri uri) {
			this.ivPhoto = ivPhoto;
			this.uri = uri;
		}
	}
	
	/**
	 * Fetches a new lucky batch for the Next button and posts it as 8059 only when it has at least
	 * one user.
	 */
	class LuckyThread extends Thread {

		public void run() {
			super.run();
			try {
				List<UserInfo> list = LuckyService.getLucky(ProfileInfoActivity.this);
				if (list != null && list.size() > 0) {
					handler.sendMessage(handler.obtainMessage(8059, list));
				}
			} catch (Exception e) {
				Logger.e(TAG, "query lucky fail.", e);
			}
		}
	}
	
	class SearchLoveThread extends Thread {

		public void run() {
			super.run();
			
			try {
				List<UserInfo> list = null;
				// The returned map supplies the next cursor and page flag, which are written back
				// to the activity's fields for later Next taps; a map without items sets nextPage
				// to false, so further taps on the last item stop requesting.
				Map<String, Object> map = SearchService.getData(ProfileInfoActivity.this, lastId);
				if (map != null && map.size() > 0) {
					lastId = (Integer) map.get("last_id");
					nextPage = (Boolean) map.get("next_page");
					Object obj = map.get("items");
					if (obj != null) {
						list = (List<UserInfo>)obj;	
					} else {
						nextPage = false;
					}
				}
				
				if (list != null && list.size() > 0) {
					handler.sendMessage(handler.obtainMessage(8060, list));
				}
			} catch (Exception e) {
				Logger.e(TAG, "search love fail.", e);
			}
		}
	}
	
	/**
	 * Starts the analytics page record under TAG; onPause closes it with the matching end call.
	 */
	@Override
	public void onResume() {
		super.onResume();  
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
