package com.chinamobile.iot.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoFtpJobsTest {
	private File dcim;

	/** The device's media store: a SQLite table of images, as the media scanner fills it. */
	public static class Media extends ContentProvider {
		SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, latitude REAL, longitude REAL,"
					+ " bucket_id TEXT, bucket_display_name TEXT, _data TEXT, datetaken INTEGER, mime_type TEXT)");
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query("images", columns, where, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		public int delete(Uri uri, String where, String[] args) {
			return db.delete("images", where, args);
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return db.update("images", values, where, args);
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void setUp() throws Exception {
		StubEnv.setUp();
		HttpStub.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, "media");
		Bitmap micro = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		micro.eraseColor(0xFF808080);
		ShadowMediaStore.setStubBitmapForThumbnails(micro);
		ProtocolData.getInstance().routerData.linkStatus = 2;
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		photo("DCIM/Camera/IMG_1.jpg", 0xFFCC3333, 3000);
		photo("DCIM/Camera/IMG_2.jpg", 0xFF33CC33, 2000);
		photo("Pictures/Screenshots/shot.jpg", 0xFF3333CC, 1000);
	}

	/** A small real JPEG in external storage, with the media store row the scanner would add. */
	static File photo(String path, int color, long taken) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 64, 48, new int[64 * 48], 0, 0);
		ImageIO.write(img, "jpg", f);
		ContentValues v = new ContentValues();
		v.put("_display_name", f.getName());
		v.put("bucket_id", String.valueOf(f.getParent().toLowerCase().hashCode()));
		v.put("bucket_display_name", f.getParentFile().getName());
		v.put("_data", f.getPath());
		v.put("datetaken", taken);
		v.put("mime_type", "image/jpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The phone joins the controlled router's Wi-Fi: request 257 sets linkStatus 1. */
	static void onRouterLan() throws Exception {
		NetContent.controlRouterSn = HttpStub.ROUTER_SN;
		AndRouterApplication.ipGatway = NetWorkUtil.getGateWay(RuntimeEnvironment.getApplication());
		ProtocolEngine.getInstance().sendHttpRequest(257);
		waitFor(() -> ProtocolData.getInstance().routerData.linkStatus == 1);
	}

	/** The display draws frames while the pager settles on its new page. */
	static void frames(Activity a) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static View cell(GridView grid, int position) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	static boolean hasImage(View cellView) {
		ImageView iv = (ImageView) cellView.findViewById(R.id.photo_img_view);
		return iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null;
	}

	@Test
	public void localAlbumsOpenAlbumThenSwipePhotos() throws Exception {
		onRouterLan();
		HomePageActicvity home = start(HomePageActicvity.class, new Intent());
		home.findViewById(R.id.btnHomepage_Album).performClick();
		frames(home);
		waitFor(() -> home.findViewById(R.id.gvPhoto) != null && ((GridView) home.findViewById(R.id.gvPhoto)).getAdapter().getCount() == 2);
		final GridView grid = (GridView) home.findViewById(R.id.gvPhoto);
		AlbumInfo camera = null;
		for (int i = 0; i < 2; i++) {
			AlbumInfo a = (AlbumInfo) grid.getAdapter().getItem(i);
			if (a.name.equals("Camera")) {
				camera = a;
			}
		}
		assertNotNull(camera);
		assertEquals(2, camera.bitList.size());
		assertEquals("IMG_1.jpg", camera.bitList.get(0).photoName);
		final int pos = ((AlbumInfo) grid.getAdapter().getItem(0)).name.equals("Camera") ? 0 : 1;
		waitFor(() -> hasImage(cell(grid, pos)));
		assertEquals("(2)", ((TextView) cell(grid, pos).findViewById(R.id.tvAlbum_size)).getText().toString());

		grid.performItemClick(cell(grid, pos), pos, pos);
		Intent albumIntent = next(home);
		assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
		AlbumActivity album = start(AlbumActivity.class, albumIntent);
		assertEquals("Camera", ((TextView) album.findViewById(R.id.tvPhoto_title)).getText().toString());
		final GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		assertEquals(2, photos.getAdapter().getCount());
		waitFor(() -> hasImage(cell(photos, 1)));
		photos.performItemClick(cell(photos, 1), 1, 1);
		Intent photoIntent = next(album);
		assertEquals("0", photoIntent.getStringExtra("flag"));
		PhotoActivity viewer = start(PhotoActivity.class, photoIntent);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		TextView title = (TextView) viewer.findViewById(R.id.tvTitle_titlelayout);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("IMG_2.jpg", title.getText().toString());
		pager.setCurrentItem(0);
		idle();
		assertEquals("IMG_1.jpg", title.getText().toString());
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageView iv = (ImageView) pager.getChildAt(i).findViewById(R.id.image);
				if (iv.getDrawable() == null) {
					return false;
				}
			}
			return pager.getChildCount() == 2;
		});
	}
}
