/*
 * Lets the user pick the hour range for push notifications and switch notifications, sound and
 * vibration on or off. Each change reads the current PushSet from MyProfile, alters one field and
 * writes the whole object back. The screen is drawn from that stored object by refreshTime and
 * refreshCheckBox. Turning the master switch off first shows a confirmation dialog; updateCheckBox
 * then stores the switch and enables or clears the sound and vibrate boxes to match.
 */
package com.lorsanor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.PushSet;

public class PushSetActivity extends BaseActivity {
	
	static final String TAG = "PushSetActivity";
	
	private Button btnBack;
	private RelativeLayout rlSet;
	private TextView tvTime;
	private CheckBox cbOpen, cbSound, cbVibrate;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_set);

        ((RoseApp) getApplicationContext()).init(); // 初始化变量
        RoseApp.getInstance().addActivity(this);

        // 返回
        btnBack = (Button) findViewById(R.id.push_set_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 时间段 - 设置，显示
        rlSet = (RelativeLayout)findViewById(R.id.push_set_rlyt_time);
        rlSet.setOnClickListener(setClick);
        tvTime = (TextView)findViewById(R.id.push_set_tv_time);
        // 开关，声音，震动
        cbOpen = (CheckBox)findViewById(R.id.push_set_cb_switch);
        cbOpen.setOnCheckedChangeListener(openCheckedChange);
        cbSound = (CheckBox)findViewById(R.id.push_set_cb_sound);
        cbSound.setOnCheckedChangeListener(soundCheckedChange);
        cbVibrate = (CheckBox)findViewById(R.id.push_set_cb_vibrate);
        cbVibrate.setOnCheckedChangeListener(vibrateCheckedChange);
        
        // The listeners are attached before refreshCheckBox, so setting the boxes from stored
        // values can fire them. For example, if cbOpen starts checked and the stored flag is
        // closed, unchecking it opens the confirmation dialog.
        refreshTime();
        refreshCheckBox();
    }
    
    View.OnClickListener setClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	showDlgTime();
        }
    };
    
    /**
     * 设置消息推送时间范围
     */
    private void showDlgTime () {
    	// Spinner positions serve directly as hour indices, and the stored from and to values are
    	// those same positions, which refreshTime later looks up in R.array.hours.
    	View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_push_set_time, null);
        final Spinner spTimeFrom = (Spinner)textEntryView.findViewById(R.id.push_set_sp_time_from);
        final Spinner spTimeTo = (Spinner)textEntryView.findViewById(R.id.push_set_sp_time_to);
        PushSet ps = MyProfile.getPushSet(this);
        int timeFrom = ps.getTimeFrom();
        int timeTo = ps.getTimeTo();
        spTimeFrom.setSelection(timeFrom);
        spTimeTo.setSelection(timeTo);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_push_set_time_range);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	int timeFrom = spTimeFrom.getSelectedItemPosition();
            	int timeTo = spTimeTo.getSelectedItemPosition();
            	// The range is normalised so that from is below to. Reversed picks are swapped,
            	// and equal picks are widened by one hour: 5 and 5 become 5 to 6, while 23 and 23
            	// become 22 to 23, so the end stays at 23.
            	if (timeFrom > timeTo) {
            		int t = timeFrom;
            		timeFrom = timeTo;
            		timeTo = t;
            	} else if (timeFrom == timeTo) {
            		if (timeFrom < 23) {
            			timeTo = timeFrom + 1;
            		} else {
            			timeFrom = timeTo - 1;
            		}
            	}
            	// A fresh PushSet is read here so the open, sound and vibrate values already saved
            	// by the check-box listeners are kept.
            	PushSet ps = MyProfile.getPushSet(PushSetActivity.this);
                ps.setTimeFrom(timeFrom);
                ps.setTimeTo(timeTo);
                MyProfile.setPushSet(PushSetActivity.this, ps);
                // 刷新
                refreshTime();
            }
        });

        // Cancel does nothing, so the stored range stays as it was.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
    
    /**
     * 显示消息推送时间段
     */
    private void refreshTime() {
    	PushSet ps = MyProfile.getPushSet(this);
        int timeFrom = ps.getTimeFrom();
        int timeTo = ps.getTimeTo();
        String[] hours = getResources().getStringArray(R.array.hours);
        // The stored from and to are used as positions in the hours array, so both must lie within
        // its length.
        tvTime.setText(hours[timeFrom] + " - " + hours[timeTo]);
    }
    
    // region 开关，声音，震动
    
    CompoundButton.OnCheckedChangeListener openCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Turning notifications off asks for confirmation first. Turning them on stores the
        	// switch and re-enables the sound and vibrate boxes.
        	if (!isChecked) {
        		showDlgOpen();
        	} else {
        		updateCheckBox();
        	}
        }
    };
    
    CompoundButton.OnCheckedChangeListener soundCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Clearing this box from updateCheckBox or refreshCheckBox also fires this listener,
        	// so closing notifications stores sound as false; the vibrate listener below behaves
        	// the same way.
        	PushSet ps = MyProfile.getPushSet(PushSetActivity.this);
        	ps.setSound(isChecked);
        	MyProfile.setPushSet(PushSetActivity.this, ps);
        }
    };
    
    CompoundButton.OnCheckedChangeListener vibrateCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	PushSet ps = MyProfile.getPushSet(PushSetActivity.this);
        	ps.setVibrate(isChecked);
        	MyProfile.setPushSet(PushSetActivity.this, ps);
        }
    };
    
    private void refreshCheckBox() {
    	PushSet ps = MyProfile.getPushSet(this);
        // Sound and vibrate show their stored values only while notifications are open; otherwise
        // they are shown unchecked and disabled.
        if (ps.isOpen()) {
        	cbOpen.setChecked(true);
        	cbSound.setChecked(ps.isSound());
        	cbVibrate.setChecked(ps.isVibrate());
        	cbSound.setEnabled(true);
        	cbVibrate.setEnabled(true);
        } else {
        	cbOpen.setChecked(false);
        	cbSound.setChecked(false);
        	cbVibrate.setChecked(false);
        	cbSound.setEnabled(false);
        	cbVibrate.setEnabled(false);
        }
    }
    
    /**
     * 警告 - 关闭消息接收
     */
    private void showDlgOpen() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_prompt_warm);
        builder.setMessage(R.string.msg_close_msg_notify);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Confirm leaves the box unchecked; updateCheckBox then stores the closed state
            	// and clears and disables sound and vibrate.
            	updateCheckBox();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Rechecking the box fires openCheckedChange with true, which already calls
            	// updateCheckBox, so the next line repeats the same store with the same result.
            	cbOpen.setChecked(true);
            	updateCheckBox();
            }
        });
        builder.show();
    }
    
    private void updateCheckBox() {
    	PushSet ps = MyProfile.getPushSet(this);
    	// The state comes from the box rather than a parameter, so cbOpen must already hold the
    	// wanted value when this runs.
    	ps.setOpen(cbOpen.isChecked());
    	MyProfile.setPushSet(this, ps);
    	if (cbOpen.isChecked()) {
    		cbSound.setEnabled(true);
        	cbVibrate.setEnabled(true);
    	} else {
    		cbSound.setChecked(false);
        	cbVibrate.setChecked(false);
        	cbSound.setEnabled(false);
        	cbVibrate.setEnabled(false);
    	}
    }
    
    // endregion
}
