/*
 * Robolectric tests that open each activity the manifest declares, using one shared intent, while
 * the stubbed server holds a registered user and a router. Each screen's lists are given time to
 * fill, and then a row is built for every item, so each adapter inflates its layouts. A failure is
 * added to `failures` instead of being thrown, so one broken screen does not hide the others. The
 * main test then asserts that `failures` is empty and that a fixed set of adapter classes produced
 * at least one row. A second test checks that error codes and app kinds have string resources.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.chinamobile.iot.smarthome.fragment.BroadbandFragment;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.stubs.HttpStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String PHONE = "13800138000";
	/**
	 * Holds one message per failing screen or list, so the loop goes on and the assertion at the
	 * end reports them all together.
	 */
	private final List<String> failures = new ArrayList<String>();
	/**
	 * A TreeSet, so the names come out sorted, in the order of the expected string at the end of
	 * the main test.
	 */
	private final Set<String> rowsSeen = new TreeSet<String>();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// reset() runs first because it clears ipGatway, and onWifi() then sets it again.
		reset();
		onWifi();
		HttpStub.addUser(PHONE, "pass1234");
		HttpStub.router().put("owner", "U10001");
		HttpStub.router().put("wifiStatus", 1); // a fault for the fault check to list
		ProtocolData data = ProtocolData.getInstance();
		data.userData.phone = PHONE;
		data.userData.password = "pass1234";
		data.userData.searched_applicationID = "01-0001";
		// This is the state onRouterWifi() would leave, set here without sending its request.
		data.routerData.linkStatus = 1;
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	/** Visits every list shown in the tree and builds a row for each item, so every adapter inflates and casts its row layout. */
	private void rows(String where, View v) {
		// The try covers only this view's own adapter, so a row that throws is recorded and the
		// walk still goes on to the siblings.
		try {
			// Checked before the AdapterView case, because an ExpandableListView is also an
			// AdapterView. Going through the expandable adapter builds the children of collapsed
			// groups too; isLastChild is true only for the last child of each group.
			if (v instanceof ExpandableListView && ((ExpandableListView) v).getExpandableListAdapter() != null) {
				ExpandableListAdapter a = ((ExpandableListView) v).getExpandableListAdapter();
				for (int g = 0; g < a.getGroupCount(); g++) {
					a.getGroupView(g, true, null, (ViewGroup) v);
					for (int c = 0; c < a.getChildrenCount(g); c++) {
						a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, (ViewGroup) v);
					}
				}
				// The group count is passed, so an adapter with groups but no children still
				// counts as seen.
				seen(a, a.getGroupCount());
			} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
				AdapterView<?> av = (AdapterView<?>) v;
				for (int i = 0; i < av.getAdapter().getCount(); i++) {
					av.getAdapter().getView(i, null, av);
				}
				seen(av.getAdapter(), av.getAdapter().getCount());
			}
		} catch (Throwable t) {
			failures.add(where + " rows: " + t);
			t.printStackTrace();
		}
		// The walk does not go into an AdapterView's children, since those are rows and rows are
		// reached through the adapter above.
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				rows(where, ((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private void seen(Object adapter, int count) {
		// A WrapperListAdapter is unwrapped so the app's own adapter class is recorded rather than
		// the wrapper that ListView can add.
		Object a = adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
		// Empty lists are not recorded, so the expected set at the end names only adapters that
		// built at least one row.
		if (count > 0) {
			rowsSeen.add(a.getClass().getSimpleName());
		}
	}

	/** True once every list on screen has items. */
	private static boolean filled(View v) {
		// A hidden list falls through to the loop below, which checks its row views rather than
		// its adapter count.
		if (v instanceof AdapterView && v.isShown()) {
			Object a = ((AdapterView<?>) v).getAdapter();
			// A list with no adapter yet counts as unfilled, so poll() keeps waiting.
			return a != null && ((ListAdapter) a).getCount() > 0;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (!filled(((ViewGroup) v).getChildAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	private void dialogRows(String where) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is walked; the latest dialog may already have been
		// dismissed.
		if (d != null && d.isShowing()) {
			rows(where + " dialog", d.getWindow().getDecorView());
		}
	}

	private Intent intentFor(Class<?> c) {
		// One album holding one photo file from HttpStub.PHOTO_DIR; the same extras go to every
		// activity, so a single builder serves all of them.
		AlbumInfo album = new AlbumInfo("相册", "1", 0);
		PhotoInfo photo = new PhotoInfo(1, new File(HttpStub.PHOTO_DIR, "IMG_20240601_080000.jpg").getAbsolutePath(),
				"0", "IMG_20240601_080000.jpg");
		album.bitList.add(photo);
		return new Intent(app, c).putExtra("album", album).putExtra("path", photo.photoPath)
				.putExtra("name", photo.photoName).putExtra("flag", "0").putExtra("filePath", photo.photoPath)
				.putExtra("classID", "01").putExtra("applicationID", "01-0001").putExtra("downMiss", 0)
				.putExtra("request_update_info", false);
	}

	@Test
	public void everyScreenPageRowAndDialogOpensWithItsResources() throws Exception {
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// With fewer than 21 activities found, the test fails instead of passing over a near-empty
		// manifest.
		assertTrue(activities.length > 20);
		for (ActivityInfo info : activities) {
			String name = info.name.substring(info.name.lastIndexOf('.') + 1);
			try {
				ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
						Class.forName(info.name).asSubclass(Activity.class), intentFor(Class.forName(info.name))).setup();
				final Activity a = ctl.get();
				final View decor = a.getWindow().getDecorView();
				// The two FTP screens also wait for their R.id.listview to have rows.
				final boolean ftp = a instanceof FamilyDataActivity || a instanceof FamilyUpActivity;
				if (a instanceof FamilyDataActivity) {
					a.findViewById(R.id.family_app_kind).performClick();
				}
				// A timeout does not fail the test here: rows() then walks whatever has arrived,
				// and an adapter that stayed empty makes the final assertion on rowsSeen fail.
				poll(8000, null, () -> filled(decor) && (!ftp || ((AdapterView<?>) a.findViewById(R.id.listview)).getCount() > 0));
				rows(name, decor);
				if (a instanceof HomePageActicvity) {
					homePage((HomePageActicvity) a);
				} else if (a instanceof OnlineControlActivity) {
					// The dialog is built and shown by hand so that dialogRows() can walk its
					// rows.
					Dialog times = ((OnlineControlActivity) a).onCreateDialog(275, null);
					times.show();
					dialogRows(name);
				} else if (a instanceof FollowActivity) {
					AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.lvFollow_account);
					// This needs at least one row in the list; if there is none, the error is
					// recorded as a failure for this screen.
					list.getAdapter().getView(0, null, list).findViewById(R.id.tvFollowitem_delete).performClick();
					assertTrue(ShadowDialog.getLatestDialog().isShowing());
				}
				// Each screen is destroyed before the next one starts so that it does not react to
				// later replies, and idle() runs what that posted.
				ctl.pause().stop().destroy();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable t) {
				failures.add(name + ": " + t);
				t.printStackTrace();
			}
		}
		assertEquals(new ArrayList<String>(), failures);
		assertEquals("[AlbumAdapter, ChannelAdapter, DeviceAddAdapter, DeviceKindAdapter, FollowAdapter, FtpRemoteAdapter, "
				+ "FtpUpFamilyAdapter, PhotoAdapter, ReasonAdapter, RouterRemoveAdapter, SimpleAdapter]", rowsSeen.toString());
	}

	/** Selects each page of the home pager, opens the album's server tab, the quick-link device picker, the rename dialog and the update notification. */
	private void homePage(final HomePageActicvity a) throws Exception {
		// This works because the app's own ViewPager extends the support ViewPager used here.
		final ViewPager pager = (ViewPager) a.findViewById(R.id.vpHomepage_content);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(3, pages.getCount());
		for (int p = 0; p < pages.getCount(); p++) {
			pager.setCurrentItem(p);
			final View page = pages.getItem(p).getView();
			poll(8000, null, () -> page != null && filled(page));
			rows("home page " + p, a.getWindow().getDecorView());
		}
		a.findViewById(R.id.tvAlbum_server).performClick();
		// Waits until the album list has rows and the latest dialog has been dismissed.
		poll(8000, null, () -> filled(a.findViewById(R.id.fvContent_album)) && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		rows("home album server", a.getWindow().getDecorView());
		// Page 1 is selected before the title bar's right button is tapped; the wait below then
		// looks for a showing dialog that contains add_device_list.
		pager.setCurrentItem(1);
		a.findViewById(R.id.btnRight_titlelayout).performClick();
		poll(8000, null, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.add_device_list) != null;
		});
		dialogRows("home quick link");
		((BroadbandFragment) pages.getItem(0)).createInputDialog(HttpStub.ROUTER_SN).show();
		a.notification(40);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) assumes notification() posted one. Its RemoteViews are applied to a fresh
		// FrameLayout, which inflates the notification layout.
		shadowOf(nm).getAllNotifications().get(0).contentView.apply(a, new FrameLayout(a));
	}

	@Test
	public void everyErrorCodeAndAppKindHasItsText() throws Exception {
		Context c = app;
		// Every public field is read as a static int. Each code except the two success values
		// needs a string named "error" plus the code in lowercase hex; for example, code 31 gives
		// Integer.toHexString(31) = "1f", so "error1f". getIdentifier returns 0 when the name is
		// missing.
		for (Field f : ELiveErrorCode.class.getFields()) {
			int code = f.getInt(null);
			if (code != ELiveErrorCode.SUCCESSS && code != ELiveErrorCode.HTTP_OK) {
				assertTrue(f.getName(), c.getResources().getIdentifier("error" + Integer.toHexString(code), "string", c.getPackageName()) != 0);
			}
		}
		// For each key k, both "app_kind_title" + k and "app_kind_desce" + k must exist as
		// strings.
		for (String kind : com.chinamobile.iot.smarthome.common.CommonData.KIND_DEFAULT_ICON_MAP.keySet()) {
			assertTrue(kind, c.getResources().getIdentifier("app_kind_title" + kind, "string", c.getPackageName()) != 0);
			assertTrue(kind, c.getResources().getIdentifier("app_kind_desce" + kind, "string", c.getPackageName()) != 0);
		}
	}
}
