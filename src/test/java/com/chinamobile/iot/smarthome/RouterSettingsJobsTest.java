/*
 * Robolectric tests drive the router-settings screens (quick setup, Wi-Fi switch and strength,
 * guest Wi-Fi, device access periods, fault check, channel, sub-accounts and the settings
 * fragment) against the HttpStub router map, then assert on both the screens and the map. Each
 * test taps and types on real activities, waits for asynchronous replies with waitFor, then
 * answers dialogs and reads toasts. The tests check the saved values in the same router map they
 * seeded, so that map is state the screens and the assertions share. setUp and tearDown bracket
 * every test with the JobTests reset and cleanUp calls, so no seeded value carries over between
 * tests.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.fragment.SettingFragment;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.stubs.HttpStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RouterSettingsJobsTest {
	private static final String PHONE = "13800000007";
	private static final String MAC = "A0:B1:C2:D3:E4:F1";
	/**
	 * The stub's router state, fetched fresh after reset(). Tests seed keys into it before opening
	 * a screen and read the saved keys from it afterwards.
	 */
	private Map<String, Object> router;

	@Before
	public void setUp() throws Exception {
		reset();
		router = HttpStub.router();
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	/**
	 * Starts the screen with FLAG_ACTIVITY_CLEAR_TOP on an intent addressed to the class itself,
	 * for screens that need no extras.
	 */
	private static <T extends Activity> T open(Class<T> c) {
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Polls until the activity has started another one, then checks that its target is the
	 * expected class. getNextStartedActivity removes the intent it returns, so each call consumes
	 * one start. The one-element array only lets the lambda hand the intent out.
	 */
	private static Intent next(Activity a, Class<?> expected) throws Exception {
		final Intent[] i = new Intent[1];
		waitFor("start of " + expected.getSimpleName(), () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/**
	 * Checks only the view's own visibility flag, not its parents'. A view inside a hidden layout
	 * still counts as shown here, unlike isShown() used later.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Resolves the resource id an icon was inflated from. An ImageView with a drawable reports its
	 * drawable; any other view, or an ImageView without a drawable, reports its background.
	 */
	private static int res(View v) {
		return shadowOf(v instanceof ImageView && ((ImageView) v).getDrawable() != null
				? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Compares by identity with the dialog that was current before the action, so only a
	 * different, showing instance ends the wait.
	 */
	private static AlertDialog newDialog(AlertDialog before) throws Exception {
		waitFor("a new dialog", () -> alert() != before && alert().isShowing());
		return alert();
	}

	/**
	 * Waits for a fresh, showing alert whose message equals the given text, then presses its
	 * positive button and idles so the click's work runs. String.valueOf turns a missing message
	 * into "null", which keeps the wait going instead of throwing.
	 */
	private static void confirm(AlertDialog before, String message) throws Exception {
		waitFor("dialog " + message, () -> alert() != before && alert().isShowing()
				&& message.equals(String.valueOf(shadowOf(alert()).getMessage())));
		AlertDialog d = alert();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Waits for the screen to finish first, then checks the latest toast, so the toast is read
	 * only after the save has completed.
	 */
	private static void savedAndClosed(Activity a, String toast) throws Exception {
		waitFor("screen closes", a::isFinishing);
		assertEquals(toast, toast());
	}

	/** Taps the Wi-Fi switch off, saves and confirms; the screen closes with "saved". */
	private static void switchOffAndSave(WifiControlActivity w) throws Exception {
		// Captured before the tap so confirm waits for the dialog raised by this save and not for
		// an older one.
		AlertDialog before = alert();
		tap(w, R.id.im_wifi_control);
		// The strength row hides as soon as the switch is tapped, before anything is saved.
		assertFalse(shown(w, R.id.ly_wifi_strength));
		tap(w, R.id.btnRight_titlelayout);
		confirm(before, w.getString(R.string.fast_contorl));
		savedAndClosed(w, w.getString(R.string.saved_successfully));
	}

	private static void clickMenu(Activity home, int title) {
		View item = menuItem(home, title);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
	}

	/** Logs in through LoginActivity as a user who owns the router; returns the home-page intent it starts. */
	private static Intent login() throws Exception {
		// The credentials typed below must match the user added here.
		HttpStub.addUser(PHONE, "secret12");
		HttpStub.router().put("owner", "U10001"); // the stand-in numbers users from U10001 after reset()
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.edtLogin_UserName, PHONE);
		type(login, R.id.edtLogin_Password, "secret12");
		tap(login, R.id.btnLogin_Login);
		// Returns the intent without starting the home page, so a caller can start it or leave it
		// unused.
		return next(login, HomePageActicvity.class);
	}

	/** Picks type, fills valid static-IP fields, enters the admin password and confirms: FastActivity sends 261. */
	private static void submitStatic(FastActivity fast) throws Exception {
		tap(fast, R.id.btnFastInternet_static);
		type(fast, R.id.edtFastInternet_wifiPass, "newpass88");
		type(fast, R.id.et_ip_address, "192.168.1.20");
		type(fast, R.id.et_mask, "255.255.255.0");
		type(fast, R.id.et_gateway, "192.168.1.1");
		type(fast, R.id.et_prefer_dns, "8.8.8.8");
		AlertDialog before = alert();
		tap(fast, R.id.btnFastInternet_Finish);
		// The admin-password prompt is the first dialog after Finish. Its OK button stays disabled
		// until text is entered, and pressing OK then raises the confirmation.
		AlertDialog pwd = newDialog(before);
		assertEquals("请输入管理员密码", shadowOf(pwd).getTitle().toString());
		assertFalse(pwd.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((TextView) pwd.findViewById(R.id.admin_edit)).setText("admin888");
		assertTrue(pwd.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		confirm(pwd, fast.getString(R.string.fast_contorl));
	}

	/** Android's showDialog(id) reaches onCreateDialog(id, Bundle); Robolectric's calls only onCreateDialog(id), so show it here. */
	private static void pickTime(OnlineControlActivity online, int field, int hour) {
		tap(online, field);
		// Passes a null Bundle, and the screen's list answers the same way when shown by hand.
		AlertDialog d = (AlertDialog) online.onCreateDialog(275, null);
		d.show();
		assertEquals("时间列表", shadowOf(d).getTitle().toString());
		ListView times = d.getListView();
		// The list position equals the hour: position 11 yields "11:00" and position 14 yields
		// "14:00".
		times.performItemClick(times.getAdapter().getView(hour, null, times), hour, hour);
	}

	@Test
	public void quickSetupShowsEachModesFieldsAndTheHintOfTheFirstBadInput() {
		FastActivity fast = start(FastActivity.class, new Intent());
		assertFalse(shown(fast, R.id.llFast_PPOE) || shown(fast, R.id.ll_static_wifi_info));
		tap(fast, R.id.btnFastInternet_ppoe);
		assertTrue(shown(fast, R.id.llFast_PPOE) && !shown(fast, R.id.ll_static_wifi_info));
		type(fast, R.id.edtFastInternet_wifiSSID, "Home");
		tap(fast, R.id.btnFastInternet_Finish);
		assertTrue(shown(fast, R.id.broadbandUsername_verification));
		type(fast, R.id.edtFastInternet_broadbandUsername, "02712345678");
		type(fast, R.id.edtFastInternet_broadbandPass, "pw");
		type(fast, R.id.edtFastInternet_wifiSSID, "abc");
		tap(fast, R.id.btnFastInternet_Finish);
		assertTrue(shown(fast, R.id.wifiSSID_verification) && !shown(fast, R.id.broadbandUsername_verification));
		type(fast, R.id.edtFastInternet_wifiSSID, "Home");
		type(fast, R.id.edtFastInternet_wifiPass, "1234567");
		tap(fast, R.id.btnFastInternet_Finish);
		assertTrue(shown(fast, R.id.wifiPass_verification) && !shown(fast, R.id.wifiSSID_verification));
		tap(fast, R.id.btnFastInternet_static);
		assertTrue(shown(fast, R.id.ll_static_wifi_info) && !shown(fast, R.id.llFast_PPOE));
		type(fast, R.id.edtFastInternet_wifiPass, "");
		type(fast, R.id.et_ip_address, "192.168.1.300");
		tap(fast, R.id.btnFastInternet_Finish);
		assertTrue(shown(fast, R.id.et_ip_address_verification));
		assertTrue(alert() == null);
		tap(fast, R.id.btnFastInternet_dhcp);
		assertFalse(shown(fast, R.id.llFast_PPOE) || shown(fast, R.id.ll_static_wifi_info));
	}

	@Test
	public void quickSetupFromTheHomePageSendsStaticIpSettingsWith261() throws Exception {
		onRouterWifi();
		router.put("adminPassword", "admin888");
		HomePageActicvity home = start(HomePageActicvity.class, new Intent());
		clickMenu(home, R.string.setting_fast);
		next(home, FastActivity.class);
		tap(home, R.id.btnRight_titlelayout);
		FastActivity fast = start(FastActivity.class, next(home, FastActivity.class));
		// The SSID field is filled from the router's Wi-Fi name before the user edits it.
		assertEquals("HOME-HR100", text(fast, R.id.edtFastInternet_wifiSSID));
		type(fast, R.id.edtFastInternet_wifiSSID, "MyNet"); // a typed name outlives the screen locking
		new Instrumentation().callActivityOnPause(fast);
		new Instrumentation().callActivityOnResume(fast);
		submitStatic(fast);
		savedAndClosed(fast, "设置成功，请重新连接网络！");
		// The stored name gains a "CMCC_" prefix, so typing "MyNet" saves "CMCC_MyNet". Static
		// mode is stored as netType 2.
		assertEquals(2, router.get("netType"));
		assertEquals("CMCC_MyNet", router.get("wifiName"));
		assertEquals("newpass88", router.get("wifiPassword"));
		assertEquals("192.168.1.20", router.get("ipv4Address"));
		assertEquals("8.8.8.8", router.get("dnsServer"));
	}

	@Test
	public void aWrongAdminPasswordOrACancelledSwitchOffLeavesTheRouterAsItWas() throws Exception {
		onRouterWifi();
		FastActivity fast = start(FastActivity.class, new Intent());
		submitStatic(fast);
		waitFor("failure toast", () -> "设置失败,请重试!".equals(toast()));
		assertFalse(fast.isFinishing() || router.containsKey("netType"));
		WifiControlActivity wifi = open(WifiControlActivity.class);
		// isShown() also requires every parent to be visible, so the wait ends only once the whole
		// strength section is on screen.
		waitFor("switch on", () -> wifi.findViewById(R.id.ly_wifi_strength).isShown());
		AlertDialog before = alert();
		tap(wifi, R.id.im_wifi_control);
		tap(wifi, R.id.btnRight_titlelayout);
		waitFor("confirm", () -> alert() != before);
		// Cancelling the confirmation keeps the icon open, keeps the strength row visible and
		// leaves wifiStatus at 0. In these tests 0 means on and 1 means off.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(R.drawable.open, res(wifi.findViewById(R.id.im_wifi_control)));
		assertTrue(shown(wifi, R.id.ly_wifi_strength) && !wifi.isFinishing());
		assertEquals(0, router.get("wifiStatus"));
	}

	@Test
	public void wifiStrengthShowsAndTheChoiceIsSavedWith275AndSwitchingOffWith273() throws Exception {
		onRouterWifi();
		router.put("wifiStrength", 1);
		WifiControlActivity wifi = open(WifiControlActivity.class);
		waitFor("strength shown", () -> "标准 —— 适合2房使用".equals(text(wifi, R.id.wifi_imagebtn)));
		assertTrue(shown(wifi, R.id.ly_wifi_strength));
		tap(wifi, R.id.wifi_strengthr_high);
		tap(wifi, R.id.btnRight_titlelayout);
		savedAndClosed(wifi, wifi.getString(R.string.saved_successfully));
		assertEquals(0, router.get("wifiStrength"));
		// A second instance reads the state again, so the switch must show open before it is
		// turned off.
		WifiControlActivity off = open(WifiControlActivity.class);
		waitFor("switch on", () -> res(off.findViewById(R.id.im_wifi_control)) == R.drawable.open);
		switchOffAndSave(off);
		assertEquals(1, router.get("wifiStatus"));
	}

	@Test
	public void offTheRouterWifiTheSwitchGoesThroughTheCloudWith276() throws Exception {
		HomePageActicvity home = start(HomePageActicvity.class, login());
		assertEquals(2, ProtocolData.getInstance().routerData.linkStatus);
		waitFor("bound router chosen", () -> HttpStub.ROUTER_SN.equals(ProtocolData.getInstance().userData.devID));
		clickMenu(home, R.string.wifi_switch);
		WifiControlActivity wifi = start(WifiControlActivity.class, next(home, WifiControlActivity.class));
		assertEquals(R.drawable.open, res(wifi.findViewById(R.id.im_wifi_control)));
		assertFalse(shown(wifi, R.id.ly_wifi_strength));
		switchOffAndSave(wifi);
		assertEquals(1, router.get("wifiStatus"));
	}

	@Test
	public void guestWifiShowsTheRoutersSettingsAndSavesThemWith270() throws Exception {
		onRouterWifi();
		router.put("wifiSwitch", 1);
		router.put("openTime", 12);
		VisitorActivity visitor = open(VisitorActivity.class);
		waitFor("guest settings", () -> "guest1234".equals(text(visitor, R.id.visitor_password_input)));
		assertTrue(shown(visitor, R.id.visitor_control) && shown(visitor, R.id.visitor_pwgone));
		assertEquals(R.drawable.open, res(visitor.findViewById(R.id.visitor_wifi_control)));
		assertEquals(R.drawable.standardslecet, res(visitor.findViewById(R.id.visitor_time2)));
		assertEquals("CMCC_HOME-HR100_Guest", text(visitor, R.id.wifi_guest_name));
		// A five-character password is refused with a toast and no confirmation; the unchanged
		// alert identity proves no dialog opened.
		type(visitor, R.id.visitor_password_input, "short");
		AlertDialog before = alert();
		tap(visitor, R.id.btnRight_titlelayout);
		assertEquals("请正确输入密码位数！", toast());
		assertTrue(before == alert());
		type(visitor, R.id.visitor_password_input, "visit2024");
		tap(visitor, R.id.visitor_time3);
		tap(visitor, R.id.btnRight_titlelayout);
		confirm(before, visitor.getString(R.string.fast_contorl));
		savedAndClosed(visitor, "保存成功");
		assertEquals("visit2024", router.get("password"));
		assertEquals(-1, router.get("openTime"));
		assertEquals(1, router.get("wifiSwitch"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void deviceAccessShowsPeriodsRejectsOverlapAndSavesWith272() throws Exception {
		// Two seeded periods, 08:00–12:00 and 13:00–18:00, fill four pickers. Moving the second
		// start to 11:00 overlaps the first period, which ends at 12:00, and is refused. Moving it
		// to 14:00 saves.
		onRouterWifi();
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("accessControl", 1);
		a.put("netLimit", 1);
		a.put("netTime", "[{\"startTime\":\"08:00\",\"endTime\":\"12:00\"},{\"startTime\":\"13:00\",\"endTime\":\"18:00\"}]");
		((Map<String, Object>) router.get("access")).put(MAC, a);
		// The access entry is keyed by this MAC, so the screen must be told which device it
		// controls.
		ProtocolData.getInstance().runData.devMAC = MAC;
		OnlineControlActivity online = open(OnlineControlActivity.class);
		waitFor("periods", () -> "13:00".equals(text(online, R.id.sp_time_set3)));
		assertEquals("08:00-12:00-18:00", text(online, R.id.sp_time_set1) + "-" + text(online, R.id.sp_time_set2)
				+ "-" + text(online, R.id.sp_time_set4));
		assertTrue(shown(online, R.id.ly_time_control_set) && shown(online, R.id.ly_net_time_set2));
		assertEquals(R.drawable.standardslecet, res(online.findViewById(R.id.online_middle)));
		pickTime(online, R.id.sp_time_set3, 11);
		assertEquals("11:00", text(online, R.id.sp_time_set3));
		tap(online, R.id.btnRight_titlelayout);
		assertEquals("时间重叠，请重新输入时间", toast());
		pickTime(online, R.id.sp_time_set3, 14);
		// Switching from the middle to the low level changes the seeded netLimit 1 to the saved
		// value 2.
		tap(online, R.id.online_low);
		tap(online, R.id.btnRight_titlelayout);
		waitFor("saved", () -> "保存成功".equals(toast()));
		Map<String, Object> saved = (Map<String, Object>) ((Map<String, Object>) router.get("access")).get(MAC);
		assertEquals(2, saved.get("netLimit"));
		assertTrue(String.valueOf(saved.get("netTime")).contains("\"startTime\":\"14:00\""));
		tap(online, R.id.im_time_onoff); // time control off: the whole day, not the two periods
		tap(online, R.id.btnRight_titlelayout);
		waitFor("whole day saved", () -> ((Map<String, Object>) router.get("access")).get(MAC).toString().contains("24:00"));
		// After time control is turned off, the saved entry covers the day up to 24:00 and no
		// longer holds the 18:00 end.
		assertFalse(((Map<String, Object>) router.get("access")).get(MAC).toString().contains("18:00"));
	}

	@Test
	public void faultCheckListsTheRoutersReasonsAndSteps() throws Exception {
		onRouterWifi();
		router.put("wifiStatus", 1);
		router.put("devStatus", 1);
		FaultDetectActivity fault = start(FaultDetectActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("devsum", 3));
		ListView list = (ListView) fault.findViewById(R.id.reasonlist);
		waitFor("reasons", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1.", ((TextView) row.findViewById(R.id.number)).getText().toString());
		assertEquals("无线网络已关闭", ((TextView) row.findViewById(R.id.reason)).getText().toString());
		assertEquals("1.进入Wi-Fi设置|2.打开Wi-Fi开关", ((TextView) row.findViewById(R.id.resolution)).getText().toString());
		tap(fault, R.id.btnLeft_titlelayout);
		// After the back tap and reap(), the finished screen must no longer be registered with
		// observers().
		reap();
		assertFalse(observers().contains(fault));
	}

	@Test
	public void channelFromTheSideMenuShowsTheCurrentOneAndSetsTheChosenWith281() throws Exception {
		onRouterWifi();
		HomePageActicvity home = start(HomePageActicvity.class, new Intent());
		clickMenu(home, R.string.channel_settings);
		Intent intent = next(home, ChannelActivity.class);
		ChannelActivity channel = start(ChannelActivity.class, intent);
		waitFor("current channel", () -> "当前信道：6".equals(text(channel, R.id.tv_tips)));
		ListView list = (ListView) channel.findViewById(R.id.rv_channels);
		assertEquals(R.drawable.radio_foucs, res(list.getAdapter().getView(5, null, list).findViewById(R.id.iv_select)));
		assertEquals(R.drawable.radio, res(list.getAdapter().getView(10, null, list).findViewById(R.id.iv_select)));
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		tap(channel, R.id.btn_set);
		savedAndClosed(channel, channel.getString(R.string.saved_successfully));
		assertEquals("11", router.get("channel"));
		// Reusing the same intent shows that a new screen reads the saved channel.
		ChannelActivity again = start(ChannelActivity.class, intent);
		waitFor("new channel", () -> "当前信道：11".equals(text(again, R.id.tv_tips)));
	}

	@Test
	public void unsupportedCommandsShowTheNotSupportedTipWhoseOkClosesTheScreen() throws Exception {
		onRouterWifi();
		router.put("unsupported", "MSG_GET_CURRENT_ROUTER_CHANNEL_REQ MSG_GET_VISITOR_MANAGEMENT_REQ"
				+ " MSG_GET_WIFI_STRENGTH_REQ MSG_GET_TERMINAL_STATUS_REQ MSG_SET_NETWORK_REQ");
		router.put("adminPassword", "admin888");
		Class<?>[] screens = {ChannelActivity.class, VisitorActivity.class, WifiControlActivity.class,
				OnlineControlActivity.class, FastActivity.class};
		for (Class<?> c : screens) {
			AlertDialog before = alert();
			Activity a = open(c.asSubclass(Activity.class));
			if (a instanceof FastActivity) {
				submitStatic((FastActivity) a);
			}
			confirm(before, a.getString(R.string.unsupport_msg));
			assertTrue(c.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void settingFragmentRowsStartTheirScreensAndItsRouterListExpandsWith513() throws Exception {
		onRouterWifi();
		// Only the login's side effects are needed; its returned intent is ignored.
		login();
		FragmentActivity host = start(FragmentActivity.class, new Intent());
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, SettingFragment.newInstance(3)).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		idle();
		int[] rows = {R.id.btnSetting_myrouter, R.id.btnSetting_remove, R.id.btnSetting_fast, R.id.btnSetting_modify,
				R.id.btnSetting_version, R.id.btnSetting_manage, R.id.btnSetting_wifi, R.id.btnSetting_visitor};
		// Each row is paired by index with the screen it must start; the first two rows both open
		// RouterActivity.
		Class<?>[] screens = {RouterActivity.class, RouterActivity.class, FastActivity.class, ModifyPassActivity.class,
				VersionInfoActivity.class, FollowActivity.class, WifiControlActivity.class, VisitorActivity.class};
		for (int i = 0; i < rows.length; i++) {
			assertTrue(shown(host, rows[i]));
			tap(host, rows[i]);
			next(host, screens[i]);
		}
		ExpandableListView elv = (ExpandableListView) host.findViewById(R.id.elvSetting_router);
		// Clicking group 0 expands it once the router list arrives with a single child.
		elv.performItemClick(elv.getAdapter().getView(0, null, elv), 0, 0);
		waitFor("router list", () -> elv.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertTrue(elv.isGroupExpanded(0));
		assertEquals("家庭路由器", elv.getExpandableListAdapter().getChild(0, 0));
	}

	@Test
	public void subAccountsAreListedDeletedAndAdded() throws Exception {
		FollowActivity follow = start(FollowActivity.class, new Intent());
		ListView list = (ListView) follow.findViewById(R.id.lvFollow_account);
		assertEquals(6, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).findViewById(R.id.tvFollowitem_delete).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("你确认删除账号\n从账号2?", ((TextView) d.findViewById(R.id.tvFollowDialog_hint)).getText().toString());
		d.findViewById(R.id.tvFollowDialog_delete).performClick();
		assertEquals("删除成功!", toast());
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("从账号3", list.getAdapter().getItem(1));
		tap(follow, R.id.btnRight_titlelayout);
		Intent add = next(follow, AddAcountActivity.class);
		AddAcountActivity adder = start(AddAcountActivity.class, add);
		tap(adder, R.id.btnFindPwd_submit);
		assertEquals("请输入账号", toast());
		assertFalse(adder.isFinishing());
		type(adder, R.id.edtFindPwd_username, "家人");
		tap(adder, R.id.btnFindPwd_submit);
		assertTrue(adder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
		// The result is passed back to the list screen by hand, rather than relying on the launch
		// to deliver it.
		shadowOf(follow).receiveResult(add, Activity.RESULT_OK, shadowOf(adder).getResultIntent());
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("家人", list.getAdapter().getItem(5));
	}
}
