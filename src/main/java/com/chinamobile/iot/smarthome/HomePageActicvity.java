/*
 * Runs the home screen: a pager of up to three tabs (router status, smart-home apps, family
 * album), a left sliding menu, and a banner that slides down to offer binding the router to an
 * account. Network results come back through onProtocolNotifycation, which chains requests. A
 * router-status reply can start the bound check, which shows the banner. A bind tap opens the
 * password dialog, which sends the password check, which then sends the bind request. Boolean
 * flags set just before each request make the matching reply run only when this activity asked for
 * it. Network changes and onResume both rebuild menu visibility through updateMainUI.
 */
package com.chinamobile.iot.smarthome;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.adapter.MyFragmentPagerAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.event.IsTabVisibleEvent;
import com.chinamobile.iot.smarthome.fragment.AlbumFragment;
import com.chinamobile.iot.smarthome.fragment.AppFragment;
import com.chinamobile.iot.smarthome.fragment.BroadbandFragment;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;
import com.chinamobile.iot.smarthome.residemenu.ResideMenu;
import com.chinamobile.iot.smarthome.residemenu.ResideMenuItem;
import com.chinamobile.iot.smarthome.util.Exit;
import com.chinamobile.iot.smarthome.util.ExitApplication;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.UpdateManager;
import com.chinamobile.iot.smarthome.view.MyViewPager;
import com.chinamobile.iot.smarthome.view.ViewPager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HomePageActicvity extends BaseActivity implements View.OnClickListener, IProtocolInterface,
        NetChangeListener {

    /**
     * Scale factor given to the side menu in initSlidingMenu for the content view while the menu
     * is open.
     */
    private static final float SCALE_VALUE = (float) 0.78;
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy and on
     * restore, so logout and other screens can finish this activity.
     */
    public static HomePageActicvity mainActivity = null;
    private Button bound;
    private Button noneBound;
    private RelativeLayout boundLayout;
    /**
     * Both slide animations depend on the banner's measured height, so they are built in the first
     * global-layout callback and stay null until then.
     */
    private TranslateAnimation showAnimation, hideAnimation;

    /**
     * Becomes true after the first layout pass. The router-status reply starts the bound check
     * only after this, so the banner animations exist when the reply arrives.
     */
    private boolean isLayouted = false;
    /**
     * Set once a bound-check reply requested here has been handled, so later status refreshes do
     * not ask again.
     */
    private boolean boundChecked = false;
    private final static int DURATION = 1000;
    /**
     * Restart marker for process death. onSaveInstanceState saves the current value, and onResume
     * raises it to 10000. A fresh instance restored from that bundle starts at 1000, sees 10000 !=
     * 1000, and restarts from WelcomeActivity.
     */
    private int isClearMenmery = 1000;
    // 升级路由的dialog的实例
    private AlertDialog routerUpdatDialog = null;
    private AlertDialog mLoginDialog = null;
    private AlertDialog inputAdminPwdDialog = null;
    // 检查是否绑定设备的请求发出后为true
    private boolean isBoundDevCheck = false;
    /**
     * True between sending CMD_BOUNDDEV from the password reply and handling its reply.
     */
    private boolean boundDevCheck = false;
    /**
     * True between sending CMD_GETROUTERPASSWORD from the input dialog and handling its reply.
     */
    private boolean getPwdCheck = false;
    // viewpager所在的页面
    private int currentPage = 0;
    /**
     * True only while the album tab (page 2) is selected. The scroll callback then refreshes and
     * reloads the album.
     */
    private boolean isLoad = false;
    /**
     * Mirrors the side menu state through menuListener. Touch dispatch, the left title button and
     * the back key all branch on it.
     */
    private boolean isMenOpen = false;
    private Exit mExit;
    private SharedPreferences mPreferences;
    private boolean hadLogin;

    // 菜单顶栏
    private ImageView mBtnLeft;
    private TextView mBtnRight;
    private TextView mTvTitle;
    private LinearLayout tabBarLayout;

    // Tab导航
    private TextView mTvBroadband;
    private TextView mTvApp;
    private TextView mTvAlbum;
    private ImageView mRefreshView;
    /**
     * Title last set through the three-argument setState. The two-argument overload shows it again
     * when page 0 comes back.
     */
    private String mRouterStatusTitle;

    // 内容区
    private MyViewPager mVpContent;

    // 适配器
    private MyFragmentPagerAdapter mPagerAdapter;

    private ImageView mIvTitleBar;// 动画图片
    /**
     * Left offset in pixels that centres the indicator bitmap inside one tab width. It is computed
     * in initImageView.
     */
    private int mImageOffset;// 动画图片偏移量
    private int mScreenWidth;// 屏幕宽度

    private static final int CAPTURE_IMAGE_REQUEST = 100;
    /**
     * Target file of the last camera launch. It is kept in a field because onActivityResult needs
     * its path after the camera returns.
     */
    private File pictureFile;

    private NotificationManager mNotificationManager;
    private RelativeLayout titleLayout;

    private ImageView imgSettingFirmware;
    // 侧边菜单栏
    private ResideMenuItem mMyRouterMenu;
    private ResideMenuItem mVisitorMenu;
    private ResideMenuItem mWifiMenu;
    private ResideMenuItem mChannelMenu;
    private ResideMenuItem mFastMenu;
    private ResideMenuItem mModifyMenu;
    private ResideMenuItem mVersionMenu;
    private ResideMenuItem mFirmWareMenu;
    private ResideMenuItem mProblemMenu;
    private ResideMenuItem mLogoutMenu;
    private ResideMenuItem mLoginMenu;
    private ResideMenu resideMenu;

    /**
     * Enables the password dialog's OK button as soon as the field holds text. The bind click
     * disables that button each time the dialog opens, so OK stays off until something is typed.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && !TextUtils.isEmpty(s.toString())) {
                inputAdminPwdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        LogFactory.e("HomePageActicvity","onCreate ---- HomePageActicvity");
        setContentView(R.layout.activity_homepage);
        mainActivity = this;
        // Closes the login, register and welcome screens still on the back stack, so back from the
        // home screen does not return to them.
        if (LoginActivity.loginActivity != null) {
            LoginActivity.loginActivity.finish();
        }
        if (RegisterActivity.registerActivity != null) {
            RegisterActivity.registerActivity.finish();
        }
        if (WelcomeActivity.instance != null) {
            WelcomeActivity.instance.finish();
        }
        // A bundle whose saved marker differs from the fresh field value of 1000 means the process
        // was reclaimed after onResume. This instance is dropped and the app restarts from
        // WelcomeActivity instead of showing partial state.
        if (savedInstanceState != null
                && savedInstanceState.getInt("isClearMenmery") != isClearMenmery) {
            if (mainActivity != null) {
                HomePageActicvity tmpActivity = mainActivity;
                mainActivity = null;
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                tmpActivity.finish();
            }
        }
        mPreferences = AndRouterApplication.appInstance.getAppSharedPreferences();
        // Read once here and again in every onResume, because the login state can change while
        // another screen is on top.
        hadLogin = mPreferences.getBoolean(CommonData.IS_HAD_LOGIN, false);
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Both dialogs are built up front so the bind button can show them at once. The input
        // dialog's OK button is disabled at show time in onClick.
        inputAdminPwdDialog = createInputDialog();
        getLoginDialog();
        mExit = new Exit();
        // The menu items must exist before onResume calls updateMainUI, which sets their
        // visibility.
        initSlidingMenu();
        
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        tabBarLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        // 菜单顶栏
        mBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
        mBtnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
        mTvTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
        // 导航
        mTvBroadband = (TextView) findViewById(R.id.btnHomepage_Broadband);
        mTvApp = (TextView) findViewById(R.id.btnHomepage_App);
        mTvAlbum = (TextView) findViewById(R.id.btnHomepage_Album);
        // 内容区
        mVpContent = (MyViewPager) findViewById(R.id.vpHomepage_content);
        boundLayout = (RelativeLayout) findViewById(R.id.bound_layout);
        bound = (Button) findViewById(R.id.bound);
        noneBound = (Button) findViewById(R.id.none_bound);

        mRefreshView = (ImageView) findViewById(R.id.iv_refresh);
        mRefreshView.setOnClickListener(this);

        // Fragment及其适配器
        prepareTabFragments();

        mBtnLeft.setImageResource(R.drawable.setting);
        mBtnLeft.setOnClickListener(this);
        mBtnRight.setOnClickListener(this);
        mTvBroadband.setOnClickListener(this);
        mTvApp.setOnClickListener(this);
        mTvAlbum.setOnClickListener(this);
        bound.setOnClickListener(this);
        noneBound.setOnClickListener(this);
        mTvTitle.setText("和路由");

        // Registers for protocol replies delivered to onProtocolNotifycation. onDestroy removes
        // the registration again.
        mProtocolEngine.addObserver(this);
        ViewTreeObserver vto = boundLayout.getViewTreeObserver();
        // The banner height is known only after layout. The listener removes itself first, so the
        // animations are built once. For a 120 px banner, hide runs from 0 to -120 px and show
        // from -120 to 0 px, each over 1000 ms.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boundLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (hideAnimation == null) {
                    hideAnimation = new TranslateAnimation(0, 0, 0, -boundLayout.getHeight());
                    hideAnimation.setDuration(DURATION);
                }
                if (showAnimation == null) {
                    showAnimation = new TranslateAnimation(0, 0, -boundLayout.getHeight(), 0);
                    showAnimation.setDuration(DURATION);
                }

                isLayouted = true;
            }
        });

        mBtnRight.setBackgroundResource(R.drawable.ic_settings);
        mBtnRight.setVisibility(View.VISIBLE);

        // Starts netChangeNotify callbacks. They are removed in onDestroy.
        AndRouterApplication.appInstance.addNetChangeNotify(this);
        // 请求更新信息及路由器状态信息
        if (getIntent().getBooleanExtra("request_update_info", true)) {
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETUPDATEINFO);
        }
        requestRouterState();
    }

    /**
     * True while a router-status refresh is in flight, so repeated taps send nothing more. Only
     * the CMD_GETROUTERSTATUS reply clears it, not the CMD_GETROUTERSPACE reply sent alongside it.
     */
    private boolean requestState = false;

    /**
     * Starts the spinning refresh icon and sends the status and storage-space requests together.
     * Calls made while a refresh is pending do nothing.
     */
    public void requestRouterState() {
        if (!requestState) {// 未在请求中
            requestState = true;
            showRefreshAnimation(true);
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSTATUS);
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERSPACE);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存这个值，用来判断程序是否被回收，如果与初始值不同则重启welcome程序
        outState.putInt("isClearMenmery", isClearMenmery);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        // Raised here so that any bundle saved from now on carries a value a fresh instance will
        // not match.
        isClearMenmery = 10000;// 初始值是1000，因此做此区分
        hadLogin = mPreferences.getBoolean(CommonData.IS_HAD_LOGIN, false);
        // Menu items tied to the link type are set first. The login-dependent items below are then
        // switched as a set: logout and change-password for a logged-in user, login otherwise. The
        // problem item is visible in both cases.
        updateMainUI();
        if (hadLogin) {
            mLogoutMenu.setVisibility(View.VISIBLE);
            mModifyMenu.setVisibility(View.VISIBLE);
            mLoginMenu.setVisibility(View.GONE);
            mProblemMenu.setVisibility(View.VISIBLE);
        } else {
            mLogoutMenu.setVisibility(View.GONE);
            mModifyMenu.setVisibility(View.GONE);
            mProblemMenu.setVisibility(View.VISIBLE);
            mLoginMenu.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // 根据 IsTabVisibleEvent 显示或隐藏Tab导航栏
    public void onEvent(IsTabVisibleEvent event) {
        if (event.visible) {
            if (mIvTitleBar != null)
                mIvTitleBar.setVisibility(View.VISIBLE);
            if (tabBarLayout != null)
                tabBarLayout.setVisibility(View.VISIBLE);
        } else {
            if (mIvTitleBar != null)
                mIvTitleBar.setVisibility(View.GONE);
            if (tabBarLayout != null)
                tabBarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate, so the bus, protocol engine and application
        // hold no reference to the destroyed activity.
        EventBus.getDefault().unregister(this);
        mainActivity = null;
        mProtocolEngine.delObserver(this);// 删除注册的观察者
        AndRouterApplication.appInstance.removeNetChangeNotify(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        if (v == mMyRouterMenu) {
            startActivity(new Intent(this, RouterActivity.class));
        } else if (v == mVersionMenu) {
            startActivity(new Intent(this, VersionInfoActivity.class));
        } else if (v == mFirmWareMenu) {// 判断是否有固件更新
            RouterData routerData = ProtocolData.getInstance().routerData;
            // A softUpdate of 0 gets the up-to-date toast. Any other value offers the router
            // upgrade dialog.
            if (routerData.softUpdate == 0) {
                showToast("您的路由器为最新版本，无需更新");
            } else {
                routerUpdatDialog = createUpdateRouterDialog();
                routerUpdatDialog.setMessage("路由器发现新版本，是否需要升级!");
                routerUpdatDialog.show();
            }
        } else if (v == mFastMenu) {
            startActivity(new Intent(this, FastActivity.class));
        } else if (v == mModifyMenu) {
            startActivity(new Intent(this, ModifyPassActivity.class));
        } else if (v == mLogoutMenu) {
            logoutDialogShow();
        } else if (v == mProblemMenu) {
            startActivity(new Intent(this, ProblemActivity.class));
        } else if (v == mLoginMenu) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        } else if (v == mVisitorMenu) {
            Intent intent = new Intent(this, VisitorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        } else if (v == mWifiMenu) {
            Intent intent = new Intent(this, WifiControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        } else if(v == mChannelMenu){
            Intent intent = new Intent(this,ChannelActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        switch (v.getId()) {
            case R.id.btnHomepage_Broadband:
                mVpContent.setCurrentItem(0);
                break;
            case R.id.btnHomepage_App:
                mVpContent.setCurrentItem(1);
                break;
            case R.id.btnHomepage_Album:
                mVpContent.setCurrentItem(2);
                break;
            case R.id.none_bound:

                // Sets the banner invisible before its slide-out, so it no longer takes touches
                // during the animation.
                boundLayout.setVisibility(View.INVISIBLE);
                boundLayout.startAnimation(hideAnimation);
                break;

            case R.id.bound:
                // Without a user id the banner offers login or register. Otherwise the
                // admin-password dialog opens, and its OK button is disabled after show, because
                // getButton returns a button only once the dialog has been shown.
                if (TextUtils.isEmpty(ProtocolData.getInstance().userData.userID)) {
                    mLoginDialog.show();
                } else {
                    inputAdminPwdDialog.show();
                    Button btn = inputAdminPwdDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.setEnabled(false);
                }
                break;
            case R.id.btnLeft_titlelayout:
                if (isMenOpen) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(0);
                }
                break;
            case R.id.btnRight_titlelayout:// 按当前页面执行对应操作
                // The right title button acts on the current tab. Tab 0 opens the fast-setup
                // screen, tab 1 triggers the app fragment's quick link only while it is attached,
                // and tab 2 launches the camera into a new DCIM file.
                final int item = mVpContent.getCurrentItem();
                if (item == 0) {
                    startActivity(new Intent(this, FastActivity.class));
                } else if (item == 1) {
                    Fragment fragment = mFragments.get(1);
                    if (fragment instanceof AppFragment) {
                        final AppFragment appfragment = (AppFragment) fragment;
                        if (appfragment.isAdded()) {
                            appfragment.quikLinkOnClick();
                        }
                    }
                } else if (item == 2) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    pictureFile = getOutputMediaFile();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                    startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
                }

                break;
            case R.id.iv_refresh:
                requestRouterState();
                break;
            default:
                break;
        }

    }

    /**
     * true starts an endless linear spin of the refresh icon. false only clears the animation and
     * leaves the icon's visibility as it was.
     */
    private void showRefreshAnimation(boolean show){
        if (show) {
            mRefreshView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            mRefreshView.startAnimation(animation);
        } else {
            mRefreshView.clearAnimation();
        }
    }

    public void showRefreshButton(boolean show){
        mRefreshView.setVisibility(show?View.VISIBLE:View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == CAPTURE_IMAGE_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("path", pictureFile.getAbsolutePath());
                intent.putExtra("name", pictureFile.getName());
                intent.putExtra("flag", "2");
                intent.setClass(this, PhotoActivity.class);
                startActivity(intent);
            }
        }
    }

    /** Create a file for saving an image */
    private File getOutputMediaFile() {
        String pDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(pDir + File.separator + timeStamp + ".jpg");
    }

    /**
     * 退出对话框
     */
    public void logoutDialogShow() {
        AlertDialog logoutDialog = null;
        if (logoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                              int which) {
                // Clears the account fields, the account flag and the cached router list. The
                // controlled device then falls back to the serial saved as current_connect_sn, and
                // the stored login flag and password are reset.
                ProtocolData.getInstance().userData.userID = "";
                ProtocolData.getInstance().userData.userName = "";
                ProtocolData.getInstance().userData.phone = "";
                ProtocolData.getInstance().userData.userID = "";
                mProtocolData.routerData.hasAccount = false;
                mProtocolData.routerListData.routerList.clear();
                SharedPreferences sp = AndRouterApplication.appInstance
                         .getAppSharedPreferences();
                     String currentConnectSn = sp.getString(
                         "current_connect_sn", "");
                     ProtocolData.getInstance().userData.devID = currentConnectSn;
                     NetContent.controlRouterSn = currentConnectSn;
                     sp.edit().putBoolean(CommonData.IS_HAD_LOGIN, false)
                         .putString(CommonData.LOGIN_PWD, "").commit();
                     // Off the local network nothing works without an account, so the home screen
                     // closes and login opens. On the local network the menu shows the same
                     // logged-out set as onResume.
                     if (CommonData.LOCAL_LINE != ProtocolData.getInstance().routerData.linkStatus) {
                     if(mainActivity != null){
                         mainActivity.finish();
                     }
                         startActivity(new Intent(HomePageActicvity.this,
                                 LoginActivity.class));
                     } else {
                         mLogoutMenu.setVisibility(View.GONE);
                         mModifyMenu.setVisibility(View.GONE);
                         mProblemMenu.setVisibility(View.VISIBLE);
                         mLoginMenu.setVisibility(View.VISIBLE);
                     }
                 dialog.dismiss();
                  }
                  });
            builder.setNegativeButton(android.R.string.cancel, null);
            logoutDialog = builder.create();
        }
        logoutDialog.setMessage("您确定要注销吗？");
        logoutDialog.show();
    }

    /**
     * 设置PageView数据及事件监听,页面方位类 initialViewPager:设置适配器及事件
     */
    public void initialViewPager() {
        // 预加载,设置页面到不销毁
        mPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        mVpContent.setAdapter(mPagerAdapter);
        mVpContent.setCurrentItem(0);

        mVpContent.setOffscreenPageLimit(2);
        mVpContent.setOnPageChangeListener(new MyOnPageChangeListener());

        mVpContent.setOnMoveListener(mOnMoveListener);
    }

    /**
     * Restyles the tabs, the right button and the title whenever the selected page changes, and
     * triggers album loading.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (isLoad) {
                // While the album is selected, each scroll callback with a zero pixel offset
                // rescans DCIM and reloads the album. isLoad can only be true in the three-tab
                // layout, so index 2 is an AlbumFragment there.
                if (positionOffsetPixels == 0) {
                    // 加载之前先刷新一下相册
                    updateGallery();
                    AlbumFragment albumFragment = (AlbumFragment) mFragments.get(2);
                    albumFragment.loadData();
                }
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onPageSelected(int position) {
            currentPage = position;
            // Cleared first, so only the album case below turns loading back on.
            isLoad = false;
            switch (position) {
                case 0:
                    isLoad = false;
                    setTabStatus(
                            getResources().getDrawable(R.drawable.router_status_focus),
                            mTvBroadband);
                    mTvBroadband.setTextColor(getResources().getColor(R.color.black));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_app_normal),
                            mTvApp);
                    mTvApp.setTextColor(getResources().getColor(R.color.gray));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_album_normal),
                            mTvAlbum);
                    mTvAlbum.setTextColor(getResources().getColor(R.color.gray));

                    mBtnRight.setBackgroundResource(R.drawable.ic_settings);
                    mBtnRight.setVisibility(View.VISIBLE);
                    // Page 0 shows the stored router-status title if one exists; see the
                    // two-argument setState.
                    setState("路由状态", 0);
                    mRefreshView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    isLoad = false;
                    setTabStatus(
                            getResources().getDrawable(R.drawable.router_status_normal),
                            mTvBroadband);
                    mTvBroadband.setTextColor(getResources().getColor(R.color.gray));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_app_focus),
                            mTvApp);
                    mTvApp.setTextColor(getResources().getColor(R.color.black));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_album_normal),
                            mTvAlbum);
                    mTvAlbum.setTextColor(getResources().getColor(R.color.gray));

                    // linkStatus为1时才可以添加子设备
                    if (CommonData.LOCAL_LINE == ProtocolData.getInstance().routerData.linkStatus) {
                        mBtnRight.setVisibility(View.VISIBLE);
                        mBtnRight.setBackgroundResource(R.drawable.device_add);
                    } else {
                        mBtnRight.setVisibility(View.GONE);
                    }
                    setState("智能家居", 1);
                    mRefreshView.setVisibility(View.GONE);
                    break;
                case 2:
                    isLoad = true;
                    setTabStatus(
                            getResources().getDrawable(R.drawable.router_status_normal),
                            mTvBroadband);
                    mTvBroadband.setTextColor(getResources().getColor(R.color.gray));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_app_normal),
                            mTvApp);
                    mTvApp.setTextColor(getResources().getColor(R.color.gray));

                    setTabStatus(
                            getResources().getDrawable(R.drawable.homepage_album_focus),
                            mTvAlbum);
                    mTvAlbum.setTextColor(getResources().getColor(R.color.black));
                    mBtnRight.setVisibility(View.VISIBLE);
                    mBtnRight.setBackgroundResource(R.drawable.xiangji);

                    // A total space of zero or less gets a toast on entering the album.
                    if (ProtocolData.getInstance().routerData.totalSpace <= 0) {
                        Toast.makeText(
                                HomePageActicvity.this,
                                HomePageActicvity.this.getResources().getString(
                                        R.string.home_familay), Toast.LENGTH_SHORT).show();
                    }

                    setState("家庭空间", 2);
                    mRefreshView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 平移动画监听
     */
    private ViewPager.OnMoveListener mOnMoveListener = new ViewPager.OnMoveListener() {
        @Override
        public void changeView(float startX, float dx, int duration) {
            moveImage(startX, dx, duration);
        }
    };

    /**
     * 初始化数据,产生fragment,为中间页面填充数据
     */
    private void prepareTabFragments() {
        List<RouterListItemData> unboundedDevList = mProtocolData.routerListData.routerList;
        LogFactory.i("test_init", "unboundedDevList.isEmpty() = " + ProtocolData.getInstance().routerData.linkStatus);
        if ((unboundedDevList != null && !unboundedDevList.isEmpty())
                || (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE)) {
            tabBarLayout.setVisibility(View.VISIBLE);
            mFragments.add(BroadbandFragment.newInstance(0));
            mFragments.add(AppFragment.newInstance(0));
            mFragments.add(AlbumFragment.newInstance(0));

            initialViewPager();

            /* 初始化动画图片,在FragmentPagerAdapter后 */
            initImageView();
        } else {
            tabBarLayout.setVisibility(View.GONE);
            mFragments.add(BroadbandFragment.newInstance(0));

            // 创建并设置Adapter
            initialViewPager();

        }
    }

    /**
     * 更新设备的列表
     */
    public void updateDevlist() {
        Fragment fragment = mFragments.get(1);
        if (fragment instanceof AppFragment) {
            final AppFragment appfragment = (AppFragment) fragment;
            if (appfragment.isAdded()) {
                mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_APPLICATIONLIST);
            }
        }
    }

    /**
     * 初始化动画,在FragmentPagerAdapter后
     */
    private void initImageView() {
        mIvTitleBar = (ImageView) findViewById(R.id.ivHomePage_titlebar);

        Bitmap bmpTabLine = BitmapFactory.decodeResource(getResources(),
                R.drawable.pager_image);
        int bmpWidth = bmpTabLine.getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;// 获取分辨率宽度
        if (mIvTitleBar != null) {
            ViewGroup.LayoutParams linearParams = mIvTitleBar.getLayoutParams();
            linearParams.width = mScreenWidth / 3;// 控件的宽
            linearParams.height = mScreenWidth / 100;// 控件的高
            mIvTitleBar.setLayoutParams(linearParams);

            mImageOffset = (mScreenWidth / mPagerAdapter.getCount() - bmpWidth) / 2;
            Matrix matrix = new Matrix();
            matrix.postTranslate(mImageOffset, 0); // 设置图片的偏移量
            mIvTitleBar.setImageMatrix(matrix);// 设置动画初始位置
        }

    }

    /**
     * 标题栏动画
     *
     * @param startX  动画开始位置
     * @param dx    位移量
     * @param durationMillis 动画时间
     */
    private void moveImage(float startX, float dx, int durationMillis) {
        Animation animation = new TranslateAnimation(
                // 位移按三分之一缩放
                startX / 3, (startX + dx) / 3, 0, 0);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(durationMillis);// 动画持续时间
        if (mIvTitleBar != null) {
            mIvTitleBar.startAnimation(animation);
        }
    }

    /**
     * 获得当前页面
     *
     * @return
     */
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOnKeyDown = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isMenOpen) {
                    resideMenu.closeMenu();
                } else {
                    pressAgainExit();
                }
                isOnKeyDown = false;
                break;
            default:
                isOnKeyDown = super.onKeyDown(keyCode, event);
                break;
        }
        return isOnKeyDown;
    }

    /**
     * 再按一次退出应用
     */
    private void pressAgainExit() {
        if (mExit.isExit()) {
            if (ExitApplication.getInstance().getActivityList() == null
                    || ExitApplication.getInstance().getActivityList().size() == 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                ExitApplication.getInstance().exit();

            }
        } else {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExit.doExitInOneSecond();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isMenOpen)
            return resideMenu.dispatchTouchEvent(ev);
        else
            return super.dispatchTouchEvent(ev);
    }

    /**
     * The only writer of isMenOpen, kept in step with the menu's own open and close callbacks.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {

        @Override
        public void openMenu() {
            isMenOpen = true;
        }

        @Override
        public void closeMenu() {
            isMenOpen = false;
        }
    };

    /**
     * Attaches the menu with right swipes disabled, so it opens only from the left. The activity
     * is the click listener for every item, and onClick tells the items apart by identity.
     */
    private void initSlidingMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
        resideMenu.setScaleValue(SCALE_VALUE);
        resideMenu.setActivityWidth(104);
        resideMenu.setActivityMarginTop(45);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        resideMenu.setMenuListener(menuListener);
        // create menu items;
        mMyRouterMenu = new ResideMenuItem(this, R.drawable.router_selector,
                R.string.setting_myrouter);
        mVisitorMenu = new ResideMenuItem(this, R.drawable.visitor_selector,
                R.string.setting_visitor);
        mWifiMenu = new ResideMenuItem(this, R.drawable.wifi_selector,
                R.string.wifi_switch);
        mChannelMenu = new ResideMenuItem(this,R.drawable.ic_channel_setting,R.string.channel_settings);
        mFastMenu = new ResideMenuItem(this, R.drawable.fast_selector,
                R.string.setting_fast);
        mModifyMenu = new ResideMenuItem(this, R.drawable.pass_selector,
                R.string.setting_modify);
        mVersionMenu = new ResideMenuItem(this, R.drawable.version_selector,
                R.string.setting_version);
        mFirmWareMenu = new ResideMenuItem(this, R.drawable.gujian_selector,
                R.string.setting_firmware);
        mProblemMenu = new ResideMenuItem(this, R.drawable.problem_selector,
                R.string.setting_problem);
        mLogoutMenu = new ResideMenuItem(this, R.drawable.logout_selector,
                R.string.setting_logout);
        mLoginMenu = new ResideMenuItem(this, R.drawable.logout_selector,
                R.string.setting_login);
        // Update badge on the firmware item. The CMD_GETROUTERABILITY and CMD_ROUTERUPDATE replies
        // show or hide it.
        imgSettingFirmware = (ImageView) mFirmWareMenu.findViewById(R.id.imgSetting_firmware);

        mMyRouterMenu.setOnClickListener(this);
        mVisitorMenu.setOnClickListener(this);
        mWifiMenu.setOnClickListener(this);
        mChannelMenu.setOnClickListener(this);
        mFastMenu.setOnClickListener(this);
        mModifyMenu.setOnClickListener(this);
        mVersionMenu.setOnClickListener(this);
        mFirmWareMenu.setOnClickListener(this);
        mProblemMenu.setOnClickListener(this);
        mLogoutMenu.setOnClickListener(this);
        mLoginMenu.setOnClickListener(this);
        // add menu items;

        resideMenu.addMenuItem(mMyRouterMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mVisitorMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mWifiMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mChannelMenu,ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mFastMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mModifyMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mVersionMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mFirmWareMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mProblemMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mLogoutMenu, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(mLoginMenu, ResideMenu.DIRECTION_LEFT);

        // Firmware ability is asked for only on the local link. Its reply sets the badge.
        if (CommonData.LOCAL_LINE == ProtocolData.getInstance().routerData.linkStatus) {
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERABILITY);
        }
    }

    /**
     * 更新主页面布局
     */
    private void updateMainUI() {
        updateMainUI(ProtocolData.getInstance().routerData.linkStatus);
    }

    /**
     * On the local link every router item and the right button are shown. Otherwise router-only
     * items are hidden, Wi-Fi shows only for a logged-in user with a non-empty router list, and a
     * visible bind banner slides away.
     */
    private void updateMainUI(int netType) {
        if (CommonData.LOCAL_LINE == netType) {
            mFastMenu.setVisibility(View.VISIBLE);
            mFirmWareMenu.setVisibility(View.VISIBLE);
            mVersionMenu.setVisibility(View.VISIBLE);
            mVisitorMenu.setVisibility(View.VISIBLE);
            mMyRouterMenu.setVisibility(View.VISIBLE);
            mChannelMenu.setVisibility(View.VISIBLE);
            mWifiMenu.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(View.VISIBLE);
        } else {
            mFastMenu.setVisibility(View.GONE);
            mFirmWareMenu.setVisibility(View.GONE);
            mVersionMenu.setVisibility(View.VISIBLE);
            mVisitorMenu.setVisibility(View.GONE);
            mMyRouterMenu.setVisibility(View.VISIBLE);
            mChannelMenu.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            if (ProtocolData.getInstance().routerListData.routerList.size() == 0 || !hadLogin) {
                mWifiMenu.setVisibility(View.GONE);
            } else {
                mWifiMenu.setVisibility(View.VISIBLE);
            }
            if (boundLayout.getVisibility() == View.VISIBLE) {
                boundLayout.setVisibility(View.INVISIBLE);
                boundLayout.startAnimation(hideAnimation);
            }
        }
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
     
        switch (cmd) {
            case ELiveCommand.CMD_GETROUTERSTATUS:// 路由器状态
                // Every status reply ends the pending refresh, even one with an error code.
                requestState = false;
                showRefreshAnimation(false);
                // Starts the single bound check only after layout and only on the local link, with
                // its flag set before sending.
                if (isLayouted && !boundChecked) {

                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        isBoundDevCheck = true;
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ISROUTERBOUNDED);
                    }
                }
            break;
            case ELiveCommand.CMD_ISROUTERBOUNDED:// 检查是否绑定设备
    
                if (isBoundDevCheck) {
                    isBoundDevCheck = false;
                    boundChecked = true;
                    if (errcode == 0) {
                        // A router already tied to an account keeps the banner hidden. Otherwise
                        // the banner slides in. An error leaves the banner as it was.
                        if (mProtocolData.routerData.hasAccount) {
                            boundLayout.setVisibility(View.INVISIBLE);
                        } else {
                            boundLayout.startAnimation(showAnimation);
                            boundLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    dismissProgressDialog();
                }
            break;
            case ELiveCommand.CMD_BOUNDDEV:// 绑定设备
    
                // Reply to the bind sent from the password step. On success the banner slides away
                // and hasAccount is set here.
                if (boundDevCheck) {
                    boundDevCheck = false;
                    if (errcode == 0) {
                        if (boundLayout.getVisibility() == View.VISIBLE) {
                            boundLayout.setVisibility(View.INVISIBLE);
                            boundLayout.startAnimation(hideAnimation);
                        }
                        showToast("绑定成功");
                        mProtocolData.routerData.hasAccount = true;
                    } else {
                        showErrorToast(errcode);
                    }
                }
            break;
            case ELiveCommand.CMD_GETUPDATEINFO:// 应用更新信息
                // The app-update dialog appears only for a reply without error, a user type of 1
                // and a non-zero needUpdate, which is passed on to the dialog.
                if (errcode == 0 && ProtocolData.getInstance().userData.type == 1) {
                    if (ProtocolData.getInstance().userData.needUpdate != 0) {
                        UpdateManager.getInstance().showUpdateAppDialog(this,ProtocolData.getInstance().userData.needUpdate);
                    }
                }
                break;
            case ELiveCommand.CMD_GETROUTERPASSWORD:// 绑定设备:需要用户输入密码
    
                // A correct admin password leads straight to the bind request, with boundDevCheck
                // set first so its reply is handled.
                if (getPwdCheck) {
                    getPwdCheck = false;
                    if (errcode == 0) {// 密码验证成功，执行绑定
                        boundDevCheck = true;// 执行绑定功能
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_BOUNDDEV);
                    } else {
                        showErrorToast(errcode);
                    }
                }
                break;
            case ELiveCommand.CMD_ROUTERUPDATE:// 路由器升级
                LogFactory.d("test", "lxh test CMD_ROUTERUPDATE errcode:" + errcode);
                if (errcode == 0) {
                    showToast("升级成功！");
                    // After a successful upgrade the firmware badge is hidden.
                    imgSettingFirmware.setVisibility(View.GONE);
                }
                break;
            case ELiveCommand.CMD_GETROUTERABILITY:// 路由器固件更新信息
                if(errcode == 0){
                    RouterData routerData = ProtocolData.getInstance().routerData;
                    LogFactory.d("test", "lxh test softUpdate :" + routerData.softUpdate);
                    if (routerData.softUpdate == 0) {
                        imgSettingFirmware.setVisibility(View.GONE);
                    } else {
                        imgSettingFirmware.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
   
    }

    @SuppressWarnings("deprecation")
    public void notification(int progress) {
        Notification nfo = new Notification(
                android.R.drawable.stat_sys_download,
                getString(R.string.update_download_start),
                System.currentTimeMillis());

        Intent noInstallIntent = new Intent();
        nfo.contentView = new RemoteViews(this.getPackageName(),
                R.layout.update_software);

        refreshState(
                nfo,
                getString(R.string.update_download_start),
                android.R.drawable.stat_sys_download,
                progress,
                getString(R.string.update_download_progress) + progress + "%",
                noInstallIntent);

        if (progress == 100) {
            refreshState(nfo, getString(R.string.update_download_done),
                    android.R.drawable.stat_sys_download_done, 100,
                    getString(R.string.update_download_done), noInstallIntent);
        }
        if (progress == -1) {
            refreshState(nfo, getString(R.string.update_download_error),
                    android.R.drawable.stat_notify_error, 0,
                    getString(R.string.update_download_error), noInstallIntent);
        }
        NotificationManager nnm = (NotificationManager) HomePageActicvity.this
                .getSystemService(NOTIFICATION_SERVICE);
        nnm.notify(R.string.app_name, nfo);
    }

    /**
     * Writes text, icon and progress against a maximum of 100 into the custom view. The
     * PendingIntent uses request code R.string.app_name with FLAG_UPDATE_CURRENT, so repeated
     * calls reuse and update one intent.
     */
    private void refreshState(Notification nfo, String tip, int icon,
                              int progress, String text, Intent iStall) {
        nfo.contentView.setTextViewText(R.id.update_text, text);
        nfo.contentView.setProgressBar(R.id.update_progress, 100,
                progress, false);
        nfo.contentView.setImageViewResource(R.id.imageView1, icon);
        nfo.tickerText = tip;
        nfo.when = System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(
                HomePageActicvity.this, R.string.app_name, iStall,
                PendingIntent.FLAG_UPDATE_CURRENT);
        nfo.contentIntent = contentIntent;
    }

    /**
     * Builds a new confirm dialog on each call. Confirming hides the fast-setup item, warns that
     * the router will restart, and sends CMD_ROUTERUPDATE, whose reply is handled in
     * onProtocolNotifycation.
     */
    public AlertDialog createUpdateRouterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setPositiveButton(R.string.androuter_remove,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFastMenu.setVisibility(View.GONE);

                        Toast.makeText(
                                HomePageActicvity.this,
                                "路由器开始升级，升级可能需要2-5分钟，升级完成路由器将重启！",
                                Toast.LENGTH_LONG).show();

                        mProtocolEngine
                                .sendHttpRequest(ELiveCommand.CMD_ROUTERUPDATE);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.androuter_cancels, null);
        return builder.create();
    }

    /**
     * Built once and then reused. Its buttons open LoginActivity or RegisterActivity for a result,
     * both tagged with REGISTER_FOR_BOUND_CODE. The message is reset on every call.
     */
    public AlertDialog getLoginDialog() {
        if (mLoginDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomePageActicvity.this,
                     LoginActivity.class);
                intent.putExtra("requestCode", CommonData.REGISTER_FOR_BOUND_CODE);
                startActivityForResult(intent, CommonData.REGISTER_FOR_BOUND_CODE);
                dialog.dismiss();
                  }
                  });
            builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomePageActicvity.this,
                        LoginActivity.class);
                intent.putExtra("requestCode", CommonData.REGISTER_FOR_BOUND_CODE);
                startActivityForResult(intent, CommonData.REGISTER_FOR_BOUND_CODE);
                dialog.dismiss();
                  }
                  });
            builder.setNegativeButton("注册", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomePageActicvity.this,
                        RegisterActivity.class);
                intent.putExtra("requestCode", CommonData.REGISTER_FOR_BOUND_CODE);
                startActivityForResult(intent, CommonData.REGISTER_FOR_BOUND_CODE);
                dialog.dismiss();
                  }
                  });
            mLoginDialog = builder.create();
        }
        mLoginDialog.setMessage("未找到账号信息，请选择注册账号或用已有账号登录！");
        return mLoginDialog;
    }

    /**
     * Built once in onCreate and reused. OK stores a non-empty password in runData.adminPassword
     * and sends the password check with getPwdCheck set; an empty field just closes the dialog.
     * Both buttons clear the field, so the next show starts empty.
     */
    public AlertDialog createInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_admin_pwd_input, null);
        final EditText editText = (EditText) view.findViewById(R.id.admin_edit);
        editText.addTextChangedListener(mTextWatcher);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入路由器管理员密码");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.ok, new
             DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String pwd = editText.getText().toString();
                if (!TextUtils.isEmpty(pwd)) {
                 ProtocolData.getInstance().runData.adminPassword = pwd;
                     editText.setText("");
                     getPwdCheck = true;
                     mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERPASSWORD);
                  }
                  dialog.dismiss();
                 }
            });
        builder.setNegativeButton(android.R.string.cancel, new
              DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                   editText.setText("");
              }
                });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void netChangeNotify(int netType) {
        if (currentPage == 1) {
            mBtnRight.setVisibility(CommonData.LOCAL_LINE == netType ? View.VISIBLE : View.GONE);
        }
        updateMainUI(netType);
        LogFactory.i("test", "netChangeNotify netType = " + netType);
        getCurrentPage();
    }

    /**
     * Applies only when page is the current tab. It stores the title for later page-0 restores and
     * sets the title-bar colour from a colour resource id.
     */
    public void setState(String title, int page, int color) {
        if (page == currentPage) {
            if ((mTvTitle != null)) {
                mRouterStatusTitle = title;
                mTvTitle.setText(title);
            }
            titleLayout.setBackgroundColor(this.getResources().getColor(color));
        }
    }

    public void setState(String title, int page) {
        if (page == currentPage) {
            if ((mTvTitle != null)) {
                // Page 0 prefers the title last set through the three-argument overload, so
                // switching back to the router tab restores it. Other pages always show title.
                mTvTitle.setText(TextUtils.isEmpty(mRouterStatusTitle) || page != 0 ? title : mRouterStatusTitle );
            }
        }
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so the bounds are set to the drawable's
     * minimum size before it is placed to the left of the text.
     */
    public void setTabStatus(Drawable img, TextView tv) {
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        tv.setCompoundDrawables(img, null, null, null);
    }

    /**
     * 拍摄相片后刷新手机相机库
     */
    public void updateGallery() {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        String path = Environment.getExternalStorageDirectory() + "/DCIM";
        Uri uri = Uri.fromFile(new File(path));
        scanIntent.setData(uri);
        sendBroadcast(scanIntent);
    }
}
