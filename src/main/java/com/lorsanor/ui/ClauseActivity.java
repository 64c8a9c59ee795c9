/*
 * Shows the clause layout and registers the activity with the app's activity list; it does nothing
 * else.
 */
package com.lorsanor.ui;

import android.os.Bundle;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;

public class ClauseActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_clause);
		RoseApp.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
	}
	

}
