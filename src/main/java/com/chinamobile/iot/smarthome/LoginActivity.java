/*
 * Signs the user in, either when the login button is pressed or automatically on creation when a
 * previous login was recorded in shared preferences. login() validates the fields, stores the
 * account in the shared protocol data and starts a request chain. onProtocolNotifycation advances
 * that chain step by step, saving the login data and opening the home page at the end. A static
 * reference to the live instance lets other screens close it. An optional update-info request
 * started at creation is tracked so the home page knows whether to ask again.
 */
package com.chinamobile.iot.smarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.SecurityUtils;
import com.chinamobile.iot.smarthome.util.UpdateManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		IProtocolInterface {
	/**
	 * Set in onCreate and cleared in onDestroy; ForgetPassActivity uses it to finish this screen
	 * after a password reset.
	 */
	static LoginActivity loginActivity = null;
	private EditText mEdtPassword;
	private EditText mEdtUserName;
	/**
	 * Becomes true when any update-info reply arrives, whatever its errcode; the home page intent
	 * carries its negation, so update info is requested only when this screen did not already get
	 * it.
	 */
	private boolean updateReceive;
	private boolean hideUpdate;
	private RelativeLayout titleLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginActivity = this;
		LogFactory.e("LoginActivity", "onCreate ---- LoginActivity");
		setContentView(R.layout.activity_login);

		mProtocolEngine.addObserver(this);
		if (getIntent().getBooleanExtra("request_update_info", false)) {
			mProtocolEngine
					.sendHttpRequest(ELiveCommand.CMD_GETUPDATEINFO);
		}

		((TextView) findViewById(R.id.tvTitle_titlelayout)).setText("登录");
		mEdtUserName = (EditText) findViewById(R.id.edtLogin_UserName);
		// The name held in protocol data is shown first, then replaced by the saved account below
		// when that one is non-empty.
		String userName = ProtocolData.getInstance().userData.userName;
		mEdtUserName.setText(userName);
		mEdtPassword = (EditText) findViewById(R.id.edtLogin_Password);
		Button btnLogin = (Button) findViewById(R.id.btnLogin_Login);
		TextView tvRegister = (TextView) findViewById(R.id.btnLogin_Register);
		tvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		TextView tvForgetPassword = (TextView) findViewById(R.id.tvLogin_ForgetPassword);
		titleLayout  = (RelativeLayout) findViewById(R.id.title_layout);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}

		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvForgetPassword.setOnClickListener(this);

		SharedPreferences sp = AndRouterApplication.appInstance
				.getAppSharedPreferences();
		boolean hadLogin = sp.getBoolean("is_had_login", false);
		String account = sp.getString("login_account", "");
		// The saved password is stored encrypted and decrypted here to prefill the field; when
		// is_had_login is set, login() runs with these prefilled values without a tap.
		String password = SecurityUtils.decriptLocal(sp.getString(
				"login_pwd", ""));

		if (!TextUtils.isEmpty(account)) {
			mEdtUserName.setText(account);
		}
		if (!TextUtils.isEmpty(password)) {
			mEdtPassword.setText(password);
		}
		if (hadLogin) {
			login();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		case R.id.btnLogin_Login:
			login();
			break;
		case R.id.btnLogin_Register:
			startActivity(new Intent(context, RegisterActivity.class));
			break;
		case R.id.tvLogin_ForgetPassword:
			startActivity(new Intent(context, ForgetPassActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super so the static field never points at a screen being destroyed.
		loginActivity = null;
		super.onDestroy();
		mProtocolEngine.delObserver(this);
	}

	private void login() {
		String userName = mEdtUserName.getText().toString();
		String passWord = mEdtPassword.getText().toString();

		if (!TextUtils.isEmpty(userName)) {
			if (!TextUtils.isEmpty(passWord)) {
				// Length is checked only after both fields are non-empty, so each problem gets its
				// own toast and nothing is sent until all three checks pass.
				if(passWord.length()<CommonData.MIN_PWD_LENGTH){
					showToast("密码长度至少为6位！");
				}else{
					// An 11-digit account is treated as a phone number
					if (userName.matches("\\d{11}")) {
						// The other identifier is cleared, so 12345678901 is sent as phone with an
						// empty userName while user01 goes the other way, and no stale value from
						// an earlier attempt rides along.
						mProtocolData.userData.phone = userName;
						mProtocolData.userData.userName = "";
					} else {
						mProtocolData.userData.userName = userName;
						mProtocolData.userData.phone = "";
					}
					mProtocolData.userData.password = passWord;
					showProgressDialog("正在登录，请稍后...");
					// The reply to this request triggers CMD_GETUSERID in onProtocolNotifycation,
					// whatever its errcode.
					mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ISLOCALSERVICE);
				}
			} else {
				showToast("密码不能为空");
			}
		} else {
			showToast("账号不能为空");
		}

	}

	public void loginError() {
		dismissProgressDialog();
		Toast.makeText(this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch (cmd) {

		case ELiveCommand.CMD_ISLOCALSERVICE:
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETUSERID);
			break;
		case ELiveCommand.CMD_GETUSERID:
			if (errcode == 0) {
				DataUtils.saveLoginData();
				mProtocolEngine
						.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
				LogFactory.e("LoginActivity", "onProtocolNotifycation-----");
			} else {
				// Clearing the flag stops the next onCreate from auto-logging in with credentials
				// the server just refused; the dialog is dismissed after both branches.
				AndRouterApplication.appInstance.getAppSharedPreferences().edit().putBoolean("is_had_login", false).commit();
				showErrorToast(errcode);
			}
			dismissProgressDialog();
			break;
		case ELiveCommand.CMD_GETLOCALDEVLIST:
			// When a ProblemActivity instance is live, the home page is not started, but this
			// screen still finishes.
			if(ProblemActivity.problemActivity==null){

				Intent intent = new Intent(context, HomePageActicvity.class);
				intent.putExtra("request_update_info", !updateReceive);
				startActivity(intent);
			}
			finish();
			break;
		case ELiveCommand.CMD_GETUPDATEINFO:
			updateReceive = true;
			if (errcode == 0) {
				// The update dialog appears only for a successful reply with type 1 and a non-zero
				// needUpdate, which is passed on to the dialog.
				if (ProtocolData.getInstance().userData.type == 1) {
					if (ProtocolData.getInstance().userData.needUpdate != 0) {

						UpdateManager.getInstance().showUpdateAppDialog(this,
								ProtocolData.getInstance().userData.needUpdate);
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
