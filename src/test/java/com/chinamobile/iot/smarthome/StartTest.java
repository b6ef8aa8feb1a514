/*
 * Checks that the manifest's launch intent goes to WelcomeActivity and that, with the state
 * reset() leaves, WelcomeActivity shows the introduction instead of the welcome view, with a pager
 * of three pages.
 */
package com.chinamobile.iot.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.chinamobile.iot.smarthome.stubs.StubEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		JobTests.reset();
		// StubEnv.onWifi() alone leaves ipGatway empty, as reset() set it, unlike
		// JobTests.onWifi().
		StubEnv.onWifi();
	}

	@After
	public void tearDown() throws Exception {
		JobTests.cleanUp();
	}

	@Test
	public void launcherShowsThreePageIntroductionOnFirstLaunch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		// Started through JobTests.start() so that cleanUp() destroys it after the test.
		Activity welcome = JobTests.start(WelcomeActivity.class, launch);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.introduce).getVisibility());
		assertEquals(View.GONE, welcome.findViewById(R.id.welcome).getVisibility());
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_introduce);
		assertEquals(3, pager.getAdapter().getCount());
	}
}
