/*
 * Robolectric tests of the home page and router screens: tabs, swipes, the side menu, back to
 * exit, router status and device rows, binding with the admin password, firmware upgrade, router
 * choice and unbinding, and the periodic refresh. setUp adds a ProtocolEngine observer that
 * appends each notification to replies as command, error code and time. count and reply read that
 * shared list, so tests wait for a given number of replies to a command before they assert. login
 * drives LoginActivity and returns the intent it starts, which home hands to HomePageActicvity.
 * AppJobsTest uses CAMERA from here.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.database.AndRouterDB;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.residemenu.ResideMenu;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.task.RouterStatusRefreshTask;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.view.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeRouterJobsTest {
	/**
	 * PHONE and PW are the account that setUp adds to HttpStub and that login types in. CAMERA is
	 * the devID of the router's camera device.
	 */
	static final String PHONE = "13800138006";
	static final String PW = "secret66";
	static final String CAMERA = "86000001000100000000000000000001";
	/**
	 * The observer writes to this list and the tests read it, hence synchronizedList. Each entry
	 * is the command, the error code and the wall-clock millis.
	 */
	final List<long[]> replies = Collections.synchronizedList(new ArrayList<long[]>());

	@Before
	public void setUp() throws Exception {
		reset();
		StubEnv.onWifi();
		HttpStub.addUser(PHONE, PW);
		// Records every notification, failures included, so tests can assert error codes and
		// timing as well as counts.
		ProtocolEngine.getInstance().addObserver(new IProtocolInterface() {
			public void onProtocolNotifycation(int cmd, int errcode) {
				replies.add(new long[] {cmd, errcode, System.currentTimeMillis()});
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	int count(int cmd) {
		int n = 0;
		// Iterates a copy, because looping over a synchronized list would need its lock held while
		// the observer may still be adding.
		for (long[] r : new ArrayList<long[]>(replies)) {
			n += r[0] == cmd ? 1 : 0;
		}
		return n;
	}

	/** Waits until n replies to cmd have arrived (and been handled). */
	void reply(final int cmd, final int n) throws Exception {
		// n counts all replies to cmd since setUp, so the second refresh waits for 2, not 1.
		waitFor(() -> count(cmd) >= n);
	}

	/** Lets animations run and draws one frame, as the screen would. */
	static void frame(Activity a) {
		// 600 ms of simulated time lets the tab bar and menu animations run. Drawing the decor
		// view into a bitmap of its size then applies them, since view animations advance during
		// draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void offWifi() {
		ConnectivityManager cm = (ConnectivityManager) AndRouterApplication.appInstance.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// Reports a connected LTE mobile network as the active one, which is the off-Wi-Fi state
		// these tests need.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
	}

	/** Logs in through LoginActivity (on Wi-Fi the gateway is set as the launcher sets it) and returns the home intent it starts. */
	static Intent login() throws Exception {
		// onWifi runs only when checkNetType returns 1, the on-Wi-Fi case that the doc comment
		// names.
		if (NetWorkUtil.checkNetType(AndRouterApplication.appInstance) == 1) {
			onWifi();
		}
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		final LoginActivity a = c.get();
		// When is_had_login is already stored, the form is left untouched and the helper only
		// waits for the screen to start its next activity.
		if (!AndRouterApplication.appInstance.getAppSharedPreferences().getBoolean("is_had_login", false)) {
			((EditText) a.findViewById(R.id.edtLogin_UserName)).setText(PHONE);
			((EditText) a.findViewById(R.id.edtLogin_Password)).setText(PW);
			a.findViewById(R.id.btnLogin_Login).performClick();
		}
		final Intent[] next = new Intent[1];
		// The last intent started is kept, then the login activity goes through pause, stop and
		// destroy before the helper returns.
		waitFor(() -> (next[0] = started(a)) != null);
		c.pause().stop().destroy();
		return next[0];
	}

	static HomePageActicvity home(Intent i) {
		HomePageActicvity h = start(HomePageActicvity.class, i);
		idle();
		return h;
	}

	static List<String> shownMenu(Activity a) {
		List<String> out = new ArrayList<String>();
		for (View v : menu(a)) {
			if (v.getVisibility() == View.VISIBLE) {
				// Only visible menu rows are collected, so the result shows which items the
				// current state hides.
				out.add(text(v, R.id.tv_title));
			}
		}
		return out;
	}

	static List<String> strings(Activity a, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int id : ids) {
			out.add(a.getString(id));
		}
		return out;
	}

	static int image(View v, int id) {
		// Returns the resource id the drawable was created from, so icons are compared by id.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void swipe(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Between DOWN and UP come ten ACTION_MOVE events 10 ms apart at y=300. From 60 to 260,
		// each step moves 20 px to the right.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 300, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/** The last activity started since the previous call. */
	static Intent started(Activity a) {
		Intent i, last = null;
		// Each getNextStartedActivity call removes one recorded start, so the loop both finds the
		// last one and empties the queue for the next check. The result is null if nothing was
		// started.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// ---- jobs ----

	@Test
	public void homePageTabsSwipesMenuAndBackTwice() throws Exception {
		HomePageActicvity h = home(login());
		MyViewPager pager = (MyViewPager) h.findViewById(R.id.vpHomepage_content);
		View bar = h.findViewById(R.id.ivHomePage_titlebar);
		// On Wi-Fi after login the pager has three pages. Reply 9 is awaited before the app tab is
		// tapped.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, h.findViewById(R.id.linearLayout1).getVisibility());
		reply(9, 1);
		h.findViewById(R.id.btnHomepage_App).performClick();
		frame(h);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("智能家居", text(h, R.id.tvTitle_titlelayout));
		assertEquals(h.getResources().getColor(R.color.black), ((TextView) h.findViewById(R.id.btnHomepage_App)).getCurrentTextColor());
		// The title bar's animation after the tab switch is kept so the test can show that the
		// swipe back starts a new one.
		Animation moved = bar.getAnimation();
		assertNotNull(moved);
		swipe(h, 60, 260);
		frame(h);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(h.getString(R.string.all_right), text(h, R.id.tvTitle_titlelayout));
		assertNotSame(moved, bar.getAnimation());

		// Climbs from the title layout to the child of ResideMenu, which is the view that gets
		// scaled: 0.78 with the menu open, 1 once back closes it.
		View content = h.findViewById(R.id.title_layout);
		while (!(content.getParent() instanceof ResideMenu)) {
			content = (View) content.getParent();
		}
		h.findViewById(R.id.btnLeft_titlelayout).performClick();
		frame(h);
		assertEquals(0.78f, content.getScaleX(), 0.001f);
		assertEquals(strings(h, R.string.setting_myrouter, R.string.setting_visitor, R.string.wifi_switch, R.string.channel_settings,
				R.string.setting_fast, R.string.setting_modify, R.string.setting_version, R.string.setting_firmware,
				R.string.setting_problem, R.string.setting_logout), shownMenu(h));
		menuItem(h, R.string.setting_fast).performClick();
		assertEquals(FastActivity.class.getName(), started(h).getComponent().getClassName());
		back(h);
		frame(h);
		assertEquals(1f, content.getScaleX(), 0.001f);

		// The first back press only shows the exit toast; the second finishes the home page.
		back(h);
		assertEquals("再按一次退出程序", toast());
		assertFalse(h.isFinishing());
		back(h);
		assertTrue(h.isFinishing());
	}

	@Test
	public void routerStatusDevicesSpaceRefreshAndTaps() throws Exception {
		HomePageActicvity h = home(login());
		// Replies 22 and 17 are both awaited before the status, device and space fields are read.
		reply(22, 1);
		reply(17, 1);
		ViewGroup rows = (ViewGroup) h.findViewById(R.id.llBroadband_device);
		assertEquals(R.drawable.network_ok, image(h.getWindow().getDecorView(), R.id.ivBroadband_image));
		assertEquals("3", text(h, R.id.linked_device_content));
		assertEquals("320 KB/s", text(h, R.id.real_time_bandwidth_content));
		assertEquals("20.0G可用，共30.0G", text(h, R.id.tvBroadband_router_space_content));
		assertEquals(3, rows.getChildCount());
		// The camera row shows its name and the other two show their MACs. AndRouterDB also holds
		// the camera's name under CAMERA.
		String[] names = {"摄像头", "A0:B1:C2:D3:E4:F1", "A0:B1:C2:D3:E4:F2"};
		int[] icons = {R.drawable.camera, R.drawable.phone, R.drawable.pc};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(rows.getChildAt(i), R.id.tvString_routerName));
			assertEquals(icons[i], image(rows.getChildAt(i), R.id.ivText_image));
		}
		assertEquals("摄像头", new AndRouterDB(h).fetchRecords(CAMERA));

		// The camera is renamed on the stub router and the bandwidth is raised to 500. After a
		// refresh the bandwidth changes, but the row keeps the locally stored name 摄像头.
		for (Object d : (List<?>) HttpStub.router().get("devices")) {
			@SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) d;
			if (CAMERA.equals(m.get("devID"))) {
				m.put("devName", "Cam-2");
			}
		}
		HttpStub.router().put("downbandwidth", 500);
		h.findViewById(R.id.iv_refresh).performClick();
		reply(9, 2);
		assertEquals("500 KB/s", text(h, R.id.real_time_bandwidth_content));
		assertEquals("摄像头", text(rows.getChildAt(0), R.id.tvString_routerName));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.edit_routerName).getVisibility());
		// The camera row, which shows an edit marker, opens the rename dialog. The second row
		// starts OnlineControlActivity and puts its MAC into runData.devMAC.
		rows.getChildAt(0).findViewById(R.id.llText_parent).performClick();
		assertEquals("请输入新的设备名", shadowOf(alert()).getTitle().toString());
		alert().dismiss();

		rows.getChildAt(1).findViewById(R.id.llText_parent).performClick();
		assertEquals(OnlineControlActivity.class.getName(), started(h).getComponent().getClassName());
		assertEquals("A0:B1:C2:D3:E4:F1", ProtocolData.getInstance().runData.devMAC);

		// With devStatus 1, the next status sets the network-exception title. The broadband image
		// then opens FaultDetectActivity with devsum 3.
		HttpStub.router().put("devStatus", 1);
		h.findViewById(R.id.iv_refresh).performClick();
		reply(9, 3);
		assertEquals(h.getString(R.string.network_exception), text(h, R.id.tvTitle_titlelayout));
		h.findViewById(R.id.ivBroadband_image).performClick();
		Intent fault = started(h);
		assertEquals(FaultDetectActivity.class.getName(), fault.getComponent().getClassName());
		assertEquals(3, fault.getIntExtra("devsum", 0));
	}

	/** Taps the bind button, types the admin password into the dialog it opens and confirms. */
	static void enterAdminPassword(View bindButton, String pw) {
		bindButton.performClick();
		AlertDialog d = dialog();
		// The positive button must be disabled while the field is empty. It is clicked after the
		// text is set.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) d.findViewById(R.id.admin_edit)).setText(pw);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void bindBannerAsksAdminPasswordAndBinds() throws Exception {
		HomePageActicvity h = home(login());
		View banner = h.findViewById(R.id.bound_layout);
		reply(12, 1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A wrong password brings reply 258 and the error3009 toast, and the banner stays. The
		// stub's password brings reply 13, the success toast, a hidden banner, and the user as the
		// stub router's owner.
		enterAdminPassword(h.findViewById(R.id.bound), "wrong1");
		reply(258, 1);
		assertEquals(h.getString(R.string.error3009), toast());
		assertEquals(View.VISIBLE, banner.getVisibility());
		enterAdminPassword(h.findViewById(R.id.bound), HttpStub.ADMIN_PASSWORD);
		reply(13, 1);
		assertEquals("绑定成功", toast());
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(ProtocolData.getInstance().userData.userID, HttpStub.router().get("owner"));
	}

	@Test
	public void firmwareBadgeUpgradeThenAlreadyLatest() throws Exception {
		HomePageActicvity h = home(login());
		// Reply 268 shows the firmware badge. After the upgrade is confirmed and reply 260
		// arrives, the stub holds V1.0.2 and the badge is gone. A new home page then gets a second
		// 268 with no badge, and the item reports the router as up to date.
		reply(268, 1);
		View item = menuItem(h, R.string.setting_firmware);
		assertEquals(View.VISIBLE, item.findViewById(R.id.imgSetting_firmware).getVisibility());
		item.performClick();
		assertEquals("路由器发现新版本，是否需要升级!", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reply(260, 1);
		assertEquals("升级成功！", toast());
		assertEquals(View.GONE, item.findViewById(R.id.imgSetting_firmware).getVisibility());
		assertEquals("V1.0.2", HttpStub.router().get("softVersion"));

		HomePageActicvity again = home(new Intent());
		reply(268, 2);
		item = menuItem(again, R.string.setting_firmware);
		assertEquals(View.GONE, item.findViewById(R.id.imgSetting_firmware).getVisibility());
		item.performClick();
		assertEquals("您的路由器为最新版本，无需更新", toast());
	}

	static List<String> rows(ListView lv, List<Integer> radios) {
		// populateItems lays out the rows so getChildAt can reach them. The radio icon ids go into
		// the caller's list in row order.
		shadowOf(lv).populateItems();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(text(lv.getChildAt(i), R.id.tvRouter_name));
			radios.add(image(lv.getChildAt(i), R.id.list_radioImg));
		}
		return out;
	}

	@Test
	public void myRoutersChooseBindAndUnbind() throws Exception {
		// A second, offline router is put in the stub's others list so the router list has two
		// rows.
		Map<String, Object> other = new HashMap<String, Object>();
		other.put("devName", "书房路由");
		other.put("devID", "HR200OTHER000001");
		other.put("devStatus", 0);
		HttpStub.router().put("others", new ArrayList<Object>(Collections.singletonList(other)));
		HomePageActicvity h = home(login());
		reply(12, 1);
		reply(513, 2);
		menuItem(h, R.string.setting_myrouter).performClick();
		Intent i = started(h);
		assertEquals(RouterActivity.class.getName(), i.getComponent().getClassName());
		// Reading count(513) just before RouterActivity starts lets the wait aim at the next 513
		// reply, whatever number came before it.
		int lists = count(513);
		RouterActivity r = start(RouterActivity.class, i);
		reply(513, lists + 1);
		ListView lv = (ListView) r.findViewById(R.id.lvFollow_account);
		View plus = r.findViewById(R.id.btnRight_titlelayout);
		List<Integer> radios = new ArrayList<Integer>();
		assertEquals(Arrays.asList(r.getString(R.string.lan), "书房路由"), rows(lv, radios));
		assertEquals(Arrays.asList(R.drawable.radio_foucs, R.drawable.radio), radios);
		assertEquals(View.VISIBLE, plus.getVisibility());

		// Choosing the other router re-sends 257 and sets linkStatus 2 with its devID, which hides
		// the add button. Choosing the LAN row sets linkStatus 1 again, and the button shows once
		// the second 12 arrives.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		reply(257, 2);
		assertEquals(2, ProtocolData.getInstance().routerData.linkStatus);
		assertEquals("HR200OTHER000001", ProtocolData.getInstance().userData.devID);
		assertEquals(View.INVISIBLE, plus.getVisibility());
		radios.clear();
		rows(lv, radios);
		assertEquals(Arrays.asList(R.drawable.radio, R.drawable.radio_foucs), radios);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		reply(257, 3);
		assertEquals(1, ProtocolData.getInstance().routerData.linkStatus);
		reply(12, 2);
		assertEquals(View.VISIBLE, plus.getVisibility());

		lists = count(513);
		// Binding through the add button lists the home router by name. Unbinding it with the
		// row's off button clears the owner and moves the LAN entry to the end of the list.
		enterAdminPassword(plus, HttpStub.ADMIN_PASSWORD);
		reply(513, lists + 1);
		assertEquals(r.getString(R.string.binding_success), toast());
		assertEquals(View.INVISIBLE, plus.getVisibility());
		assertEquals(Arrays.asList("家庭路由器", "书房路由"), rows(lv, new ArrayList<Integer>()));

		lv.getChildAt(0).findViewById(R.id.mvRouter_off).performClick();
		assertEquals("您确定要解绑路由器家庭路由器？", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reply(14, 1);
		assertNull(HttpStub.router().get("owner"));
		assertEquals(Arrays.asList("书房路由", r.getString(R.string.lan)), rows(lv, new ArrayList<Integer>()));
		assertEquals(View.VISIBLE, plus.getVisibility());
		r.finish();
		reap();
		// After finish and reap, the screen must no longer be in the list that observers()
		// returns.
		assertFalse(observers().contains(r));
	}

	@Test
	public void periodicRefreshSendsStatusAtLinkIntervalUntilStopped() throws Exception {
		onWifi();
		ProtocolData.getInstance().routerData.linkStatus = 1;
		RouterStatusRefreshTask task = RouterStatusRefreshTask.getStatusRefreshTask();
		try {
			// setRefreshTimer(1) starts the periodic refresh, and the wait needs two replies each
			// to 9 and 17. stopRefresh sits in finally, so it runs even when the wait fails.
			task.setRefreshTimer(1);
			waitFor(() -> count(9) >= 2 && count(17) >= 2);
		} finally {
			task.stopRefresh();
		}
		List<Long> times = new ArrayList<Long>();
		for (long[] r : new ArrayList<long[]>(replies)) {
			if (r[0] == 9) {
				assertEquals(0, r[1]);
				times.add(r[2]);
			}
		}
		// The gap between the first two replies to 9 must lie between 6 and 14 seconds.
		long gap = times.get(1) - times.get(0);
		assertTrue("gap " + gap, gap > 6000 && gap < 14000);
		// For 11 s after stopping, the loop keeps idling the main looper. No third reply to 9 may
		// arrive.
		long end = System.currentTimeMillis() + 11000;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(2, count(9));
	}

	// ---- rules and branches the jobs rest on ----

	/** The router drops the SN requests twice; the request's one retry still gets the SN. */
	@Test
	public void droppedSnRequestIsSentAgain() throws Exception {
		// There is no assertion here; the test passes if onRouterWifi completes with two drops set
		// on the stub router.
		HttpStub.router().put("drop", 2);
		onRouterWifi();
	}

	/** A status reply that can't be read reaches the screens once, as 39321, from the router and through the cloud. */
	@Test
	public void unreadableStatusIsReportedOnce() throws Exception {
		// A non-numeric bandwidth makes the status unreadable. The same request is then sent off
		// Wi-Fi through the cloud, as owner and with linkStatus 2. After settle there must be
		// exactly two replies to 9, both with code 39321.
		HttpStub.router().put("downbandwidth", "n/a");
		onRouterWifi();
		ProtocolEngine.getInstance().sendHttpRequest(9);
		reply(9, 1);
		offWifi();
		login();
		HttpStub.router().put("owner", ProtocolData.getInstance().userData.userID);
		ProtocolData.getInstance().userData.devID = HttpStub.ROUTER_SN;
		ProtocolData.getInstance().routerData.linkStatus = 2;
		ProtocolEngine.getInstance().sendHttpRequest(9);
		reply(9, 2);
		settle();
		List<Long> codes = new ArrayList<Long>();
		for (long[] r : new ArrayList<long[]>(replies)) {
			if (r[0] == 9) {
				codes.add(r[1]);
			}
		}
		assertEquals(Arrays.asList(39321L, 39321L), codes);
	}

	@Test
	public void offWifiLoggedOutHomeHasOnlyStatusPageAndCloudAsksForLogin() throws Exception {
		offWifi();
		HomePageActicvity h = home(new Intent());
		// Off Wi-Fi and logged out, the pager has a single page and the menu offers login. The
		// status reply then starts LoginActivity.
		assertEquals(1, ((MyViewPager) h.findViewById(R.id.vpHomepage_content)).getAdapter().getCount());
		assertEquals(strings(h, R.string.setting_myrouter, R.string.setting_version, R.string.setting_problem,
				R.string.setting_login), shownMenu(h));
		reply(9, 1);
		assertEquals(LoginActivity.class.getName(), started(h).getComponent().getClassName());
	}

	@Test
	public void bindBannerWhenLoggedOutOffersLoginOrSignUp() throws Exception {
		// With isFirstLunch stored as false, the first intent WelcomeActivity starts is used to
		// open the home page.
		AndRouterApplication.appInstance.getAppSharedPreferences().edit().putBoolean("isFirstLunch", false).commit();
		ActivityController<WelcomeActivity> w = Robolectric.buildActivity(WelcomeActivity.class).setup();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = started(w.get())) != null);
		w.pause().stop().destroy();
		HomePageActicvity h = home(next[0]);
		reply(12, 1);
		assertEquals(View.VISIBLE, h.findViewById(R.id.bound_layout).getVisibility());
		h.findViewById(R.id.bound).performClick();
		AlertDialog d = dialog();
		assertEquals("未找到账号信息，请选择注册账号或用已有账号登录！", shadowOf(d).getMessage().toString());
		assertEquals("注册", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent login = started(h);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The positive button opens LoginActivity with requestCode 1001; the negative button is
		// the sign-up choice.
		assertEquals(1001, login.getIntExtra("requestCode", 0));
	}

	@Test
	public void statusThroughCloudOffWifiHasNoAccessControl() throws Exception {
		offWifi();
		// The first login off Wi-Fi provides a userID to make owner of the stub router; the second
		// login provides the home intent.
		login();
		HttpStub.router().put("owner", ProtocolData.getInstance().userData.userID);
		HomePageActicvity h = home(login());
		assertEquals(3, ((MyViewPager) h.findViewById(R.id.vpHomepage_content)).getAdapter().getCount());
		reply(9, 1);
		h.findViewById(R.id.ivBroadband_image).performClick();
		reply(9, 2);
		assertEquals(R.drawable.network_ok, image(h.getWindow().getDecorView(), R.id.ivBroadband_image));
		assertEquals("3", text(h, R.id.linked_device_content));
		frame(h);
		View refresh = h.findViewById(R.id.iv_refresh);
		// After frame has drawn the screen, the refresh icon must be visible and to the right of
		// the title.
		assertTrue(refresh.isShown() && refresh.getLeft() > h.findViewById(R.id.tvTitle_titlelayout).getRight());
		View row = ((ViewGroup) h.findViewById(R.id.llBroadband_device)).getChildAt(1);
		// Through the cloud the device row has no access-control marker and a tap starts nothing.
		// The started call before the tap drains earlier launches.
		assertEquals(View.GONE, row.findViewById(R.id.edit_onControl).getVisibility());
		started(h);
		row.findViewById(R.id.llText_parent).performClick();
		assertNull(started(h));
	}
}
