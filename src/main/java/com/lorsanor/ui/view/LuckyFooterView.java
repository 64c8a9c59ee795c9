/*
 * A footer row inflated from grid_footer_lucky whose button passes each click to the listener most
 * recently given to setOnClickListener, after printing a trace line.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telbevel.yuanyuan.R;

public class LuckyFooterView extends LinearLayout{
	private Context mContext;
	private Button btn;
	private OnClickListener listener;

	public LuckyFooterView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init(){
		LayoutInflater.from(mContext).inflate(R.layout.grid_footer_lucky, this, true);
		btn = (Button)findViewById(R.id.lucky_btn_new);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				System.out.println("lucky footer click.......");
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		listener = l;
		// The same listener is also set on the footer itself, so taps on the row outside the
		// button reach it too.
		super.setOnClickListener(listener);
	}
	
}
