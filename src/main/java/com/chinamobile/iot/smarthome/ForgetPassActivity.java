/*
 * Lets a user reset a forgotten password. The phone number field drives an SMS code request, and
 * submitting the phone number, code and new password (entered twice) sends a reset request through
 * the shared protocol engine. Each check method shows or hides a warning row under its field and
 * returns whether the input passed, so the same methods serve both focus-loss feedback and the
 * submit gate. Replies come back through onProtocolNotifycation, which chains further requests
 * after a successful reset. While a code request is pending, the code button stays locked by a
 * countdown that runable and updateHandler drive together.
 */
package com.chinamobile.iot.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.NumMatchUtil;
import com.chinamobile.iot.smarthome.util.VerificationUtil;

public class ForgetPassActivity extends BaseActivity implements
		View.OnClickListener, IProtocolInterface,View.OnFocusChangeListener {
	private EditText mEdtPassword;
	private EditText mEdtPhoneNum;
	private EditText mEdtAuthCode;
	private EditText mEdtPassWordAgain;
	private Button btnGetAuthcode;
	/**
	 * Seconds left before the code button re-enables; runable decrements it and puts it back to 90
	 * when it reaches zero, so each new request starts a full countdown.
	 */
	private int count = 90;
	private LinearLayout mPhoneNumberVer;
	private LinearLayout mSMSVer;
	private LinearLayout mPassWordVer;
	private LinearLayout mPassWordAgainVer;
	private TextView clock;
	private RelativeLayout titleLayout;

	/**
	 * Re-posts runable one second later for each what == 1 message, so runable and this handler
	 * alternate: runable sends a message while count > 0, and the handler schedules the next tick.
	 * Starting from 90, the button reads 89 after one second and unlocks about 90 seconds after
	 * the request.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updateHandler.postDelayed(runable, 1000);
				break;
			}
		}
	};
	// Counts down once per second on the auth code button, then re-enables it
	private Runnable runable = new Runnable() {

		@Override
		public void run() {
			count--;
			btnGetAuthcode.setText("倒计时：" + count);
			Message msg = updateHandler.obtainMessage();
			msg.arg1 = count;
			if (count > 0) {
				msg.what = 1;
				updateHandler.sendMessage(msg);
			} else {
				count = 90;
				btnGetAuthcode.setText("获取验证码");
				clock.setVisibility(View.GONE);
				btnGetAuthcode.setEnabled(true);
				btnGetAuthcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.get_validation));
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		// Registers for protocol replies; onDestroy removes the registration, so a closed screen
		// gets no further callbacks.
		mProtocolEngine.addObserver(this);
		((TextView) findViewById(R.id.tvTitle_titlelayout)).setText("忘记密码");
		Button btnSubmit = (Button) findViewById(R.id.btnFindPwd_submit);
		btnGetAuthcode = (Button) findViewById(R.id.btnFindPass_GetAuthcode);
		mEdtPassword = (EditText) findViewById(R.id.edtFindPwd_username);
		mEdtPhoneNum = (EditText) findViewById(R.id.edtFindPwd_phonenum);
		mEdtAuthCode = (EditText) findViewById(R.id.edtFindPwd_authcode);
		mEdtPassWordAgain = (EditText) findViewById(R.id.edtFindPwdAgain_username);
		clock = (TextView) findViewById(R.id.clock);
		mEdtPhoneNum.setOnFocusChangeListener(this);
		mEdtPassword.setOnFocusChangeListener(this);
		mEdtAuthCode.setOnFocusChangeListener(this);
		mEdtPassWordAgain.setOnFocusChangeListener(this);
		mPhoneNumberVer = (LinearLayout) findViewById(R.id.phonenumber_verification);
		mSMSVer = (LinearLayout) findViewById(R.id.sms_verification);
		mPassWordVer = (LinearLayout) findViewById(R.id.passWord_verification);
		mPassWordAgainVer = (LinearLayout) findViewById(R.id.passWordAgain_verification);
		titleLayout  = (RelativeLayout) findViewById(R.id.title_layout);
		// The title bar colour changes only when the router status is 0; otherwise the layout's
		// own background stays.
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnGetAuthcode.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		case R.id.btnFindPwd_submit:
			findPassWord();
			break;
		case R.id.btnFindPass_GetAuthcode:
			sendCode();
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProtocolEngine.delObserver(this);
		// Drops pending ticks so runable never touches the button after the activity is gone.
		updateHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Nothing is sent and the button stays enabled when the number fails checkPhoneNumber, whose
	 * warning row then shows. On a valid number, the button is disabled before any reply arrives
	 * and the first tick is posted one second later, so even a failed send waits out the
	 * countdown.
	 */
	private void sendCode() {
		String phoneNum = mEdtPhoneNum.getText().toString();
		if (checkPhoneNumber(phoneNum)) {
			mProtocolData.userData.phone = phoneNum;
			showProgressDialog("发送中，请稍后...");
			mProtocolData.userData.phone = phoneNum;
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETRESETCODE);
			btnGetAuthcode.setEnabled(false);
			btnGetAuthcode.setBackgroundResource(R.drawable.send_validation);
			clock.setVisibility(View.GONE);
			updateHandler.postDelayed(runable, 1000);
		}
	}

	private void findPassWord() {
		String passWord = mEdtPassword.getText().toString();
		String phoneNum = mEdtPhoneNum.getText().toString();
		String authCode = mEdtAuthCode.getText().toString();
		// userData is filled only after all four checks pass. An invalid entry shows a toast and
		// sends nothing.
		if (isInputAvailable(passWord, phoneNum, authCode)) {
			showProgressDialog("请求中，请稍后...");
			mProtocolData.userData.msgCode = authCode;
			mProtocolData.userData.password = passWord;
			mProtocolData.userData.phone = phoneNum;
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_RESETPASSWORD);
		} else {
			showToast("请正确输入您的信息！");
		}
	}

	/**
	 * The checks run left to right with short-circuit &&, so once one fails the later ones are
	 * skipped and their warning rows keep their previous state; for example, a bad phone number
	 * leaves the code warning unchanged.
	 */
	private boolean isInputAvailable(String passWord, String phoneNum,
			String authCode) {
		return (checkPhoneNumber(phoneNum) && checkAuthcode(authCode) && checkPassWord(passWord)
				&& checkPassWordAgain(passWord));
	}

	/**
	 * The chain is 5, then 6, then 513, then the home page. 6 and 513 are sent only if the previous
	 * step returns errcode 0; the user is logged in by then, so 513's reply opens the home page
	 * whatever its errcode, as on the login screen. The dialog is dismissed on every result, so a
	 * failure never leaves it showing.
	 */
	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		dismissProgressDialog();
		switch (cmd) {
		case ELiveCommand.CMD_RESETPASSWORD:
			if (errcode == 0) {
				showToast("密码修改成功！");
				// Saving the login data and finishing the login screen through its static
				// reference before requesting the user id means the login form is no longer in the
				// back stack when the home page opens.
				DataUtils.saveLoginData();
				if (LoginActivity.loginActivity != null) {
					LoginActivity.loginActivity.finish();
				}
				mProtocolEngine
						.sendHttpRequest(ELiveCommand.CMD_GETUSERID);
			} else {
				showErrorToast(errcode);
			}
			break;
		case ELiveCommand.CMD_GETRESETCODE:
			if (errcode == 0) {
				showToast("验证码发送成功！");
			} else {
				showErrorToast(errcode);
			}
			break;
		case ELiveCommand.CMD_GETUSERID:
			if (errcode == 0) {
				mProtocolEngine
						.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
			} else {
				showErrorToast(errcode);
			}
			break;
		case ELiveCommand.CMD_GETLOCALDEVLIST:
			startActivity(new Intent(this, HomePageActicvity.class));
			// Removes this reset form from the back stack once the home page has been started.
			finish();
			break;
		default:
			break;
		}
	}


	/**
	 * Fires on both gaining and losing focus; each branch validates only when its field no longer
	 * has focus, so warnings appear as the user leaves a field. The confirm-password field reaches
	 * default here, so it is compared only on submit.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		String paw = mEdtPassword.getText().toString();
		switch (view.getId()) {
		case R.id.edtFindPwd_phonenum:
			String phoneNumber = mEdtPhoneNum.getText().toString();
			if (!mEdtPhoneNum.isFocused()) {
				checkPhoneNumber(phoneNumber);
			}
			break;
		case R.id.edtFindPwd_authcode:
			if (!mEdtAuthCode.isFocused()) {
				String authCode = mEdtAuthCode.getText().toString();
				checkAuthcode(authCode);
			}
			break;
		case R.id.edtFindPwd_username:
			if (!mEdtPassword.isFocused()) {
				checkPassWord(paw);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * NumMatchUtil decides validity; the return value lets sendCode and isInputAvailable gate on
	 * the same check that drives the warning row.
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

	/**
	 * Same pattern as checkPhoneNumber, using VerificationUtil's code rule and the SMS warning
	 * row.
	 */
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

	/**
	 * Compares the given first password with the confirm field's current text using equals, so the
	 * two must match exactly, including case and whitespace.
	 */
	public boolean checkPassWordAgain(String paw) {
		boolean valid = false;
		if (paw.equals(mEdtPassWordAgain.getText().toString())) {
			mPassWordAgainVer.setVisibility(View.GONE);
			valid = true;
		} else {
			mPassWordAgainVer.setVisibility(View.VISIBLE);
		}
		return valid;
	}
}
