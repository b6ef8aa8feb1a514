/*
 * Shows a router's home-page summary: connected-device count, download bandwidth, storage space, a
 * device list and a coloured state banner. Requests go out through mProtocolEngine, and each reply
 * comes back to onProtocolNotifycation by command id, which reads the shared ProtocolData and
 * redraws through updateDevList and updateUI. The device list puts router-associated devices
 * first, named from the local AndRouterDB. Devices with no stored name are queued and sent one at
 * a time through CMD_DEVICEAPPLICATIONURL, and each reply is stored in the database. onCreateView
 * registers the observer, network listener and database, and onDestroyView releases them.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.FamilyDataActivity;
import com.chinamobile.iot.smarthome.FaultDetectActivity;
import com.chinamobile.iot.smarthome.HomePageActicvity;
import com.chinamobile.iot.smarthome.OnlineControlActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.database.AndRouterDB;
import com.chinamobile.iot.smarthome.event.IsTabVisibleEvent;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;
import com.chinamobile.iot.smarthome.runnable.CheckUndownloadAppThread;
import com.chinamobile.iot.smarthome.util.LogFactory;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页 宽带连接数
 */
public class BroadbandFragment extends BaseFragment implements IProtocolInterface, View.OnClickListener,NetChangeListener{    
	
	private View            rootView;
	private ImageView       mIvState;                   // 路由器图像
	private ImageView       mIvFamily;                   // 路由器空间图像
	private TextView        linkedDeviceContent;        // 连接设备                
	private TextView        realTimeBandwidthContent;   // 实时带宽数
	private TextView        tvBroadbandRouterSpaceContent;   // 路由器空间            
	private TextView        errorContent;               // 异常提示
	private LinearLayout    mLlDevice;                  // 设备视图layout
	private LinearLayout    mRouterSpaceContent;       // 路由器空间layout

	private RelativeLayout  stateLayout;                // 状态layout

	/**
	 * Starts true so the first onResume does not resend the device-list request; the router-status
	 * reply sets it false, which lets a later onResume query again.
	 */
	private boolean         isGettingStatus=true; // 是否正在获取路由器状态
	private int             iDevSum=0;  // 总设备数
	/**
	 * True while the refresh spinner runs; requestStatus refuses to send while it is set, and only
	 * the router-status reply clears it.
	 */
	private boolean         requestState;  // 动画标志
	
	/**
	 * Queue of router-associated devices with no name in the database; the head entry's devID is
	 * the one whose app ID is being requested.
	 */
	private List<SubDevData> newAppDevList  = new ArrayList<SubDevData>();
	/**
	 * True when no app-ID request chain is running; false from the first request until the queue
	 * empties or any reply fails.
	 */
	private boolean isReqAllAppId           = true;
	
	/**
	 * Opened in onCreateView and closed in onDestroyView, so it is only usable between those two
	 * calls.
	 */
	private AndRouterDB androuterDb=null;
	
	//=====状态=========
    private static final int TYPE_UNBOUND = 0;          // 未绑定状态
    private static final int TYPE_OFFLINE = 1;          // 离线状态
    private static final int TYPE_EXCEPTION = 2;        // 异常状态
    private static final int TYPE_NORMAL = 3;           // 正常状态
    private static final int TYPE_REQUEST_FAILED = 4;   // 请求失败
    /**
     * Last state passed to updateUI; onMainImageClick uses it to choose between retrying and
     * opening fault detection.
     */
    private int currentType;
	
	private static final String TAG = "BroadbandFragment";
	
	
	/**
	 * Set to 0 after a successful router-status reply and to 1 after a failed one.
	 */
	public static int wifiControlGain=0;
	
	
	
	public static BroadbandFragment newInstance(int index) {  
		
		// The index is stored in the arguments Bundle under "index".
		BroadbandFragment details = new BroadbandFragment();  
	        Bundle b = new Bundle();  
	        b.putInt("index", index);  
	        details.setArguments(b);  
	        return details;  
	        
	    }  
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Must run before any reply handler or list row touches androuterDb.
		androuterDb=new AndRouterDB(getActivity());
		
		requestState = false;
		// Read before the view exists; together with the link status it decides below whether the
		// unbound view is shown.
		List<RouterListItemData> unboundedDevList = mProtocolData.routerListData.routerList;
		
