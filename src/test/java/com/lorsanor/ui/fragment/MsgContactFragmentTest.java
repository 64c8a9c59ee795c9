package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.Peer;
import com.lorsanor.TestImages;
import com.lorsanor.domain.Contact;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.adapter.MsgContactAdapter;
import com.lorsanor.utils.Constant;
import com.telbevel.yuanyuan.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgContactFragmentTest extends AppTest {

	private static String nickname(ListView lv, int row) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.msg_tv_nickname)).getText()
				.toString();
	}

	@Test
	public void contactsNewestFirstWithProfilesOpenChat() throws Exception {
		Peer red = new Peer(context, 0, 25);
		red.call("upt_profile", "nickname", "小红");
		TestImages.upload(Constant.URL_UPLOAD_AVATAR, red.id,
				TestImages.write(new File(context.getCacheDir(), "red.jpg"), 8, 8, Bitmap.CompressFormat.JPEG));
		Peer fang = new Peer(context, 0, 26);
		fang.call("upt_profile", "nickname", "小芳");
		int a = signUp(1, 30, true);
		red.call("msg/send", "contact_id", a, "content", "你好");
		new MsgService(context).send(fang.id, "你好小芳");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_tv_msg).performClick();
		ListView lv = (ListView) main.findViewById(R.id.msg_info_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals("小芳", nickname(lv, 0));
		assertEquals("小红", nickname(lv, 1));
		String avatar = ((Contact) lv.getAdapter().getItem(1)).getUser().getAvatar();
		assertTrue(avatar.startsWith(Constant.URL_SERVER + "/files/"));
		waitFor(() -> lv.getChildCount() == 2);
		waitFor(() -> {
			ImageView iv = (ImageView) lv.getChildAt(1).findViewById(R.id.msg_iv_avatar);
			Bitmap loaded = ((MsgContactAdapter) lv.getAdapter()).getBitmapFromMemoryCache(avatar);
			return loaded != null && ((BitmapDrawable) iv.getDrawable()).getBitmap() == loaded;
		});

		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent chat = nextStarted(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(red.id, chat.getIntExtra("contactId", 0));
		assertEquals(avatar, chat.getStringExtra("contactAvatar"));
	}
}
