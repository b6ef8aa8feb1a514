/*
 * Shows one photo, a swipeable set of photos or an HTML page, and can upload the photo on screen.
 * The "flag" extra picks the mode in initShowPhoto: a pager over an album passed in the intent
 * (0), a pager over URLs held in ProtocolData (1), a single local bitmap with upload (2) or
 * without it (3), or a WebView page (4). The pager adapter starts each image load 500 ms late
 * through its own Handler, and the page listener keeps the title, mPhotoPath and photoName in step
 * with the shown page. An upload puts one UploadFile into the shared HttpMultipartPost queue and
 * asks the protocol engine for an upload URL; progress comes back through the public handler and
 * the end through an UPLOAD_FINISH broadcast.
 */
package com.chinamobile.iot.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.downloader.image.ImageLoadCallback;
import com.chinamobile.iot.smarthome.downloader.image.ImageLoader;
import com.chinamobile.iot.smarthome.downloader.image.ImageLoaderInfo;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.model.UploadFile;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.data.ImgURLData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.runnable.HttpMultipartPost;
import com.chinamobile.iot.smarthome.util.ImageUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.view.ZoomImageView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout titleLayout;
	
	
	

    /**
     * Bound to the looper of the thread that builds the activity, so it runs on the UI thread.
     * Message what 1 sets upload progress to arg1 and what 2 hides the upload bar; any other code
     * is ignored.
     */
    public Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                	mUploadProgressBar.setProgress(msg.arg1);
                    
                    break;

                case 2:
                    
                	mUploadProgressBar.setVisibility(View.GONE);
                    break;
            }

        }
    };
	
    /**
     * Set in onCreate and cleared on both back paths and in onDestroy, so code outside the
     * activity can reach the live instance only while it is shown.
     */
    public static PhotoActivity photoActivity = null;
	private List<PhotoInfo> mPhotoList;
	private String photoName;
	private ImageView mIvPhoto = null;
	/**
	 * Page titles, in the same order as the adapter's URLs, read by page position in
	 * onPageSelected.
	 */
	private ArrayList<String> titles = new ArrayList<String>();
	private String startPhotoPath;
	private String mPhotoPath;
	private String mFlag;
	private Bitmap mBmporiginal;
	/**
	 * Index of the entry whose path equals the start path; stays 0 when none matches.
	 */
	private int iCurrentPage = 0;
	private ViewPager mViewPager;
	private ProgressBar mProgressBar = null;
	private ProgressBar mUploadProgressBar;
	private ImagePagerAdapter mPagerAdapter = null;
	private Button btnUpLoad;
	private String[] picUrls;
	private TextView tvTitle;
	private WebView wv;
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The upload button stays disabled while the shared queue still holds files. Once it
			// is null or empty, the button is enabled and the upload bar is hidden.
			if ("com.chinamobile.iot.smarthome.UPLOAD_FINISH".equals(intent.getAction())) {
				if (HttpMultipartPost.UPLOAD_QUEUE != null && HttpMultipartPost.UPLOAD_QUEUE.size() > 0) {
					btnUpLoad.setEnabled(false);
				} else {
					btnUpLoad.setEnabled(true);
					mUploadProgressBar.setVisibility(View.GONE);
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		
		photoActivity = this;
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		initReceiver();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mIvPhoto = (ImageView) findViewById(R.id.ivImage_photo);
		
		btnUpLoad = (Button) findViewById(R.id.btnImage_upload);
		mProgressBar = (ProgressBar) findViewById(R.id.pbImage_gress);
		mUploadProgressBar = (ProgressBar) findViewById(R.id.progress);
		tvTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
		tvTitle.setSingleLine(true);
		wv = (WebView) findViewById(R.id.webview);
		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		// A routerStatus of 0 gives the title bar the title colour; any other status keeps the
		// layout's colour.
		if ((ProtocolData.getInstance().routerData.routerStatus==0)) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		startPhotoPath = getIntent().getStringExtra("path");
		if (getIntent().getStringExtra("name") != null) {
			photoName = getIntent().getStringExtra("name");
		} else {
			LogFactory.d("test", "lbt test startPhotoPath.lastIndexOf:"+startPhotoPath.lastIndexOf("/"));
			LogFactory.d("test", "lbt test startPhotoPath.length():"+startPhotoPath.length());
			// With no "name" extra, the name is the text after the last '/', e.g.
			// "/sdcard/DCIM/a.jpg" gives "a.jpg". The "path" extra must be present here.
			photoName = startPhotoPath.substring(startPhotoPath.lastIndexOf("/") + 1,startPhotoPath.length());
			LogFactory.d("test", "lbt test photoName:"+photoName);
		}
		mFlag = getIntent().getStringExtra("flag");
		initShowPhoto(mFlag);
		btnUpLoad.setEnabled(true);

	}
	
	/**
	 * Does nothing when flag is null. Otherwise flag must be a decimal integer string, and values
	 * outside 0 to 4 leave every view as the layout set it.
	 */
	private void initShowPhoto(String flag) {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		if (null != flag) {
			LogFactory.d("test", "lbt test initShowPhoto flag:"+(Integer.valueOf(flag)));
			switch (Integer.parseInt(flag)) {
				case 0:
					tvTitle.setText(photoName);
					mIvPhoto.setVisibility(View.GONE);
					mViewPager.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					btnUpLoad.setOnClickListener(PhotoActivity.this);
					Intent intent = getIntent();
					// Mode 0 needs a serialized AlbumInfo in the "album" extra; its bitList
					// becomes mPhotoList, which onPageSelected later reads.
					AlbumInfo album = (AlbumInfo) intent.getSerializableExtra("album");
					mPhotoList = album.bitList;
					String[] imageUrls = new String[mPhotoList.size()];
					for (int i = 0; i < imageUrls.length; i++) {
						mPhotoPath = mPhotoList.get(i).photoPath;
						String name = mPhotoList.get(i).photoName;
						if (name == null) {
							// A photo without a stored name is titled with the file part of its
							// path, as in onCreate.
							name = mPhotoPath.substring(mPhotoPath.lastIndexOf("/") + 1,mPhotoPath.length());
						}
						// If no entry equals startPhotoPath, paging starts at 0. If several match, the
						// last one wins.
						if (mPhotoPath.equals(startPhotoPath)) {
							iCurrentPage = i;
						}					
						imageUrls[i] = mPhotoPath;
						titles.add(name);
					}
					mPagerAdapter = new ImagePagerAdapter(
							PhotoActivity.this.getApplicationContext(),
							imageUrls, dm.widthPixels, dm.heightPixels);
					mViewPager.setAdapter(mPagerAdapter);
					mViewPager.setCurrentItem(iCurrentPage);
					// The loop left mPhotoPath at the last entry, so it is reset to the start
					// page's path, which is what an upload sends.
					mPhotoPath = mPhotoList.get(iCurrentPage).photoPath;
					mProgressBar.setVisibility(View.GONE);
					break;
				case 1:
					mIvPhoto.setVisibility(View.GONE);
					mViewPager.setVisibility(View.VISIBLE);
					btnUpLoad.setVisibility(View.GONE);
					String name = "";
					try{
						// Decodes percent-escapes, e.g. "a%20b.jpg" becomes "a b.jpg". If decoding
						// fails, the raw name is shown.
						name = URLDecoder.decode(photoName, "utf-8");
					}catch (Exception e) {
						name = photoName;
						e.printStackTrace();
					}
					tvTitle.setText(name);
					List<ImgURLData> urlList = ProtocolData.getInstance().runData.imgURLList;
					picUrls = new String[urlList.size()];
					for (int i = 0; i < urlList.size(); i++){
						if (urlList.get(i).picURL.equals(startPhotoPath)) {
							iCurrentPage = i;						
						}
						picUrls[i] = urlList.get(i).picURL;
						// Each page title is the text after the last '/' of its URL.
						name = picUrls[i].substring(picUrls[i].lastIndexOf("/") + 1,picUrls[i].length());
						titles.add(name);
					}
					mPagerAdapter = new ImagePagerAdapter(
							PhotoActivity.this.getApplicationContext(),
							picUrls, dm.widthPixels, dm.heightPixels);
					mViewPager.setAdapter(mPagerAdapter);
					mViewPager.setCurrentItem(iCurrentPage);
					// mPhotoList stays null in this mode, so paging changes only the title and
					// mPhotoPath keeps the start URL. The upload button is hidden anyway.
					mPhotoPath = startPhotoPath;
					mProgressBar.setVisibility(View.GONE);
					break;
				case 2:
					// Sets the shared HttpMultipartPost.tranMaxCount to 1 for this single-photo
					// upload mode.
					HttpMultipartPost.tranMaxCount = 1;
					mPhotoPath = startPhotoPath;
					tvTitle.setText(photoName);
					mIvPhoto.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					// Decoded scaled to the screen size and kept in mBmporiginal so that onDestroy
					// can recycle it.
					mBmporiginal = ImageUtils.getSimplifyBitmap(mPhotoPath,dm.widthPixels, dm.heightPixels);
					mIvPhoto.setImageBitmap(mBmporiginal);
					btnUpLoad.setOnClickListener(PhotoActivity.this);
					break;
				case 3:
					mPhotoPath = startPhotoPath;
					tvTitle.setText(photoName);
					mIvPhoto.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					btnUpLoad.setVisibility(View.GONE);			
					mBmporiginal = ImageUtils.getSimplifyBitmap(mPhotoPath,dm.widthPixels, dm.heightPixels);
					mIvPhoto.setImageBitmap(mBmporiginal);
					break;
				case 4:
					mPhotoPath = startPhotoPath;
					tvTitle.setText(photoName);
					mIvPhoto.setVisibility(View.GONE);
					mViewPager.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					btnUpLoad.setVisibility(View.GONE);	
					wv.setVisibility(View.VISIBLE);
					// Reads the file at mPhotoPath as text and renders it as UTF-8 HTML, with the
					// same path as base URL so that relative links resolve next to the file.
					wv.loadDataWithBaseURL(mPhotoPath, readTxtFile(mPhotoPath),"text/html", "utf-8", null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Gives the ViewPager one zoomable image page per URL in images. getCount is that array's
	 * length, and each page view is also its own key object.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;
		private ImageLoader mLoader;
		
		/**
		 * Each message carries a page position as what and an ImageLoaderInfo as obj; handling it
		 * is what starts the real load.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				ImageLoaderInfo info = (ImageLoaderInfo) msg.obj;
				mLoader.loadImage(info.mUrl, info.mView, info.mCallback);
			}

		};

		ImagePagerAdapter(Context context, String[] images, int width,
				int height) {
			this.images = images;
			// The loader gets the screen width and height that the activity passed in.
			mLoader = new ImageLoader(context,width,height);
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int pos) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					null, false);
			if (imageLayout == null) {
				return null;
			}

			ZoomImageView imageView = (ZoomImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			
			@SuppressWarnings("deprecation")
			ImageLoaderInfo info = new ImageLoaderInfo(images[pos], imageView,null, new ImageLoadCallback() {
						@Override
						public void onLoadImageComplete(String url, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							if (view != null && view instanceof ZoomImageView && loadedImage != null) {
								((ZoomImageView)view).setImageBitmap(loadedImage);
							}
						}
					});	
			// a pending load for the same position is replaced, loading starts after a short delay
			if(mHandler.hasMessages(pos)){
				LogFactory.d("test", "remove message at "+pos);
				mHandler.removeMessages(pos);
			}
			Message msg = mHandler.obtainMessage(pos, info);
	    	mHandler.sendMessageDelayed(msg, 500);	

			// The inflated page is returned as the key; isViewFromObject matches it back by
			// equals.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved, so the position comes only from setCurrentItem in
		 * initShowPhoto.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		

	}
	public void initReceiver() {
        IntentFilter uploadFilter = new IntentFilter("com.chinamobile.iot.smarthome.UPLOAD_FINISH");
        registerReceiver(uploadReceiver, uploadFilter);

    }
	@Override
	protected void onResume() {

		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Hands the starting intent back as RESULT_OK. It then clears the upload queue and stops
		// app-level work, like the title-bar back button does.
		setResult(RESULT_OK, getIntent());
		
		AndRouterApplication.appInstance.isCancel = false;
		HttpMultipartPost.UPLOAD_QUEUE.clear();
		AndRouterApplication.appInstance.stop();
		photoActivity = null;
		this.finish();
	}
	@Override
	protected void onDestroy() {
		photoActivity = null;
		// Recycles the scaled bitmap from modes 2 and 3 once, then drops the reference.
		if (mBmporiginal != null) {
			if (!mBmporiginal.isRecycled()) {
				mBmporiginal.recycle();
				mBmporiginal = null;
			}
		}
		// Pairs with registerReceiver in initReceiver.
		unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btnImage_upload:
				int netType = NetWorkUtil.checkNetType(AndRouterApplication.appInstance);
				if (netType == NetWorkUtil.TYPE_NONE) {
					AndRouterApplication.appInstance.showToast(AndRouterApplication.appInstance.getResources().getString(
							R.string.mobile_network_disable));
				} else {
					// The queue is cleared first, so it holds only this photo and the size check
					// below always passes.
					HttpMultipartPost.UPLOAD_QUEUE.clear();
					UploadFile uFile = new UploadFile();
					uFile.fileName = photoName;
					uFile.filePath = mPhotoPath;
					HttpMultipartPost.UPLOAD_QUEUE.add(uFile);
					if (HttpMultipartPost.UPLOAD_QUEUE.size() > 0) {
						AndRouterApplication.appInstance.isCancel = false;
						AndRouterApplication.appInstance.isMultPicUpLoad = false;
						mUploadProgressBar.setProgress(0);
						mUploadProgressBar.setVisibility(View.VISIBLE);
						// The button stays disabled until the UPLOAD_FINISH receiver sees an empty
						// queue.
						btnUpLoad.setEnabled(false);
						if ((ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE)) {
							String filePath = uFile.filePath;
							// 判断判断文件是否存在
							File file = new File(filePath);
							// A missing local file undoes the queue, the bar and the button before
							// any request is sent.
							if (file.exists() == false) {
								HttpMultipartPost.UPLOAD_QUEUE.clear();
								mUploadProgressBar.setVisibility(View.GONE);
								btnUpLoad.setEnabled(true);
								return;
							}
							ProtocolData.getInstance().runData.fileName = uFile.fileName;
							// The size in KB is floor plus one, e.g. 1500 bytes gives 2 and 2048
							// bytes gives 3.
							ProtocolData.getInstance().runData.fileSize = (int) (file.length() / 1024) + 1;
							
						}else{
							// On a non-local link only the file name is handed over, as the user
							// data's contentName.
							ProtocolData.getInstance().userData.contentName = HttpMultipartPost.UPLOAD_QUEUE.peek().fileName;
						}
						mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_MSGGETIMGUPLOADURL);
					}
				}

				break;
			// Same cleanup as onBackPressed but without setting a result.
			case R.id.btnLeft_titlelayout:
				AndRouterApplication.appInstance.isCancel = false;
				HttpMultipartPost.UPLOAD_QUEUE.clear();
				AndRouterApplication.appInstance.stop();
				photoActivity = null;
				finish();
				break;
			default:
				break;
		}

	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // titles lines up with the pages in modes 0 and 1, so position indexes it directly.
            tvTitle.setText(titles.get(position));

            if (mPhotoList != null) {
                // Only mode 0 fills mPhotoList, so only there does swiping change what gets
                // uploaded.
                mPhotoPath = mPhotoList.get(position).photoPath;
                photoName = mPhotoList.get(position).photoName;
                if (photoName == null) {
                    photoName = mPhotoPath.substring(
                            mPhotoPath.lastIndexOf("/") + 1,
                            mPhotoPath.length());
                }
            }

        }

    }
	
	
	

}
