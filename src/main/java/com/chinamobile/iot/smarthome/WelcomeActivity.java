/*
 * Runs the app's entry screen. On first launch it shows a three-page swipeable introduction;
 * otherwise, or once the last page is tapped, it shows the welcome layout and decides where to go
 * next. On Wi-Fi it asks the protocol engine whether the router is local, and
 * onProtocolNotifycation continues from that reply; off Wi-Fi it goes straight to the
 * saved-credential check. With saved credentials, login() requests a user id, a successful reply
 * triggers a device-list request, and that reply opens the home page. Progress lives in the shared
 * ProtocolData singleton and in the SharedPreferences flags isFirstLunch and is_had_login.
 */
package com.chinamobile.iot.smarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.adapter.IntroduceAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.EnterClickListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.util.SecurityUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        IProtocolInterface {
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy, so it is null
     * whenever no instance is alive.
     */
    public static WelcomeActivity instance = null;

    /**
     * Index of the introduction page last reported by onPageSelected; the animation handler reads
     * it to skip the animation if the user has already swiped away.
     */
    private int currentPage = 0;

    private List<View> views = new ArrayList<View>();

    /**
     * One introduction page is inflated per entry, and the last-page click handler and the three
     * indicator dots both assume three images.
     */
    private static final int[] IMAGE_RES_ID = {R.drawable.page1, R.drawable.page2, R.drawable.page3};

    private Button btnWelcomeLogin;
    private TextView tvWelcomeForget, tvWelcomeRegister;
    private RelativeLayout introduceLayout, welcomLayout;
    private ImageView imageAnimotion, point1, point2, point3;

    /**
     * Receives the delayed ANIMOTION message posted when page index 2 is selected; if the user
     * leaves page 2 within the 1000 ms delay, currentPage no longer equals 2 and nothing is shown.
     */
    private Handler animotionHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommonData.ANIMOTION:
                    if (currentPage == 2) {
                        imageAnimotion.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(
                                WelcomeActivity.this, R.anim.load_animotion_in);
                        // Keeps the final frame of the entry animation after it ends instead of
                        // snapping back.
                        animation.setFillAfter(true);
                        imageAnimotion.startAnimation(animation);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);
        instance = this;
        LogFactory.e("WelcomeActivity", "onCreate ---- WelcomeActivity");
        setContentView(R.layout.activity_welcome);
        // Registers for protocol replies before welcome() below can send any request; onDestroy
        // removes the registration.
        mProtocolEngine.addObserver(this);
        // Sets the shared user data type before any login request is built from that data.
        ProtocolData.getInstance().userData.type = 1;
        introduceLayout = (RelativeLayout) findViewById(R.id.introduce);
        welcomLayout = (RelativeLayout) findViewById(R.id.welcome);
        btnWelcomeLogin = (Button) findViewById(R.id.btnWelcome_login);
        tvWelcomeForget = (TextView) findViewById(R.id.tvWelcome_forget);
        tvWelcomeRegister = (TextView) findViewById(R.id.tvWelcome_register);
        final ViewPager vpIntroduce = (ViewPager) findViewById(R.id.vp_introduce);
        imageAnimotion = (ImageView) findViewById(R.id.image_animotion);
        point1 = (ImageView) findViewById(R.id.point1);
        point2 = (ImageView) findViewById(R.id.point2);
        point3 = (ImageView) findViewById(R.id.point3);

        vpIntroduce.setOnPageChangeListener(this);
        btnWelcomeLogin.setOnClickListener(this);
        tvWelcomeForget.setOnClickListener(this);
        tvWelcomeRegister.setOnClickListener(this);
        // sp must be assigned here, before welcome() or the last-page listener reads the login
        // flags from it.
        sp = AndRouterApplication.appInstance.getAppSharedPreferences();
        // A missing key defaults to true, so a fresh install shows the introduction; the listener
        // writes false once the last page is tapped.
        boolean isFirstLunch = sp.getBoolean("isFirstLunch", true);
        if (isFirstLunch) {
            welcomLayout.setVisibility(View.GONE);
            introduceLayout.setVisibility(View.VISIBLE);
            // initViews must fill views before the adapter is built from that list.
            initViews();
            vpIntroduce.setAdapter(new IntroduceAdapter(this, views));
            vpIntroduce.setCurrentItem(0);
        } else {
            welcome();
        }

    }

    // Builds the introduction pages; tapping the last page leaves the introduction
    public void initViews() {
        View imageLayout;
        ImageView imageView;
        for (int i = 0; i < IMAGE_RES_ID.length; i++) {
            imageLayout = LayoutInflater.from(this).inflate(R.layout.introduce_item, null);
            imageView = (ImageView) imageLayout.findViewById(R.id.image_introduce);
            imageView.setImageResource(IMAGE_RES_ID[i]);
            // Each pass reassigns imageAnimotion to that page's view for this id, so after the
            // loop the field holds the result for the last page.
            imageAnimotion = (ImageView) imageLayout.findViewById(R.id.image_animotion);

            // Only the last page (index 2) gets a click handler; tapping it calls the listener,
            // which clears the first-launch flag and switches to the welcome layout.
            if (i == IMAGE_RES_ID.length - 1) {
                imageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.enter();
                        }
                    }
                });
            }
            views.add(imageLayout);
        }
    }

    @Override
    protected void onDestroy() {
        mProtocolEngine.delObserver(this);
        // Drops the pending page animation and the delayed jump to LoginActivity, so neither runs
        // after the activity is gone.
        animotionHandler.removeCallbacksAndMessages(null);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWelcome_login:
                startActivity(new Intent(this, LoginActivity.class));
                // Only the login path finishes this screen; forgot-password and register leave it
                // on the back stack.
                finish();
                break;
            case R.id.tvWelcome_forget:
                startActivity(new Intent(this, ForgetPassActivity.class));
                break;
            case R.id.tvWelcome_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Fills the shared user data and starts the login chain, whose reply arrives in
     * onProtocolNotifycation as CMD_GETUSERID. Exactly eleven digits counts as a phone number:
     * 12345678901 is stored as phone with userName cleared, while admin or a ten-digit string goes
     * to userName with phone cleared.
     */
    private void login(String userName, String passWord) {
        if (userName.matches("\\d{11}")) {
            mProtocolData.userData.phone = userName;
            mProtocolData.userData.userName = "";
        } else {
            mProtocolData.userData.userName = userName;
            mProtocolData.userData.phone = "";
        }
        mProtocolData.userData.password = passWord;
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETUSERID);

    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_GETUSERID:
                // Success saves the login data and then requests the device list; the home page
                // opens only when that reply arrives under CMD_GETLOCALDEVLIST.
                if (errcode == 0) {
                    DataUtils.saveLoginData();
                    mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
                    sp.edit().putBoolean("is_had_login", true).commit();
                } else {
                    sp.edit().putBoolean("is_had_login", false).commit();
                    Intent intent = null;
                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        intent = new Intent(context, HomePageActicvity.class);
                    } else {
                        intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("request_update_info", true);
                    }

                    startActivity(intent);
                    finish();
                }
                break;

            case ELiveCommand.CMD_ISLOCALSERVICE:

                // The link counts as local only when both serial numbers are non-empty and equal;
                // an empty or differing value means remote.
                if (TextUtils.isEmpty(NetContent.controlRouterSn)
                        || TextUtils.isEmpty(NetContent.connectRouterSn)
                        || !NetContent.controlRouterSn.equals(NetContent.connectRouterSn)) {
                    ProtocolData.getInstance().routerData.linkStatus = CommonData.REMOTE_LINE;
                } else {
                    ProtocolData.getInstance().routerData.linkStatus = CommonData.LOCAL_LINE;
                }
                ProtocolData.getInstance().userData.devID = NetContent.controlRouterSn;

                // If the home page already exists, this screen just closes. Otherwise it either
                // logs in with saved credentials or routes by link status.
                if (HomePageActicvity.mainActivity == null) {
                    boolean hadLogin = sp.getBoolean("is_had_login", false);
                    String account = sp.getString("login_account", "");
                    String password = SecurityUtils.decriptLocal(sp.getString("login_pwd", ""));
                    if (hadLogin) {
                        // Disables the three entry controls while the automatic login is in
                        // flight, so a tap cannot start a second flow.
                        btnWelcomeLogin.setEnabled(false);
                        tvWelcomeForget.setEnabled(false);
                        tvWelcomeRegister.setEnabled(false);
                        login(account, password);
                    } else {
                        if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                            startActivity(new Intent(context, HomePageActicvity.class));
                        } else {

                            startActivity(new Intent(this, LoginActivity.class));
                        }
                        finish();
                    }
                } else {

                    finish();
                }
                break;

            case ELiveCommand.CMD_GETLOCALDEVLIST:
                startActivity(new Intent(context, HomePageActicvity.class));
                LogFactory.e("WelcomeActivity", "onProtocolNotifycation-----");
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before the switch so that a pending ANIMOTION message sees the current page.
        currentPage = position;
        switch (position) {
            case 0:
                point1.setImageResource(R.drawable.point_selected);
                point2.setImageResource(R.drawable.point_unselected);
                point3.setImageResource(R.drawable.point_unselected);
                break;
            case 1:
                // Moving to page 1 plays the exit animation on imageAnimotion, the view initViews
                // left in that field.
                Animation animation = AnimationUtils.loadAnimation(this,
                        R.anim.load_animotion_out);
                animation.setFillAfter(true);
                imageAnimotion.startAnimation(animation);
                point1.setImageResource(R.drawable.point_unselected);
                point2.setImageResource(R.drawable.point_selected);
                point3.setImageResource(R.drawable.point_unselected);
                break;
            case 2:
                // Page 2 hides the view at once and schedules the entry animation 1000 ms later
                // through animotionHandler.
                imageAnimotion.setVisibility(View.GONE);
                point1.setImageResource(R.drawable.point_unselected);
                point2.setImageResource(R.drawable.point_unselected);
                point3.setImageResource(R.drawable.point_selected);
                animotionHandler.sendEmptyMessageDelayed(CommonData.ANIMOTION, 1000);
                break;
            default:
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Assigned in onCreate; welcome(), the listener and the protocol callback all read it
     * afterwards.
     */
    private SharedPreferences sp;

    public void welcome() {
        introduceLayout.setVisibility(View.GONE);
        welcomLayout.setVisibility(View.VISIBLE);
        ProtocolData.getInstance().routerData.mId = "";
        // On Wi-Fi the gateway address is stored and the local-service check continues in
        // onProtocolNotifycation. On any other network type the check is skipped and the saved
        // credentials decide directly.
        if (NetWorkUtil.checkNetType(this) == NetWorkUtil.TYPE_WIFI) {
            AndRouterApplication.ipGatway = NetWorkUtil.getGateWay(this);
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ISLOCALSERVICE);
        } else {
            boolean hadLogin = sp.getBoolean("is_had_login", false);
            final String account = sp.getString("login_account", "");
            final String password = SecurityUtils.decriptLocal(sp.getString("login_pwd", ""));

            if (hadLogin) {
                login(account, password);
            } else {
                // With no saved login, the welcome layout stays up for 2000 ms before
                // LoginActivity opens; onDestroy cancels this if the activity dies first.
                animotionHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                        finish();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Invoked from the last introduction page. It commits the first-launch flag before leaving the
     * introduction, so the next start goes straight to welcome().
     */
    private EnterClickListener listener = new EnterClickListener() {

        @Override
        public void enter() {
            sp.edit().putBoolean("isFirstLunch", false).commit();
            welcome();
        }
    };

}