		rootView = inflater.inflate(R.layout.fragment_broadband, container, false);
		
		mIvState = (ImageView) rootView.findViewById(R.id.ivBroadband_image);
		mIvFamily = (ImageView) rootView.findViewById(R.id.btnRight_family);
		
		linkedDeviceContent = (TextView) rootView.findViewById(R.id.linked_device_content);
		realTimeBandwidthContent = (TextView) rootView.findViewById(R.id.real_time_bandwidth_content);
		tvBroadbandRouterSpaceContent = (TextView) rootView.findViewById(R.id.tvBroadband_router_space_content);
		errorContent = (TextView) rootView.findViewById(R.id.error_content);
		mLlDevice = (LinearLayout) rootView.findViewById(R.id.llBroadband_device);
		mRouterSpaceContent = (LinearLayout) rootView.findViewById(R.id.router_space_content);
		stateLayout = (RelativeLayout) rootView.findViewById(R.id.state_layout);
		
		
		mIvFamily.setOnClickListener(this);
		mRouterSpaceContent.setOnClickListener(this);
	
		
		// The family button and the space row work only on a LOCAL_LINE link; netChangeNotify
		// keeps them in step after this.
		if(ProtocolData.getInstance().routerData.linkStatus==CommonData.LOCAL_LINE){
		 	mIvFamily.setVisibility(View.VISIBLE);
		 	mRouterSpaceContent.setEnabled(true);
		}else{
			mIvFamily.setVisibility(View.GONE);
		 	mRouterSpaceContent.setEnabled(false);
		}
		mIvState.setOnClickListener(this);
		// Registration comes before the request below, so its reply reaches
		// onProtocolNotifycation.
		mProtocolEngine.addObserver(this);	//注册
		// The device list is only requested while the saved login flag is true.
		boolean hadLogin=AndRouterApplication.appInstance.getAppSharedPreferences().getBoolean(CommonData.IS_HAD_LOGIN, false);
		if(hadLogin){
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
		}
		AndRouterApplication.appInstance.addNetChangeNotify(this);
		// Sets currentType and shows the bound view. showBoundView below runs afterwards, so its
		// visibility and IsTabVisibleEvent are the ones that last.
		updateUI(TYPE_NORMAL);
		
		// Unbound only when there is no router list and the link is not local; for example an
		// empty list on a local link still counts as bound.
		boolean isUnbounded = (unboundedDevList == null || unboundedDevList.isEmpty())
				&& (ProtocolData.getInstance().routerData.linkStatus != CommonData.LOCAL_LINE);
		showBoundView(!isUnbounded);
		
