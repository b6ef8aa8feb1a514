/*
 * Robolectric tests that drive the account flows through real activities by typing into and
 * tapping their views. The flows covered are welcome routing, automatic and manual login, sign-up,
 * password reset and change, logout, problem feedback and the version screen. Helpers come from
 * JobTests through a static import, and HttpStub supplies the server side: registered users, sent
 * SMS codes and recorded feedback. A started screen is seen only by taking the next
 * started-activity intent from the application shadow. Each test that expects a new screen
 * therefore waits for it with waitStart or next before going on.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.residemenu.ResideMenuItem;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.util.SecurityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Eleven digits beginning with 13, the form NumMatchUtil accepts.
	 */
	static final String PHONE = "13800138000";
	/**
	 * Eight non-space characters, above the six-character minimum that loginChecksInput shows the
	 * login screen enforcing.
	 */
	static final String PW = "secret12";
	private Application app;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		reset();
		app = RuntimeEnvironment.getApplication();
		sp = AndRouterApplication.appInstance.getAppSharedPreferences();
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	/** Waits until the condition holds, destroying finished screens meanwhile, as the system would. */
	private static void await(String what, BooleanSupplier done) {
		waitFor(what, () -> {
			reap();
			return done.getAsBoolean();
		});
	}

	/**
	 * Runs one poll whose condition only reaps and never reports done; repeated calls let queued
	 * work run without waiting for anything in particular.
	 */
	private static void pause() {
		poll(0, null, () -> {
			reap();
			return false;
		});
	}

	/** Waits for the next started activity, checks its class and creates it. */
	private <T extends Activity> T next(Class<T> cls) {
		return start(cls, waitStart(cls));
	}

	/** Waits until an activity of the class is started and returns its intent. */
	private Intent waitStart(Class<?> cls) {
		// A one-element array lets the lambda hand back the intent it took, since a lambda may
		// capture only effectively final locals.
		final Intent[] i = new Intent[1];
		await("start of " + cls.getSimpleName(), () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		// getNextStartedActivity removes the intent from the queue, so the class is checked on the
		// intent the wait consumed.
		assertEquals(cls.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	private static void waitToast(String text) {
		await("toast " + text, () -> text.equals(toast()));
	}

	/** Opens the side menu with the title button and taps the item. */
	private ResideMenuItem menu(Activity home, int title) {
		tap(home, R.id.btnLeft_titlelayout);
		idle();
		ResideMenuItem it = (ResideMenuItem) menuItem(home, title);
		// performClick returns true only when a click listener ran, so this also fails if the item
		// has no listener.
		assertTrue(it.performClick());
		idle();
		return it;
	}

	private void savedLogin(String account, String pw) {
		// Writes the preference keys that the automatic-login tests rely on: no introduction,
		// already logged in, and the account. The password is stored in encriptLocal form, which
		// decriptLocal reads back in the login tests.
		sp.edit().putBoolean("isFirstLunch", false).putBoolean("is_had_login", true)
				.putString("login_account", account).putString("login_pwd", SecurityUtils.encriptLocal(pw)).commit();
	}

	/** Logs in with the login screen on the router's Wi-Fi and opens the home page it starts. */
	private HomePageActicvity loginToHome() {
		return loginToHome(PW);
	}

	private HomePageActicvity loginToHome(String password) {
		// The user must be registered in HttpStub before the login request is made.
		HttpStub.addUser(PHONE, password);
		onWifi();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.edtLogin_UserName, PHONE);
		type(login, R.id.edtLogin_Password, password);
		tap(login, R.id.btnLogin_Login);
		return next(HomePageActicvity.class);
	}

	// ---- 1. first launch and routing ----

	@Test
	public void firstLaunchShowsIntroductionThenOpensHomeOnRouterWifi() {
		// With no saved preferences, the welcome screen shows a three-page introduction, and only
		// the page with a click listener leaves it.
		onWifi();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeActivity welcome = start(WelcomeActivity.class, launch);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_introduce);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		idle();
		// On the third page, the third indicator dot must be selected and the first unselected.
		assertEquals(R.drawable.point_selected, shadowOf(((ImageView) welcome.findViewById(R.id.point3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.point_unselected, shadowOf(((ImageView) welcome.findViewById(R.id.point1)).getDrawable()).getCreatedFromResId());
		View last = null;
		// The clickable page is found by scanning the pager's children for a click listener
		// instead of relying on child order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				last = pager.getChildAt(i);
			}
		}
		assertNotNull(last);
		last.performClick();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome).getVisibility());
		waitStart(HomePageActicvity.class);
		// linkStatus 1 and HttpStub's router serial show the router's Wi-Fi was recognised before
		// routing to the home page; isFirstLunch is cleared so the introduction is not shown
		// again.
		assertEquals(1, ProtocolData.getInstance().routerData.linkStatus);
		assertEquals(HttpStub.ROUTER_SN, NetContent.controlRouterSn);
		assertTrue(welcome.isFinishing());
		assertFalse(sp.getBoolean("isFirstLunch", true));
	}

	@Test
	public void offRouterWifiLaterLaunchSkipsIntroductionAndOpensLogin() {
		// Without the introduction, the welcome screen routes only after a delay, so two seconds
		// of main-looper time are idled before expecting the login screen.
		sp.edit().putBoolean("isFirstLunch", false).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeActivity welcome = start(WelcomeActivity.class, launch);
		assertEquals(View.GONE, welcome.findViewById(R.id.introduce).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome).getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitStart(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		// Second launch: Wi-Fi is on, but the DHCP gateway is set to another address, so the
		// router is not recognised and linkStatus becomes 2.
		StubEnv.onWifi();
		DhcpInfo other = new DhcpInfo();
		other.gateway = 0x0200007f;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(other);
		start(WelcomeActivity.class, launch);
		waitStart(LoginActivity.class);
		assertEquals(2, ProtocolData.getInstance().routerData.linkStatus);
	}

	@Test
	public void loginTappedWithinTheDelayOpensOneLoginScreen() {
		// Tapping login before the delayed routing fires must not let that routing start a second
		// screen, so nothing more is started after two further seconds.
		sp.edit().putBoolean("isFirstLunch", false).commit();
		WelcomeActivity welcome = start(WelcomeActivity.class, new Intent(app, WelcomeActivity.class));
		tap(welcome, R.id.btnWelcome_login);
		waitStart(LoginActivity.class);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	// ---- 2. automatic login ----

	@Test
	public void savedLoginLogsInAutomaticallyAndOpensHome() {
		// With a saved account and password, launch logs in with no input and marks the user as
		// logged in; U10001 is the user ID expected from HttpStub.
		HttpStub.addUser(PHONE, PW);
		savedLogin(PHONE, PW);
		onWifi();
		start(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitStart(HomePageActicvity.class);
		assertEquals("U10001", ProtocolData.getInstance().userData.userID);
		assertTrue(sp.getBoolean("is_had_login", false));
	}

	// ---- 3. login ----

	@Test
	public void loginChecksInput() {
		// Each check shows its toast straight after the tap, in order: empty account, empty
		// password, then a length under six. No screen is started by any of them.
		onWifi();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.edtLogin_UserName, "");
		tap(login, R.id.btnLogin_Login);
		assertEquals("账号不能为空", toast());
		type(login, R.id.edtLogin_UserName, PHONE);
		tap(login, R.id.btnLogin_Login);
		assertEquals("密码不能为空", toast());
		type(login, R.id.edtLogin_Password, "12345");
		tap(login, R.id.btnLogin_Login);
		assertEquals("密码长度至少为6位！", toast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loginWithGoodAccountOpensHome() {
		// A successful login saves the account as plain text and the password in a form
		// decriptLocal turns back into PW.
		HomePageActicvity home = loginToHome();
		assertNotNull(home);
		assertEquals("U10001", ProtocolData.getInstance().userData.userID);
		assertEquals(PHONE, sp.getString("login_account", ""));
		assertEquals(PW, SecurityUtils.decriptLocal(sp.getString("login_pwd", "")));
	}

	// The stand-in keeps the standard 32-digit MD5 and sends padded base64 nonces.
	@Test
	public void passwordWhoseDigestStartsWithZeroLogsIn() {
		// Reaching the home page is the whole check, since next fails if that screen is not
		// started.
		loginToHome("secret08");
	}

	@Test
	public void wrongPasswordShowsErrorAndGoesBackToLogin() {
		// A rejected password shows the error191 string, finishes this login screen and starts a
		// fresh one, and is_had_login stays unset.
		HttpStub.addUser(PHONE, PW);
		onWifi();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.edtLogin_UserName, PHONE);
		type(login, R.id.edtLogin_Password, "wrong123");
		tap(login, R.id.btnLogin_Login);
		waitToast(app.getString(R.string.error191));
		assertTrue(login.isFinishing());
		next(LoginActivity.class);
		assertFalse(sp.getBoolean("is_had_login", false));
	}

	// ---- 4. sign-up ----

	@Test
	public void signUpWithSentCodeLogsInAndOpensHome() {
		// An invalid number is rejected locally. A valid one sends an SMS code and disables the
		// button for a countdown that reads 89 after one second.
		onWifi();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		tap(login, R.id.btnLogin_Register);
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.edtRegister_PhoneNum, "12345");
		tap(reg, R.id.btnRegister_GetAuthcode);
		assertEquals("请输入合法的手机号码", toast());
		type(reg, R.id.edtRegister_PhoneNum, PHONE);
		tap(reg, R.id.btnRegister_GetAuthcode);
		waitToast("验证码发送成功！");
		TextView get = (TextView) reg.findViewById(R.id.btnRegister_GetAuthcode);
		assertFalse(get.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("倒计时：89", get.getText().toString());
		String code = HttpStub.lastSmsCode(PHONE);
		// Choosing a code certain to differ from the sent one checks that the server's error2000
		// is shown before the correct code is entered.
		type(reg, R.id.edtRegister_Authcode, code.equals("000000") ? "111111" : "000000");
		type(reg, R.id.edtRegister_PassWord, PW);
		tap(reg, R.id.btnRegister_Register);
		waitToast(app.getString(R.string.error2000));
		type(reg, R.id.edtRegister_Authcode, code);
		tap(reg, R.id.btnRegister_Register);
		waitStart(HomePageActicvity.class);
		// Both the registration and the login screens are closed once the home page starts.
		assertTrue(reg.isFinishing());
		assertTrue(login.isFinishing());
		assertTrue(sp.getBoolean("is_had_login", false));
	}

	// ---- 5. forgotten password ----

	@Test
	public void forgottenPasswordResetsAndLogsInWithNewOne() {
		// Mismatched new passwords are rejected locally and reveal the repeat-password hint.
		// Matching ones reset the password and log in with it. The new password becomes the stored
		// one.
		HttpStub.addUser(PHONE, "oldpass1");
		onWifi();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		tap(login, R.id.tvLogin_ForgetPassword);
		ForgetPassActivity fp = next(ForgetPassActivity.class);
		type(fp, R.id.edtFindPwd_phonenum, PHONE);
		tap(fp, R.id.btnFindPass_GetAuthcode);
		waitToast("验证码发送成功！");
		type(fp, R.id.edtFindPwd_authcode, HttpStub.lastSmsCode(PHONE));
		type(fp, R.id.edtFindPwd_username, "newpass1");
		type(fp, R.id.edtFindPwdAgain_username, "newpass2");
		tap(fp, R.id.btnFindPwd_submit);
		assertEquals("请正确输入您的信息！", toast());
		assertEquals(View.VISIBLE, fp.findViewById(R.id.passWordAgain_verification).getVisibility());
		type(fp, R.id.edtFindPwdAgain_username, "newpass1");
		tap(fp, R.id.btnFindPwd_submit);
		waitStart(HomePageActicvity.class);
		assertTrue(login.isFinishing());
		assertEquals("U10001", ProtocolData.getInstance().userData.userID);
		assertEquals("newpass1", SecurityUtils.decriptLocal(sp.getString("login_pwd", "")));
	}

	// ---- 6. change password ----

	@Test
	public void changePasswordFromMenu() throws Exception {
		// A wrong old password reveals its hint and sends nothing. The right one saves the new
		// password, closes the screen, and after reap drops it from observers().
		HomePageActicvity home = loginToHome();
		menu(home, R.string.setting_modify);
		ModifyPassActivity mp = next(ModifyPassActivity.class);
		type(mp, R.id.edtModifyPwd_old_password, "nothis12");
		type(mp, R.id.edtModifyPwd_new_password, "newpass1");
		tap(mp, R.id.btn);
		assertEquals(View.VISIBLE, mp.findViewById(R.id.oldpassWord_verification).getVisibility());
		type(mp, R.id.edtModifyPwd_old_password, PW);
		tap(mp, R.id.btn);
		waitToast("密码修改成功！");
		assertTrue(mp.isFinishing());
		reap();
		assertFalse(observers().contains(mp));
		assertEquals("newpass1", SecurityUtils.decriptLocal(sp.getString("login_pwd", "")));
		// After logout, a menu login with the old password fails with error191 and restarts the
		// login screen; only the new password reaches the home page.
		menu(home, R.string.setting_logout);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		menu(home, R.string.setting_login);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.edtLogin_Password, PW);
		tap(login, R.id.btnLogin_Login);
		waitToast(app.getString(R.string.error191));
		LoginActivity again = next(LoginActivity.class);
		type(again, R.id.edtLogin_UserName, PHONE);
		type(again, R.id.edtLogin_Password, "newpass1");
		tap(again, R.id.btnLogin_Login);
		waitStart(HomePageActicvity.class);
	}

	// ---- 7. logout ----

	@Test
	public void logoutFromMenuShowsLoginAgain() {
		// Confirming the logout dialog clears is_had_login and the user ID, and the menu swaps its
		// logout item for the login item.
		HomePageActicvity home = loginToHome();
		ResideMenuItem logout = menu(home, R.string.setting_logout);
		AlertDialog dialog = dialog();
		assertEquals("您确定要注销吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(sp.getBoolean("is_had_login", true));
		assertEquals("", ProtocolData.getInstance().userData.userID);
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals(View.VISIBLE, menuItem(home, R.string.setting_login).getVisibility());
	}

	// ---- 8. problem feedback ----

	@Test
	public void problemFeedbackIsSentWhenLoggedIn() {
		// Empty feedback is rejected locally. Filled feedback reaches HttpStub exactly once,
		// carrying the text and the logged-in user's ID.
		HomePageActicvity home = loginToHome();
		menu(home, R.string.setting_problem);
		ProblemActivity pa = next(ProblemActivity.class);
		tap(pa, R.id.btn);
		assertEquals("请填写您的问题！", toast());
		type(pa, R.id.problem_content, "网速很慢");
		tap(pa, R.id.btn);
		waitToast("问题反馈成功！");
		assertTrue(pa.isFinishing());
		assertEquals(1, HttpStub.problemReports().size());
		assertEquals("网速很慢", HttpStub.problemReports().get(0).get("problemDescription"));
		assertEquals("U10001", HttpStub.problemReports().get(0).get("userID"));
	}

	// ---- 9. version ----

	@Test
	public void versionScreenShowsManifestVersionName() throws Exception {
		// The manifest versionName is asserted to be 1.0, and the screen must show that same
		// string.
		HomePageActicvity home = loginToHome();
		menu(home, R.string.setting_version);
		VersionInfoActivity v = next(VersionInfoActivity.class);
		String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0", name);
		assertEquals(name, ((TextView) v.findViewById(R.id.ver_version)).getText().toString());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void failedLoginWithSavedPasswordStopsOnLoginScreen() {
		// The saved password differs from the one HttpStub holds, so the automatic login on the
		// login screen fails, clears is_had_login and restarts login. The restarted screen must
		// then stay put: after fifty pause rounds there is no new toast, no started screen, and it
		// is not finishing.
		HttpStub.addUser(PHONE, PW);
		savedLogin(PHONE, "changed1");
		onWifi();
		start(LoginActivity.class, new Intent(app, LoginActivity.class));
		waitToast(app.getString(R.string.error191));
		assertFalse(sp.getBoolean("is_had_login", true));
		LoginActivity again = next(LoginActivity.class);
		// Toasts are cleared so that toast() returning null proves no further error was shown.
		ShadowToast.reset();
		for (int i = 0; i < 50; i++) {
			pause();
		}
		assertEquals(null, toast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}

	@Test
	public void savedUserNameLogsInOffWifi() {
		// A saved account that is not a phone number logs in as a user name with no Wi-Fi set up:
		// userName is set, phone is empty and linkStatus is 2.
		HttpStub.addUser(PHONE, PW);
		savedLogin("H" + PHONE, PW);
		start(WelcomeActivity.class, new Intent(app, WelcomeActivity.class));
		waitStart(HomePageActicvity.class);
		assertEquals("H" + PHONE, ProtocolData.getInstance().userData.userName);
		assertEquals("", ProtocolData.getInstance().userData.phone);
		assertEquals(2, ProtocolData.getInstance().routerData.linkStatus);
	}

	@Test
	public void loginFromProblemScreenReturnsToIt() {
		// Sending feedback while logged out offers a login dialog. After the login, the login
		// screen closes without starting another, and the problem screen that stayed open can now
		// send.
		HttpStub.addUser(PHONE, PW);
		onWifi();
		ProblemActivity pa = start(ProblemActivity.class, new Intent(app, ProblemActivity.class));
		type(pa, R.id.problem_content, "网速很慢");
		tap(pa, R.id.btn);
		AlertDialog dialog = dialog();
		assertEquals("你未登录，是否现在登录？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.edtLogin_UserName, PHONE);
		type(login, R.id.edtLogin_Password, PW);
		tap(login, R.id.btnLogin_Login);
		await("login closes", login::isFinishing);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		tap(pa, R.id.btn);
		waitToast("问题反馈成功！");
		assertEquals(1, HttpStub.problemReports().size());
	}

	/**
	 * Resource ID the view's background was created from; it tells the send and get states of the
	 * code button apart.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void resetCodeButtonCountsDownAndAnUnknownPhoneShowsItsError() {
		onWifi();
		ForgetPassActivity fp = start(ForgetPassActivity.class, new Intent(app, ForgetPassActivity.class));
		View get = fp.findViewById(R.id.btnFindPass_GetAuthcode);
		type(fp, R.id.edtFindPwd_phonenum, "1380013");
		tap(fp, R.id.btnFindPass_GetAuthcode);
		assertEquals(View.VISIBLE, fp.findViewById(R.id.phonenumber_verification).getVisibility());
		assertTrue(get.isEnabled());
		type(fp, R.id.edtFindPwd_phonenum, "13900139000");
		tap(fp, R.id.btnFindPass_GetAuthcode);
		assertFalse(get.isEnabled());
		assertEquals(R.drawable.send_validation, background(get));
		waitToast("验证码发送成功！");
		type(fp, R.id.edtFindPwd_authcode, HttpStub.lastSmsCode("13900139000"));
		type(fp, R.id.edtFindPwd_username, "newpass1");
		type(fp, R.id.edtFindPwdAgain_username, "newpass1");
		tap(fp, R.id.btnFindPwd_submit);
		waitToast(app.getString(R.string.error1004));
		// Ninety seconds of looper time run out the countdown, which must restore the enabled
		// button, its get-code text and its get background.
		ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
		assertTrue(get.isEnabled());
		assertEquals("获取验证码", ((TextView) get).getText().toString());
		assertEquals(R.drawable.get_validation, background(get));
	}
}
