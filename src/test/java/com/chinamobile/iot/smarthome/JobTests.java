package com.chinamobile.iot.smarthome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.fragment.BroadbandFragment;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListData;
import com.chinamobile.iot.smarthome.runnable.HttpMultipartPost;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.task.DevApkDownLoadTask;
import com.chinamobile.iot.smarthome.util.ExitApplication;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ThreadPoolExecutor;

/** Plumbing shared by the job tests: a fresh app state, started screens, waiting for the network and the main looper. */
final class JobTests {
	static final Duration TICK = Duration.ofMillis(20);
	private static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

	private JobTests() {
	}

	/** Statics outlive a test in the sandbox: drops old observers, lets late replies land, then restores a fresh process's values. */
	static void reset() throws Exception {
		StubEnv.start();
		observers().clear();
		settle();
		ProtocolEngine.getInstance().addObserver(AndRouterApplication.appInstance);
		HttpStub.reset();
		ProtocolData d = ProtocolData.getInstance();
		d.clearAll();
		d.routerListData = new RouterListData();
		NetContent.isFirst = true;
		NetContent.controlRouterSn = "";
		NetContent.connectRouterSn = "";
		AndRouterApplication.ipGatway = "";
		BroadbandFragment.wifiControlGain = 0;
		ExitApplication.getInstance().getActivityList().clear();
		HomePageActicvity.mainActivity = null;
		LoginActivity.loginActivity = null;
		ProblemActivity.problemActivity = null;
		WelcomeActivity.instance = null;
		PhotoActivity.photoActivity = null;
		AlbumActivity.albumActivity = null;
		HttpMultipartPost.UPLOAD_QUEUE.clear();
		FamilyDataActivity.isFtpDowning = false;
		FamilyDataActivity.isFtpLoading = false;
		DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.clear();
	}

	/** Finishes and destroys the screens the test started, so none answers later replies, and waits until the network is quiet. */
	static void cleanUp() throws Exception {
		for (ActivityController<?> c : STARTED) {
			c.get().finish();
		}
		reap();
		ProtocolEngine.getInstance().delObserver(AndRouterApplication.appInstance);
		settle();
	}

	@SuppressWarnings("unchecked")
	static List<IProtocolInterface> observers() throws Exception {
		Field f = ProtocolEngine.class.getDeclaredField("obsVector");
		f.setAccessible(true);
		return (List<IProtocolInterface>) f.get(ProtocolEngine.getInstance());
	}

	/** Waits until no reply is on its way. */
	static void settle() throws Exception {
		for (int quiet = 0; quiet < 2; quiet = netIdle() ? quiet + 1 : 0) {
			idle();
			nap();
		}
	}

	/** True when no protocol request is queued or running and the main looper is idle. */
	static boolean netIdle() throws Exception {
		for (String server : new String[] {"mRemoteServer", "mLocalServer"}) {
			Field f = ProtocolEngine.class.getDeclaredField(server);
			f.setAccessible(true);
			Object srv = f.get(ProtocolEngine.getInstance());
			Field p = srv.getClass().getDeclaredField("mPoolService");
			p.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) p.get(srv);
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				return false;
			}
		}
		return shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Creates, starts and shows the screen; cleanUp() destroys it. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		STARTED.add(c);
		return c.setup().get();
	}

	/** Destroys finished screens, as the system would. */
	static void reap() {
		for (Iterator<ActivityController<?>> it = STARTED.iterator(); it.hasNext(); ) {
			ActivityController<?> c = it.next();
			if (c.get().isFinishing()) {
				it.remove();
				if (!c.get().isDestroyed()) {
					try {
						c.pause().stop().destroy();
					} catch (RuntimeException e) {
						c.destroy();
					}
				}
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void nap() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper (moving its clock on by tick, if any) until the condition holds; false after ms. */
	static boolean poll(long ms, Duration tick, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		do {
			if (tick == null) {
				idle();
			} else {
				shadowOf(Looper.getMainLooper()).idleFor(tick);
			}
			if (done.getAsBoolean()) {
				return true;
			}
			nap();
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static void waitFor(String what, BooleanSupplier done) {
		assertTrue("timed out waiting for " + what, poll(30000, null, done));
	}

	static void waitFor(BooleanSupplier done) {
		waitFor("condition", done);
	}

	/** As waitFor, with the looper's clock running, for delayed posts. */
	static void until(BooleanSupplier done) {
		assertTrue("condition not met in time", poll(30000, TICK, done));
	}

	/** On the router's Wi-Fi with the gateway set, as WelcomeActivity.welcome() leaves it. */
	static void onWifi() {
		StubEnv.onWifi();
		AndRouterApplication.ipGatway = NetWorkUtil.getGateWay(AndRouterApplication.appInstance);
	}

	/** On the router's Wi-Fi and, as WelcomeActivity does, asks the gateway for its SN (257). */
	static void onRouterWifi() {
		onWifi();
		ProtocolEngine.getInstance().sendHttpRequest(257);
		waitFor("linkStatus 1", () -> ProtocolData.getInstance().routerData.linkStatus == 1);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The home page's side-menu items (all are added on the left). */
	static List<View> menu(Activity a) {
		List<View> out = new ArrayList<View>();
		ViewGroup m = (ViewGroup) a.getWindow().getDecorView().findViewById(R.id.layout_left_menu);
		for (int i = 0; i < m.getChildCount(); i++) {
			out.add(m.getChildAt(i));
		}
		return out;
	}

	static View menuItem(Activity a, int title) {
		for (View v : menu(a)) {
			if (text(v, R.id.tv_title).equals(a.getString(title))) {
				return v;
			}
		}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
