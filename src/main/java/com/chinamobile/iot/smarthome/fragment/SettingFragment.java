/*
 * Settings screen fragment for the router app. It shows or hides rows by link type (local or
 * remote) and by the stored login flag, sends protocol requests when buttons are tapped, and
 * handles the asynchronous replies in onProtocolNotifycation, usually by opening another activity
 * with the returned values. onCreateView registers the fragment as a protocol observer and a
 * network-change listener, and onDestroyView removes both registrations. State shared between taps
 * and replies includes the router-list request flag, the list backing the router adapter, and the
 * clickable state of the visitor and Wi-Fi buttons.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.FastActivity;
import com.chinamobile.iot.smarthome.FollowActivity;
import com.chinamobile.iot.smarthome.HomePageActicvity;
import com.chinamobile.iot.smarthome.LoginActivity;
import com.chinamobile.iot.smarthome.ModifyPassActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.RouterActivity;
import com.chinamobile.iot.smarthome.VersionInfoActivity;
import com.chinamobile.iot.smarthome.VisitorActivity;
import com.chinamobile.iot.smarthome.WifiControlActivity;
import com.chinamobile.iot.smarthome.adapter.RouterAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.view.FillExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every settings button, as the receiver of protocol replies
 * and as the listener for link-type changes, so the three callbacks share the view fields below.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, IProtocolInterface, NetChangeListener {

	private View btnSettingMyrouter,btnSettingFast,btnSettingFirmware,btnSettingVersion,btnSettingModify,
			btnSettingRemove,btnSettingManage,btnSettingLogout,btnSettingLogin,btnSettingVisitor;
	private LinearLayout btnSettingFastLayout,btnSettingFirmwareLayout,btnSettingVersionLayout,btnSettingModifyLayout,btnSettingManageLayout,
	btnSettingLogoutLayout,btnSettingLoginLayout,btnSettingVisitorLayout;
	private View btnSettingWifi;
	    private ImageView imgSettingFirmware;
	    private RouterAdapter mRouterAdapter;
		/**
		 * Created in onCreateView and handed to the adapter; the CMD_GETLOCALDEVLIST reply
		 * replaces its contents in place and then calls notifyDataSetChanged on that adapter.
		 */
		private ArrayList<RouterListItemData> mRouterListItemDataList = null;
		
		 // 是否正在请求路由器列表
	    private boolean isRequestingRouterList = false;
	// 软件升级
	    private AlertDialog appUpdatDialog = null;
	    /**
	     * Tapping the router group refreshes the list from the router; returning false leaves the
	     * ExpandableListView's default expand and collapse behaviour in place.
	     */
	    private ExpandableListView.OnGroupClickListener routerGroupClickListener = new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (isRequestingRouterList == false) {
					isRequestingRouterList = true;
					// 请求路由器列表
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
				}
				return false;
			}
		};
		 /**
		  * Stores the given index in the fragment arguments under the key "index".
		  */
		 public static SettingFragment newInstance(int index) {
			    SettingFragment details = new SettingFragment();
			    Bundle args = new Bundle();
			    args.putInt("index", index);
			    details.setArguments(args);
			    return details;
			  }
		 
		 
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    // Every view reference is looked up from this inflated layout, so the fields are valid
	    // only between onCreateView and onDestroyView.
	    View view = inflater.inflate(R.layout.fragment_setting, container, false);
	    FillExpandableListView mElvRouter = (FillExpandableListView)view.findViewById(R.id.elvSetting_router);
	   btnSettingMyrouter = view.findViewById(R.id.btnSetting_myrouter);
	   btnSettingFast = view.findViewById(R.id.btnSetting_fast);
	   btnSettingFirmware = view.findViewById(R.id.btnSetting_firmware);
	   btnSettingVersion = view.findViewById(R.id.btnSetting_version);
	   btnSettingModify = view.findViewById(R.id.btnSetting_modify);
	   btnSettingRemove = view.findViewById(R.id.btnSetting_remove);
	   btnSettingManage = view.findViewById(R.id.btnSetting_manage);
	   imgSettingFirmware = (ImageView)view.findViewById(R.id.imgSetting_firmware);
	   // The update badge starts hidden; only a successful CMD_GETROUTERABILITY reply with a
	   // nonzero softUpdate makes it visible.
	   imgSettingFirmware.setVisibility(View.GONE);
	   // 判断是否登录的布局区域
	   btnSettingLogout = view.findViewById(R.id.btnSetting_logout);
	   btnSettingLogin = view.findViewById(R.id.btnSetting_login);
	   btnSettingVisitor = view.findViewById(R.id.btnSetting_visitor);
	   btnSettingWifi = view.findViewById(R.id.btnSetting_wifi);
	   btnSettingFastLayout = (LinearLayout)view.findViewById(R.id.btnSetting_fast_layout);
	   btnSettingFirmwareLayout = (LinearLayout)view.findViewById(R.id.btnSetting_firmware_layout);
	   btnSettingVersionLayout = (LinearLayout)view.findViewById(R.id.btnSetting_version_layout);
	   btnSettingModifyLayout = (LinearLayout)view.findViewById(R.id.btnSetting_modify_layout);
	   btnSettingManageLayout = (LinearLayout)view.findViewById(R.id.btnSetting_manage_layout);
	   btnSettingLogoutLayout = (LinearLayout)view.findViewById(R.id.btnSetting_logout_layout);
	   btnSettingLoginLayout = (LinearLayout)view.findViewById(R.id.btnSetting_login_layout);
	   btnSettingVisitorLayout = (LinearLayout)view.findViewById(R.id.btnSetting_visitor_layout);
	   btnSettingMyrouter.setOnClickListener(this);
	   btnSettingFast.setOnClickListener(this);
	   btnSettingFirmware.setOnClickListener(this);
	   btnSettingVersion.setOnClickListener(this);
	   btnSettingModify.setOnClickListener(this);
	   btnSettingRemove.setOnClickListener(this);
	   btnSettingManage.setOnClickListener(this);
	   btnSettingLogout.setOnClickListener(this);
	   btnSettingLogin.setOnClickListener(this);
	   btnSettingManage.setOnClickListener(this);
	   btnSettingVisitor.setOnClickListener(this);
	   btnSettingWifi.setOnClickListener(this);
	    
	    // The fast-setup, firmware and visitor rows, and the ability query, apply only to a local
	    // link; any other link status hides those rows and sends no query.
	    if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
	    	// 查询路由器是否有新版本
	    	mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERABILITY);
        	btnSettingFastLayout.setVisibility(View.VISIBLE);
        	btnSettingFirmwareLayout.setVisibility(View.VISIBLE);
        	btnSettingVisitorLayout.setVisibility(View.VISIBLE);
        }else{
        	btnSettingFastLayout.setVisibility(View.GONE);
        	btnSettingFirmwareLayout.setVisibility(View.GONE);
        	btnSettingVisitorLayout.setVisibility(View.GONE);
        }
	    // A fresh empty list on each view creation; rows appear only after the first router-group
	    // tap gets a non-empty reply.
	    mRouterListItemDataList = new ArrayList<RouterListItemData>();
	    mRouterAdapter = new RouterAdapter(getActivity(),mRouterListItemDataList);
	    mElvRouter.setAdapter(mRouterAdapter);
	    // 绑定分组点击事件
	    mElvRouter.setOnGroupClickListener(routerGroupClickListener);
	    // The dialog needs getActivity() as its context, so it is built here once the fragment is
	    // attached.
	    appUpdatDialog = createUpdateDialog();
	    // Paired with delObserver and removeNetChangeNotify in onDestroyView so callbacks stop
	    // before the view fields go stale.
	    mProtocolEngine.addObserver(this);
	    AndRouterApplication.appInstance.addNetChangeNotify(this);
	    return view;
	  }
	@Override
	public void onResume(){
		// The flag is read again on every resume, so returning from LoginActivity or
		// ModifyPassActivity updates the login, logout and password rows; it defaults to false
		// when never written.
		boolean hadLogin = AndRouterApplication.appInstance.getAppSharedPreferences().getBoolean("is_had_login", false);
		if(hadLogin){
			btnSettingLogoutLayout.setVisibility(View.VISIBLE);
			btnSettingModifyLayout.setVisibility(View.VISIBLE);
			btnSettingLoginLayout.setVisibility(View.GONE);
		}else{
			btnSettingLogoutLayout.setVisibility(View.GONE);
			btnSettingModifyLayout.setVisibility(View.GONE);
			btnSettingLoginLayout.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		// Some buttons start an activity directly, while the visitor button and the Wi-Fi button
		// on a local link only send a request, and their activity is opened from the reply.
		switch (v.getId()) {
		case R.id.btnSetting_myrouter:
			startActivity(new Intent(getActivity(),RouterActivity.class));
			break;
		case R.id.btnSetting_visitor:
			// The button stays disabled until the CMD_GETVISITORMANAGEMENT reply re-enables it, so
			// a second tap cannot queue another request.
			btnSettingVisitor.setClickable(false);
			// 查询访客网络信息
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETVISITORMANAGEMENT);
			break;
		case R.id.btnSetting_wifi:
			// On a local link the signal strength is fetched first and WifiControlActivity opens
			// from the reply; on a remote link it opens at once with nettype REMOTE_LINE and no
			// strength extra; any other status does nothing.
			if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
				btnSettingWifi.setClickable(false);
				// 查询无线信号强度
				mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETWIFICONTROLSTRENGTH);
			}else if(ProtocolData.getInstance().routerData.linkStatus == CommonData.REMOTE_LINE){
				int iNetType = CommonData.REMOTE_LINE;
				Intent intent1 = new Intent(getActivity(), WifiControlActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle1 = new Bundle();
				bundle1.putInt("nettype", iNetType);
				intent1.putExtras(bundle1);
				startActivity(intent1);
			}
			
			break;
		case R.id.btnSetting_fast:// 快速上网
			getActivity().startActivity(new Intent(getActivity(), FastActivity.class));
			break;
		case R.id.btnSetting_modify:// 修改登录密码
			getActivity().startActivity(new Intent(getActivity(), ModifyPassActivity.class));
			break;
		case R.id.btnSetting_firmware:// 升级软件
		{
			  RouterData routerData = ProtocolData.getInstance().routerData;
              // softUpdate is filled in by the CMD_GETROUTERABILITY reply; 0 means no newer
              // version, so only a toast is shown and the switch is left by return.
              if(routerData.softUpdate==0){
            	  showToast("您的路由器为最新版本，无需更新");
              	return;
              }else{// 提示用户是否升级
      			// Rebuilt before each show so every confirmation uses a fresh dialog.
      			appUpdatDialog = createUpdateDialog();
      			appUpdatDialog.setMessage("路由器发现新版本，是否需要升级!");
      			appUpdatDialog.show();
      		}
		}
			break;
		case R.id.btnSetting_version:// 查看版本信息
			getActivity().startActivity(new Intent(getActivity(), VersionInfoActivity.class));
			break;
		// Opens the same RouterActivity as the my-router button.
		case R.id.btnSetting_remove:
			startActivity(new Intent(getActivity(),RouterActivity.class));
			break;
		case R.id.btnSetting_manage:
			getActivity().startActivity(new Intent(getActivity(), FollowActivity.class));
			break;
		case R.id.btnSetting_logout:
			 logoutDialogShow();
			break;
		case R.id.btnSetting_login:
			getActivity().startActivity(new Intent(getActivity(),LoginActivity.class));
			break;

		default:
			break;
		}
		
	}
	@Override
	  public void onDestroyView() {
		// Unregisters before the superclass tears the view down, so no reply or link change
		// arrives after the fields' views are gone.
		mProtocolEngine.delObserver(this);
	    AndRouterApplication.appInstance.removeNetChangeNotify(this);
	    super.onDestroyView();
	  }
	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch (cmd) {
		  // 路由器升级的返回
	      case ELiveCommand.CMD_ROUTERUPDATE:
	    	  LogFactory.d("test", "dev test CMD_ROUTERUPDATE errcode:"+errcode);
	    	  break;
	    	// 路由器版本查询的返回
	      case ELiveCommand.CMD_GETROUTERABILITY:
	      {
	    	  // A failed ability query leaves the badge as it was, which is hidden after
	    	  // onCreateView.
	    	  if(errcode==0){
					RouterData routerData = ProtocolData.getInstance().routerData;
					LogFactory.d("test", "dev test softUpdate :"+routerData.softUpdate);
					if(routerData.softUpdate ==0){
						imgSettingFirmware.setVisibility(View.GONE);
					}else{
						imgSettingFirmware.setVisibility(View.VISIBLE);
					}
				}
	      }
	    	  break;
	      case ELiveCommand.CMD_GETVISITORMANAGEMENT:
	  			btnSettingVisitor.setClickable(true);
	  			// These defaults are sent when errcode is nonzero, so VisitorActivity still opens,
	  			// with zeros and a null password, after a failed query.
	  			int wifiSwitch = 0;
	  			int passwordSwitch = 0;
	  			String password = null;
	  			int openTime = 0;
	  			int remainTime = 0;
	  			if (errcode == 0) {
	  				RouterData routerData = ProtocolData.getInstance().routerData;
	  				wifiSwitch = routerData.wifiSwitch;
	  				passwordSwitch = routerData.passwordSwitch;
	  				password = routerData.password;
	  				openTime = routerData.openTime;
	  				remainTime = routerData.remainTime;
	  			}
	  			Intent intent = new Intent(getActivity(), VisitorActivity.class);
	  			// FLAG_ACTIVITY_CLEAR_TOP lets an instance of VisitorActivity already in the task
	  			// come to the front with the activities above it closed, rather than being stacked
	  			// again.
	  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  			Bundle bundle = new Bundle();
	  			bundle.putInt("wifiSwitch", wifiSwitch);
	  			bundle.putInt("passwordSwitch", passwordSwitch);
	  			bundle.putString("password", password);
	  			bundle.putInt("openTime", openTime);
	  			bundle.putInt("remainTime", remainTime);
	  			intent.putExtras(bundle);
	  			startActivity(intent);
	  		break;
	      case ELiveCommand.CMD_GETWIFICONTROLSTRENGTH:
   			// Re-enables the button disabled in onClick, whether the query succeeded or failed.
   			btnSettingWifi.setClickable(true);
   			int iNetType = CommonData.LOCAL_LINE;
   			int wifiStrength = 0;
   			// On failure a toast is shown, but WifiControlActivity still opens with nettype
   			// LOCAL_LINE and wifistrength 0.
   			if (errcode == 0) {
   				RouterData routerData = ProtocolData.getInstance().routerData;
   				wifiStrength = routerData.wifiStrength;
   				
   			}else{
   				showToast(getString(R.string.wifi_disconnect));
   			}
   			Intent intent1 = new Intent(getActivity(), WifiControlActivity.class);
   			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   			Bundle bundle1 = new Bundle();
   			bundle1.putInt("nettype", iNetType);
   			bundle1.putInt("wifistrength", wifiStrength);
   			intent1.putExtras(bundle1);
   			startActivity(intent1);
   		break;
	      case ELiveCommand.CMD_GETLOCALDEVLIST:
	    	  // Cleared first so the next group tap can request again even when this reply carries
	    	  // no devices.
	    	  isRequestingRouterList = false;
	    		List<RouterListItemData> devList = mProtocolData.routerListData.routerList;
	    		// A null or empty reply keeps the previous rows; for example, after a three-router
	    		// reply, a later empty reply still shows those three routers.
	    		if (devList != null && !devList.isEmpty()) {
	    			mRouterListItemDataList.clear();
	    			mRouterListItemDataList.addAll(devList);
	    			mRouterAdapter.notifyDataSetChanged();
	    		}
	    		break;
	      default:
	    		break;
	    }
	}
	/**
	 * 创建软件升级时的提示对话框
	 */
	  public AlertDialog createUpdateDialog(){
		  Context context = getActivity();
		  // Positive button: hides the update badge, shows a long toast, sends CMD_ROUTERUPDATE
		  // and dismisses. The negative button has a null listener, so it only closes the dialog.
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  builder.setTitle("提示");
		  builder.setPositiveButton(R.string.androuter_remove,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 触发软件升级
							imgSettingFirmware.setVisibility(View.GONE);
							Toast.makeText(getActivity(), "路由器开始升级，升级可能需要2-5分钟，升级完成路由器将重启！", Toast.LENGTH_LONG).show();
							mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ROUTERUPDATE);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.androuter_cancels, null);
			return builder.create();
	  }
	  @Override
		public void netChangeNotify(int netType) {
		  // Unlike onResume, this leaves the login and logout rows unchanged and sets only the
		  // password row from the flag; the version row is shown and the manage row hidden for
		  // both link types.
		  boolean hadLogin = AndRouterApplication.appInstance.getAppSharedPreferences().getBoolean("is_had_login", false);
		  // 如果是本地连接
		  if(CommonData.LOCAL_LINE==netType){
			  btnSettingFastLayout.setVisibility(View.VISIBLE);
			  btnSettingFirmwareLayout.setVisibility(View.VISIBLE);
			  btnSettingVersionLayout.setVisibility(View.VISIBLE);
			  btnSettingModifyLayout.setVisibility(hadLogin ? View.VISIBLE : View.GONE);
			  btnSettingManageLayout.setVisibility(View.GONE);
			  btnSettingVisitorLayout.setVisibility(View.VISIBLE);
		  }else{
			  btnSettingFastLayout.setVisibility(View.GONE);
			  btnSettingFirmwareLayout.setVisibility(View.GONE);
			  btnSettingVersionLayout.setVisibility(View.VISIBLE);
			  btnSettingModifyLayout.setVisibility(hadLogin ? View.VISIBLE : View.GONE);
			  btnSettingManageLayout.setVisibility(View.GONE);
			  btnSettingVisitorLayout.setVisibility(View.GONE);
		  }
		}
	  /**
	   * Confirming logout clears the in-memory user data and router list, points the device id
	   * back at the saved current router, stores the logged-out state, closes the home page if one
	   * is open and opens LoginActivity.
	   */
	  public void logoutDialogShow() {
			AlertDialog logoutDialog = null;
			if (null == logoutDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 清空登录信息
								ProtocolData.getInstance().userData.userID = "";
								ProtocolData.getInstance().userData.userName = "";
								ProtocolData.getInstance().userData.phone = "";
								ProtocolData.getInstance().userData.userID = "";
								mProtocolData.routerData.hasAccount = false;
								// 清空路由器列表
								mProtocolData.routerListData.routerList.clear();
								SharedPreferences sp = AndRouterApplication.appInstance.getAppSharedPreferences();
								// Falls back to an empty string when no router serial was saved,
								// and that empty value is then written to both devID and
								// controlRouterSn.
								String currentConnectSn = sp.getString("current_connect_sn", "");
								ProtocolData.getInstance().userData.devID = currentConnectSn;
								NetContent.controlRouterSn = currentConnectSn;
								
								// 将是否登录的标识设置为false，登录密码清空
								sp.edit().putBoolean("is_had_login", false).putString("login_pwd", "").commit();
								// The home page is reached through a static reference that may be
								// null, so it is finished only when one is present.
								if (HomePageActicvity.mainActivity != null) {
									HomePageActicvity.mainActivity.finish();
								}
								getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(android.R.string.cancel, null);
				logoutDialog = builder.create();
			}
			logoutDialog.setMessage("您确定要注销吗？");
			logoutDialog.show();
		}

}
