/*
 * Runs a paged user search, shows a summary of the current filter, and opens a profile when a
 * result is tapped. query sends the lastId cursor to SearchService on a worker thread, stores the
 * returned last_id and next_page, appends the items to the static data list and posts 2102 with
 * just that page. The handler builds the adapter on the first page and calls refreshData for later
 * pages. Returning from the condition screen with result 2101 redraws the summary and resets the
 * paging state before searching again. 2103 shows a toast for the result of a greeting.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.SearchService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.SearchConditionActivity;
import com.lorsanor.ui.adapter.SearchAdapter;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索 Fragment
 * 
 */
@SuppressLint("HandlerLeak")
public class SearchFragment extends BaseFragment {

	static final String TAG = "SearchFragment";
	
	private ListView listView;
	private View footer;
	private TextView tvCondition;
	private Button btnSearchCondtion;

	/**
	 * This accumulates every page loaded since the last reset and is exposed through getData.
	 */
	private static List<UserInfo> data = new ArrayList<UserInfo>();
	private SearchAdapter adapter;
	
	/**
	 * firstQuery decides whether the next 2102 builds a new adapter; lastId is the server cursor,
	 * with 0 meaning the first page; nextPage is the server's more-pages flag.
	 */
	public boolean firstQuery = true;
	public int lastId = 0;
	public boolean nextPage = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_search, container, false);
		
		footer = inflater.inflate(R.layout.list_footer_search, container, false);
		tvCondition = (TextView) root.findViewById(R.id.search_tv_condition);
		listView = (ListView) root.findViewById(R.id.search_list_user);

		btnSearchCondtion = (Button) root.findViewById(R.id.search_btn_condition);
		btnSearchCondtion.setOnClickListener(searchConditionOnClickListener);
		
		displayCondtion();
		
		// The paging state is reset here because the same fragment instance can have its view
		// created again.
		firstQuery = true;
		lastId = 0;
		nextPage = true;
		data = new ArrayList<UserInfo>();
		query(false);
		
		return root;
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2102:	//真爱搜索
				List<UserInfo> list = (List<UserInfo>) msg.obj;
				// On the first page a new adapter is built with the footer view and this handler,
				// and the click listener is attached.
				if (firstQuery) {
					adapter = new SearchAdapter(SearchFragment.this, listView, list, footer, this);
					adapter.setFirstEnter(true);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id){
							
							Bundle data = new Bundle();
							data.putInt("idx", position);
							data.putInt("lastId", lastId);
							// The paging cursor and flag go along with the row index and src 1.
							data.putBoolean("nextPage", nextPage);
							data.putInt("src", 1);
							
							Intent intent = new Intent(getActivity(),ProfileInfoActivity.class);
							intent.putExtras(data);
							// This uses startActivity instead of startActivityForResult, so
							// returning from a profile does not reload.
							startActivity(intent);
						}
					});
					
					// On older Android versions a footer can only be added before setAdapter.
					// Adding it and removing it straight away makes the list wrap the adapter, so
					// the footer can be added again later.
					listView.addFooterView(footer);
					listView.setAdapter(adapter);
					listView.removeFooterView(footer);
					firstQuery = false;
				} else {
					// Later pages pass only the new items to the adapter, not the whole data list.
					adapter.refreshData(list);
				}
				
				break;
			case 2103:	//打招呼
				// A null payload shows no toast.
				if(null != msg.obj){
					Boolean b = (Boolean) msg.obj;
					if (b) {
						CommonUtils.toast(getActivity(), getString(R.string.say_hi_success));
					} else {
						CommonUtils.toast(getActivity(), getString(R.string.say_hi_fail));
					}
				}
				break;
			default:
				break;
			}
			
		};
	};
	
	/**
	 * 查询真爱搜索
	 * 
	 */
	public void query(boolean reQuery){
		
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					// The current cursor is passed, so the first call after a reset asks with
					// lastId 0.
					Map<String, Object> map = SearchService.getData(getActivity(), lastId);
					
					if (null != map && map.size() > 0) {
						// If last_id or next_page is missing, unboxing throws. The catch below
						// logs it, and any field assigned earlier in this block keeps its new
						// value.
						lastId = (Integer) map.get("last_id");
						
						nextPage = (Boolean) map.get("next_page");
						
						Object obj = map.get("items");	//真爱列表
						
						if (null != obj) {
							List<UserInfo> list = (List<UserInfo>) obj;
							// Only this page is posted, while data keeps the running total.
							data.addAll(list);
							handler.sendMessage(handler.obtainMessage(2102, list));
						}else {
							// When a re-search returns no items, an empty list is posted.
							// firstQuery is still true then, so the handler builds an adapter over
							// nothing and the old results are cleared. A first load with no items
							// posts nothing.
							if (reQuery) {
								data = new ArrayList<UserInfo>();
								handler.sendMessage(handler.obtainMessage(2102, data));
							}
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "search love query fail.", e);
				}
			}
		}).start();
	}
	
	View.OnClickListener searchConditionOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), SearchConditionActivity.class);
			startActivityForResult(i, 2100);
		}
	};
	
	/**
	 * Builds the filter summary from the saved QueryParams, and each field left at 0 is skipped.
	 * For example, ageFrom 25 with ageTo 30 adds "25-30 ".
	 */
	void displayCondtion() {
		StringBuffer conditions = new StringBuffer();
		
		QueryParams params = MyProfile.getQueryParams(getActivity());
		

		int location = params.location;
		String locationName = Place.locationMap.get(location);
		if (!TextUtils.isEmpty(locationName)) {
			conditions.append(locationName).append(" ");
		}
		
		if (params.ageFrom != 0) {
			// When ageTo is below 18, the range is replaced by "< 18" whatever ageFrom is.
			if (params.ageTo < 18) {
				conditions.append("< 18 ");
			} else {
				conditions.append(String.valueOf(params.ageFrom)).append("-")
						.append(String.valueOf(params.ageTo)).append(" ");
			}
		}
		
		if (params.heightFrom != 0) {
			// heightTo below 160 shows "< 160cm ", for example 150 to 155. Otherwise heightFrom
			// above 180 shows "> 180cm ". Otherwise the range is shown as written, so 165 to 175
			// gives "165-175cm ".
			if (params.heightTo < 160) {
				conditions.append("< 160cm ");
			} else if (params.heightFrom > 180) {
				conditions.append("> 180cm ");
			} else {
				conditions.append(String.valueOf(params.heightFrom)).append("-")
						.append(String.valueOf(params.heightTo)).append("cm ");
			}
		}
		
		if (params.marriage != 0) {
			String[] marriages = getResources().getStringArray(R.array.marriages);
			// marriage is used as an index into the string array, so it must be within the array's
			// length.
			conditions.append(marriages[params.marriage]).append(" ");
		}
		
		if (params.income != 0) {
			String[] incomes = getResources().getStringArray(R.array.incomes);
			// Income comes last, so it gets no trailing space.
			conditions.append(incomes[params.income]);
		}
		
		tvCondition.setText(conditions.toString());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only result 2101 from the condition screen restarts the search; any other result keeps
		// the current list.
		if (2100 == requestCode
				&& 2101 == resultCode) {
			displayCondtion();
			firstQuery = true;
			lastId = 0;
			nextPage = true;
			data = new ArrayList<UserInfo>();
			// reQuery=true makes sure an empty result still clears the old list.
			query(true);
		}
	}
	
	public static List<UserInfo> getData() {
		return data;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This ends the analytics page that onResume started under the same name.
		MobclickAgent.onPageEnd("SearchFragment");
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("SearchFragment");
    }
}
