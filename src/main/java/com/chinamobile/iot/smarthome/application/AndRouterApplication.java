/*
 * Acts as an application-wide hub that registers itself as a protocol engine observer at startup
 * and reacts to protocol results. It decides whether the phone reaches the controlled router
 * locally or remotely, and it drives the photo upload chain: upload-URL reply, then router-space
 * request, then an HttpMultipartPost on the head of the shared upload queue. A main-thread Handler
 * shows a horizontal progress dialog, starts device app downloads and records router SN replies;
 * it also carries posted toasts. appInstance, set in onCreate, must exist before the static
 * helpers or preference access run.
 */
package com.chinamobile.iot.smarthome.application;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.WindowManager;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.AlbumActivity;
import com.chinamobile.iot.smarthome.PhotoActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.WelcomeActivity;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.model.UploadFile;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.runnable.HttpMultipartPost;
import com.chinamobile.iot.smarthome.task.DevApkDownLoadTask;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.util.ResourceUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;

public class AndRouterApplication extends Application implements IProtocolInterface {
	public ProgressDialog mProgressDialog = null;
	/**
	 * Marker value placed in msg.arg1, not msg.what, asking the handler to show upload progress,
	 * with the percent carried in arg2.
	 */
	public static final int PROGRESS_DATA = 0xff000001;
	public static String ipGatway = "";
	public static Bitmap errorBitmap = null;
	public static AndRouterApplication appInstance = null;
	/**
	 * When true, the upload chain stops before asking for router space or starting the next
	 * upload.
	 */
	public boolean isCancel = false;
	public boolean isMultPicUpLoad = true;
	public File newFile = null;
	public UploadFile ufile;
	private ProtocolEngine mProtocolEngine = ProtocolEngine.getInstance();
	/**
	 * Bytes per megabyte, used to turn a file size into whole megabytes for the space check.
	 */
	private int perM = 1*1024*1024;
	private SharedPreferences mSp;
	/**
	 * Listeners told the link status after each local-service check.
	 */
	private ArrayList<NetChangeListener> netChangeNotifyList = new  ArrayList<NetChangeListener>();
	private HttpMultipartPost uploadTask = null;
	/**
	 * Created while the application is constructed, so it runs on the main thread; messages are
	 * dispatched on arg1.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case PROGRESS_DATA:
				// Creates the dialog on first use and then updates it; e.g. arg2 of 40 sets the
				// bar to 40 of 100 and the text to 40%.
				getProgressDialog();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(msg.arg2);
				mProgressDialog.setMessage("完成 " + msg.arg2 + "%");
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
				break;
			case CommonData.DOWNLOAD_DEV_APP_PROCESS:
				// Peeks rather than removes, leaving the devId at the head of the queue while its
				// download URL is requested.
				if(DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size() > 0){
					ProtocolData.getInstance().routerData.downloadDevId = DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.peek();
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_DEVICEAPPLICATIONURL);
				}
				break;
			case ELiveCommand.CMD_ROUTER_GETROUTERSN:
				Bundle bundle = msg.getData();
				// Refreshes the network type on every SN reply, whatever its result.
				NetContent.netType = NetWorkUtil.checkNetType(appInstance);
				switch(msg.arg2){
				case ELiveErrorCode.HTTP_OK:
					String devSN = bundle.getString("devSN");
					// Only a successful reply with a non-empty devSN sets isAndRouter; nothing in
					// this handler clears it.
					if(!TextUtils.isEmpty(devSN)){
						NetContent.isAndRouter = true;
					}
					break;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because the helpers below and getAppSharedPreferences reach the application
		// through this static field.
		appInstance = this;
		// Registers for onProtocolNotifycation callbacks, which drive the link status and upload
		// chain.
		mProtocolEngine.addObserver(this);
		errorBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.load_failed);
		initImageLoader(getApplicationContext());
	}
	
	public static void initImageLoader(Context context) {

		// Images load at low thread priority with the newest request first (LIFO), disk cache
		// names are MD5 hashes, and only one size of each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.MIN_PRIORITY + 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	
	public String getGatwayAddress(Context ctx) {
		WifiManager wifiService = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		// The gateway comes from the DHCP lease of the current Wi-Fi connection, converted from
		// its int form into dotted-quad text.
		DhcpInfo dhcpInfo = wifiService.getDhcpInfo();
		WifiInfo wifiinfo = wifiService.getConnectionInfo();
		System.out.println("Wifi info----->" + wifiinfo.getIpAddress());
		System.out.println("DHCP info gateway----->"
				+ Formatter.formatIpAddress(dhcpInfo.gateway));
		System.out.println("DHCP info netmask----->"
				+ Formatter.formatIpAddress(dhcpInfo.netmask));
		return Formatter.formatIpAddress(dhcpInfo.gateway);
	}
	
	public ProgressDialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle("提示");
			mProgressDialog.setMessage("完成0%");
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
			// A system alert window type lets the dialog be shown from the application context,
			// which has no activity window of its own.
			mProgressDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mProgressDialog.setSecondaryProgress(50);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}
		return mProgressDialog;
	}
	
	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch(cmd){
		case ELiveCommand.CMD_ISLOCALSERVICE:
			int netType = NetWorkUtil.checkNetType(appInstance);
			// Any error or a non-Wi-Fi network drops the connected SN, which forces the remote
			// branch below.
			if (errcode != 0 || NetWorkUtil.TYPE_WIFI != netType) {
				NetContent.connectRouterSn = "";
			}
			// Local only when both SNs are non-empty and equal, e.g. connect "A" with control "A"
			// gives LOCAL_LINE, while connect "" or "B" gives REMOTE_LINE.
			if(TextUtils.isEmpty(NetContent.controlRouterSn) || TextUtils.isEmpty(NetContent.connectRouterSn) || !NetContent.controlRouterSn.equals(NetContent.connectRouterSn)){
				ProtocolData.getInstance().routerData.linkStatus = CommonData.REMOTE_LINE;
			}else{
				ProtocolData.getInstance().routerData.linkStatus = CommonData.LOCAL_LINE;
			}
			LogFactory.i("test_sn","connect_router_sn = " +NetContent.connectRouterSn );
			LogFactory.i("test_sn","control_router_sn = " +NetContent.controlRouterSn );
			ProtocolData.getInstance().userData.devID = NetContent.controlRouterSn ;
			
			LogFactory.i("test","lbt test current status:"+ProtocolData.getInstance().routerData.linkStatus);
 
			SharedPreferences sp = appInstance.getAppSharedPreferences();
			
			// Persists the connected SN, possibly empty, with a synchronous commit.
			sp.edit().putString("current_connect_sn", NetContent.connectRouterSn)
			.commit();
				
			// Listeners are notified only while no WelcomeActivity instance exists.
			if (WelcomeActivity.instance == null) {
			for (NetChangeListener listener : netChangeNotifyList) {
				listener.netChangeNotify(ProtocolData.getInstance().routerData.linkStatus);
			}
			}
			break;
		case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
			if(0 == errcode){
					if (!isCancel && HttpMultipartPost.UPLOAD_QUEUE.size() > 0) {
						// The queue head is read, not removed; its URL depends on the link status
						// set by the last local-service check.
						ufile = HttpMultipartPost.UPLOAD_QUEUE.peek();
						if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE)
							ufile.url = ProtocolData.getInstance().runData.uploadURL;
						else
							ufile.url = ProtocolData.getInstance().userData.uploadUrl;
						ufile.contentID = ProtocolData.getInstance().userData.contentID;
						mProtocolEngine
						.sendHttpRequest(ELiveCommand.CMD_GETROUTERSPACE);
					}
			}else{
				// Router-side errors abandon every queued upload, with one toast shown only if the
				// queue had entries.
				if(ELiveErrorCode.E_P_ROUTER_UNREADY == errcode || ELiveErrorCode.E_P_ROUTERNOTEXIST == errcode || ELiveErrorCode.E_P_ROUTEROFFLINE == errcode){
					if(HttpMultipartPost.UPLOAD_QUEUE.size()>0){
						HttpMultipartPost.UPLOAD_QUEUE.clear();
						showErrorToast(errcode);
					}
				}else{
					// Any other error counts a retry on the head file and asks for space again,
					// using the remote upload URL.
					ufile = HttpMultipartPost.UPLOAD_QUEUE.peek();
					if(ufile!=null){
						ufile.tranCount++;
						if(HttpMultipartPost.UPLOAD_QUEUE.size()>0){
							ufile.url = ProtocolData.getInstance().userData.uploadUrl;
							ufile.contentID = ProtocolData.getInstance().userData.contentID;
							mProtocolEngine
							.sendHttpRequest(ELiveCommand.CMD_GETROUTERSPACE);
						}
					}
				}
			}
			break;
		case ELiveCommand.CMD_GETROUTERSPACE:
					if (!isCancel && HttpMultipartPost.UPLOAD_QUEUE.size() > 0) {
						ufile = HttpMultipartPost.UPLOAD_QUEUE.peek();
						// Whole megabytes plus one, e.g. 2,621,440 bytes gives 2 + 1 = 3, and
						// leftSpace must exceed that value.
						int uploadSize = ((int)(ufile.fileSize/perM))+1;
						RouterData routerData = ProtocolData.getInstance().routerData;
						if(routerData.leftSpace > uploadSize){
							// A PhotoActivity receives progress in preference to an AlbumActivity;
							// with neither open the queue is emptied and the break leaves the
							// switch.
							if(PhotoActivity.photoActivity != null){
								uploadTask = new HttpMultipartPost(PhotoActivity.photoActivity, ufile, PhotoActivity.photoActivity.handler);
							}else if(AlbumActivity.albumActivity != null){
								uploadTask = new HttpMultipartPost(AlbumActivity.albumActivity, ufile, AlbumActivity.albumActivity.handler);
							}else{
								HttpMultipartPost.UPLOAD_QUEUE.clear();
								break;
							}
							uploadTask.execute();
						}else{
							HttpMultipartPost.UPLOAD_QUEUE.clear();
							Toast.makeText(this, "空间不足，上传失败", Toast.LENGTH_LONG).show();
						}
					}
			break;
			default:
				break;
		}
	}
	
	public SharedPreferences getAppSharedPreferences() {
		// Opened lazily as the private "info_pref" file, which requires appInstance to have been
		// set by onCreate.
		if (mSp == null) {
			mSp = appInstance.getSharedPreferences("info_pref",
					Context.MODE_PRIVATE);	
		}
		return mSp;
	}
	
	public void addNetChangeNotify(NetChangeListener listener){
		netChangeNotifyList.add(listener);
	}
	
	public void removeNetChangeNotify(NetChangeListener listener){
		netChangeNotifyList.remove(listener);
	}
	
	public void removeAllNetChangeNotify(NetChangeListener listener){
		// Empties the whole listener list.
		netChangeNotifyList.clear();
	}
	
	/**
	 * Returns an empty string when the package info lookup fails.
	 */
	public static String getVersionName(){
		String versionName = "";
		try {
			PackageManager pm = appInstance.getApplicationContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appInstance.getApplicationContext().getPackageName(), 0);
			versionName = pi.versionName+"";
		} catch (PackageManager.NameNotFoundException e) {
			LogFactory.i("AndRouterApplication", "get version info fault!");
		}
		return versionName;
	}
	
	public void showErrorToast(int errcode){
  		// The resource name is "error" followed by the code in lowercase hex, e.g. 0x1a3 looks up
  		// "error1a3"; a missing resource falls back to a generic message.
  		String errInfo = ResourceUtil.getString(this, "error" + Integer.toHexString(errcode), this.getPackageName());
  		if (TextUtils.isEmpty(errInfo)){
  			errInfo="未知类型错误";
  		}
  		showToast(errInfo);
	}
	
	public void showToast(final String message) {
		// Posting to mHandler lets callers on any thread show the toast on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AndRouterApplication.this,message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void stop(){
		// Closes the last upload started by the space check, if there is one.
		if (uploadTask != null) {
			uploadTask.close();
		}
	}

}
