package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.Peer;
import com.lorsanor.service.FollowService;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgFollowFragmentTest extends AppTest {

	@Test
	public void followsListedAndRowOpensProfile() throws Exception {
		Peer red = new Peer(context, 0, 25);
		red.call("upt_profile", "nickname", "小红");
		Peer fang = new Peer(context, 0, 26);
		fang.call("upt_profile", "nickname", "小芳");
		signUp(1, 30, true);
		FollowService follows = new FollowService(context);
		assertTrue(follows.add(red.id));
		assertTrue(follows.add(fang.id));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_tv_msg).performClick();
		main.findViewById(R.id.menu_msg_tv_follow).performClick();
		ListView lv = (ListView) main.findViewById(R.id.msg_follow_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("小芳", ((TextView) lv.getChildAt(0).findViewById(R.id.follow_tv_nickname)).getText().toString());
		assertEquals("小红", ((TextView) lv.getChildAt(1).findViewById(R.id.follow_tv_nickname)).getText().toString());

		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent next = nextStarted(main);
		assertEquals(ProfileInfoActivity.class.getName(), next.getComponent().getClassName());
		ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class, next).setup().get();
		assertEquals("小红", ((TextView) profile.findViewById(R.id.profile_info_tv_nickname)).getText().toString());
	}
}
