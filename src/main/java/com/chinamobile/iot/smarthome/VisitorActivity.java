/*
 * Edits the router's guest Wi-Fi settings. On creation it requests the current visitor
 * configuration, copies the reply from the shared ProtocolData router record into its own fields
 * and redraws the screen from them. Taps on the toggles and duration buttons change only those
 * fields and the views. The Save title button writes the fields back into the shared RouterData,
 * checks the password length when the password is on, and asks for confirmation before save()
 * sends the set command. Both requests are answered through onProtocolNotifycation, so the
 * activity stays registered as an observer from onCreate until onDestroy.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.util.LogFactory;

public class VisitorActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface {

    /**
     * Suffix added after the SSID to build the guest network name shown in vTGuestName.
     */
    private static final String GUEST = "_Guest";
    private ImageView vBtnLeft;
    private ImageView vBtnPassword;
    private TextView vBtnRight;
    private EditText vEtPassword;
    private TextView vTxTitle;
    private ImageView vBtnWifiControl;
    private Button vBtnTime1;
    private Button vBtnTime2;
    private Button vBtnTime3;
    private RelativeLayout titleLayout;
    private TextView vTGuestName;
    private LinearLayout vPwVisibility;
    private LinearLayout vVisiContorl;

    /**
     * Last password read from the router; wifiVisitor puts it into the input field only while
     * passwordSwitch is 1.
     */
    String password = null;
    /**
     * wifiSwitch and passwordSwitch use 0 for off and 1 for on; for any other value wifiVisitor
     * leaves the matching views untouched and the click handler does nothing for that toggle.
     */
    private int wifiSwitch = 0;// 访客网络开关
    private int passwordSwitch = 0;// 密码开关
    /**
     * Duration choice: 4, 12 or -1, matching the first, second and third time button; it is 0
     * until the router answers, and setOpentTimeView turns that 0 into 4.
     */
    private int openTime = 0;
    private int remainTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);
        // Registered before the request is sent so that the reply reaches onProtocolNotifycation.
        mProtocolEngine.addObserver(this);
        // The first draw uses the field defaults (guest Wi-Fi off, password off, first duration)
        // until the reply redraws the screen.
        initView();
        showProgressDialog(getString(R.string.refresh_message));
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETVISITORMANAGEMENT);
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the engine stops calling back into this finished activity.
        mProtocolEngine.delObserver(this);
        super.onDestroy();
    }

    /**
     * Runs on creation and again after every get reply; it looks up the views, reattaches this
     * activity as click listener and then lets wifiVisitor paint the current field values.
     */
    public void initView() {
        vBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
        vBtnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
        vTxTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
        vBtnPassword = (ImageView) findViewById(R.id.visitor_password_control);
        vEtPassword = (EditText) findViewById(R.id.visitor_password_input);
        vBtnWifiControl = (ImageView) findViewById(R.id.visitor_wifi_control);
        vBtnTime1 = (Button) findViewById(R.id.visitor_time1);
        vBtnTime2 = (Button) findViewById(R.id.visitor_time2);
        vBtnTime3 = (Button) findViewById(R.id.visitor_time3);
        vTGuestName = (TextView) findViewById(R.id.wifi_guest_name);
        vPwVisibility = (LinearLayout) findViewById(R.id.visitor_pwgone);
        vVisiContorl = (LinearLayout) findViewById(R.id.visitor_control);
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // The title background colour changes only when the shared routerStatus is 0; otherwise
        // the layout's own background stays.
        if (ProtocolData.getInstance().routerData.routerStatus == 0) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }

        vBtnLeft.setOnClickListener(this);
        vBtnRight.setOnClickListener(this);
        vBtnPassword.setOnClickListener(this);
        vBtnWifiControl.setOnClickListener(this);
        vBtnTime1.setOnClickListener(this);
        vBtnTime2.setOnClickListener(this);
        vBtnTime3.setOnClickListener(this);

        wifiVisitor();
    }

    /**
     * Redraws only from the fields: guest toggle icon and settings block, password toggle and
     * field, selected duration, title, Save label and guest SSID.
     */
    public void wifiVisitor() {
        //访客wifi开关
        if (wifiSwitch == 0) {
            vBtnWifiControl.setImageResource(R.drawable.closed);
            vVisiContorl.setVisibility(View.GONE);
        } else if (wifiSwitch == 1) {
            vBtnWifiControl.setImageResource(R.drawable.open);
            vVisiContorl.setVisibility(View.VISIBLE);
        }

        if (passwordSwitch == 1) {
            vBtnPassword.setImageResource(R.drawable.open);
            vPwVisibility.setVisibility(View.VISIBLE);
            vEtPassword.setText(password);
        } else if (passwordSwitch == 0) {
            vBtnPassword.setImageResource(R.drawable.closed);
            vPwVisibility.setVisibility(View.GONE);
        }

        // May rewrite openTime: an unknown value such as the initial 0 becomes 4 here.
        setOpentTimeView(openTime);

        vTxTitle.setText(getString(R.string.visitor_wifi));
        vBtnRight.setVisibility(View.VISIBLE);
        vBtnRight.setText("保存");
        // The guest name joins the fixed prefix, the value from getWifiInfoSSID() and GUEST with
        // no separators.
        vTGuestName.setText("CMCC_" + getWifiInfoSSID() + GUEST);
    }

    // 开启时长显示
    private void setOpentTimeView(int iTime) {
        // Highlights exactly one of the three buttons by giving it its selected drawable and the
        // plain drawables to the other two.
        switch (iTime) {
            case 4:
                vBtnTime1.setBackgroundResource(R.drawable.superslecet);
                vBtnTime2.setBackgroundResource(R.drawable.standard);
                vBtnTime3.setBackgroundResource(R.drawable.energysaving);
                break;
            case 12:
                vBtnTime1.setBackgroundResource(R.drawable.superr);
                vBtnTime2.setBackgroundResource(R.drawable.standardslecet);
                vBtnTime3.setBackgroundResource(R.drawable.energysaving);
                break;
            case -1:
                vBtnTime1.setBackgroundResource(R.drawable.superr);
                vBtnTime2.setBackgroundResource(R.drawable.standard);
                vBtnTime3.setBackgroundResource(R.drawable.energyslecet);
                break;
            // Any value other than 4, 12 or -1 is changed to 4 in the field itself, so a later
            // save sends 4.
            default:
                openTime = 4;
                vBtnTime1.setBackgroundResource(R.drawable.superslecet);
                vBtnTime2.setBackgroundResource(R.drawable.standard);
                vBtnTime3.setBackgroundResource(R.drawable.energysaving);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Toggle and duration taps change only fields and views; nothing reaches the router until
        // Save is confirmed.
        switch (v.getId()) {

            case R.id.visitor_wifi_control:
                if (wifiSwitch == 1) {
                    wifiSwitch = 0;
                    vBtnWifiControl.setImageResource(R.drawable.closed);
                    vVisiContorl.setVisibility(View.GONE);
                } else if (wifiSwitch == 0) {
                    wifiSwitch = 1;
                    vBtnWifiControl.setImageResource(R.drawable.open);
                    vVisiContorl.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.visitor_password_control:
                if (passwordSwitch == 0) {
                    passwordSwitch = 1;
                    vBtnPassword.setImageResource(R.drawable.open);
                    vPwVisibility.setVisibility(View.VISIBLE);
                } else if (passwordSwitch == 1) {
                    passwordSwitch = 0;
                    vBtnPassword.setImageResource(R.drawable.closed);
                    vPwVisibility.setVisibility(View.GONE);
                }
                break;

            case R.id.visitor_time1:
                openTime = 4;
                setOpentTimeView(openTime);
                break;
            case R.id.visitor_time2:
                openTime = 12;
                setOpentTimeView(openTime);
                break;
            case R.id.visitor_time3:
                openTime = -1;
                setOpentTimeView(openTime);
                break;
            case R.id.btnLeft_titlelayout:
                finish();
                break;
            case R.id.btnRight_titlelayout:
                // The set command is sent without arguments, so the values are written into this
                // shared record first; this happens before the password check, so a rejected
                // password is still left in RouterData.
                RouterData routerData = ProtocolData.getInstance().routerData;
                routerData.wifiSwitch = wifiSwitch;
                routerData.passwordSwitch = passwordSwitch;
                routerData.password = vEtPassword.getText().toString();
                routerData.openTime = openTime;
                // Length is checked only when the password is enabled: e.g. a 6-char password
                // fails the 8 to 32 range and only shows a toast, while a 12-char one opens the
                // confirmation dialog.
                if (passwordSwitch == 1) {
                    if (checkPassWord(routerData.password, 0, 8, 32)) {
                        initcreateTipDialog();
                    } else {
                        showToast("请正确输入密码位数！");
                    }
                    break;
                }
                // With the password off, the text field is still copied but not validated.
                initcreateTipDialog();
                break;

            default:
                break;
        }
    }

    private void save() {
        // The progress dialog is closed in the set branch of onProtocolNotifycation.
        showProgressDialog(getResources().getString(R.string.save_message));
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETVISITORMANAGEMENT);
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_GETVISITORMANAGEMENT:
                // Dismissed for every outcome, so a failed fetch does not leave the spinner
                // showing.
                dismissProgressDialog();
                if (errcode == 0) {
                    RouterData routerData = ProtocolData.getInstance().routerData;
                    wifiSwitch = routerData.wifiSwitch;
                    passwordSwitch = routerData.passwordSwitch;
                    password = routerData.password;
                    openTime = routerData.openTime;
                    remainTime = routerData.remainTime;
                } else if (errcode == ELiveErrorCode.E_R_NOTSURPORT) {
                    createTipDialog(R.string.unsupport_msg, this);
                }
                // Redraws from the fields whether or not the fetch succeeded.
                initView();
                break;


            case ELiveCommand.CMD_SETVISITORMANAGEMENT:
                dismissProgressDialog();
                // Only success closes the screen; every failure keeps it open with the unsaved
                // edits.
                if (errcode == 0) {
                    showToast("保存成功");
                    finish();
                } else if (errcode == ELiveErrorCode.E_UNKNOWEN) {
                    showToast("未知错误，请稍后再试");
                } else if (errcode == ELiveErrorCode.E_R_NOTSURPORT) {
                    createTipDialog(R.string.unsupport_msg, this);
                } else {
                    showToast(getString(R.string.tip_failed));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Compares the UTF-16 char count with the inclusive bounds; a null pwd throws.
     */
    public boolean checkPassWord(String pwd, int failNum, int minLength, int maxLength) {
        return pwd.length() >= minLength && pwd.length() <= maxLength;
    }

    private void initcreateTipDialog() {
        // Climbs getParent() to the outermost activity, so the dialog is attached to that one when
        // this screen is embedded inside another activity.
        Activity activity = this;
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        try {
            // Not cancelable, so only the two buttons close it, and only the positive one calls
            // save().
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.set_ok))
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.fast_contorl))
                    .setPositiveButton(getResources().getString(R.string.androuter_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    save();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.androuter_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception e) {
            // A failure while building or showing the dialog is only logged, and in that case
            // nothing is saved.
            LogFactory.d("lbt", "lbt test AlertDialog  Exception:" + e.getMessage());
        }
    }
}
