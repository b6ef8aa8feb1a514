/*
 * Runs the device-access and app-download screen. Quick link opens WPS on the router and polls for
 * devices waiting to join, and the chosen device is added through the protocol engine. After a
 * successful add, the device's app link is fetched and the APK is downloaded through a shared
 * queue of device IDs that is handled one ID at a time. Replies from the protocol engine arrive in
 * onProtocolNotifycation, and the flags isSearching and isRequestAppId decide which replies this
 * fragment acts on. A countdown runnable and updateBarHandler drive the progress dialogs, and the
 * installed-app lists are rebuilt from the protocol user data.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.chinamobile.iot.smarthome.HomePageActicvity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.adapter.DeviceAddAdapter;
import com.chinamobile.iot.smarthome.adapter.DeviceGridAdapter;
import com.chinamobile.iot.smarthome.adapter.DeviceKindAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.DownLoadListener;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.AppGroupInfo;
import com.chinamobile.iot.smarthome.model.AppInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.JsonParser;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RunData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;
import com.chinamobile.iot.smarthome.task.DevApkDownLoadTask;
import com.chinamobile.iot.smarthome.util.AppUtils;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.view.NoScrollGridView;
import com.chinamobile.iot.smarthome.view.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

public class AppFragment extends BaseFragment implements
		IProtocolInterface, OnCancelListener, OnDismissListener,
		NetChangeListener {

	/**
	 * Minimum gap between to-add list polls, measured from startTime, the time of the last
	 * CMD_GETTOADD reply.
	 */
	private static final long INTERVAL = 10 * 1000;

	private final static String DEVICE_KINDS[] = { "01", "02", "03", "04", "05", "06", "07" };

	private NoScrollGridView gridview;
	private ListView deviceListview;
	private LinearLayout line;
	private RelativeLayout myDevice;
	private NoScrollListView deviceKindListView;
	private DeviceGridAdapter gridAdapter;
	private DeviceAddAdapter deviceAddAdapter;
	private DeviceKindAdapter mDeviceKindAdapter;
	private long startTime = 0;

	private ProgressDialog pDialog = null;
	private AlertDialog mAddDialog = null;

	/**
	 * Holds one entry per itemList element, where 1 marks the selected row and 0 the others;
	 * initRadioButtonState replaces the whole array.
	 */
	private int[] radioButtonFlag;
	private ArrayList<SubDevData> itemList = new ArrayList<SubDevData>();	// 待添加设备列表
	/**
	 * The device chosen with the "接入" button; the add and link-reply handlers read its name and
	 * ID.
	 */
	private SubDevData addObj = null;
	private SubDevData selectedDev;

	private ArrayList<AppGroupInfo> mAppGroupInfoList = new ArrayList<AppGroupInfo>();

	/**
	 * True from quikLinkOnClick until a device is found, the search fails or times out, or the
	 * user cancels; replies from the search are ignored while it is false.
	 */
	private boolean isSearching = false;
	private List<ApplicationInfo> mDeviceAppInstall = new ArrayList<ApplicationInfo>();
	private AppBroadcastReceiver mAppBroadcastReceiver;	// 添加应用的广播接收器
	private boolean isDownload = false;
	/**
	 * False while this fragment waits for its own app-link reply, so a CMD_DEVICEAPPLICATIONURL
	 * reply is acted on only while this flag is false.
	 */
	private boolean isRequestAppId = true;
	/**
	 * Keeps initDeviceKinds from running inside itself; it is reset in that method's finally
	 * block.
	 */
	private boolean isStart = false;
	private DevApkDownLoadTask devApkDownLoadTask = null;

	/**
	 * Seconds left in the device search; it starts at 120 and is reset after each search ends.
	 */
	private int count = 120;

	/**
	 * Puts the index into the fragment arguments so the value outlives re-creation by the
	 * framework.
	 */
	public static AppFragment newInstance(int index) {
		AppFragment details = new AppFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		details.setArguments(args);
		return details;
	}

	/**
	 * Order matters: the observer is registered before any request is sent, and the cached app
	 * list is parsed before initDeviceKinds so the list shows at once. The fresh
	 * CMD_APPLICATIONLIST reply then rebuilds it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mProtocolEngine.addObserver(this);
		View mView = inflater.inflate(R.layout.fragment_app, container, false);
		myDevice = (RelativeLayout) mView.findViewById(R.id.my_device);
		gridview = (NoScrollGridView) mView.findViewById(R.id.device_gridview);
		line = (LinearLayout) mView.findViewById(R.id.line);
		deviceKindListView = (NoScrollListView) mView
				.findViewById(R.id.device_kind_list);
		mAddDialog = createToAddDialog();
		mAddDialog.setOnCancelListener(this);
		mAddDialog.setOnDismissListener(this);
		String lastList = AndRouterApplication.appInstance.getAppSharedPreferences().getString(CommonData.LAST_APP_LIST, "");
		if(!TextUtils.isEmpty(lastList)){
			JsonParser.parserGetApplicationList(lastList);
		}
		initDeviceKinds();
		mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_APPLICATIONLIST);
		AndRouterApplication.appInstance.addNetChangeNotify(this);
		mAppBroadcastReceiver = new AppBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppBroadcastReceiver.ADD_APP);
		// Package broadcasts carry a "package:" data URI, so the filter matches them only when it
		// declares this scheme.
		intentFilter.addDataScheme("package");
		AndRouterApplication.appInstance.registerReceiver(mAppBroadcastReceiver,intentFilter);
		return mView;
	}

	@Override
	public void onResume() {
		if (HomePageActicvity.mainActivity != null) {
			HomePageActicvity.mainActivity.netChangeNotify(ProtocolData.getInstance().routerData.linkStatus);
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Undoes every registration made in onCreateView; clearing isSearching also ends the
		// countdown at its next tick and stops later replies from restarting polls.
		mProtocolEngine.delObserver(this);
		AndRouterApplication.appInstance.removeNetChangeNotify(this);
		AndRouterApplication.appInstance.unregisterReceiver(mAppBroadcastReceiver);
		isSearching = false;
		super.onDestroyView();
	}

	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch (cmd) {
		case ELiveCommand.CMD_APPLICATIONLIST:		// 获取应用列表后触发
			if(errcode == 0){
				initDeviceKinds();
			}
			break;
		case ELiveCommand.CMD_DEVICEAPPLICATIONURL:		// 获取应用下载链接后触发
			if (errcode == 0) {
				// Acts only while a link request from this fragment is outstanding, and the flag
				// is set back first so a repeated reply is ignored.
				if (!isRequestAppId) {
					isRequestAppId = true;
					if(!isDownload){
						deviceKindsChanged(addObj.devID, addObj.devName, ProtocolData.getInstance().userData.applicationID);
					}
					isDownload = false;
					// The application ID is split by DataUtils.parserString, and its first part is
					// looked up as a package name to check whether the app is already installed.
					String[] params = DataUtils.parserString(ProtocolData.getInstance().userData.applicationID);
					AppInfo appInfo = AppUtils.getAppInfo(AndRouterApplication.appInstance, params[0]);
					if (appInfo == null && !devApkDownLoadTask.isCancel) {
						devApkDownLoadTask.execute(new String[] { ProtocolData.getInstance().userData.applicationURL });
					} else {
						// The app is already installed, or its download was cancelled while the link
						// was asked for, so nothing is downloaded; the head of the shared queue is
						// finished and dropped here.
						if (DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size() > 0) {
							DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.remove();
							pDialog.setProgress(100);
							pDialog.dismiss();
							if (appInfo != null) {
								showToast(addObj.devName + "应用app已下载安装!");
							}
						}
						// After the head is removed, the next queued device's link is requested.
						requestNextAppLink();
					}
				}
			} else {
				// A failed link ends the current queue head, and the next device's link is then
				// requested.
				if (!isRequestAppId) {
					showToast("获取下载链接失败!");
					isDownload = false;
					pDialog.dismiss();
					isRequestAppId = true;
					if (DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size() > 0) {
						DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.remove();
					}
					requestNextAppLink();
				}
			}
			break;
		// Once WPS is open, the first to-add poll is sent; if WPS fails to open, the search ends
		// with a toast.
		case ELiveCommand.CMD_ROUTEROPENWPS: 	// 准备添加设备后触发
			if (errcode == 0) {
				if(isSearching){
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETTOADD);
				}
			}else{
				if(isSearching){
					isSearching = false;
					pDialog.dismiss();
					showToast("未搜索到设备!");
				}
			}
			break;
		case ELiveCommand.CMD_ROUTERCLOSEWPS: 				// 停止添加设备后触发
			if(isSearching){
				toAddDeviceRedeal();
			}
			showErrorToast(errcode);
			break;
		case ELiveCommand.CMD_GETTOADD: 		// 获取待添加设备列表后触发
			// Stamped on every reply, success or not, so toAddDeviceRedeal can space the next poll
			// at least INTERVAL after it.
			startTime = System.currentTimeMillis();
			if (errcode == 0) {
				RunData runData = ProtocolData.getInstance().runData;
				if (runData.toAddDevList != null) {
					if (itemList != null) {
						itemList.clear();
					} else {
						itemList = new ArrayList<SubDevData>();
					}
					itemList.addAll(runData.toAddDevList);
					// Finding devices ends the search: the spinner is replaced by the add dialog
					// with the first device preselected. An empty or missing list keeps polling
					// through toAddDeviceRedeal.
					if (mAddDialog != null && itemList.size() > 0) {
						if(isSearching){
							isSearching = false;
							pDialog.dismiss();
							mAddDialog.show();
							initRadioButtonState(itemList);
							deviceAddAdapter.initList(itemList, radioButtonFlag);
						}
					} else {
						if(isSearching){
							toAddDeviceRedeal();
						}
					}
				} else {
					if(isSearching){
						toAddDeviceRedeal();
					}
				}
			} else {
				if(isSearching){
					toAddDeviceRedeal();
				}
			}
			break;
		case ELiveCommand.CMD_SETROUTERADDDEV: 			// 添加设备后触发
			// On success the added device leaves the pending list, the dialog reopens only if
			// others remain, and the app download is queued for that device.
			if (errcode == 0) {
				if (addObj != null) {
					itemList.remove(addObj);
				}
				if (itemList.size() != 0) {
					mAddDialog.show();
				}
				initRadioButtonState(itemList);
				deviceAddAdapter.initList(itemList, radioButtonFlag);
				showToast(addObj.devName + "添加成功!");
				downloadApp(addObj.devID);
			} else {
				if (mAddDialog != null && itemList.size() > 0) {
					mAddDialog.show();
					initRadioButtonState(itemList);
					deviceAddAdapter.initList(itemList, radioButtonFlag);
				}
				showToast(addObj.devName + "添加失败!");
			}
			dismissProgressDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 设备接入后的处理
	 */
	public void toAddDeviceRedeal() {
		// Each poll reply calls back here while searching, which forms a loop until a device shows
		// up or isSearching goes false. If the last reply is under INTERVAL old, the full INTERVAL
		// is waited, not just the rest of it: a reply at 0 s and a call at 3 s give a poll at 13
		// s.
		long currentTime = System.currentTimeMillis();
		if (currentTime - startTime >= INTERVAL) {
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETTOADD);
		} else {
			AndRouterApplication.appInstance.mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETTOADD);
				}
			}, INTERVAL);
		}
	}

	/**
	 * 创建待添加设备对话框
	 */
	public AlertDialog createToAddDialog() {
		// Built once in onCreateView; the adapter is later refilled through initList instead of
		// being rebuilt.
		AlertDialog.Builder builder = new Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_add_device, null, false);

		deviceListview = (ListView) view.findViewById(R.id.add_device_list);
		builder.setTitle("待接入设备如下:").setPositiveButton("接入", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Copies the current selection to addObj so the CMD_SETROUTERADDDEV reply knows
				// which device was asked for; the MAC goes into the shared run data before the
				// request is sent.
				addObj = selectedDev;
				ProtocolData.getInstance().runData.devMAC = addObj.mac;
				showProgressDialog("正在连入，稍后");
				mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETROUTERADDDEV);
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		initRadioButtonState(itemList);
		deviceAddAdapter = new DeviceAddAdapter(getActivity(), itemList, radioButtonFlag);
		deviceListview.setAdapter(deviceAddAdapter);
		deviceListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Gives single selection: clicking the selected row does nothing, and any other
				// click moves the 1 to that row and makes its device selectedDev.
				if (radioButtonFlag[position] != 1) { // 仅在选中项变化时刷新
					for (int i = 0; i < radioButtonFlag.length; i++) {
						if (position == i) {
							radioButtonFlag[i] = 1;
						} else {
							radioButtonFlag[i] = 0;
						}
					}
					selectedDev = itemList.get(position);
					deviceAddAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setView(view);
		builder.setCancelable(true);
		return builder.create();
	}

	/**
	 * Shows the spinner used while searching and adding; its cancel button clears isSearching, so
	 * the countdown ends at its next tick and later search replies are ignored.
	 */
	public void createProgressDialog(String message) {
		pDialog = new ProgressDialog(getActivity());
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setTitle("提示");
		pDialog.setMessage(message);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setButton("取消",new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isSearching = false;
			}
		});
		pDialog.show();
	}
	
	/**
	 * Shows a horizontal bar whose maximum is set by the caller (100 in downloadApp);
	 * updateBarHandler message 2 moves it.
	 */
	public void createDownLoadProgressDialog(String message,
			final DevApkDownLoadTask task) {
		pDialog = new ProgressDialog(getActivity());
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setTitle("提示");
		pDialog.setMessage(message);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				task.isCancel = true;
				isDownload = false;
				// While the link is still asked for (the task not yet run), its reply drops the head
				// and moves on. Once the task runs, the head is dropped here and the next queued
				// device's link is requested.
				if (task.getStatus() != AsyncTask.Status.PENDING && DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size() > 0) {
					DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.remove();
					requestNextAppLink();
				}
			}
		});
		pDialog.show();
	}

	/**
	 * Clears the pending list each time the add dialog closes, including right after "接入" is
	 * pressed, so the add reply works on an emptied list.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (itemList != null) {
			itemList.clear();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (itemList != null) {
			itemList.clear();
		}
	}

	@Override
	public void netChangeNotify(int netType) {

	}

	/**
	 * Ignores its arguments and only rebuilds the lists.
	 */
	public void deviceKindsChanged(String sn, String devName, String applicationID) {
		initDeviceKinds();
	}

	/**
	 * Rebuilds both lists from userData.appGroups. Every group is shown, but only apps installed
	 * on the phone, with no duplicates as judged by isCon, go into the installed list, which
	 * controls whether the "my device" section is visible. A new adapter is made on every call.
	 */
	public void initDeviceKinds() {
		if(isStart){
			return;
		}
		isStart = true;
		mDeviceKindAdapter = new DeviceKindAdapter(this.getActivity(),mAppGroupInfoList, downLoadlistener);
		deviceKindListView.setAdapter(mDeviceKindAdapter);
		try {
				mAppGroupInfoList.clear();
				mDeviceAppInstall.clear();
				List<AppGroupInfo> appGroups = ProtocolData.getInstance().userData.appGroups;
				for (AppGroupInfo appGroup : appGroups) {
						mAppGroupInfoList.add(appGroup);
						for (ApplicationInfo appInfo : appGroup.appList) {
							AppInfo ai = AppUtils.getAppInfo(this.getActivity(), appInfo.packageName);
							if (ai == null) {
								continue;
							}
							if (!isCon(mDeviceAppInstall,appInfo)) {
								ApplicationInfo appInstallInfo = (ApplicationInfo) appInfo.clone();
								mDeviceAppInstall.add(appInstallInfo);
							}
						}
				}
				mDeviceKindAdapter.setGroupInfoList(mAppGroupInfoList);
				// Expands every group, so all apps show without the user tapping a group.
				for (int i = 0; i < mDeviceKindAdapter.getGroupCount(); i++) {
					deviceKindListView.expandGroup(i);
				}
				if (mDeviceAppInstall.size() != 0) {
					myDevice.setVisibility(View.VISIBLE);
					gridview.setVisibility(View.VISIBLE);
					line.setVisibility(View.VISIBLE);
				} else {
					myDevice.setVisibility(View.GONE);
					gridview.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
				}
				showMyDevices(mDeviceAppInstall);
		}finally{
			isStart = false;
		}
	}

	/**
	 * Two entries match when the package names are equal and the activity names agree, where a
	 * name that begins with "." is relative to the package. For a stored entry with package "a.b"
	 * and activity ".Main", a candidate activity of ".Main" or "a.b.Main" matches.
	 */
	private boolean isCon(List<ApplicationInfo> deviceAppInstall,
			ApplicationInfo appinfo) {
		// Logs each candidate activity name with the tag "test_tag1".
		LogFactory.d("test_tag1", "appinfo.activityName = " + appinfo.activityName);
		for (int i = 0; i < deviceAppInstall.size(); i++) {
			if (deviceAppInstall.get(i).packageName.equals(appinfo.packageName)) {
				if (deviceAppInstall.get(i).activityName.substring(0, 1).equals(".")) {
					if (appinfo.activityName.equals(deviceAppInstall.get(i).packageName + deviceAppInstall.get(i).activityName)
							|| appinfo.activityName.equals(deviceAppInstall.get(i).activityName)) {
						return true;
					}
				} else {
					if (deviceAppInstall.get(i).activityName.equals(appinfo.activityName)
							|| deviceAppInstall.get(i).activityName.equals(deviceAppInstall
									.get(i).packageName + appinfo.activityName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 点击下载应用时调用的DownLoadListener
	 */
	private DownLoadListener downLoadlistener = new DownLoadListener() {
		@Override
		public void downLoadApp(String url) {
			// 需要跳转到浏览器进行下载
			if (URLUtil.isNetworkUrl(url)) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		}
	};

	/**
	 * The queue head is the device being handled. A new ID starts work at once only when it is the
	 * sole entry; otherwise it waits until requestNextAppLink reaches it. An ID already queued is
	 * not added again.
	 */
	public void downloadApp(String devid) {
		isRequestAppId = false;
		if (!DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.contains(devid)) {
			DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.add(devid);
			if(DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size()==1){
				devApkDownLoadTask = new DevApkDownLoadTask(AndRouterApplication.appInstance,
						AndRouterApplication.appInstance.mHandler, updateBarHandler);
				createDownLoadProgressDialog("正在下载接入设备app，请耐心等待！", devApkDownLoadTask);
				pDialog.setMax(100);
				ProtocolData.getInstance().routerData.downloadDevId = devid;
				// downloadDevId is set before the link request so that the request is made for
				// this device.
				mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_DEVICEAPPLICATIONURL);
			}
		}
			
	}

	/**
	 * Queued device IDs are handled one at a time: the next one becomes downloadDevId and its link
	 * is requested for a new task.
	 */
	private void requestNextAppLink() {
		if (DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.size() > 0) {
			// Uses peek, not remove, so the ID stays at the head until the link reply, a cancel or
			// the end of its download removes it.
			ProtocolData.getInstance().routerData.downloadDevId = DevApkDownLoadTask.DEV_APK_DEV_ID_QUEUE.peek();
			devApkDownLoadTask = new DevApkDownLoadTask(AndRouterApplication.appInstance,
					AndRouterApplication.appInstance.mHandler, updateBarHandler);
			isRequestAppId = false;
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_DEVICEAPPLICATIONURL);
		}
	}

	/**
	 * Selects the first device by default and makes it selectedDev; an empty list gives an empty
	 * array and leaves selectedDev unchanged.
	 */
	public void initRadioButtonState(ArrayList<SubDevData> list) {
		radioButtonFlag = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				radioButtonFlag[i] = 1;
				selectedDev = list.get(i);
			} else {
				radioButtonFlag[i] = 0;
			}
		}

	}

	/**
	 * Skipped when the fragment has no activity, because the adapter is built with it.
	 */
	public void showMyDevices(List<ApplicationInfo> mDeviceAppInstall) {
		if (getActivity() != null) {
			gridAdapter = new DeviceGridAdapter(getActivity(),mDeviceAppInstall);
			gridview.setAdapter(gridAdapter);
			gridview.setOnItemClickListener(listener);
		}
	}

	/**
	 * 为已安装App列表添加监听器
	 */
	private OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object obj = parent.getItemAtPosition(position);
			if (obj instanceof ApplicationInfo) {
				ApplicationInfo ai = (ApplicationInfo) obj;
				AppInfo appInfo = AppUtils.getAppInfo(getActivity(),
						ai.packageName);
				if (appInfo != null) {
					ComponentName cn = null;
					if (ai.activityName.substring(0, 1).equals(".")) {
						cn = new ComponentName(ai.packageName, ai.packageName+
								ai.activityName);
					} else {
						cn = new ComponentName(ai.packageName, ai.activityName);
					}
					Intent intent = new Intent();
					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AndRouterApplication.appInstance.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * 更新进度对话框和应用列表的Handler
	 */
	private Handler updateBarHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				System.out.println("----------start handle");
				pDialog.setMessage("正在搜索设备，还剩" + msg.arg1 + "秒...");
				updateBarHandler.postDelayed(updateProgress, 1000);
				break;
			case 2:
				pDialog.setProgress(msg.arg1);
				if(msg.arg1 == 100){
					pDialog.dismiss();
				}
				break;
			case 3:
				initDeviceKinds();
				break;
			case 4:
				// A download ended: the next queued device's link is requested for a new task.
				requestNextAppLink();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs once a second while searching. Each run decrements count, and each tick message posts
	 * it again. Because quikLinkOnClick posts it at once, the first message reads 119, and the
	 * "not found" toast comes when count reaches 0. An earlier end, by cancel or by a device
	 * found, closes the dialog without the toast, and count is reset to 120 for the next search.
	 */
	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			--count;
			Message msg = updateBarHandler.obtainMessage();
			msg.arg1 = count;
			if (count > 0 && isSearching) {
				msg.what = 1;
				updateBarHandler.sendMessage(msg);
			} else {
				isSearching = false;
				pDialog.dismiss();
				if (count == 0) {
					showToast("未搜索到设备!");
				}
				count = 120;
			}
		}

	};

	/**
	 * Ignored while a search is running; otherwise it starts the 120-second countdown and asks the
	 * router to open WPS.
	 */
	public void quikLinkOnClick() {
		if (!isSearching) {
			isSearching = true;
			createProgressDialog("正在搜索设备，剩余" + 120 + "秒...");
			updateBarHandler.post(updateProgress);
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ROUTEROPENWPS);
		}
	}
	
	/**
	 * 广播接收者，用于捕获手机安装的已添加App
	 *
	 */
	public class AppBroadcastReceiver extends BroadcastReceiver{
		private static final String ADD_APP = Intent.ACTION_PACKAGE_ADDED;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AppBroadcastReceiver.ADD_APP.equals(action)) {
				Message msg = updateBarHandler.obtainMessage();
				msg.what = 3;
				updateBarHandler.sendMessage(msg);
			}
		}

	}


}
