/*
 * Tests ProfileInfoActivity on top of PeopleBase's helpers for creating people and opening
 * MainActivity on a tab. Screens are opened from the follow list, the lucky grid, the search list
 * or a direct intent, with show building the activity and field reading private state by
 * reflection. The tests check the filled-in profile, the album intent, one-time greeting and photo
 * invitations, the member rule that decides whether messaging opens chat or the buy screen, and
 * how Next walks a list and then loads more.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.lorsanor.PeopleBase;
import com.lorsanor.TestImages;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.service.FollowService;
import com.lorsanor.utils.Constant;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.telbevel.yuanyuan.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileInfoActivityTest extends PeopleBase {

	/** Signs up a man of 28 with a filled profile, criteria, an avatar and two life photos. */
	int filledPerson() throws Exception {
		// The person is filled in further through the server, so the screen must load everything
		// from the network.
		int id = person(1, 28, 620000, 165, 1, 4);
		UserInfo p = new UserInfo();
		p.setUserId(id);
		p.setCity(620100);
		p.setEducation(6);
		// uptProfile must return 0, which is the result this test accepts as success.
		assertEquals(0, ProfileNet.uptProfile(context, p));
		ChooseMate cm = new ChooseMate();
		cm.setAgeFrom(25);
		cm.setAgeTo(35);
		cm.setLocation(110000);
		cm.setHeightFrom(170);
		cm.setHeightTo(185);
		cm.setEducation(6);
		cm.setIncome(5);
		assertTrue(new ChooseMateService(context).set(cm));
		File jpg = TestImages.write(new File(context.getCacheDir(), "p.jpg"), 8, 8, Bitmap.CompressFormat.JPEG);
		// One avatar and then two life photos are uploaded, which the album intent later sees as a
		// list of 2.
		for (String url : new String[] { Constant.URL_UPLOAD_AVATAR, Constant.URL_UPLOAD_PHOTO, Constant.URL_UPLOAD_PHOTO }) {
			TestImages.upload(url, id, jpg);
		}
		return id;
	}

	@Test
	public void followedProfileShowsAllAndSaysHiOnce() throws Exception {
		final int him = filledPerson();
		int me = signUp(0, 30, true);
		assertTrue(new FollowService(context).add(him));
		MainActivity main = mainOn(R.id.menu_tv_msg, R.id.menu_msg_tv_follow);
		final ListView follows = (ListView) main.findViewById(R.id.msg_follow_list);
		waitFor(() -> follows.getChildCount() > 0);
		follows.performItemClick(follows.getChildAt(0), 0, 0);
		final ProfileInfoActivity info = show(nextStarted(main));
		final ImageView avatar = (ImageView) info.findViewById(R.id.profile_info_iv_avatar);
		final LinearLayout photos = (LinearLayout) info.findViewById(R.id.profile_info_ll_life_photo);
		// The avatar, photos and criteria load separately, so all three are awaited. Two photos
		// give three children in the strip.
		waitFor(() -> avatar.getDrawable() != null && photos.getChildCount() == 3
				&& text(info, R.id.profile_info_choose_mate_tv_age).length() > 0);
		assertEquals("p" + him, text(info, R.id.profile_info_tv_nickname));
		assertEquals("28岁", text(info, R.id.profile_info_tv_age));
		assertEquals("甘肃 兰州", text(info, R.id.profile_info_tv_location));
		assertEquals("165cm", text(info, R.id.profile_info_tv_height));
		assertEquals("本科", text(info, R.id.profile_info_tv_education));
		assertEquals("2000-5000元", text(info, R.id.profile_info_tv_income));
		assertEquals("25-35", text(info, R.id.profile_info_choose_mate_tv_age));
		assertEquals("北京", text(info, R.id.profile_info_choose_mate_tv_place));
		assertEquals("170-185", text(info, R.id.profile_info_choose_mate_tv_height));
		assertEquals("5000-10000元", text(info, R.id.profile_info_choose_mate_tv_income));

		// Child 2 opens the album at index 1, so photo views start at child 1.
		photos.getChildAt(2).performClick();
		Intent album = shadowOf(info).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(2, album.getStringArrayListExtra("data").size());
		assertEquals(1, album.getIntExtra("index", -1));
		assertEquals(0, album.getIntExtra("self", -1));

		info.findViewById(R.id.profile_info_btn_say_hi).performClick();
		waitFor(() -> "打招呼成功".equals(lastToast()));
		// The second tap is refused without sending again, so only one message of kind 1 is
		// stored.
		info.findViewById(R.id.profile_info_btn_say_hi).performClick();
		assertEquals("您已经向Ta打过招呼了", lastToast());
		assertEquals(1, messages(me, him, 1));

		info.findViewById(R.id.profile_info_btn_msg).performClick();
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(him, chat.getIntExtra("contactId", 0));
	}

	@Test
	public void fromChatAnEmptyAlbumAsksForPhotosOnce() throws Exception {
		int him = person(1, 28, 440000, 0, 0, 0);
		int me = signUp(0, 30, true);
		// Opened directly with src 2 and sendMsgShow false, the screen hides both its message and
		// Next buttons.
		Intent open = new Intent(context, ProfileInfoActivity.class).putExtra("userId", him).putExtra("src", 2)
				.putExtra("sendMsgShow", false);
		final ProfileInfoActivity info = show(open);
		final View ask = info.findViewById(R.id.profile_info_ll_without_photo);
		waitFor(() -> ("p" + him).equals(text(info, R.id.profile_info_tv_nickname)) && ask.getVisibility() == View.VISIBLE);
		assertEquals("保密", text(info, R.id.profile_info_tv_height2));
		assertEquals(View.GONE, info.findViewById(R.id.profile_info_btn_msg).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.profile_info_btn_next).getVisibility());
		ask.performClick();
		waitFor(() -> "已邀请Ta上传照片".equals(lastToast()));
		// As with the greeting, a second invitation is refused and the message count stays at 1.
		ask.performClick();
		assertEquals("您已经邀请过Ta上传照片了", lastToast());
		assertEquals(1, messages(me, him, 2));
	}

	@Test
	public void messageOpensChatOnlyWhereTheMemberRuleAllows() throws Exception {
		int free = person(1, 28, 440000, 0, 0, 0);
		int member = person(1, 28, 440000, 0, 0, 0);
		server.setIdentity(member, 20);
		int me = signUp(0, 30, true);
		// Identity 0 is set on the server for the current user, and refreshProfile pulls it into
		// the local profile before the rule is tested.
		server.setIdentity(me, 0);
		ProfileNet.refreshProfile(context);
		FollowService follow = new FollowService(context);
		assertTrue(follow.add(free) && follow.add(member));
		MainActivity main = mainOn(R.id.menu_tv_msg, R.id.menu_msg_tv_follow);
		final ListView follows = (ListView) main.findViewById(R.id.msg_follow_list);
		waitFor(() -> follows.getChildCount() == 2);
		// newest follow first: the member, then the free user
		String[] opens = { ChatActivity.class.getName(), BuyServiceActivity.class.getName() };
		for (int row = 0; row < 2; row++) {
			follows.performItemClick(follows.getChildAt(row), row, row);
			ProfileInfoActivity info = show(nextStarted(main));
			info.findViewById(R.id.profile_info_btn_msg).performClick();
			Intent next = shadowOf(info).getNextStartedActivity();
			assertEquals(opens[row], next.getComponent().getClassName());
			// Both targets carry the row's user as contactId, whether they lead to chat or to the
			// buy screen.
			assertEquals(row == 0 ? member : free, next.getIntExtra("contactId", 0));
		}
	}

	@Test
	public void nextWalksTheLuckyListThenFetchesANewOne() throws Exception {
		for (int i = 0; i < 3; i++) {
			signUp(1, 25, false);
		}
		signUp(0, 30, true);
		MainActivity main = mainOn();
		final GridView grid = (GridView) main.findViewById(R.id.lucky_gridview);
		waitFor(() -> grid.getAdapter() != null);
		List<UserInfo> batch = LuckyFragment.getData();
		// Starting at the next-to-last item means the second Next runs past the end of the batch.
		grid.performItemClick(null, batch.size() - 2, 0);
		ProfileInfoActivity info = show(nextStarted(main));
		// assertSame shows the screen holds the batch's own object, not a copy.
		assertSame(batch.get(batch.size() - 2), field(info, "userInfo"));
		info.findViewById(R.id.profile_info_btn_next).performClick();
		assertSame(batch.get(batch.size() - 1), field(info, "userInfo"));
		info.findViewById(R.id.profile_info_btn_next).performClick();
		// Past the end a new list replaces data, and the screen moves to that list's first entry.
		waitFor(() -> field(info, "data") != batch);
		assertSame(((List<?>) field(info, "data")).get(0), field(info, "userInfo"));
	}

	@Test
	public void nextWalksTheSearchPagesWhileThereIsANextPage() throws Exception {
		List<Integer> mine = pageAndOne(630000);
		File jpg = TestImages.write(new File(context.getCacheDir(), "a.jpg"), 8, 8, Bitmap.CompressFormat.JPEG);
		TestImages.upload(Constant.URL_UPLOAD_AVATAR, mine.get(9), jpg);
		signUp(0, 30, true);
		// The search uses the same value passed to pageAndOne, so the list returns those users.
		searchFor(630000, 181, 220);
		MainActivity main = mainOn(R.id.menu_tv_search);
		final ListView list = (ListView) main.findViewById(R.id.search_list_user);
		waitFor(() -> list.getAdapter() != null);
		// Only row 9 gets an avatar, so the next user must clear the image.
		list.performItemClick(null, 9, 9);
		final ProfileInfoActivity info = show(nextStarted(main));
		assertEquals("p" + mine.get(9), text(info, R.id.profile_info_tv_nickname));
		final ImageView avatar = (ImageView) info.findViewById(R.id.profile_info_iv_avatar);
		waitFor(() -> avatar.getDrawable() != null);
		info.findViewById(R.id.profile_info_btn_next).performClick();
		waitFor(() -> ("p" + mine.get(10)).equals(text(info, R.id.profile_info_tv_nickname)));
		assertNull(avatar.getDrawable()); // no avatar: the last one's image is gone
		// After the user at index 10 there is no further page.
		assertEquals(false, field(info, "nextPage"));
	}

	static ProfileInfoActivity show(Intent open) {
		// Builds and resumes the profile screen for the given intent.
		return Robolectric.buildActivity(ProfileInfoActivity.class, open).setup().get();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the named field must be
		// declared on ProfileInfoActivity itself.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
