/*
 * Robolectric tests that drive the app's catalogue, device quick-link, app update and APK download
 * flows from end to end against HttpStub. Each test clicks views and presses dialog buttons, then
 * checks the intents, dialogs, toasts and files on disk that result. setUp calls the shared reset,
 * then sets Wi-Fi, mounted storage and user type 1; tearDown calls cleanUp. Many tests first edit
 * the HttpStub.router() maps to shape the router's replies. The private helpers build on one
 * another: home starts HomePageActicvity, catalogue opens its app tab and waits for the list, and
 * details and quickLink start from catalogue. Rows are found by the text they show, through
 * withText and inRow, not by position.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.connection.NwConnect;
import com.chinamobile.iot.smarthome.fragment.AppFragment;
import com.chinamobile.iot.smarthome.model.AppInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.task.DevApkDownLoadTask;
import com.chinamobile.iot.smarthome.view.MoveLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * The Robolectric application, set in setUp. Its shadow records activities started through the
	 * application context, and it owns the package manager that install registers packages with.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		reset();
		StubEnv.onWifi();
		// External storage is reported as mounted because several tests write APKs under
		// CommonData.FILEPATH or the external storage directory and then read the bytes back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		ProtocolData.getInstance().userData.type = 1; // as the launcher screen sets it
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	// Job 1: the catalogue tab (21), installed apps under "my devices", the cached list on the next start.
	@Test
	public void catalogueListsKindsWithIconsAndStartsInstalledApps() throws Exception {
		install("com.example.homecam", "com.example.homecam.MainActivity");
		HomePageActicvity home = catalogue();
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.device_kind_list);
		// The stubbed catalogue must give three kind groups. The group text is then found by
		// walking the list's views, so the order of the groups is not asserted.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertNotNull(withText(list, "健康设备"));
		final ImageView icon = (ImageView) inRow(list, "摄像头", R.id.kind_icon);
		// The icon is filled in after the row is shown, so the condition handed to until is that
		// the camera kind row's ImageView has a drawable.
		until(() -> icon.getDrawable() != null);
		// Because install registered the home-camera package at the start, its app shows up under
		// my devices as the only grid entry, and that app's row hides its download button.
		assertEquals(View.VISIBLE, home.findViewById(R.id.my_device).getVisibility());
		GridView grid = (GridView) home.findViewById(R.id.device_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("家庭看护", ((ApplicationInfo) grid.getAdapter().getItem(0)).applicationName);
		assertEquals(View.GONE, inRow(list, "家庭看护", R.id.download_app).getVisibility());
		// A grid click must start the launch activity that install registered; the application
		// shadow records it, so it is read from app and not from home.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(new ComponentName("com.example.homecam", "com.example.homecam.MainActivity"),
				shadowOf(app).getNextStartedActivity().getComponent());

		// The first load must have saved a non-empty last_app_list preference. The test then
		// clears the in-memory groups and removes the active network, so the row on the fresh
		// screen has to come from that saved list.
		assertFalse(app.getSharedPreferences("info_pref", 0).getString("last_app_list", "").isEmpty());
		ProtocolData.getInstance().userData.appGroups.clear();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final View cached = start(HomePageActicvity.class, null).findViewById(R.id.device_kind_list);
		until(() -> withText(cached, "体重管理") != null);
	}

	// Job 2: a row's download opens its URL.
	@Test
	public void downloadOpensTheAppUrl() throws Exception {
		HomePageActicvity home = catalogue();
		inRow(home.findViewById(R.id.device_kind_list), "体重管理", R.id.download_app).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download button must start ACTION_VIEW with the APK's URL on the stubbed cloud:
		// HttpStub.CLOUD plus /store/apks/scale.apk for the 体重管理 row.
		assertEquals(HttpStub.CLOUD + "/store/apks/scale.apk", view.getDataString());
	}

	// Job 3: the details page (277): buttons as the cloud says, the description page, buttons open their URLs.
	@Test
	public void detailsPageShowsButtonsAndLoadsDescription() throws Exception {
		// details walks through catalogue, taps the app's details entry and waits until the
		// WebView has loaded the applicationDesURL extra, so this test begins on a description
		// page that is already loaded.
		Activity act = details("家庭看护");
		TextView download = (TextView) act.findViewById(R.id.webBtnDownload);
		TextView buy = (TextView) act.findViewById(R.id.webBtnPurchase);
		assertEquals("下载", download.getText().toString());
		assertEquals(View.VISIBLE, download.getVisibility());
		assertEquals(View.VISIBLE, buy.getVisibility());
		// Each click is read back as the next activity the details screen started. The download
		// and purchase URLs differ only in their path.
		download.performClick();
		assertEquals(HttpStub.CLOUD + "/store/apks/homecam.apk", shadowOf(act).getNextStartedActivity().getDataString());
		buy.performClick();
		assertEquals(HttpStub.CLOUD + "/store/pages/homecam-buy.html", shadowOf(act).getNextStartedActivity().getDataString());
	}

	// Job 4: the kind row's details button opens the kind's description.
	@Test
	public void kindDetailsButtonOpensKindDescription() throws Exception {
		HomePageActicvity home = catalogue();
		inRow(home.findViewById(R.id.device_kind_list), "摄像头", R.id.kind_detail_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AppKindDescriptionActivity.class.getName(), intent.getComponent().getClassName());
		// The kind row passes its class id as the string extra classID, which is 01 for the camera
		// kind. The screen it opens must show the app_kind_desce01 text.
		assertEquals("01", intent.getStringExtra("classID"));
		// Robolectric only records the launch and does not run the target, so the captured intent
		// is started by hand.
		Activity kind = start(AppKindDescriptionActivity.class, intent);
		assertEquals("视频监控", text(kind, R.id.tvTitle_titlelayout));
		assertEquals("视频监控", text(kind, R.id.app_title));
		assertEquals(app.getString(R.string.app_kind_desce01), text(kind, R.id.desc_txt));
		assertNotNull(((ImageView) kind.findViewById(R.id.app_icon)).getDrawable());
	}

	// Job 5: quick link: 263, 265, "接入" (266), 22, the APK download with progress and the installer.
	@Test
	public void quickLinkAddsDeviceAndInstallsItsApp() throws Exception {
		// quickLink opens the catalogue, taps the title bar's right button to search and confirms
		// the one device found. When it returns, the latest dialog is the download progress
		// dialog.
		quickLink();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载接入设备app，请耐心等待！", shadowOf(progress).getMessage().toString());
		// nextAppActivity waits until the application records a started activity, here the
		// installer. The toast, progress and device checks after it rely on the download being
		// done by then.
		Intent install = nextAppActivity();
		assertTrue(ShadowToast.showedToast("智能插座添加成功!"));
		// A progress of 100 on a dismissed dialog shows that the download finished. The router's
		// devices list must now hold the linked socket's MAC.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(devices().contains("AC:CF:23:00:00:02"));
		assertEquals(InstallApkActivity.class.getName(), install.getComponent().getClassName());
		// The APK is saved under devApp in CommonData.FILEPATH, and the installer gets that same
		// path in its filePath extra.
		File apk = new File(CommonData.FILEPATH + "devApp/socket.apk");
		assertEquals(apk.getPath(), install.getStringExtra("filePath"));
		assertTrue(apk.isFile());
		assertInstaller(start(InstallApkActivity.class, install), apk);
	}

	// Job 5: a search that finds nothing ends after the 120 s countdown.
	@Test
	public void quickLinkWithoutDevicesEndsWithNothingFound() throws Exception {
		((List<?>) HttpStub.router().get("wps")).clear();
		// With the router's wps list emptied, the search finds nothing and its dialog counts down
		// from 120 seconds.
		HomePageActicvity home = catalogue();
		home.findViewById(R.id.btnRight_titlelayout).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		assertEquals("正在搜索设备，剩余120秒...", shadowOf((ProgressDialog) search).getMessage().toString());
		// Each pass moves the main looper on one simulated second, for at most 130 passes to cover
		// the 120 s countdown with room to spare. The 5 ms sleep gives background threads time to
		// post. The loop stops as soon as the nothing-found toast appears.
		for (int i = 0; i < 130 && !ShadowToast.showedToast("未搜索到设备!"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(5);
		}
		assertTrue(ShadowToast.showedToast("未搜索到设备!"));
		assertFalse(search.isShowing());
		// The search dialog must still be the latest dialog, which shows that no device-list
		// dialog opened before it closed.
		assertEquals(search, ShadowDialog.getLatestDialog());
	}

	// Rules after 266: no link for the device's kind, or its app is already installed.
	@Test
	public void quickLinkReportsMissingLinkAndAlreadyInstalledApp() throws Exception {
		// The first wps entry is swapped for a copy with a different devID and MAC, so the device
		// that gets confirmed is the no-link case.
		List<Map<String, Object>> wps = wps();
		Map<String, Object> socket = wps.get(0);
		Map<String, Object> unknown = new java.util.HashMap<String, Object>(socket);
		unknown.put("devID", "86000009000100000000000000000009");
		unknown.put("mac", "AC:CF:23:00:00:09");
		wps.set(0, unknown);
		HomePageActicvity home = quickLink();
		until(() -> ShadowToast.showedToast("获取下载链接失败!"));
		// After the failed link the shared DevApkDownLoadTask queue must be empty; the next two
		// calls queue fresh ids on top of it.
		assertTrue(DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.isEmpty());
		appFragment(home).downloadApp((String) unknown.get("devID")); // two queued: the first link fails
		appFragment(home).downloadApp((String) socket.get("devID"));
		// The second id, the socket, still downloads and reaches the installer even though the
		// first link failed.
		assertEquals(new File(CommonData.FILEPATH + "devApp/socket.apk").getPath(), nextAppActivity().getStringExtra("filePath"));

		// With the socket package installed and the original wps entry back in place, a second
		// quick link must show the already-installed toast, queue nothing and start no activity.
		install("com.example.socket", "com.example.socket.MainActivity");
		wps.set(0, socket);
		home.findViewById(R.id.btnRight_titlelayout).performClick();
		addFirstDevice();
		until(() -> ShadowToast.showedToast("智能插座应用app已下载安装!"));
		assertTrue(DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Job 6: an update after login: OK downloads with progress, "install" hands the APK to the installer.
	@Test
	public void updateAfterLoginDownloadsAndInstalls() throws Exception {
		// The stub offers version 2.0 as an optional update, and LoginActivity starts with
		// request_update_info set. titled waits for the update dialog by its title.
		HttpStub.setLatestAppVersion("2.0", false);
		Activity login = start(LoginActivity.class, new Intent().putExtra("request_update_info", true));
		AlertDialog ask = titled(app.getString(R.string.update_msg));
		assertTrue(shadowOf(ask).getMessage().toString().contains("新版本2.0"));
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// After OK the download runs. The condition waits for the install question by its message,
		// not for the progress dialog.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "您确定要安装最新版本吗？".equals(
				String.valueOf(shadowOf(dialog()).getMessage())));
		AlertDialog installAsk = dialog();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The progress dialog is the second-to-last shown dialog, because the install question
		// opened after it.
		ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 2);
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		press(installAsk, DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(InstallApkActivity.class.getName(), install.getComponent().getClassName());
		// Confirming the install must start InstallApkActivity and finish the login screen. The
		// downloaded file is the application's newFile and must hold the stub's body for
		// /update/smarthome-2.0.apk.
		assertTrue(login.isFinishing());
		File apk = AndRouterApplication.appInstance.newFile;
		assertEquals("stand-in package /update/smarthome-2.0.apk\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		assertInstaller(start(InstallApkActivity.class, install), apk);
	}

	// Job 6: an update sent without a length is saved whole.
	@Test
	public void updateWithoutALengthIsSavedWhole() throws Exception {
		HttpStub.setLatestAppVersion("2.0", false);
		// apkChunked makes the stub send the APK without a content length; the saved file must
		// still hold the full body.
		HttpStub.router().put("apkChunked", true);
		start(LoginActivity.class, new Intent().putExtra("request_update_info", true));
		press(titled(app.getString(R.string.update_msg)), DialogInterface.BUTTON_POSITIVE);
		until(() -> "您确定要安装最新版本吗？".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertEquals("stand-in package /update/smarthome-2.0.apk\n",
				new String(Files.readAllBytes(AndRouterApplication.appInstance.newFile.toPath()), StandardCharsets.UTF_8));
	}

	// Job 6: a forced update on the home page that the user declines closes the screen.
	@Test
	public void declinedForcedUpdateClosesHomePage() throws Exception {
		// A forced update offers exit as its negative button, and pressing that must finish the
		// home page.
		HttpStub.setLatestAppVersion("2.0", true);
		HomePageActicvity home = home();
		AlertDialog ask = titled(app.getString(R.string.update_force_msg));
		assertEquals(app.getString(R.string.exit), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());
	}

	// Job 7: MoveLayout's details tap and its APK download with progress.
	@Test
	public void moveLayoutOpensDetailsAndDownloadsWithProgress() throws Exception {
		// A plain Activity hosts the MoveLayout so the view can be tested on its own, fed an empty
		// AppInfo.
		Activity host = start(Activity.class, null);
		MoveLayout move = new MoveLayout(host);
		move.setAppInfo(new AppInfo());
		move.findViewById(R.id.tvVp1_details).performClick();
		assertEquals(AppDetailsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		move.findViewById(R.id.tvVp1_download).performClick();
		final TextView size = (TextView) move.findViewById(R.id.tvVp2_appsize);
		// The download writes its progress as a percentage into the size text, so 100% marks the
		// end. The file lands at innervationjob/apk/job.apk under external storage.
		until(() -> "100%".equals(size.getText().toString()));
		File apk = new File(Environment.getExternalStorageDirectory(), "innervationjob/apk/job.apk");
		assertEquals("stand-in package /apks/42-job.apk\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	// Job 7: NwConnect's asynchronous GET and multipart POST hand the reply to the callback; a POST that cannot be built calls back with null.
	@Test
	public void nwConnectGetAndMultipartPostReachTheCallback() throws Exception {
		// One-element arrays let the callbacks set a value that the waiting condition reads.
		final String[] reply = new String[1];
		new NwConnect().asyncConnect(HttpStub.CLOUD + "/store/pages/homecam.html",
				Collections.singletonMap("lang", "zh"), null, NwConnect.HttpMethod.GET, r -> reply[0] = r);
		until(() -> reply[0] != null);
		assertTrue(reply[0].contains("应用介绍"));
		File f = new File(app.getCacheDir(), "nwconnect.txt");
		Files.write(f.toPath(), "家庭数据".getBytes(StandardCharsets.UTF_8));
		reply[0] = null;
		// This call passes no parameters but a file map, and the stub stores the upload under the
		// same name in HttpStub.PHOTO_DIR. The test deletes that file afterwards, and the delete
		// must succeed.
		new NwConnect().asyncConnect(HttpStub.CLOUD + "/upload/nw", null,
				Collections.singletonMap("file", f.getPath()), NwConnect.HttpMethod.POST, r -> reply[0] = r);
		until(() -> reply[0] != null);
		assertEquals("{\"errorCode\":0}", reply[0]);
		File saved = new File(HttpStub.PHOTO_DIR, "nwconnect.txt");
		assertEquals("家庭数据", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertTrue(saved.delete());
		final boolean[] called = new boolean[1];
		// The parameter map holds a null value. called is set only when the reply handed to the
		// callback is null.
		new NwConnect().asyncConnect(HttpStub.CLOUD + "/upload/nw", Collections.singletonMap("name", (String) null), null,
				NwConnect.HttpMethod.POST, r -> called[0] = r == null);
		until(() -> called[0]);
	}

	// Rules of the details page: an installed app hides download; an app not for sale hides purchase.
	@Test
	public void detailsHideDownloadWhenInstalledAndPurchaseWhenNotForSale() throws Exception {
		// The socket is installed, and its catalogue entry is the not-for-sale case, so both
		// buttons on its details page must be gone.
		install("com.example.socket", "com.example.socket.MainActivity");
		Activity web = details("智能插座");
		assertEquals(View.GONE, web.findViewById(R.id.webBtnDownload).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.webBtnPurchase).getVisibility());
	}

	// ---- helpers ----

	/** The home page on the router's Wi-Fi, as the launcher leaves it after reply 257. */
	private HomePageActicvity home() {
		ProtocolData.getInstance().routerData.linkStatus = 1;
		onWifi();
		return start(HomePageActicvity.class, null);
	}

	private HomePageActicvity catalogue() throws Exception {
		HomePageActicvity home = home();
		// Tapping the app tab loads the catalogue. The 体重管理 row is the sign that the list has
		// filled.
		home.findViewById(R.id.btnHomepage_App).performClick();
		final View list = home.findViewById(R.id.device_kind_list);
		until(() -> withText(list, "体重管理") != null);
		return home;
	}

	private WebViewActivity details(String appName) throws Exception {
		HomePageActicvity home = catalogue();
		inRow(home.findViewById(R.id.device_kind_list), appName, R.id.app_details).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		final WebViewActivity web = start(WebViewActivity.class, intent);
		final WebView page = (WebView) web.findViewById(R.id.webView);
		until(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals(intent.getStringExtra("applicationDesURL"), shadowOf(page).getLastLoadedUrl());
		return web;
	}

	private HomePageActicvity quickLink() throws Exception {
		HomePageActicvity home = catalogue();
		home.findViewById(R.id.btnRight_titlelayout).performClick();
		// Only the start of the message is checked, because the rest carries the countdown of
		// seconds left.
		assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("正在搜索设备"));
		addFirstDevice();
		return home;
	}

	// Two devices queued are downloaded in turn, also when the first download is cancelled; APKs come without a length.
	@Test
	public void queuedDownloadsRunInTurnAlsoAfterACancel() throws Exception {
		// With chunked APKs, the camera and socket ids are queued twice in that order. In the
		// second round, the latest progress dialog's positive button cancels the first download.
		// Each round's condition drains started intents until one for socket.apk appears, which
		// skips a camera launch if there is one.
		HttpStub.router().put("apkChunked", true);
		HomePageActicvity home = quickLink();
		// This consumes the installer launch from the quick link itself, so the loop sees only
		// launches from its own queue.
		nextAppActivity();
		String socket = (String) wps().get(0).get("devID");
		final File apk = new File(CommonData.FILEPATH + "devApp/socket.apk");
		for (int cancel = 0; cancel < 2; cancel++) {
			appFragment(home).downloadApp(HomeRouterJobsTest.CAMERA);
			appFragment(home).downloadApp(socket);
			if (cancel == 1) {
				press((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
			}
			until(() -> { // the camera's comes first, unless the cancel drops it
				Intent i = shadowOf(app).getNextStartedActivity();
				return i != null && apk.getPath().equals(i.getStringExtra("filePath"));
			});
		}
		assertEquals("stand-in package /store/apks/socket.apk\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		// After both rounds the shared queue must be empty.
		assertTrue(DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.isEmpty());
	}

	// Leaving the home page while a device is being connected closes the "connecting" dialog with it.
	@Test
	public void leavingWhileConnectingClosesTheDialog() throws Exception {
		HomePageActicvity home = catalogue();
		home.findViewById(R.id.btnRight_titlelayout).performClick();
		final Dialog search = ShadowDialog.getLatestDialog();
		// Once the latest dialog is no longer the search dialog, the device list is up.
		until(() -> ShadowDialog.getLatestDialog() != search);
		observers().remove(appFragment(home)); // the reply to 266 does not close the dialog first
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		// finish followed by reap tears the screen down, and the connecting dialog must be
		// dismissed along with it.
		home.finish();
		reap();
		assertFalse(connecting.isShowing());
	}

	private static AppFragment appFragment(HomePageActicvity home) {
		// Fragments in a FragmentPagerAdapter are tagged android:switcher:<pager id>:<position>,
		// so position 1 of the home pager gives the app tab's AppFragment.
		return (AppFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpHomepage_content + ":1");
	}

	private void addFirstDevice() throws Exception {
		final Dialog search = ShadowDialog.getLatestDialog();
		until(() -> ShadowDialog.getLatestDialog() != search);
		AlertDialog add = dialog();
		assertEquals("待接入设备如下:", shadowOf(add).getTitle().toString());
		ListView devs = (ListView) add.findViewById(R.id.add_device_list);
		assertEquals(1, devs.getAdapter().getCount());
		// Two simulated seconds pass before add is pressed. The condition then accepts either the
		// download progress dialog or the failed-link toast, so both the success tests and the
		// missing-link test can use this helper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		press(add, DialogInterface.BUTTON_POSITIVE);
		until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("正在下载")
				|| ShadowToast.showedToast("获取下载链接失败!"));
	}

	private Intent nextAppActivity() throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the assignment inside the
		// condition keeps the one that ended the wait.
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private AlertDialog titled(final String title) throws Exception {
		// The title is matched as well as the type because several alert dialogs can open one
		// after another.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return dialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private void assertInstaller(Activity installer, File apk) {
		Intent view = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The installer must pass the file on as ACTION_VIEW with the APK MIME type and a file
		// URI, and then finish itself.
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(Uri.fromFile(apk), view.getData());
		assertTrue(installer.isFinishing());
	}

	private void install(String pkg, String activity) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Both the package and its launch activity are registered, so the app sees the package as
		// installed and a click can resolve the component.
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, activity));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> wps() {
		// The router stub's list of devices that a search returns. Tests edit it in place.
		return (List<Map<String, Object>>) HttpStub.router().get("wps");
	}

	private static String devices() {
		return String.valueOf(HttpStub.router().get("devices"));
	}

	/** The view with this id in the list row that shows the text. */
	private static View inRow(View list, String text, int id) {
		// Only the list's direct children, the rows currently laid out, are searched. A row
		// matches when some view in it shows the text and it contains the id. The method returns
		// null when no row matches, so a row that is not laid out is never found.
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View row = ((ViewGroup) list).getChildAt(i);
			if (withText(row, text) != null && row.findViewById(id) != null) {
				return row.findViewById(id);
			}
		}
		return null;
	}

	private static View withText(View v, String text) {
		// Depth first: the view itself, then each child in order. The first TextView whose text
		// equals the string exactly is returned.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
