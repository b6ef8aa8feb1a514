/*
 * Changes the signed-in user's password. The old password is checked against the encrypted copy
 * saved in shared preferences, and the new one against VerificationUtil's password rule, both on
 * focus loss and again on submit. Only when both pass is the new password placed in the shared
 * protocol data and CMD_CHANGE_PASSWORD sent. On a successful reply, the new password replaces the
 * saved one in memory and in preferences, so later old-password checks and LoginActivity's
 * automatic login use it.
 */
package com.chinamobile.iot.smarthome;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.SecurityUtils;
import com.chinamobile.iot.smarthome.util.VerificationUtil;

public class ModifyPassActivity extends BaseActivity implements
		View.OnClickListener, IProtocolInterface,View.OnFocusChangeListener {

	private EditText mEdtUserName;
	private EditText mEdtNewPwd;
	private EditText mEdtOldPwd;
	private LinearLayout mOldPawCheck;
	private LinearLayout mNewPawCheck;
	/**
	 * Set from the new-password field at submit and on every focus change, and read on a
	 * successful reply to update the stored password.
	 */
	private String mNewPwd;
	private RelativeLayout titleLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		mProtocolEngine.addObserver(this);
		mEdtUserName = (EditText) findViewById(R.id.edtModifyPwd_username);
		// The username field is hidden; only the two password fields take input.
		mEdtUserName.setVisibility(View.GONE);
		mEdtOldPwd = (EditText) findViewById(R.id.edtModifyPwd_old_password);
		mEdtOldPwd.setOnFocusChangeListener(this);
		mEdtNewPwd = (EditText) findViewById(R.id.edtModifyPwd_new_password);
		mEdtNewPwd.setOnFocusChangeListener(this);
		titleLayout  = (RelativeLayout) findViewById(R.id.title_layout);
		if (ProtocolData.getInstance().routerData.routerStatus == 0) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		mOldPawCheck = (LinearLayout) findViewById(R.id.oldpassWord_verification);
		mNewPawCheck = (LinearLayout) findViewById(R.id.passWord_verification);

		((TextView) findViewById(R.id.tvTitle_titlelayout)).setText("修改密码");

		Button btnUpdate = (Button) findViewById(R.id.btn);
		btnUpdate.setOnClickListener(this);

		findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProtocolEngine.delObserver(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			modifyPassword();
			break;
		case R.id.btnLeft_titlelayout:
			finish();
			break;
		default:
			break;
		}
	}

	private void modifyPassword() {
		String oldPwd = mEdtOldPwd.getText().toString();
		mNewPwd = mEdtNewPwd.getText().toString();
		if (isInputAvailable(oldPwd, mNewPwd)) {
			mProtocolData.userData.newPwd = mNewPwd;
			showProgressDialog("正在发送请求，请稍后...");
			mProtocolEngine
					.sendHttpRequest(ELiveCommand.CMD_CHANGE_PASSWORD);
		}
	}

	/**
	 * Compares with equals against the locally saved password rather than asking the server. If
	 * savedPwd is null, it returns false and leaves the warning row as it was, so submit is
	 * blocked with no message shown.
	 */
	private boolean isOldPassWD(String oldPwd) {
		boolean valid = false;
		SharedPreferences sp = AndRouterApplication.appInstance
				.getAppSharedPreferences();
		String savedPwd = SecurityUtils.decriptLocal(sp.getString(
				"login_pwd", ""));
		if (savedPwd != null) {
			if (!savedPwd.equals(oldPwd)) {
				mOldPawCheck.setVisibility(View.VISIBLE);
			} else {
				mOldPawCheck.setVisibility(View.GONE);
				valid = true;
			}
		}
		return valid;
	}

	public boolean checkPassWord(String paw) {
		boolean valid = false;
		if (VerificationUtil.checkPassWord(paw)) {
			mNewPawCheck.setVisibility(View.GONE);
			valid = true;
		} else {
			mNewPawCheck.setVisibility(View.VISIBLE);
		}
		return valid;
	}

	private boolean isInputAvailable(String oldPwd, String newPwd) {
		// Short-circuit &&: a wrong old password skips the new-password check, so that field's
		// warning keeps its last state.
		return (isOldPassWD(oldPwd) && checkPassWord(newPwd));
	}

	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		switch (cmd) {
		case ELiveCommand.CMD_CHANGE_PASSWORD:

			if (errcode == 0) {
				showToast("密码修改成功！");
				SharedPreferences sp = AndRouterApplication.appInstance
						.getAppSharedPreferences();
				// Updating both the in-memory password and the encrypted login_pwd keeps
				// isOldPassWD and LoginActivity's prefilled password in line with the new value.
				ProtocolData.getInstance().userData.password = mNewPwd;
				sp.edit()
						.putString("login_pwd",
								SecurityUtils.encriptLocal(mNewPwd)).commit();
				finish();
			} else {
				showErrorToast(errcode);
			}
			// finish() does not return early, so the dialog is still dismissed on both outcomes.
			dismissProgressDialog();
			break;
		default:
			break;
		}
	}


	/**
	 * Both texts are read on every call, but a check runs only once its field has lost focus.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		String oldPwd = mEdtOldPwd.getText().toString();
		mNewPwd = mEdtNewPwd.getText().toString();
		switch (view.getId()) {
		case R.id.edtModifyPwd_old_password:
			if (!mEdtOldPwd.isFocused()) {
				isOldPassWD(oldPwd);
			}
			break;
		case R.id.edtModifyPwd_new_password:
			if (!mEdtNewPwd.isFocused()) {
				checkPassWord(mNewPwd);
			}
			break;
		default:
			break;
		}
	}
}