		return rootView;
	}
	

	/**
	 * 显示正常view
	 *
	 */
	private void showBoundView(boolean isBound) {
		// Shows either the unbound placeholder or the main scroll view, and posts
		// IsTabVisibleEvent so subscribers can follow the same state.
		rootView.findViewById(R.id.ll_unbound).setVisibility(isBound ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.svBroadband).setVisibility(isBound ? View.VISIBLE : View.GONE);
		EventBus.getDefault().post(new IsTabVisibleEvent(isBound));
	}

	@Override
	public void onPause() {
				LogFactory.e(TAG, " 157 onPause-------------------------");
				super.onPause();
	}


	@Override
	public void onStart() {

		LogFactory.e(TAG, " 162 onStart-------------------------");
		super.onStart();
	}


	@Override
	public void onResume() {

		super.onResume();

		String devID=ProtocolData.getInstance().userData.devID;
		//保存当前控制的路由器的ID
		SharedPreferences sp=AndRouterApplication.appInstance.getAppSharedPreferences();
		// Saves the controlled router's devID under a per-user key (userID plus "_pre_contr_sn");
		// commit writes synchronously.
		sp.edit().putString(ProtocolData.getInstance().userData.userID+"_pre_contr_sn", devID).commit();
		
		LogFactory.e(TAG, " 137 devID="+devID);
		LogFactory.e(TAG, "onResume-------------------------");

		// Only queries when no status request is pending and no router has been chosen yet, and
		// only while the login flag is set.
		if(!isGettingStatus){	//如果不是正在获取路由器参数（开机时登录成功时已经获取过一次）
			isGettingStatus=true;
			
			if(TextUtils.isEmpty(ProtocolData.getInstance().userData.devID)){//为登录时，
			     boolean hadLogin=sp.getBoolean(CommonData.IS_HAD_LOGIN, false);
			     //是否是正常登录状态，正常退出后不做查询
			     if(hadLogin){
			    	 mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
			     }	
			}
					
		}
	}

	

	@Override
	public void onDestroyView() {
		// Undoes each registration made in onCreateView, then closes the database opened there.
		mProtocolEngine.delObserver(this);
		AndRouterApplication.appInstance.removeNetChangeNotify(this);
		androuterDb.closeDb();
		super.onDestroyView();
	}
    
	public List<SubDevData> getTestData(){
		// Builds eleven SubDevData entries that share one display name; every other field keeps
		// its default.
		List<SubDevData> mList=new ArrayList<SubDevData>();
		for(int i=0;i<11;i++){
			SubDevData mSubDevData=new SubDevData();
			mSubDevData.devName="摄像头";
			mList.add(mSubDevData);
			
		}
		return mList;
	}
	
	
	private void updateList(List<SubDevData> devList,boolean isAppList) {

		// Adds one row per device. An empty list instead gets a single row with null data, which
		// getListItemView draws as the no-device placeholder because size is 0.
		if (devList.size() > 0) {
			for (int i = 0; i < devList.size(); i++) {
				mLlDevice.addView(getListItemView(devList.size(),devList.get(i),isAppList));
			}
			return;
		}
		mLlDevice.addView(getListItemView(devList.size(),null,isAppList));
		
	}
	
	
	private View getListTitleView(String popString) {
		// Inflates a title row and sets its text to the given string.
		LayoutInflater flater = LayoutInflater.from(getActivity());
		View view = flater.inflate(R.layout.device_list_title, null);
		TextView listTitle=(TextView) view.findViewById(R.id.list_title);
		listTitle.setText(popString);
		
		return view;
	}
	
	
	private View getListItemView(int size,final SubDevData subDevData,final boolean isAppList) {
		LayoutInflater flater = LayoutInflater.from(getActivity());
		// subDevData is read only when size is greater than 0, so it may be null only for the
		// placeholder row.
		View view = flater.inflate(R.layout.text, null);
		
		final RelativeLayout listDevicesLayout = (RelativeLayout)view.findViewById(R.id.llText_parent);
		
		final TextView	noDevice=(TextView) view.findViewById(R.id.no_device);
		
		final TextView childName = (TextView) view.findViewById(R.id.tvString_routerName);
		final ImageView ivDevice = (ImageView) view.findViewById(R.id.ivText_image);
		final TextView editName = (TextView) view.findViewById(R.id.edit_routerName);
		final ImageView onlineControl = (ImageView) view.findViewById(R.id.edit_onControl);
		
		//判断是否有设备
		if(size>0){
			noDevice.setVisibility(View.GONE);	
			listDevicesLayout.setVisibility(View.VISIBLE);
			//判断是不是和路由器绑定的设备
			editName.setVisibility(View.GONE);
			if(isAppList&&androuterDb.fetchRecords(subDevData.devID)!=null){
				editName.setVisibility(View.VISIBLE);
			}
			
			
			if(isAndRouterDevice(subDevData.devID)){// 与路由器关联的设备
				// The icon comes from the class id via KIND_DEFAULT_ICON_MAP, with the unknown
				// icon when the map has no entry.
				String classId = deviceClassify(subDevData.devID);
				Integer icon = CommonData.KIND_DEFAULT_ICON_MAP.get(classId);
				ivDevice.setImageResource(icon != null ? icon : R.drawable.unkown);
				
			}else{
				// devType "1" and "2" show the phone icon, "3" and "4" the PC icon, "5" the tablet
				// icon, and anything else the unknown icon.
				if(subDevData.devType.equals("1")){
					ivDevice.setImageResource(R.drawable.phone);
				}else if(subDevData.devType.equals("2")){
					ivDevice.setImageResource(R.drawable.phone);
				}else if(subDevData.devType.equals("3")){
					ivDevice.setImageResource(R.drawable.pc);
				}else if(subDevData.devType.equals("4")){
					ivDevice.setImageResource(R.drawable.pc);
				}else if(subDevData.devType.equals("5")){
					ivDevice.setImageResource(R.drawable.ipad);
				}else{
					ivDevice.setImageResource(R.drawable.unkown);
				}
			}
			
			
			
			onlineControl.setVisibility(View.VISIBLE);
			View line=view.findViewById(R.id.tvText_view);
			line.setBackgroundColor(getResources().getColor(R.color.gray));
			ViewGroup.LayoutParams lp=line.getLayoutParams();
			lp.height=1;
			line.setLayoutParams(lp);
			childName.setText(subDevData.devName);
			// The devID tag is what the click handler passes to the rename dialog.
			listDevicesLayout.setTag(subDevData.devID);
			
			final String mac=subDevData.mac;
			
			if(ProtocolData.getInstance().routerData.linkStatus!=CommonData.LOCAL_LINE){
				onlineControl.setVisibility(View.GONE);
			}
			
			listDevicesLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Branches on the views' visibility, not on recomputed conditions, so an
					// editable row on a local link both opens online control (with its MAC in
					// runData.devMAC) and shows the rename dialog.
					if(onlineControl.getVisibility()==View.VISIBLE){	
						ProtocolData.getInstance().runData.devMAC=mac;
						Intent intent = new Intent(getActivity(), OnlineControlActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);	
					}
					if(editName.getVisibility()==View.VISIBLE){
						//弹出对话框，修改设备名称
						String sn=(String) v.getTag();

				        createInputDialog(sn).show();
					}

				}
				
			});
		}else{
			listDevicesLayout.setVisibility(View.GONE);	
			noDevice.setVisibility(View.VISIBLE);
		}
		
		
		return view;
	}
	


	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch(cmd) {
		// Picks a router only while controlRouterSn is empty. The first router with devStatus 0
		// becomes both devID and controlRouterSn; for statuses [2,0,1] the second is chosen. If
		// none has 0, devID takes the first router but controlRouterSn stays empty, so the next
		// reply chooses again.
		case ELiveCommand.CMD_GETLOCALDEVLIST: 
			List<RouterListItemData> devList =mProtocolData.routerListData.routerList;
			boolean isDevStatusOk=false;
			if(devList!=null&&!devList.isEmpty()){
				//防止第二次进来把控制设备改变
				if(TextUtils.isEmpty(NetContent.controlRouterSn)){
					for ( RouterListItemData rli : devList) {
						if(rli.devStatus !=0){	//让用户控制正常状态下的路由器
							continue;
						}else{
							isDevStatusOk=true;
							ProtocolData.getInstance().userData.devID = rli.devID;
							NetContent.controlRouterSn = rli.devID;
							break;
						}
					}
					if(!isDevStatusOk){
						ProtocolData.getInstance().userData.devID = devList.get(0).devID;
					}
				}
				
				
			}
			
			break;
			
		case ELiveCommand.CMD_GETROUTERSTATUS:
			// Stops the spinner, which lets requestStatus send again, and marks status fetching as
			// finished for onResume.
			showRefreshAnimation(false);
			boolean localConnect=CommonData.LOCAL_LINE==ProtocolData.getInstance().routerData.linkStatus?true:false;
			isGettingStatus=false;
			
			List<SubDevData> list = mProtocolData.routerData.devList;//设备列表
			// On failure the shared device list is emptied in place and bandwidth set to 0, so the
			// counts read 0 unless updateUI below replaces them with "- -".
			if (errcode != 0) {//失败(查询显示加载动画，查询失败时，设备列表和带宽都为0)
				list.clear();
				ProtocolData.getInstance().routerData.downbandwidth=0;
			}
			
			// Rebuilds the rows and adds any unnamed router-associated devices to newAppDevList.
			updateDevList(list);
			
			//取设备的应用ID
			if (HomePageActicvity.mainActivity != null) {
			   // Starts the app-ID chain only on page 0 and only when no chain is running; the
			   // head devID goes into downloadDevId for the request.
			   if(HomePageActicvity.mainActivity.getCurrentPage()==0){//防止在其他的页面也在请求
				   if(newAppDevList.size()>0&&isReqAllAppId){
				    		ProtocolData.getInstance().routerData.downloadDevId
				    		=newAppDevList.get(0).devID;
				    		mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_DEVICEAPPLICATIONURL);
				    		isReqAllAppId=false;
				    }
			   }
			}

			
			// These texts are written before updateUI, so the failure states overwrite them with
			// "- -" while the normal state keeps them.
			linkedDeviceContent.setText(list.size()+"");
			if(ProtocolData.getInstance().routerData.downbandwidth!=0){
				realTimeBandwidthContent.setText(
						ProtocolData.getInstance().routerData.downbandwidth+" KB/s");
			}else{
				realTimeBandwidthContent.setText("0"+" KB/s");
			}
			
			
			iDevSum = list.size();


			if (errcode == 0) {
				
				wifiControlGain=0;
				// On success, routerStatus 0 means normal. Otherwise a local link shows the
				// exception state, and a remote link shows unbound when the router list is empty
				// and request-failed when it is not.
				if(mProtocolData.routerData.routerStatus==0){
					 updateUI(TYPE_NORMAL);
				}else{
					if(localConnect){
						 updateUI(TYPE_EXCEPTION);
					}else{
						 List<RouterListItemData> devListData = mProtocolData.routerListData.routerList;
						 boolean isUnbounded = devListData == null || devListData.isEmpty();
						 updateUI(isUnbounded ? TYPE_UNBOUND : TYPE_REQUEST_FAILED);
					}
				}
				
				
				// 检查未下载的应用
				CheckUndownloadAppThread cuaThread = new CheckUndownloadAppThread();
				// Starts a new check thread on every successful status reply.
				cuaThread.start();
			} else {
				wifiControlGain=1;
				
				// An error code matching neither of these two constants leads to offline on a
				// local link and to request-failed otherwise.
				if(ELiveErrorCode.E_P_ROUTERNOTEXIST==errcode){
					//请求失败,网络不给力提示
					updateUI(TYPE_REQUEST_FAILED);
				}else if(ELiveErrorCode.E_P_USER_NOT_BAND_ROUTER==errcode) {//更新此路由器
					// With an empty router list this error code changes neither devID nor the
					// displayed state.
					if(mProtocolData.routerListData.routerList != null && mProtocolData.routerListData.routerList.size() > 0) {
						RouterListItemData rli = mProtocolData.routerListData.routerList.get(0);
						ProtocolData.getInstance().userData.devID = rli.devID;
						updateUI(TYPE_UNBOUND);
					}
				}else{
					if(localConnect){
						//当本地有网络连接时（连wifi,虽然没数据）
						updateUI(TYPE_OFFLINE);
					}else{
						updateUI(TYPE_REQUEST_FAILED);
					}
					
					
				}
			}
			
			// Closes the progress dialog after both success and failure.
			dismissProgressDialog();
			
			break;
			
		case ELiveCommand.CMD_GETROUTERSPACE:
			if(tvBroadbandRouterSpaceContent!=null){
				if(errcode==0){
					int totalSpace=ProtocolData.getInstance().routerData.totalSpace;
					int leftSpace=ProtocolData.getInstance().routerData.leftSpace;
					// Each value is divided by 1024 and rounded half-up to two decimals; leftSpace
					// 1536 and totalSpace 3000 give "1.5G可用，共2.93G".
					BigDecimal leftSpaceDecimal = new BigDecimal(leftSpace/1024.0f);  
					float leftSpaceG = leftSpaceDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue(); 
					BigDecimal totalSpaceDecimal = new BigDecimal(totalSpace/1024.0f);  
					float totalSpaceG = totalSpaceDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue(); 
					tvBroadbandRouterSpaceContent.setText(leftSpaceG+"G可用，共"+totalSpaceG+"G");	
				}else{
					tvBroadbandRouterSpaceContent.setText("- -");								
				}
			}
			break;
			
		case ELiveCommand.CMD_DEVICEAPPLICATIONURL:
			 //重新赋值是否请求AppID
			 //防止其他页面进来
			 if (HomePageActicvity.mainActivity != null) {
				   if(HomePageActicvity.mainActivity.getCurrentPage()==0){//防止在其他的页面进来
					   	// A reply that arrives when no chain is running is ignored.
					   	if(!isReqAllAppId){//防止向服务端发送多余的请求
						    if(errcode==0){
								    if(newAppDevList!=null&&newAppDevList.size()>0){
										    	String appid=ProtocolData.getInstance().userData.applicationID;
										    	String devname=newAppDevList.get(0).devName;
										    	String devid=ProtocolData.getInstance().routerData.downloadDevId;			    	
										    	if(androuterDb.fetchRecords(devid)==null){
											    	Object[] mValue={devid,devname,appid};
											    	androuterDb.insert(mValue);	
											    }	
										    	//移除本条成功的数据
										    	if(newAppDevList.size()>0){
										    		newAppDevList.remove(0);
										    	}
										    	//请求下一个数据,设备列表中设备都添加了，1向服务端请求appid,2本地数据库添加
										    	if(newAppDevList.size()>0&&!isReqAllAppId){					    		    
										    		ProtocolData.getInstance().routerData.downloadDevId=newAppDevList.get(0).devID;
										    		mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_DEVICEAPPLICATIONURL);
										    	}else{
										    		isReqAllAppId=true;
										    	}
									    }
							    }else{
									isReqAllAppId=true;
								}
					   	}	   
					}else{
						isReqAllAppId=true;
					}
			 }else{
				 isReqAllAppId=true;
			 }
			
			break;
			
		}
		
	}
	
	private void requestStatus() {
		// Sends the status and space requests together; only the status reply stops the spinner
		// and releases this guard.
		if (!requestState) {
			showRefreshAnimation(true);
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSTATUS);  //获取路由器情况
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSPACE); //获取路由器空间状况
		}
	}

	private void showRefreshAnimation(boolean state) {
		if (state) {
			requestState = true;
			mIvState.setImageResource(R.drawable.ic_refresh);
			// Spins the refresh icon with a linear interpolator and infinite repeat until
			// clearAnimation is called.
			Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate);
			operatingAnim.setRepeatMode(Animation.RESTART);
			operatingAnim.setRepeatCount(Animation.INFINITE);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			mIvState.startAnimation(operatingAnim);
		} else {
			requestState = false;
			mIvState.clearAnimation();
		}
	}

	private void onMainImageClick() {
		// Offline and request-failed retry the queries; exception opens fault detection with the
		// current device count; normal and unbound do nothing.
		switch (currentType) {

		case TYPE_OFFLINE:    // 离线
		case TYPE_REQUEST_FAILED:  // 请求失败
			requestStatus();
			break;
		case TYPE_EXCEPTION:   // 异常
			Intent intent = new Intent(getActivity(), FaultDetectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("devsum", iDevSum);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBroadband_image:	
			onMainImageClick(); 
			break;
		case R.id.router_space_content:	
		case R.id.btnRight_family:	
			// The space row and the family button share this branch; with no reported total space
			// a toast is shown, but the activity still opens.
			Intent intent = new Intent();
			intent.setClass(getActivity(), FamilyDataActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(ProtocolData.getInstance().routerData.totalSpace<=0){
				Toast.makeText(getActivity(), getResources().getString(R.string.broad_familay), Toast.LENGTH_SHORT).show();
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public String getUsingPercent(String usingPercent, String start) {
		String text = "宽带占用比例 " + start + usingPercent;
		// For a null or empty value the text reads unknown and drops the space after the label, so
		// (null, ":") gives "宽带占用比例:未知".
		if (usingPercent == null || usingPercent.length() <= 0) {
			text = "宽带占用比例" + start + "未知";
		}
		return text;
	}
	
	public String getUsingDevices(int usingDevices, String start) {
		// For (3, ":") this gives "连接设备数量 :3".
		return "连接设备数量 " + start + usingDevices;
	}
	
	

	/**
	 * 是否为和家电设备
	 * 
	 * @param sdd
	 */
	public static boolean isHeDev(SubDevData sdd) {
		// True only for a non-null device whose devID is 32 characters long and starts with "86",
		// and whose class id and subclass id are both non-empty.
		return sdd != null && !TextUtils.isEmpty(sdd.devID) 
				&& sdd.devID.length() == 32 && sdd.devID.startsWith("86")
				&& !TextUtils.isEmpty(sdd.getClassId())
				&& !TextUtils.isEmpty(sdd.getSubClassId());
	}
	

	public String getRouterRunState(int runState) {
		// 0 is idle, 1 good and 2 busy; any other value stays unknown.
		String strRunState = "未知";
		switch (runState) {
		case 0:
			strRunState = "空闲";
			break;
		case 1:
			strRunState = "良好";
			break;
		case 2:
			strRunState = "忙碌";
			break;
		}
		return strRunState;
	}
	
	
	
	
	private void updateUI(int type) {
		// Each branch sets the family button, space row, main view, state icon, error text, banner
		// colour, title and the host's refresh button. The cast requires the host activity to be
		// HomePageActicvity.
		currentType = type;
		switch (type) {
		case TYPE_UNBOUND: 
			// 未绑定状态不显示首页
			mIvFamily.setVisibility(View.GONE);
		 	mRouterSpaceContent.setEnabled(false);
			showBoundView(false);
			
			errorContent.setVisibility(View.GONE);
			
			setState(getResources().getString(R.string.app_name), R.color.title);
			((HomePageActicvity)getActivity()).showRefreshButton(false);
			break;
		case TYPE_OFFLINE:
			mIvFamily.setVisibility(View.GONE);
		 	mRouterSpaceContent.setEnabled(false);
			showBoundView(true);
			mIvState.setImageResource(R.drawable.ic_network_faild);
			errorContent.setText(R.string.network_offline_tips);
			errorContent.setVisibility(View.VISIBLE);
			stateLayout.setBackgroundColor(getResources().getColor(R.color.dark_title));
			linkedDeviceContent.setText("- -");
			realTimeBandwidthContent.setText("- -");
			
			
			setState(getResources().getString(R.string.network_offline), R.color.dark_title);
			((HomePageActicvity)getActivity()).showRefreshButton(false);
			break;
		case TYPE_EXCEPTION:
			mIvFamily.setVisibility(View.GONE);
		 	mRouterSpaceContent.setEnabled(false);
			showBoundView(true);
			mIvState.setImageResource(R.drawable.ic_network_faild);
			errorContent.setText(R.string.network_exception_tips);
			errorContent.setVisibility(View.VISIBLE);
			stateLayout.setBackgroundColor(getResources().getColor(R.color.dark_title));
			linkedDeviceContent.setText("- -");
			realTimeBandwidthContent.setText("- -");
			
			setState(getResources().getString(R.string.network_exception), R.color.dark_title);
			
			((HomePageActicvity)getActivity()).showRefreshButton(false);
			break;
		case TYPE_NORMAL:
			
			mIvFamily.setVisibility(View.VISIBLE);
			mRouterSpaceContent.setEnabled(true);
			
			
			showBoundView(true);
			mIvState.setImageResource(R.drawable.network_ok);
			errorContent.setVisibility(View.GONE);
			
			setState(getResources().getString(R.string.all_right), R.color.title);
			stateLayout.setBackgroundColor(getResources().getColor(R.color.title));
			((HomePageActicvity)getActivity()).showRefreshButton(true);
			break;
			
		case TYPE_REQUEST_FAILED:
			mIvFamily.setVisibility(View.GONE);
		 	mRouterSpaceContent.setEnabled(false);
			showBoundView(true);
			mIvState.setImageResource(R.drawable.ic_network_faild);
			errorContent.setText(R.string.network_request_failed_tips);
			errorContent.setVisibility(View.VISIBLE);
			stateLayout.setBackgroundColor(getResources().getColor(R.color.dark_title));
			linkedDeviceContent.setText("- -");
			realTimeBandwidthContent.setText("- -");
	
			setState(getResources().getString(R.string.network_request_failed), R.color.dark_title);
			((HomePageActicvity)getActivity()).showRefreshButton(false);
			break;
		}
		
		
		
	}


	@Override
	public void netChangeNotify(int netType) {

		
          // Applies the same local-link rule as onCreateView, whatever state updateUI last set.
          if(CommonData.LOCAL_LINE==netType){//有网络时显示图标	
          	mIvFamily.setVisibility(View.VISIBLE);
			mRouterSpaceContent.setEnabled(true);
			}else{
				mIvFamily.setVisibility(View.GONE);
			 	mRouterSpaceContent.setEnabled(false);
			}

	}

	
	
	/** 
	 * 编辑dialog弹出框，填写设备编辑名称 
	 */  
	public AlertDialog createInputDialog(final String sn) {  
	    // OK with non-empty text renames the sn record in the database and rebuilds the list from
	    // routerData.devList so the new name shows; empty text only closes the dialog. Cancel
	    // clears the field.
	    LayoutInflater factory = LayoutInflater.from(getActivity());  
	    final View textEntryView = factory.inflate(R.layout.device__name_edit, null);  
	    final EditText editText = (EditText) textEntryView.findViewById(R.id.name_edit);  
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
	    builder.setTitle("请输入新的设备名");  
	    builder.setIcon(android.R.drawable.ic_dialog_info);  
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	            String text = editText.getText().toString(); 
	            if(!TextUtils.isEmpty(text)){
	            	//修改数据库，重新编辑处理该设备名字
	            	androuterDb.update(text, sn);
	            	editText.setText("");
	    			updateDevList(mProtocolData.routerData.devList);
	            }
	            dialog.dismiss(); 
	        }  
	    });  
	    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	        	editText.setText("");
	        }  
	    });  
	    builder.setView(textEntryView);  
	    return builder.create();  
	} 
	
	/**
	 * 刷新列表，显示当前视图界面
	 */
	public void updateDevList(List<SubDevData> list){
		List<SubDevData> withAppDevList = mProtocolData.routerData.withAppDevList;
		List<SubDevData> notAppDevList = mProtocolData.routerData.notAppDevList;
		// The shared with-app and without-app lists and the row container are cleared first, so
		// repeated replies do not duplicate rows.
		withAppDevList.clear();
		notAppDevList.clear();
		mLlDevice.removeAllViews();
		
		SubDevData sdd;
		String devName;
		for (int i = 0; i < list.size(); i++) {
			sdd = list.get(i);
			// Router-associated devices take their name from the database or, with no record, are
			// queued once for an app ID. For other devices whose name isChineseStr accepts, the
			// name is replaced by the MAC.
			if(isAndRouterDevice(sdd.devID)){
				devName=androuterDb.fetchRecords(sdd.devID);
				if(devName==null){
					//添加是否重新请求appid
					if(!isContansInNewsDevices(sdd.devID)){
						newAppDevList.add(sdd);
					}
				}else{
					sdd.devName=devName;
				}
				withAppDevList.add(sdd);
			}else{
				if(isChineseStr(sdd.devName)){
					sdd.devName=sdd.mac;
				}
				notAppDevList.add(sdd);
			}
		}
		
		
		//和路由器绑定的设备放在前面
		if (list.size() == 0) {
			updateList(list, false);
		} else {

			if (withAppDevList.size() > 0) {
				updateList(withAppDevList, true);
			}
			if (notAppDevList.size() > 0) {
				updateList(notAppDevList, false);
			}

		}
	}
	
	
	public boolean isContansInNewsDevices(String sn){
		// Linear scan on devID, so repeated status replies do not queue the same device twice.
		boolean contains=false;
		for(int i=0;i<newAppDevList.size();i++){
			if(newAppDevList.get(i).devID.equals(sn)){
				contains=true;
				break;
			}
		}
		return contains;
	}
	
	
	private void initcreateTipDialog(){
		
		//取的顶层的activity
		Activity app = getActivity();
		
		// Climbs the parent chain so the dialog attaches to the topmost activity.
		while (app.getParent() != null) {
			app = app.getParent();
		}
		try{
		
		 // The dialog cannot be cancelled; its only button opens the family data screen. A failure
		 // while showing it is logged and swallowed.
		 new AlertDialog.Builder(app)
					.setTitle(getResources().getString(R.string.set_ok))
					.setCancelable(false)
					.setMessage(getResources().getString(R.string.broad_familay))
					.setPositiveButton(getResources().getString(R.string.androuter_sure), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到家庭数据界面
							Intent intent = new Intent();
							intent.setClass(getActivity(), FamilyDataActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							dialog.dismiss();
						}
					}).show();
			
		   }catch(Exception e){
			  LogFactory.d("lbt", "lbt test AlertDialog  Exception:"+e.getMessage());
		 }
	}
	
	
	public void setState(String title, int backgroundId) {
		// Forwards the title and colour to the main activity with 0 as the middle argument, and
		// does nothing when that activity is null.
		if (HomePageActicvity.mainActivity != null) {
		    	HomePageActicvity.mainActivity.setState(title,0, backgroundId);	
		}
	}

}
