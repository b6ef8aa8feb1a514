/*
 * Collects a Wi‑Fi name and password plus a WAN mode (DHCP, PPPoE with account and password, or
 * static IP settings) and sends them to the router as one network-setup request. Tapping finish
 * runs checkInputError, which writes the values into the shared ProtocolData.routerData and
 * validates them. On success an admin-password dialog opens; its OK stores the password in runData
 * and opens a confirmation dialog, and confirming shows progress and sends CMD_SETNETWORK. The
 * reply arrives in onProtocolNotifycation, so the activity registers as an observer in onCreate
 * and removes itself in onDestroy. Focus listeners check single fields as they lose focus, using
 * the same tip rows.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.VerificationUtil;

/**
 * 
 * 快速上网设置界面
 * 
 */
public class FastActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface, View.OnFocusChangeListener {

    /**
     * The three mode strings are only compared against mInternetType with equals in
     * checkInputError, which maps them to routerData.netType 0, 1 and 2.
     */
    private final static String MODE_DHCP = "DHCP";

    private final static String MODE_PPPOE = "PPPOE";

    private final static String MODE_STATIC = "STATIC";

    /**
     * Used as the Wi‑Fi name when the SSID field is empty; its four characters meet the
     * 4-character minimum that checkInputError applies to the name.
     */
    private final static String DEFAULT_SSID = "XXXX";
    
    private EditText mEdtWifiSSID;
    private EditText mEdtWifiPass;
    private EditText mEdtNetworkName;
    private EditText mEdtNetworkPass;
    private EditText mAdminPwd;

    private Button mBtnDHCP;
    private Button mBtnPPOE;
    private Button mBtnStatic;
    /**
     * Tip rows shown below a field when checkAcount or checkPassWord rejects it and hidden again
     * when it passes.
     */
    private LinearLayout mBroadbandUsername, mBroadbandPassTips, mWifiSSID, mWifiPassTips;

    /**
     * The mode branches in onClick keep exactly one of these three marks visible.
     */
    private ImageView mDhcpMark, mPppoeMark, mStaticMark;

    // 网络连接方式
    private String mInternetType = MODE_DHCP;
    //输入管理员密码弹窗
    private AlertDialog inputAdminPwdDialog = null;
    // static 模式连接的连接信息
    private EditText mIpAddressText;
    private EditText mMaskText;
    private EditText mGateWayText;
    private EditText mPreferDNSText;
    private EditText mSecondDNSText;

    

    // 输入密码的输入框监听，用于设置输入按钮的可用状态
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // inputAdminPwdDialog is assigned at the end of onCreate, and the watcher only fires
            // once text changes inside that dialog, so the dialog exists here.
            Button btn = inputAdminPwdDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            String text = s.toString();

