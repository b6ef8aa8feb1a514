/*
 * Runs the registration screen: it checks the phone number, SMS code and password, shows a hint
 * layout under each bad field, and sends the SMS-code and registration requests through the shared
 * protocol engine. getAuthCode stores the phone in mProtocolData, sends CMD_GETSMSCODE and starts
 * a countdown that the Runnable and Handler pass back and forth once a second. register fills
 * userData and sends CMD_USERREG. Replies arrive in onProtocolNotifycation, where a successful
 * registration leads to CMD_GETUSERID and then to the home page. The activity is an engine
 * observer from onCreate until onDestroy, which also drops pending countdown callbacks.
 */
package com.chinamobile.iot.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.NumMatchUtil;
import com.chinamobile.iot.smarthome.util.VerificationUtil;

/**
 * 注册Activity
 */
public class RegisterActivity extends BaseActivity implements
        View.OnClickListener, IProtocolInterface, View.OnFocusChangeListener {

    /**
     * Holds the running instance from onCreate until onDestroy, and is null at any other time.
     */
    static RegisterActivity registerActivity = null;
    private EditText mEdtPassWord;
    private EditText mEdtPhoneNum;
    private EditText mEdtAuthcode;
    private EditText mEdtUserName;
    private Button mBtnAuthcode;
    private TextView mTvHaveRegister;
    private TextView clock;
    private LinearLayout mPhoneNumberVer;
    private LinearLayout mSMSVer;
    private LinearLayout mPassWordVer;
    private LinearLayout mPassWordAgainVer;
    private LinearLayout mUserNameVer;

    /**
     * Comes from the launching Intent's "requestCode" extra and stays 0 when the extra is absent;
     * it decides what happens after a successful registration.
     */
    private int requestCode = 0;
    private RelativeLayout titleLayout;
    /**
     * Seconds left on the SMS-code button. It is shared across runs of the countdown and is put
     * back to 90 only when it reaches 0.
     */
    private int count = 90;
    /**
     * Each run is one countdown tick. Starting at 90, the first tick shows 89, and the button is
     * re-enabled on the ninetieth tick, about 90 seconds after the request.
     */
    private Runnable runable = new Runnable() {
        @Override
        public void run() {
            count -= 1;
            mBtnAuthcode.setText("倒计时：" + count);
            Message msg = updateHandler.obtainMessage();
            msg.arg1 = count;
            // While time remains, the Handler is asked to schedule the next tick. Stopping the
            // messages here is what ends the loop.
            if (count > 0) {
                msg.what = 1;
                updateHandler.sendMessage(msg);
            } else {
                // Resets the counter for the next request and puts the button back in its
                // clickable look.
                count = 90;
                mBtnAuthcode.setText("获取验证码");
                clock.setVisibility(View.GONE);
                mBtnAuthcode.setEnabled(true);
                mBtnAuthcode.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.get_validation));
            }
        }
    };
    /**
     * Receives a what=1 message from each tick and posts the Runnable again one second later.
     * Together they form the repeating countdown loop.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateHandler.postDelayed(runable, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        registerActivity = this;
        // Must be paired with delObserver in onDestroy so that engine replies stop reaching a
        // finished screen.
        mProtocolEngine.addObserver(this);
        ((TextView) findViewById(R.id.tvTitle_titlelayout)).setText("注册");
        Intent intent = getIntent();
        if (intent != null) {
            requestCode = intent.getIntExtra("requestCode", 0);
        }

        mEdtPassWord = (EditText) findViewById(R.id.edtRegister_PassWord);
        mEdtPhoneNum = (EditText) findViewById(R.id.edtRegister_PhoneNum);

        mEdtAuthcode = (EditText) findViewById(R.id.edtRegister_Authcode);
        mBtnAuthcode = (Button) findViewById(R.id.btnRegister_GetAuthcode);
        clock = (TextView) findViewById(R.id.clock);
        mTvHaveRegister = (TextView) findViewById(R.id.btnHave_Register);

        mPhoneNumberVer = (LinearLayout) findViewById(R.id.phonenumber_verification);
        mSMSVer = (LinearLayout) findViewById(R.id.sms_verification);
        mPassWordVer = (LinearLayout) findViewById(R.id.passWord_verification);

        Button btnRegister = (Button) findViewById(R.id.btnRegister_Register);
        mBtnAuthcode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        mTvHaveRegister.setOnClickListener(this);
        findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
        titleLayout = (RelativeLayout) this.findViewById(R.id.title_layout);
        // A routerStatus of 0 gives the title bar the R.color.title background. Other values leave
        // the layout's own color.
        if(ProtocolData.getInstance().routerData.routerStatus == 0){	
        	titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
        
        // Each field's hint is updated only when focus leaves that field (see onFocusChange).
        mEdtPhoneNum.setOnFocusChangeListener(this);
        mEdtAuthcode.setOnFocusChangeListener(this);
        mEdtPassWord.setOnFocusChangeListener(this);
        	
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference and the observer, then removes every pending countdown
        // Runnable and message. Without that removal, ticks would keep touching the views of the
        // closed screen.
        registerActivity = null;
        mProtocolEngine.delObserver(this);
        updateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister_Register:
                register();
                break;
            case R.id.btnRegister_GetAuthcode:
                getAuthCode();
                break;
            case R.id.btnHave_Register:
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.btnLeft_titlelayout:
                finish();
                break;
            default:
                break;
        }
    }

    private void getAuthCode() {
        String phoneNum = mEdtPhoneNum.getText().toString();
        if (!TextUtils.isEmpty(phoneNum)) {
            if (NumMatchUtil.isPhoneNumber(phoneNum)) {
                // Disables the button so the code cannot be requested again until the countdown
                // ends.
                mBtnAuthcode.setEnabled(false);
                mBtnAuthcode.setBackgroundResource(R.drawable.send_validation);
                // The first tick runs one second after the tap, and the Handler continues the loop
                // from there.
                updateHandler.postDelayed(runable, 1 * 1000);
                showProgressDialog("正在发送，请稍后...");
                // The phone number is stored in the shared userData before the request is sent.
                mProtocolData.userData.phone = phoneNum;
                // request the SMS verification code
                mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETSMSCODE);
            } else {
                showToast("请输入合法的手机号码");
            }
        } else {
            showToast("请输入手机号码");
        }
    }

    private void register() {
        String passWord = mEdtPassWord.getText().toString();
        String phoneNum = mEdtPhoneNum.getText().toString();
        String authCode = mEdtAuthcode.getText().toString();

        if (isInputAvailable(passWord, phoneNum, authCode)) {
            // The user name is the phone number with an "H" prefix, so phone 12345678901 becomes
            // H12345678901.
            mProtocolData.userData.userName = "H"+phoneNum;
            mProtocolData.userData.password = passWord;
            mProtocolData.userData.phone = phoneNum;
            mProtocolData.userData.msgCode = authCode;
            showProgressDialog("正在注册，请稍后...");
            // send the registration request
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_USERREG);
        } else {
            showToast("请正确输入您的信息！");
        }
    }

    private boolean isInputAvailable(String passWord, String phoneNum,
            String authCode) {
        // The && short-circuits, so once the phone number fails, the code and password checks do
        // not run and their hint layouts keep their old visibility.
        return checkPhoneNumber(phoneNum) && checkAuthcode(authCode)
                && checkPassWord(passWord);
    }

    public boolean checkUserName(String userName) {
        boolean valid = VerificationUtil.checkUserName(userName);
        if (valid) {
            mUserNameVer.setVisibility(View.GONE);
        } else {
            mUserNameVer.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    /**
     * Shows the hint layout when NumMatchUtil rejects the number and hides it otherwise, then
     * returns the same result. checkAuthcode and checkPassWord follow the same pattern.
     */
    public boolean checkPhoneNumber(String phoneNumber) {
        boolean valid = false;
        if (NumMatchUtil.isPhoneNumber(phoneNumber)) {
            mPhoneNumberVer.setVisibility(View.GONE);
            valid = true;
        } else {
            mPhoneNumberVer.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    public boolean checkAuthcode(String authCode) {
        boolean valid = false;
        if (VerificationUtil.checkAuthcode(authCode)) {
            mSMSVer.setVisibility(View.GONE);
            valid = true;
        } else {
            mSMSVer.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    public boolean checkPassWord(String paw) {
        boolean valid = false;
        if (VerificationUtil.checkPassWord(paw)) {
            mPassWordVer.setVisibility(View.GONE);
            valid = true;
        } else {
            mPassWordVer.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        // Prints the command and error code in hex for debugging. An errcode of 0 means success in
        // every case below.
        System.out.println(Integer.toHexString(cmd) + ":"
                + Integer.toHexString(errcode));
        switch (cmd) {
            case ELiveCommand.CMD_GETSMSCODE:
                if (errcode == 0) {
                    showToast("验证码发送成功！");
                } else {
                    showErrorToast(errcode);
                }
                dismissProgressDialog();
                break;

            case ELiveCommand.CMD_USERREG:
                if (errcode == 0) {
                    showToast("注册成功！");
                    // When opened with REGISTER_FOR_BOUND_CODE, the activity requests the user ID
                    // and marks RESULT_OK for its caller. Otherwise it saves the login data,
                    // closes any open LoginActivity and then requests the user ID.
                    if (requestCode == CommonData.REGISTER_FOR_BOUND_CODE) {
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETUSERID);
                        setResult(RESULT_OK);
                    } else {
                        DataUtils.saveLoginData();
                        if (LoginActivity.loginActivity != null) {
                            LoginActivity.loginActivity.finish();
                        }
                        // The screen stays open until the CMD_GETUSERID reply arrives.
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETUSERID);
                    }
                } else {
                    showErrorToast(errcode);
                }
                dismissProgressDialog();
                break;
            case ELiveCommand.CMD_GETUSERID:
                if (errcode == 0) {
                    // A successful user-ID reply opens the home page and closes this screen. No
                    // progress dialog is dismissed here, because the registration branch has
                    // already dismissed it.
                    Intent intent = new Intent(this, HomePageActicvity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showErrorToast(errcode);
                }
                break;
            case ELiveCommand.CMD_ISUSERREG:
                if (errcode == 0) {
                    showToast("用户名可用！");
                } else {
                    showErrorToast(errcode);
                }
                dismissProgressDialog();
                break;
            default:
                break;
        }
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    	// The password text is read on every focus change, but only the password case uses it.
    	String paw = mEdtPassWord.getText().toString();
    	switch(view.getId()){
    	case R.id.edtRegister_PhoneNum:
            String phoneNumber = mEdtPhoneNum.getText().toString();
            // isFocused is false when this field has just lost focus, so validation runs only when
            // the user leaves the field.
            if(!mEdtPhoneNum.isFocused()){
            	checkPhoneNumber(phoneNumber);
            }
    		break;
    	case R.id.edtRegister_Authcode:
            if(!mEdtAuthcode.isFocused()){
            	String authCode = mEdtAuthcode.getText().toString();
            	checkAuthcode(authCode);
            }
    		break;
    	case R.id.edtRegister_PassWord:
    		if(!mEdtPassWord.isFocused()){
    			checkPassWord(paw);
    		}
    		break;
    	}
    	       
    	
    }
}
