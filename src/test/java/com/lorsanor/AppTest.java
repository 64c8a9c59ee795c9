/*
 * Prepares each test with the shared stub server, the Robolectric application context and the
 * app's static state reset to Java defaults. After each test it waits out background threads. The
 * helpers drive the app as a user would, by logging in, following started screens and reading
 * toasts. Others go straight to the server through the app's own HttpHelper and ParamUtils, so
 * requests are built and signed the way the app builds them. Subclasses call signUp before they
 * open screens that need an account.
 */
package com.lorsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

import com.lorsanor.net.ProfileNet;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.net.HttpHelper;
import com.telbevel.yuanyuan.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Base of the app's tests: the app under Robolectric against the one stub server of the JVM. The
 * app keeps its state in static fields, which outlive a test in Robolectric's sandbox, so they are
 * reset before each test as a fresh process would have them.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	/**
	 * Only the classes named here have their statics reset. A static field that holds session data
	 * in any other class keeps its value into the next test.
	 */
	private static final String[] STATEFUL = { "com.lorsanor.MyProfile", "com.lorsanor.NetReceiver",
			"com.lorsanor.data.DBHelper", "com.lorsanor.utils.Global",
			"com.lorsanor.utils.CommonUtils", "com.lorsanor.ui.MainActivity", "com.lorsanor.ui.ChatActivity",
			"com.lorsanor.ui.AlbumActivity", "com.lorsanor.ui.PaymentActivity", "com.lorsanor.ui.LoginActivity",
			"com.lorsanor.ui.SignupActivity", "com.lorsanor.ui.fragment.MoreFragment",
			"com.lorsanor.ui.fragment.SearchFragment", "com.lorsanor.ui.fragment.LuckyFragment",
			"com.lorsanor.ui.fragment.MsgContactFragment", "com.lorsanor.ui.fragment.MsgFollowFragment" };

	protected StubServer server;
	protected Context context;

	@Before
	public void startApp() throws Exception {
		server = StubServer.shared();
		for (String name : STATEFUL) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Finals are left alone, and TAG is skipped by name. Primitive fields get false or
				// 0 because Field.set rejects null for a primitive, so a static of any other
				// primitive type, such as double, would make this set throw.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getName().equals("TAG")) {
					f.setAccessible(true);
					Class<?> t = f.getType();
					Object zero = null;
					if (t == boolean.class) {
						zero = false;
					} else if (t == int.class) {
						zero = 0;
					} else if (t == long.class) {
						zero = 0L;
					}
					f.set(null, zero);
				}
			}
		}
		// Unlike the other fields, SearchFragment.data gets an empty list rather than the null the
		// loop just left in it.
		Field data = SearchFragment.class.getDeclaredField("data");
		data.setAccessible(true);
		data.set(null, new ArrayList<Object>());
		context = RuntimeEnvironment.getApplication();
	}

	/** Waits for the app's worker threads to end and runs what they posted: nothing runs on into the next test. */
	@After
	public void settleApp() throws Exception {
		settle();
	}

	protected static void settle() throws Exception {
		// Threads created without a name get the JVM's default "Thread-N" name, and these are
		// taken to be the app's workers. Once none is alive, the main looper runs everything they
		// posted.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background threads post to it meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The wait gives up after 15 seconds with an AssertionError, which Launcher catches to
		// mean the screen stayed. Each round advances the looper clock 20 ms so delayed posts come
		// due, then sleeps 10 ms of real time so background threads can run.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/** The next screen the activity starts, once it starts one. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// The array lets the lambda hand back the intent it polled. getNextStartedActivity removes
		// the intent it returns, so the caller is the only one to see it.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The user's own profile as the server holds it (get_profile). */
	protected JSONObject serverProfile(int uid) throws Exception {
		// This request is sent with a null signing secret, unlike the sign-up request.
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", uid);
		params.put("self", 1);
		return new JSONObject(new HttpHelper().getHtml(Constant.URL_API + "get_profile", params, null))
				.getJSONObject("data");
	}

	/** Types the pair into the login screen and taps log in. */
	protected static LoginActivity logIn(String[] pair) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled. The click may start background work, which callers follow with
		// waitFor or nextStarted.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(pair[0]);
		((EditText) login.findViewById(R.id.login_passwrod)).setText(pair[1]);
		login.findViewById(R.id.login_btn_login).performClick();
		return login;
	}

	/**
	 * Signs a user up on the server through the app's own request code and, when login is true,
	 * makes it this device's account the way the sign-up screen stores it.
	 */
	protected int signUp(int sex, int age, boolean login) throws Exception {
		Map<String, Object> params = ParamUtils.getParams(context);
		// The random uuid makes every call a new user and is also the signing secret of this
		// single request.
		String uuid = UUID.randomUUID().toString();
		params.put("sex", sex);
		params.put("age", age);
		params.put("uuid", uuid);
		JSONObject data = new JSONObject(new HttpHelper().getHtml(Constant.URL_API + "signup", params,
				ParamUtils.signSecret(uuid))).getJSONObject("data");
		if (login) {
			// Username and password come from the server's reply, never from the caller. userId is
			// set before refreshProfile runs.
			FileUtils.writeAccount(context, data.getString("username"), data.getString("password"));
			MyProfile.setAccount(context, new String[] { data.getString("username"), data.getString("password") });
			MyProfile.userId = data.getInt("user_id");
			ProfileNet.refreshProfile(context);
		}
		return data.getInt("user_id");
	}
}
