/*
 * Lets a user send problem feedback or phone support. Submitting needs a stored login: the app
 * version, OS, device model and typed text go into the shared protocol user data. Then a
 * router-version request is sent, and its notification sends the problem report. The activity is a
 * protocol observer from onCreate to onDestroy, and that chain runs through
 * onProtocolNotifycation. Without a login, a dialog offers to open LoginActivity.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

public class ProblemActivity extends BaseActivity implements View.OnClickListener,IProtocolInterface{
	static ProblemActivity problemActivity = null;
	private EditText problemContent;
	private Button btn;
	private RelativeLayout titleLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		// Registered here and removed in onDestroy; the two-step submit depends on receiving these
		// notifications.
		mProtocolEngine.addObserver(this);
		problemActivity = this;
		((TextView) findViewById(R.id.tvTitle_titlelayout)).setText("问题反馈");
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if ((ProtocolData.getInstance().routerData.routerStatus==0)) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		((Button) findViewById(R.id.btnLeft_titlelayout)).setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(this);
		btn.setClickable(true);
		problemContent = (EditText) findViewById(R.id.problem_content);
		(findViewById(R.id.pro_phone)).setOnClickListener(this);
	}

	@Override 
	protected void onDestroy() {
		mProtocolEngine.delObserver(this);
		problemActivity = null;
		super.onDestroy();
	}

	@Override
	public void onProtocolNotifycation(int cmd, int errcode) {
		// A CMD_GETROUTERVERSION notification sends CMD_USERPROBLEM whatever its errcode. The
		// CMD_USERPROBLEM result re-enables the button and, when errcode is 0, closes the screen.
		switch (cmd) {
		case ELiveCommand.CMD_GETROUTERVERSION:
			mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_USERPROBLEM);
			break;
		case ELiveCommand.CMD_USERPROBLEM:
			btn.setClickable(true);
			if (errcode == 0) {
				showToast("问题反馈成功！");
				finish();
			} else {
				showErrorToast(errcode);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent phoneIntent;
		switch (v.getId()) {
			case R.id.btn:
				// Reads the login flag from shared preferences; it counts as false when never
				// stored.
				final boolean hadLogin = AndRouterApplication.appInstance.getAppSharedPreferences().getBoolean("is_had_login",false);
				if (hadLogin) {
					mProtocolData.userData.version = AndRouterApplication.getVersionName(); // 版本
					mProtocolData.userData.phoneOSVersion = "android " + Build.VERSION.RELEASE; // 手机操作系统
					mProtocolData.userData.phoneVersion = Build.MODEL;
					// 手机版本
					mProtocolData.userData.problemType = 7;
					String problemText = problemContent.getText().toString();
					// Only empty text is rejected; text of spaces alone is still sent.
					if (problemText.length() == 0) {
						showToast("请填写您的问题！");
					} else {
						mProtocolData.userData.problemDescription = problemContent.getText().toString();
						// Blocks repeat submits until the CMD_USERPROBLEM notification arrives.
						btn.setClickable(false);
						mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERVERSION);
					}
				} else {
					String message = "你未登录，是否现在登录？";
					initcreateTipDialog(message);
				}
				break;
			case R.id.pro_phone:
				// ACTION_CALL places the call at once rather than opening the dialer, which needs
				// the CALL_PHONE permission.
				phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:4000000000"));
				startActivity(phoneIntent);
	
				break;
			case R.id.btnLeft_titlelayout:
				finish();
				break;
		}
	}
	/**
	 * Climbs to the top parent activity and uses it as the dialog's context. The dialog can't be
	 * cancelled, so the user must pick login or cancel.
	 */
	@SuppressWarnings("deprecation")
	private void initcreateTipDialog(String message) {
		Activity activity = this;
		for (; activity.getParent() != null; activity = (Activity) activity
				.getParent()) {
		}
		new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.set_ok))
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.androuter_sure),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(ProblemActivity.this, LoginActivity.class);
								startActivity(intent);
								dialog.dismiss();

							}
						})
				.setNegativeButton(
						getResources()
								.getString(R.string.androuter_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
