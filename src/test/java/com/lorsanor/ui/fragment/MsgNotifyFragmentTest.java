package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.domain.SysMsg;
import com.lorsanor.service.OrderUpmpService;
import com.lorsanor.service.SysMsgService;
import com.lorsanor.ui.MainActivity;
import com.telbevel.yuanyuan.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgNotifyFragmentTest extends AppTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void noticesWithTheirDates() throws Exception {
		signUp(1, 30, true);
		new OrderUpmpService(context).getTn(1010);
		List<SysMsg> notices = new SysMsgService(context).get();
		assertEquals(2, notices.size());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_tv_msg).performClick();
		main.findViewById(R.id.menu_msg_tv_notify).performClick();
		ListView lv = (ListView) main.findViewById(R.id.msg_notify_list);
		waitFor(() -> lv.getChildCount() == 2);
		assertTrue(text(lv.getChildAt(0), R.id.msg_notify_item_tv_info).startsWith("您的订单"));
		assertTrue(text(lv.getChildAt(1), R.id.msg_notify_item_tv_info).startsWith("欢迎加入"));
		for (int i = 0; i < 2; i++) {
			String date = text(lv.getChildAt(i), R.id.msg_notify_item_tv_date);
			assertTrue(date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			assertEquals(notices.get(i).getSendTime().substring(0, 16), date);
		}
	}
}