            // OK is enabled only from six characters on: "12345" keeps it disabled and "123456"
            // enables it. An empty field counts as too short.
            if (TextUtils.isEmpty(text) || text.length() < 6) {
                btn.setEnabled(false);
            } else {
                btn.setEnabled(true);
            }
        }
    };
    /**
     * Title bar, tinted with R.color.title when routerData.routerStatus is 0.
     */
    private RelativeLayout titleLayout;
    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_internet);
        
        TextView tvTitle = (TextView)super.findViewById(R.id.tvTitle_titlelayout);
        tvTitle.setText(getString(R.string.setting_fast));
        
        // Registers for protocol replies before any request can be sent; onDestroy removes the
        // registration.
        mProtocolEngine.addObserver(this);

        
        mEdtWifiSSID = (EditText)findViewById(R.id.edtFastInternet_wifiSSID);
        mEdtWifiPass = (EditText)findViewById(R.id.edtFastInternet_wifiPass);
        mEdtNetworkName = (EditText)findViewById(R.id.edtFastInternet_broadbandUsername);
        mEdtNetworkPass = (EditText)findViewById(R.id.edtFastInternet_broadbandPass);
        
        mIpAddressText = (EditText) findViewById(R.id.et_ip_address);
        mMaskText = (EditText) findViewById(R.id.et_mask);
        mGateWayText = (EditText) findViewById(R.id.et_gateway);
        mPreferDNSText = (EditText) findViewById(R.id.et_prefer_dns);
        mSecondDNSText = (EditText) findViewById(R.id.et_second_dns);
        
        mAdminPwd = (EditText) findViewById(R.id.edtFastInternet_admin_pwd);
        
        mBtnDHCP = (Button)findViewById(R.id.btnFastInternet_dhcp);
        mBtnPPOE = (Button)findViewById(R.id.btnFastInternet_ppoe);
        mBtnStatic = (Button)findViewById(R.id.btnFastInternet_static);
        
        mDhcpMark = (ImageView)findViewById(R.id.btnFastImg_title);
        mPppoeMark = (ImageView)findViewById(R.id.btnFastImg_titlebar);
        mStaticMark = (ImageView)findViewById(R.id.btnFastImg_bar_static);

        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        
        // Each of these fields is checked in onFocusChange when it loses focus.
        mEdtWifiSSID.setOnFocusChangeListener(this);
        mEdtWifiPass.setOnFocusChangeListener(this);
        mEdtNetworkName.setOnFocusChangeListener(this);
        mEdtNetworkPass.setOnFocusChangeListener(this);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
        mBroadbandUsername = (LinearLayout)findViewById(R.id.broadbandUsername_verification);
        mBroadbandPassTips = (LinearLayout)findViewById(R.id.broadbandPass_verification);
        mWifiSSID = (LinearLayout)findViewById(R.id.wifiSSID_verification);
        mWifiPassTips = (LinearLayout)findViewById(R.id.wifiPass_verification);
        
        findViewById(R.id.btnFastInternet_Finish).setOnClickListener(this);
        mBtnDHCP.setOnClickListener(this);
        mBtnPPOE.setOnClickListener(this);
        mBtnStatic.setOnClickListener(this);
        findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
        
        // Built once and reused by every finish tap; OK and cancel both clear the field inside, so
        // each new show starts empty.
        inputAdminPwdDialog = createInputDialog();
    }
    
    
    
    @Override
    public void onResume() {
        // Fills the phone's current SSID only while the field is empty, so a name the user typed
        // survives the screen locking or the app going to the background.
        if (mEdtWifiSSID.length() == 0) {
            mEdtWifiSSID.setText(getWifiInfoSSID());
        }
        super.onResume();
    }
    
    
    



	@Override
    public void onDestroy() {
        // Removing the observer stops replies from being delivered to a destroyed activity.
        mProtocolEngine.delObserver(this);
        super.onDestroy();
    }

    
    @Override
    public void onClick(View v) {
        // The three mode buttons switch mInternetType and which input block is visible. Values
        // typed into a hidden block stay in their fields, but checkInputError validates only the
        // fields of the chosen mode.
        switch (v.getId()) {
        case R.id.btnFastInternet_dhcp:
            mInternetType = MODE_DHCP;
            // DHCP needs neither the PPPoE account block nor the static address block.
            findViewById(R.id.llFast_PPOE).setVisibility(View.GONE);
            findViewById(R.id.ll_static_wifi_info).setVisibility(View.GONE);

            final Drawable offDrawable = getResources().getDrawable(
                    R.drawable.radio);
            offDrawable.setBounds(0, 0, offDrawable.getMinimumWidth(),
                    offDrawable.getMinimumHeight());
            final Drawable onDrawable = getResources().getDrawable(
                    R.drawable.radio_foucs);
            onDrawable.setBounds(0, 0, onDrawable.getMinimumWidth(),
                    onDrawable.getMinimumHeight());
            mDhcpMark.setVisibility(View.VISIBLE);
            mPppoeMark.setVisibility(View.INVISIBLE);
            mStaticMark.setVisibility(View.INVISIBLE);

            mBtnDHCP.setTextColor(getResources().getColor(R.color.album_title));
            mBtnPPOE.setTextColor(getResources().getColor(R.color.darkgrey));
            mBtnStatic.setTextColor(getResources().getColor(R.color.darkgrey));

            mBtnDHCP.setCompoundDrawables(null, null, null, null);
            mBtnPPOE.setCompoundDrawables(null, null, null, null);
            break;
        case R.id.btnFastInternet_ppoe:
            mInternetType = MODE_PPPOE;
            // PPPoE shows the account block and hides the static block.
            findViewById(R.id.llFast_PPOE).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_static_wifi_info).setVisibility(View.GONE);

            final Drawable offDrawable1 = getResources().getDrawable(
                    R.drawable.radio);
            offDrawable1.setBounds(0, 0, offDrawable1.getMinimumWidth(),
                    offDrawable1.getMinimumHeight());
            final Drawable onDrawable1 = getResources().getDrawable(
                    R.drawable.radio_foucs);
            onDrawable1.setBounds(0, 0, onDrawable1.getMinimumWidth(),
                    onDrawable1.getMinimumHeight());
            mDhcpMark.setVisibility(View.INVISIBLE);
            mPppoeMark.setVisibility(View.VISIBLE);
            mStaticMark.setVisibility(View.INVISIBLE);

            mBtnDHCP.setTextColor(getResources().getColor(R.color.darkgrey));
            mBtnPPOE.setTextColor(getResources().getColor(R.color.album_title));
            mBtnStatic.setTextColor(getResources().getColor(R.color.darkgrey));

            mBtnDHCP.setCompoundDrawables(null, null, null, null);
            mBtnPPOE.setCompoundDrawables(null, null, null, null);
            break;
        case R.id.btnFastInternet_static:
            mInternetType = MODE_STATIC;
            findViewById(R.id.llFast_PPOE).setVisibility(View.GONE);
            // Static mode shows the address block; verifyIp checks its five fields on finish.
            findViewById(R.id.ll_static_wifi_info).setVisibility(View.VISIBLE);

            mDhcpMark.setVisibility(View.INVISIBLE);
            mPppoeMark.setVisibility(View.INVISIBLE);
            mStaticMark.setVisibility(View.VISIBLE);

            mBtnDHCP.setTextColor(getResources().getColor(R.color.darkgrey));
            mBtnPPOE.setTextColor(getResources().getColor(R.color.darkgrey));
            mBtnStatic.setTextColor(getResources().getColor(R.color.album_title));
            break;
        case R.id.btnFastInternet_Finish:
            // The dialog opens only when every check for the current mode passed. A failing check
            // has already focused its field and shown its tip.
            if (checkInputError() == true) {
                
                inputAdminPwdDialog.show();
                
                //设置“完成”按钮初始不可用
                Button btn = inputAdminPwdDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The positive button exists only after show(), so it is disabled after showing.
                // The TextWatcher enables it once six characters are typed.
                btn.setEnabled(false);
            }
            break;
        case R.id.btnLeft_titlelayout:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 
     * 对所有输入进行校验
     * 
     * @return
     */
    private boolean checkInputError() {
        // These values are written into routerData before any check, so a failed validation still
        // leaves them there. netType and the static address fields are set only when the chosen
        // mode passes.
        String wifiName = mEdtWifiSSID.getText().toString();
        String wifiPass = mEdtWifiPass.getText().toString();
        String broadbandName = mEdtNetworkName.getText().toString();
        String broadbandPass = mEdtNetworkPass.getText().toString();
        
        if (wifiName.length() == 0) {
            wifiName = DEFAULT_SSID;
        }
        

        // The prefix is added only to the stored name; the length checks below use the name
        // without it. For example, "home" is checked as 4 characters and stored as "CMCC_home".
        ProtocolData.getInstance().routerData.wifiName = "CMCC_" + wifiName;
        ProtocolData.getInstance().routerData.wifiPassword = wifiPass;
        ProtocolData.getInstance().routerData.netAccount = broadbandName;
        ProtocolData.getInstance().routerData.netPassword = broadbandPass;
        
        // PPPoE requires an account of 1–63, a password of 1–31, a Wi‑Fi name of 4–26 and a Wi‑Fi
        // password of 8–63 characters. Because || stops at the first failure, only that field gets
        // focus and its tip.
        if (MODE_PPPOE.equals(mInternetType)) {
            // 如果用户选择的是PPPOE方式，需要判断是输入内容是否正确
            if (!checkAcount(broadbandName, 0, 1, 63)
                    || !checkPassWord(broadbandPass, 0, 1, 31)
                    || !checkAcount(wifiName, 1, 4, 26) || !checkPassWord(wifiPass, 1, 8, 63)) {
                return false;
            }
            ProtocolData.getInstance().routerData.netType = 1;

        } else if (MODE_DHCP.equals(mInternetType)) {
            // 如果用户选择的是DHCP方式，不需要输入宽带账号和密码
            if (!checkAcount(wifiName, 1, 4, 26) || !checkPassWord(wifiPass, 1, 8, 63)) {
                return false;
            }
            ProtocolData.getInstance().routerData.netType = 0;

        } else if (MODE_STATIC.equals(mInternetType)) {
            // Static mode checks the Wi‑Fi fields the same way as DHCP before the address fields.
            if (!checkAcount(wifiName, 1, 4, 26) || !checkPassWord(wifiPass, 1, 8, 63)) {
                return false;
            }
            String ipaddress = mIpAddressText.getText().toString();
            String mask = mMaskText.getText().toString();
            String gateWay = mGateWayText.getText().toString();
            String preferDNS = mPreferDNSText.getText().toString();
            String secondDNS = mSecondDNSText.getText().toString();

            // 逐项校验，遇到第一个错误即停止
            if(verifyIp(ipaddress, mIpAddressText, findViewById(R.id.et_ip_address_verification), false)
                    && verifyIp(mask, mMaskText, findViewById(R.id.et_mask_verification), false)
                    && verifyIp(gateWay, mGateWayText, findViewById(R.id.et_gateway_verification), false)
                    && verifyIp(preferDNS, mPreferDNSText, findViewById(R.id.et_prefer_dns_verification), false)
                    && verifyIp(secondDNS, mSecondDNSText, findViewById(R.id.et_second_dns_verification), true)) {
            	// Stored only after all five addresses pass, with the secondary DNS allowed to be
            	// empty.
            	ProtocolData.getInstance().routerData.ipv4Address = ipaddress;
            	ProtocolData.getInstance().routerData.subnetMask = mask;
            	ProtocolData.getInstance().routerData.gateway = gateWay;
            	ProtocolData.getInstance().routerData.dnsServer = preferDNS;
            	ProtocolData.getInstance().routerData.dnsServerBackup = secondDNS;
            	ProtocolData.getInstance().routerData.netType = 2;
            }else {
				return false;
			}
            
        }
        return true;
    }
    
    /**
	 * 校验IP地址
	 * 
	 * @param ipAddress
	 *            IP地址
	 * @param editText
	 *            输入框
	 * @param verifyView
	 *            校验提示
	 * @param optional
	 *            为true时允许为空
	 * @return
	 */
	private boolean verifyIp(String ipAddress, EditText editText, View verifyView, boolean optional) {
		boolean result = true;
		// With optional set, an empty value passes without changing the tip row, so a tip shown
		// earlier stays as it was.
		if (optional && TextUtils.isEmpty(ipAddress)) {
			result = true;
		} else {
			// An invalid address takes focus, and the tip row under the field shows or hides with
			// the result.
			result = VerificationUtil.validateIP(ipAddress);
			if (!result) {
				editText.requestFocus();
			}
			verifyView.setVisibility(result ? View.GONE : View.VISIBLE);
		}
		return result;
	}


    @Override
    public void onProtocolNotifycation(int command, int result) {
        switch (command) {
        case ELiveCommand.CMD_SETNETWORK:
            // The progress dialog shown when the request was sent is closed for every result.
            dismissProgressDialog();
            // Zero is success: the toast asks the user to reconnect and the screen closes. A
            // not-supported code shows a tip dialog, and any other code shows a failure toast.
            if (result == 0) {
            	showToast("设置成功，请重新连接网络！");
            	finish();
            }else if(result == ELiveErrorCode.E_R_NOTSURPORT) {
            	createTipDialog(R.string.unsupport_msg, this);
            }else {
            	showToast("设置失败,请重试!");
            }
            break;

        default:
            break;
        }

    }

    
    
    /**
     * Builds the admin password dialog from dialog_admin_pwd_input. OK stores a non-empty password
     * in runData.adminPassword, clears the field and opens the confirmation dialog; cancel only
     * clears the field.
     */
    public AlertDialog createInputDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_admin_pwd_input, null);
        final EditText editText = (EditText)view.findViewById(R.id.admin_edit);
        editText.addTextChangedListener(mTextWatcher);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入管理员密码");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String adminPwd = editText.getText().toString();
                // An empty entry skips storing and the confirmation and just closes the dialog.
                if (!TextUtils.isEmpty(adminPwd)) {
                    ProtocolData.getInstance().runData.adminPassword = adminPwd;
                    editText.setText("");
                    initcreateTipDialog();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editText.setText("");
            }
        });
        builder.setView(view);
        
        return builder.create();
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        
        // Each case runs its check only when the field has just lost focus. The returned booleans
        // are ignored, so this only updates tip rows and focus.
        switch (v.getId()) {
        case R.id.edtFastInternet_broadbandUsername:
            if (!mEdtNetworkName.isFocused()) {
                String broadbandUsername = mEdtNetworkName.getText().toString();
                checkAcount(broadbandUsername, 0, 1, 63);
            }
            break;
        case R.id.edtFastInternet_broadbandPass:
            if (!mEdtNetworkPass.isFocused()) {
                String broadbandPass = mEdtNetworkPass.getText().toString();
                checkPassWord(broadbandPass, 0, 1, 31);
            }
            break;
        case R.id.edtFastInternet_wifiSSID:
            // The SSID field is not validated here; its parent's background switches between
            // text_on and text_off with focus.
            if (!mEdtWifiSSID.isFocused()) {
                ((ViewGroup)v.getParent()).setBackgroundResource(R.drawable.text_off);
            } else {
                ((ViewGroup)v.getParent()).setBackgroundResource(R.drawable.text_on);
            }
            break;
        case R.id.edtFastInternet_wifiPass:
            if (!mEdtWifiPass.isFocused()) {
                String wifiPass = mEdtWifiPass.getText().toString();
                checkPassWord(wifiPass, 1, 8, 64);
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * 验证用户名
     * 
     * @param name
     * @param type 宽带用户名为0，无线名称为1
     * @param min
     * @param max
     * @return
     */
    public boolean checkAcount(final String name, final int type, int min, int max) {
        // A length outside [min, max] fails. For type 0 the broadband field takes focus and shows
        // its tip; for type 1 the SSID field does. For example, SSID "abc" with min 4 fails. A
        // passing length hides that tip, and any other type value returns true without changes.
        if (name.length() < min || name.length() > max) {
            if (type == 0) {
                mEdtNetworkName.requestFocus();
                mBroadbandUsername.setVisibility(View.VISIBLE);
                return false;
            }
            if (type == 1) {
                mEdtWifiSSID.requestFocus();
                mWifiSSID.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            if (type == 0) {
                mBroadbandUsername.setVisibility(View.GONE);
            }
            if (type == 1) {
                mWifiSSID.setVisibility(View.GONE);
            }
        }

        return true;
    }

    /**
     * 验证密码
     * 
     * @param password
     * @param type 宽带密码为0，无线密码为1
     * @param min
     * @param max
     * @return
     */
    public boolean checkPassWord(final String password, final int type, int min, int max) {
        // An empty Wi‑Fi password passes whatever min is and hides its tip. An empty broadband
        // password still fails its minimum of 1.
        if (type == 1 && TextUtils.isEmpty(password)) {
            mWifiPassTips.setVisibility(View.GONE);
            return true;
        }
        // Same focus-and-tip handling as checkAcount, applied to the password fields.
        if (password.length() < min || password.length() > max) {

            if (type == 0) {
                mEdtNetworkPass.requestFocus();
                mBroadbandPassTips.setVisibility(View.VISIBLE);
                return false;
            }
            if (type == 1) {
                mEdtWifiPass.requestFocus();
                mWifiPassTips.setVisibility(View.VISIBLE);
                return false;
            }

        } else {
            if (type == 0) {
                mBroadbandPassTips.setVisibility(View.GONE);
            }
            if (type == 1) {
                mWifiPassTips.setVisibility(View.GONE);
            }
        }
        return true;
    }

    private void initcreateTipDialog(){
		// Walks up to the top-level activity so the dialog is built on it when this screen runs
		// inside a parent activity.
		Activity activity =FastActivity.this;
		while (activity.getParent() != null) {
			activity = activity.getParent();
        }
		// An exception while building or showing the dialog is only logged, and no request is
		// sent.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.set_ok))
			.setCancelable(false)
			.setMessage(getResources().getString(R.string.fast_contorl))
			.setPositiveButton(getResources().getString(R.string.androuter_sure), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Progress stays up until onProtocolNotifycation receives the CMD_SETNETWORK
					// reply.
					showProgressDialog("正在设置网络...");
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETNETWORK);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getResources().getString(R.string.androuter_cancel),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}
				});
			builder.show();
		} catch (Exception e) {
			LogFactory.d("lbt", "lbt test AlertDialog  Exception:" + e.getMessage());
		}
	}
}
