/*
 * Robolectric tests that drive the app's photo-album and family-data screens end to end, against a
 * media store, a router served by HttpStub and an FTP server. Each test starts from setUp, which
 * resets the shared statics through JobTests.reset, puts the phone on Wi-Fi, registers the Media
 * provider and writes three JPEGs with their media rows; tearDown destroys every screen the test
 * started. Helpers build on one another: albumTab joins the router LAN and opens the album tab,
 * cameraAlbum goes on from it into the Camera album, and remoteFolder opens a folder on the router
 * disk. Tests read results from the screens' views, toasts, started intents, HttpStub's router map
 * and files on disk.
 */
package com.chinamobile.iot.smarthome;

import static com.chinamobile.iot.smarthome.JobTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.runnable.HttpMultipartPost;
import com.chinamobile.iot.smarthome.stubs.FtpStub;
import com.chinamobile.iot.smarthome.stubs.HttpStub;
import com.chinamobile.iot.smarthome.stubs.StubEnv;
import com.chinamobile.iot.smarthome.util.ImageUtils;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoFtpJobsTest {
	/**
	 * The DCIM directory under external storage; tests use it as the base for Camera/ paths and as
	 * the folder camera shots must land in.
	 */
	private File dcim;

	/** The device's media store: a SQLite table of images, as the media scanner fills it. */
	public static class Media extends ContentProvider {
		/**
		 * In-memory database holding the single images table; it lives only as long as this
		 * provider instance.
		 */
		SQLiteDatabase db;

		public boolean onCreate() {
			// A null path gives an in-memory database, so no rows carry over once setUp registers
			// a new provider for the next test.
			db = SQLiteDatabase.create(null);
			// _id as INTEGER PRIMARY KEY is the rowid, so insert returns the new _id; latitude and
			// longitude stay null because row() never fills them.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, latitude REAL, longitude REAL,"
					+ " bucket_id TEXT, bucket_display_name TEXT, _data TEXT, datetaken INTEGER, mime_type TEXT)");
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The Uri is ignored: every query reads the one images table, with no grouping.
			return db.query("images", columns, where, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// db.insert answers the new rowid (or -1 on failure), appended to the Uri; the fourth
			// row inserted, for example, yields .../4.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		public int delete(Uri uri, String where, String[] args) {
			return db.delete("images", where, args);
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return db.update("images", values, where, args);
		}

		public String getType(Uri uri) {
			// Every Uri reports image/jpeg, matching the only mime_type row() writes.
			return "image/jpeg";
		}

		/** MediaStore.scanFile: indexes the file and answers its content Uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The method name is not checked: any call indexes arg as a file path with datetaken 0
			// and answers the new row's Uri under Intent.EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(new File(arg), 0)));
			return out;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Must come first, so observers and statics left by an earlier test are gone before any
		// screen or request starts.
		reset();
		// Only the Wi-Fi state is set here, not the gateway; tests that need the router LAN call
		// onRouterLan.
		StubEnv.onWifi();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is the MediaStore authority, so the app's queries on EXTERNAL_CONTENT_URI reach
		// this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		Bitmap micro = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		micro.eraseColor(0xFF808080);
		// Any thumbnail the app asks MediaStore for comes back as this 96x96 grey bitmap.
		ShadowMediaStore.setStubBitmapForThumbnails(micro);
		// Preset to 2; onRouterLan moves it to 1 through request 257.
		ProtocolData.getInstance().routerData.linkStatus = 2;
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Two photos share the Camera folder and one sits in Screenshots, giving the two albums
		// albumTab waits for; the taken times differ so date order is fixed.
		photo("DCIM/Camera/IMG_1.jpg", 0xFFCC3333, 3000);
		photo("DCIM/Camera/IMG_2.jpg", 0xFF33CC33, 2000);
		photo("Pictures/Screenshots/shot.jpg", 0xFF3333CC, 1000);
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	/** A small real JPEG in external storage, with the media store row the scanner would add. */
	static File photo(String path, int color, long taken) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		// A real JPEG written with ImageIO, so the app's decoding of the file works.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 64, 48, new int[64 * 48], 0, 0);
		ImageIO.write(img, "jpg", f);
		// Inserted through the content resolver so the row lands in the Media provider registered
		// in setUp.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(f, taken));
		return f;
	}

	static ContentValues row(File f, long taken) {
		ContentValues v = new ContentValues();
		v.put("_display_name", f.getName());
		// Files in one folder get the same bucket_id, the hash of the lower-cased parent path, so
		// IMG_1 and IMG_2 form one album.
		v.put("bucket_id", String.valueOf(f.getParent().toLowerCase().hashCode()));
		// The folder's own name, e.g. "Camera" for DCIM/Camera/IMG_1.jpg and "Screenshots" for
		// shot.jpg.
		v.put("bucket_display_name", f.getParentFile().getName());
		v.put("_data", f.getPath());
		v.put("datetaken", taken);
		v.put("mime_type", "image/jpeg");
		return v;
	}

	/** The phone joins the controlled router's Wi-Fi: request 257 sets linkStatus 1. */
	static void onRouterLan() {
		// Set before the 257 request so the router that answers it is the one marked as
		// controlled.
		NetContent.controlRouterSn = HttpStub.ROUTER_SN;
		onRouterWifi();
	}

	/** The display draws frames while the pager settles on its new page. */
	static void frames(Activity a) {
		// One full-screen canvas reused for all frames; 40 frames of TICK (20 ms) move the looper
		// clock 800 ms on, drawing the window each time.
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(TICK);
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	static Intent next(Activity a) {
		// Pops the next queued intent, or null if none; each call consumes one, so call it once
		// per expected launch.
		return shadowOf(a).getNextStartedActivity();
	}

	static View cell(AbsListView grid, int position) {
		// Measuring and laying out at a fixed 1080x1920 makes the adapter create child views
		// before one is fetched.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		// Adapter position minus the first visible position gives the child index; position 1 with
		// the grid scrolled to 0 is child 1.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	static boolean hasImage(View cellView) {
		ImageView iv = (ImageView) cellView.findViewById(R.id.photo_img_view);
		// Counts only a real loaded bitmap; a cell that fell back to the app's errorBitmap reads
		// as not loaded.
		return iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() != AndRouterApplication.errorBitmap;
	}

	/** The pager holds n pages and each shows its loaded picture. */
	static boolean pagesShown(ViewPager pager, int n) {
		// Every page present must have a drawable before the count is compared, so a page still
		// loading makes this false.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
				return false;
			}
		}
		return pager.getChildCount() == n;
	}

	/** The grid of the album tab's child page that is showing. */
	static GridView grid(Activity a) {
		ViewGroup box = (ViewGroup) a.findViewById(R.id.fvContent_album);
		// Scans from the last child down and takes the first visible one, since child pages are
		// stacked in fvContent_album; null when none shows yet.
		for (int i = box.getChildCount() - 1; i >= 0; i--) {
			if (box.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (GridView) box.getChildAt(i).findViewById(R.id.gvPhoto);
			}
		}
		return null;
	}

	static HomePageActicvity albumTab() throws Exception {
		// The LAN must be set up before the home page starts so the page sees linkStatus 1.
		onRouterLan();
		final HomePageActicvity home = start(HomePageActicvity.class, new Intent());
		home.findViewById(R.id.btnHomepage_Album).performClick();
		// Lets the tab switch animate and lay out before the grid is looked up.
		frames(home);
		// Two albums: Camera and Screenshots from setUp.
		until(() -> grid(home) != null && grid(home).getAdapter().getCount() == 2);
		return home;
	}

	/** Home page, album tab, tap the Camera album: its photo grid. */
	static AlbumActivity cameraAlbum() throws Exception {
		HomePageActicvity home = albumTab();
		GridView grid = grid(home);
		// Album order is not fixed; if item 0 is "Screenshots", pos becomes 1.
		int pos = ((AlbumInfo) grid.getAdapter().getItem(0)).name.equals("Camera") ? 0 : 1;
		grid.performItemClick(cell(grid, pos), pos, pos);
		// The click only queues the intent; start builds the screen from it.
		return start(AlbumActivity.class, next(home));
	}

	@SuppressWarnings("unchecked")
	static List<Object> routerPhotos() {
		// The live list of file names the router holds; tests add to it directly and check it
		// after uploads.
		return (List<Object>) HttpStub.router().get("photos");
	}

	@Test
	public void localAlbumsOpenAlbumThenSwipePhotos() throws Exception {
		HomePageActicvity home = albumTab();
		final GridView grid = grid(home);
		AlbumInfo camera = null;
		for (int i = 0; i < 2; i++) {
			AlbumInfo a = (AlbumInfo) grid.getAdapter().getItem(i);
			if (a.name.equals("Camera")) {
				camera = a;
			}
		}
		assertNotNull(camera);
		// Both Camera photos are in the album, IMG_1 first.
		assertEquals(2, camera.bitList.size());
		assertEquals("IMG_1.jpg", camera.bitList.get(0).photoName);
		final int pos = ((AlbumInfo) grid.getAdapter().getItem(0)).name.equals("Camera") ? 0 : 1;
		until(() -> hasImage(cell(grid, pos)));
		// The album cell shows its photo count in brackets.
		assertEquals("(2)", ((TextView) cell(grid, pos).findViewById(R.id.tvAlbum_size)).getText().toString());

		grid.performItemClick(cell(grid, pos), pos, pos);
		Intent albumIntent = next(home);
		assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
		AlbumActivity album = start(AlbumActivity.class, albumIntent);
		assertEquals("Camera", ((TextView) album.findViewById(R.id.tvPhoto_title)).getText().toString());
		final GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		assertEquals(2, photos.getAdapter().getCount());
		until(() -> hasImage(cell(photos, 1)));
		photos.performItemClick(cell(photos, 1), 1, 1);
		Intent photoIntent = next(album);
		// Flag "0" marks a phone photo; router photos carry "1" and camera shots "2".
		assertEquals("0", photoIntent.getStringExtra("flag"));
		PhotoActivity viewer = start(PhotoActivity.class, photoIntent);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		TextView title = (TextView) viewer.findViewById(R.id.tvTitle_titlelayout);
		// The viewer opens on the tapped photo, index 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("IMG_2.jpg", title.getText().toString());
		pager.setCurrentItem(0);
		// Runs the page-change callback that updates the title.
		idle();
		assertEquals("IMG_1.jpg", title.getText().toString());
		until(() -> pagesShown(pager, 2));
	}

	@Test
	public void routerPhotosShowThumbnailsAndOpenFullSize() throws Exception {
		final HomePageActicvity home = albumTab();
		tap(home, R.id.tvAlbum_server);
		// Three entries: the photos HttpStub's router holds at the start.
		until(() -> grid(home).getAdapter().getCount() == 3);
		final GridView grid = grid(home);
		until(() -> hasImage(cell(grid, 0)) && hasImage(cell(grid, 2)));
		// Showing a thumbnail also keeps the full-size file under original/ in the app's bitmap
		// path.
		assertTrue(new File(ImageUtils.getBitmapPath() + "original/IMG_20240603_190000.jpg").isFile());
		grid.performItemClick(cell(grid, 1), 1, 1);
		Intent intent = next(home);
		assertEquals("1", intent.getStringExtra("flag"));
		PhotoActivity viewer = start(PhotoActivity.class, intent);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		// Router photos cannot be uploaded again, so the viewer hides the button.
		assertEquals(View.GONE, viewer.findViewById(R.id.btnImage_upload).getVisibility());
		until(() -> pagesShown(pager, 3));
	}

	@Test
	public void uploadSelectedPhotosFromAlbum() throws Exception {
		final AlbumActivity album = cameraAlbum();
		// The right title button enters selection mode, which shows photo_layout.
		tap(album, R.id.btnPhoto_right);
		assertEquals(View.VISIBLE, album.findViewById(R.id.photo_layout).getVisibility());
		tap(album, R.id.btnPhoto_upload);
		// Upload with nothing selected only toasts; nothing is sent.
		assertEquals("请至少选择一个文件！", toast());
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 0), 0, 0);
		photos.performItemClick(cell(photos, 1), 1, 1);
		tap(album, R.id.btnPhoto_upload);
		// The button stays disabled while the batch runs; its re-enabling is the end signal waited
		// on below.
		assertFalse(album.findViewById(R.id.btnPhoto_upload).isEnabled());
		until(() -> album.findViewById(R.id.btnPhoto_upload).isEnabled());
		assertTrue(routerPhotos().containsAll(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")));
		assertEquals(100, album.mProgress);
		assertFalse(album.isUpLoading);
		ProtocolEngine.getInstance().sendHttpRequest(259);
		// Refetching the router list (259) gives 5 entries: the 3 it held plus the 2 uploaded.
		until(() -> ProtocolData.getInstance().runData.imgURLList.size() == 5);
	}

	@Test
	public void uploadRefusedWhenRouterDiskIsFull() throws Exception {
		// The router reports a total space of 10240 before the album opens, so the upload's space
		// check refuses.
		HttpStub.router().put("totalSpace", 10240);
		AlbumActivity album = cameraAlbum();
		tap(album, R.id.btnPhoto_right);
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 0), 0, 0);
		tap(album, R.id.btnPhoto_upload);
		until(() -> "空间不足，上传失败".equals(toast()));
		assertTrue(HttpMultipartPost.UPLOAD_QUEUE.isEmpty());
		// Still the starting three photos: nothing reached the router.
		assertEquals(3, routerPhotos().size());
	}

	@Test
	public void uploadPhotoShownInViewer() throws Exception {
		AlbumActivity album = cameraAlbum();
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 1), 1, 1);
		final PhotoActivity viewer = start(PhotoActivity.class, next(album));
		tap(viewer, R.id.btnImage_upload);
		final ProgressBar bar = (ProgressBar) viewer.findViewById(R.id.progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		until(() -> viewer.findViewById(R.id.btnImage_upload).isEnabled());
		assertEquals(100, bar.getProgress());
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(routerPhotos().contains("IMG_2.jpg"));
		// The toast is the file name followed by the upload_successed string.
		assertEquals("IMG_2.jpg" + viewer.getString(R.string.upload_successed), toast());
	}

	@Test
	public void deleteSelectedPhotoFromPhone() throws Exception {
		AlbumActivity album = cameraAlbum();
		tap(album, R.id.btnPhoto_right);
		tap(album, R.id.btnPhoto_delect);
		// With nothing selected delete only toasts and the album stays open.
		assertEquals("请至少选择一个文件！", toast());
		assertFalse(album.isFinishing());
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 0), 0, 0);
		tap(album, R.id.btnPhoto_delect);
		assertEquals("删除成功！", toast());
		// A successful delete closes the album screen.
		assertTrue(album.isFinishing());
		Cursor c = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_display_name"}, null, null, null);
		// Of the three rows only IMG_2 and shot.jpg remain.
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			assertFalse("IMG_1.jpg".equals(c.getString(0)));
		}
		c.close();
	}

	@Test
	public void cameraButtonAndCameraScreenOpenViewerReadyToUpload() throws Exception {
		HomePageActicvity home = albumTab();
		tap(home, R.id.btnRight_titlelayout);
		Intent capture = next(home);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent's EXTRA_OUTPUT Uri ends in the _id of a row the app inserted; its
		// _data gives the file the camera should write.
		Cursor out = home.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, "_id=?",
				new String[] {((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()}, null);
		assertTrue(out.moveToFirst());
		File shot = new File(out.getString(0));
		out.close();
		assertEquals(dcim, shot.getParentFile());
		// Writes a JPEG at that path, as a camera app would, before delivering RESULT_OK.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		// receiveResult matches the intent to its request and calls onActivityResult, which opens
		// the viewer.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		Intent view = next(home);
		assertEquals("2", view.getStringExtra("flag"));
		assertEquals(shot.getPath(), view.getStringExtra("path"));
		PhotoActivity viewer = start(PhotoActivity.class, view);
		assertNotNull(((ImageView) viewer.findViewById(R.id.ivImage_photo)).getDrawable());
		assertTrue(viewer.findViewById(R.id.btnImage_upload).isEnabled());

		CameraActivity camera = start(CameraActivity.class, new Intent());
		// The preview SurfaceView is the first child of the surface container; with no real
		// surface its holder callbacks are fired by hand.
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.surface)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// Format 0 and a 480x640 size, as the preview would report.
		holder.emitSurfaceChanged(0, 480, 640);
		tap(camera, R.id.photograph);
		Intent taken = next(camera);
		assertEquals(PhotoActivity.class.getName(), taken.getComponent().getClassName());
		assertEquals("2", taken.getStringExtra("flag"));
		assertTrue(new File(taken.getStringExtra("path")).isFile());
		// The shutter saves straight into DCIM and opens the viewer with flag "2".
		assertEquals(dcim.getPath(), new File(taken.getStringExtra("path")).getParent());
	}

	@Test
	public void photoWithoutFolderNameStillListsAlbums() throws Exception {
		ContentValues noBucket = new ContentValues();
		// A null folder name must not stop the listing: albumTab still has to reach two albums.
		noBucket.putNull("bucket_display_name");
		RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noBucket,
				"_display_name=?", new String[] {"shot.jpg"});
		albumTab();
	}

	/** The router lists a photo whose file is not there yet: nothing of the failed download is kept and it shows once there; the viewer's title is the name passed. */
	@Test
	public void routerPhotoNotYetOnDiskFailsCleanlyThenLoads() throws Exception {
		File late = new File(HttpStub.PHOTO_DIR, "late.jpg");
		File kept = new File(ImageUtils.getBitmapPath() + "original/late.jpg");
		// Clears any copies from earlier runs so the router lists a name with no file behind it.
		late.delete();
		kept.delete();
		new File(ImageUtils.getBitmapPath() + "thumbnail/late.jpg").delete();
		routerPhotos().add("late.jpg");
		final HomePageActicvity home = albumTab();
		tap(home, R.id.tvAlbum_server);
		// Four entries: the three photos plus late.jpg.
		until(() -> grid(home).getAdapter().getCount() == 4);
		final GridView grid = grid(home);
		until(() -> hasImage(cell(grid, 0)) && hasImage(cell(grid, 1)) && hasImage(cell(grid, 2)));
		// With the clock running for 3 s the failed download never leaves a full-size file; poll
		// must return false.
		assertFalse(poll(3000, TICK, kept::exists));

		grid.performItemClick(cell(grid, 0), 0, 0);
		PhotoActivity viewer = start(PhotoActivity.class, next(home));
		assertEquals("IMG_20240601_080000", text(viewer, R.id.tvTitle_titlelayout));

		// Once the file exists, leaving and re-entering the router tab reloads the list and cell 3
		// now shows.
		Files.copy(new File(HttpStub.PHOTO_DIR, "IMG_20240601_080000.jpg").toPath(), late.toPath());
		tap(home, R.id.tvAlbum_local);
		tap(home, R.id.tvAlbum_server);
		until(() -> hasImage(cell(grid(home), 3)));
	}

	/** With real decoding, a page whose router photo cannot be downloaded still ends its loading. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewerEndsLoadingOfARouterPhotoItCannotGet() throws Exception {
		// Placed first in the router list with no file on disk, so its download fails.
		new File(HttpStub.PHOTO_DIR, "gone.jpg").delete();
		routerPhotos().add(0, "gone.jpg");
		onRouterLan();
		ProtocolEngine.getInstance().sendHttpRequest(259);
		// 259 lists the three photos plus gone.jpg.
		until(() -> ProtocolData.getInstance().runData.imgURLList.size() == 4);
		// Opens the viewer straight on the failing photo, as a router photo (flag "1").
		Intent intent = new Intent().putExtra("path", ProtocolData.getInstance().runData.imgURLList.get(0).picURL).putExtra("flag", "1");
		final ViewPager pager = (ViewPager) start(PhotoActivity.class, intent).findViewById(R.id.viewpager);
		// Two pages exist, the failing one and its neighbour, and both must hide their loading
		// indicator.
		until(() -> pager.getChildCount() == 2 && pager.getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE
				&& pager.getChildAt(1).findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	@Test
	public void tooLargePhotoIsSkippedAndTheNextStillUploads() throws Exception {
		try (RandomAccessFile big = new RandomAccessFile(new File(dcim, "Camera/IMG_1.jpg"), "rw")) {
			// 7 << 20 is 7,340,032 bytes; IMG_1 is stretched to that size, and the batch must
			// still upload IMG_2 while leaving IMG_1 off the router.
			big.setLength(7 << 20);
		}
		final AlbumActivity album = cameraAlbum();
		tap(album, R.id.btnPhoto_right);
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 0), 0, 0);
		photos.performItemClick(cell(photos, 1), 1, 1);
		tap(album, R.id.btnPhoto_upload);
		until(() -> album.findViewById(R.id.btnPhoto_upload).isEnabled());
		assertTrue(routerPhotos().contains("IMG_2.jpg"));
		assertFalse(routerPhotos().contains("IMG_1.jpg"));
	}

	/** Off the router's LAN the upload goes through the cloud, and a queued photo deleted meanwhile fails without stopping the batch. */
	@Test
	public void cloudUploadGoesOnPastAPhotoGoneFromDisk() throws Exception {
		// Logs in off Wi-Fi, then makes the router owned by that user and the user's device this
		// router, so the upload goes through the cloud to it.
		HttpStub.addUser(HomeRouterJobsTest.PHONE, HomeRouterJobsTest.PW);
		HomeRouterJobsTest.offWifi();
		HomeRouterJobsTest.login();
		HttpStub.router().put("owner", ProtocolData.getInstance().userData.userID);
		ProtocolData.getInstance().userData.devID = HttpStub.ROUTER_SN;
		// The album is built by hand, so AlbumActivity opens without the media store or home page.
		AlbumInfo camera = new AlbumInfo();
		for (String name : new String[] {"IMG_1.jpg", "IMG_2.jpg"}) {
			camera.bitList.add(new PhotoInfo(0, new File(dcim, "Camera/" + name).getPath(), "0", name));
		}
		final AlbumActivity album = start(AlbumActivity.class, new Intent().putExtra("album", camera));
		tap(album, R.id.btnPhoto_right);
		GridView photos = (GridView) album.findViewById(R.id.gvPhoto);
		photos.performItemClick(cell(photos, 0), 0, 0);
		photos.performItemClick(cell(photos, 1), 1, 1);
		tap(album, R.id.btnPhoto_upload);
		// Deleted just after the upload starts, while IMG_2 waits in the queue.
		new File(dcim, "Camera/IMG_2.jpg").delete();
		until(() -> album.findViewById(R.id.btnPhoto_upload).isEnabled());
		assertTrue(routerPhotos().contains("IMG_1.jpg"));
		// The failure toast is the file name followed by the upload_fault string, and the batch
		// still finished.
		assertEquals("IMG_2.jpg" + album.getString(R.string.upload_fault), toast());
	}

	/** Names of the rows of a family-data list (local Files or FTP entries). */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// A null adapter gives an empty list; rows must be File (local) or FTPFile (router), else
		// the cast fails.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			names.add(o instanceof File ? ((File) o).getName() : ((FTPFile) o).getName());
		}
		return names;
	}

	static void open(ListView list, String name) {
		int i = names(list).indexOf(name);
		// The missing name is the assertion message.
		assertTrue(name, i >= 0);
		list.performItemClick(cell(list, i), i, i);
		// Runs what the click posted, such as a folder listing being shown.
		idle();
	}

	static void check(ListView list, String name) {
		// Toggles the row's checkbox; a second call on the same row clears it.
		assertTrue(cell(list, names(list).indexOf(name)).findViewById(R.id.ftp_checkbox).performClick());
	}

	static FamilyDataActivity remoteFolder(String folder) throws Exception {
		final FamilyDataActivity data = start(FamilyDataActivity.class, new Intent());
		final ListView list = (ListView) data.findViewById(R.id.listview);
		// family_app_kind switches the list to the router disk.
		tap(data, R.id.family_app_kind);
		until(() -> list.getVisibility() == View.VISIBLE && names(list).contains(folder));
		open(list, folder);
		// Non-empty and without the folder's own name means the list now shows the folder's
		// contents.
		until(() -> names(list).size() > 0 && !names(list).contains(folder));
		return data;
	}

	/** The row's icon (view id) is the folder picture. */
	static boolean folderIcon(ListView list, String name, int id) {
		ImageView icon = (ImageView) cell(list, names(list).indexOf(name)).findViewById(id);
		// Compares pixels with the decoded folders drawable, so the same picture matches even as a
		// different bitmap.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(list.getResources(), R.drawable.folders));
	}

	/** Calls the FTP stand-in's server, e.g. "suspend" (refuses connections) or "resume". */
	static Object ftpServer(String... calls) {
		try {
			// The server object is held in a system property; each name is a public no-argument
			// method called on the previous result, e.g. getServerContext, then getFtpStatistics,
			// then getCurrentConnectionNumber.
			Object o = System.getProperties().get("smarthome.stubs.ftp");
			for (String call : calls) {
				java.lang.reflect.Method m = o.getClass().getMethod(call);
				m.setAccessible(true);
				o = m.invoke(o);
			}
			return o;
		} catch (ReflectiveOperationException e) {
			// Any lookup or invocation failure becomes an unchecked exception that fails the test.
			throw new RuntimeException(e);
		}
	}

	static int ftpConnections() {
		return (Integer) ftpServer("getServerContext", "getFtpStatistics", "getCurrentConnectionNumber");
	}

	@Test
	public void familyDataBrowsesPhoneAndRouterDisk() throws Exception {
		onRouterLan();
		HomePageActicvity home = start(HomePageActicvity.class, new Intent());
		// The router space entry on the home page opens the family-data screen.
		tap(home, R.id.router_space_content);
		final FamilyDataActivity data = start(FamilyDataActivity.class, next(home));
		final ListView list = (ListView) data.findViewById(R.id.listview);
		TextView title = (TextView) data.findViewById(R.id.tvTitle_titlelayout);
		// The local list starts at the external storage root.
		assertTrue(names(list).containsAll(Arrays.asList("DCIM", "Pictures")));
		assertTrue(folderIcon(list, "DCIM", R.id.ftp_image_icon));
		// With a transfer marked as running, switching to the router raises an alert; its negative
		// button keeps the local list, which the opens below rely on.
		FamilyDataActivity.isFtpLoading = true;
		tap(data, R.id.family_app_kind);
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		FamilyDataActivity.isFtpLoading = false;
		open(list, "DCIM");
		assertEquals("DCIM", title.getText().toString());
		open(list, "Camera");
		open(list, "IMG_1.jpg");
		Intent view = next(data);
		// Opening a phone file hands it to a viewer app by type and path.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals(new File(dcim, "Camera/IMG_1.jpg").getPath(), view.getData().getPath());

		tap(data, R.id.family_app_kind);
		// On the router tab the action button becomes the download button.
		assertEquals("下载", ((TextView) data.findViewById(R.id.family_upselection)).getText().toString());
		until(() -> list.getVisibility() == View.VISIBLE && names(list).containsAll(Arrays.asList("文档", "音乐", "照片", "说明.txt")));
		assertTrue(folderIcon(list, "文档", R.id.ftp_image_icon));
		assertFalse(folderIcon(list, "说明.txt", R.id.ftp_image_icon));
		// Waits for the listing connection to close before the next request.
		until(() -> ftpConnections() == 0);
		open(list, "文档");
		assertEquals("文档", title.getText().toString());
		until(() -> names(list).containsAll(Arrays.asList("购物清单.txt", "notes.txt")));
	}

	@Test
	public void familyDownloadChecksSelectionThenSavesFiles() throws Exception {
		// Six small files in one router folder, one more than a download batch allows.
		File batch = new File(FtpStub.HOME, "批量");
		batch.mkdirs();
		for (int i = 1; i <= 6; i++) {
			Files.write(new File(batch, "f" + i + ".txt").toPath(), ("file " + i + "\n").getBytes("UTF-8"));
		}
		final FamilyDataActivity data = remoteFolder("批量");
		ListView list = (ListView) data.findViewById(R.id.listview);
		tap(data, R.id.family_upselection);
		// Download with nothing selected only toasts.
		assertEquals("请选中一个文件下载！", toast());
		for (int i = 1; i <= 6; i++) {
			check(list, "f" + i + ".txt");
		}
		tap(data, R.id.family_upselection);
		// Six selected is refused with the limit toast.
		assertEquals("一次最多下载五个文件！", toast());
		// Unchecking f3 to f6 leaves f1 and f2 selected.
		for (int i = 3; i <= 6; i++) {
			check(list, "f" + i + ".txt");
		}
		tap(data, R.id.family_upselection);
		// Disabled while downloading; re-enabled once the batch ends.
		assertFalse(data.findViewById(R.id.family_upselection).isEnabled());
		until(() -> data.findViewById(R.id.family_upselection).isEnabled());
		// Downloads land in this folder under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "我的文件");
		assertEquals("file 1\n", new String(Files.readAllBytes(new File(saved, "f1.txt").toPath()), "UTF-8"));
		assertTrue(new File(saved, "f2.txt").isFile());
		assertFalse(new File(saved, "f3.txt").exists());
		assertTrue(data.progress > 0);
		// The last toast reports f2, the second file saved.
		assertTrue(toast(), toast().startsWith("f2.txt下载成功"));
	}

	@Test
	public void familyUploadToChosenRouterFolderWithProgress() throws Exception {
		File local = new File(Environment.getExternalStorageDirectory(), "bills.txt");
		Files.write(local.toPath(), "水费 35\n电费 120\n".getBytes("UTF-8"));
		final File remote = new File(FtpStub.HOME, "文档/bills.txt");
		// Removes any earlier upload so the file check below proves this one.
		remote.delete();
		final FamilyDataActivity data = start(FamilyDataActivity.class, new Intent());
		ListView list = (ListView) data.findViewById(R.id.listview);
		tap(data, R.id.family_upselection);
		// Upload with nothing selected only toasts.
		assertEquals("请选中一个文件上传！", toast());
		check(list, "bills.txt");
		tap(data, R.id.family_upselection);
		Intent choose = next(data);
		// With a file checked, upload first opens the router folder chooser.
		assertEquals(FamilyUpActivity.class.getName(), choose.getComponent().getClassName());
		final FamilyUpActivity up = start(FamilyUpActivity.class, choose);
		final ListView folders = (ListView) up.findViewById(R.id.listview);
		until(() -> names(folders).contains("文档"));
		assertTrue(folderIcon(folders, "文档", R.id.image_icon));
		open(folders, "文档");
		until(() -> names(folders).contains("购物清单.txt"));
		assertFalse(folderIcon(folders, "购物清单.txt", R.id.image_icon));
		tap(up, R.id.family_upselection);
		// Confirming closes the chooser; the transfer then runs for FamilyDataActivity.
		assertTrue(up.isFinishing());
		// Done when the file exists and the loading flag is cleared.
		until(() -> remote.isFile() && !FamilyDataActivity.isFtpLoading);
		assertEquals(local.length(), remote.length());
		// Progress ends at 100 after the whole file is sent.
		assertEquals(100, data.progress);
	}

	@Test
	public void familyTransfersAndListingReportAnUnreachableServer() throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "bills.txt").toPath(), "水费 35\n".getBytes("UTF-8"));
		final FamilyDataActivity data = start(FamilyDataActivity.class, new Intent());
		final ListView list = (ListView) data.findViewById(R.id.listview);
		check(list, "bills.txt");
		tap(data, R.id.family_upselection);
		FamilyUpActivity up = start(FamilyUpActivity.class, next(data));
		final ListView folders = (ListView) up.findViewById(R.id.listview);
		until(() -> names(folders).contains("文档"));
		// While suspended the server refuses connections.
		ftpServer("suspend");
		try {
			open(folders, "文档");
			until(() -> "获取磁盘目录失败，请稍后再试".equals(toast()));
			// A failed listing hides the list.
			assertEquals(View.GONE, folders.getVisibility());
			ftpServer("resume");
			// Back reloads the folder list once the server answers again.
			tap(up, R.id.btnLeft_titlelayout);
			until(() -> folders.getVisibility() == View.VISIBLE);
			open(folders, "文档");
			until(() -> folders.getVisibility() == View.VISIBLE && names(folders).contains("notes.txt"));
			ftpServer("suspend");
			tap(up, R.id.family_upselection);
			// Upload to a refusing server toasts a failure and clears the loading flag.
			until(() -> "文件传输失败！".equals(toast()) && !FamilyDataActivity.isFtpLoading);
			tap(data, R.id.family_app_kind);
			until(() -> "获取磁盘目录失败，请稍后再试".equals(toast()));
			// Always false: only runs the clock for a second so anything late can show.
			poll(1000, TICK, () -> false);
			// The action button stays hidden after the failed router listing.
			assertEquals(View.GONE, data.findViewById(R.id.family_upselection).getVisibility());
		} finally {
			// Resumed in finally so a failing assertion cannot leave the server refusing
			// connections.
			ftpServer("resume");
		}
		// Back to the phone list, then the router tab again now that the server answers.
		tap(data, R.id.family_native);
		tap(data, R.id.family_app_kind);
		until(() -> list.getVisibility() == View.VISIBLE && names(list).contains("说明.txt"));
		check(list, "说明.txt");
		ftpServer("suspend");
		try {
			tap(data, R.id.family_upselection);
			// A refused download re-enables the button and toasts a failure.
			until(() -> data.findViewById(R.id.family_upselection).isEnabled());
			assertEquals("文件传输失败！", toast());
		} finally {
			ftpServer("resume");
		}
	}
}
