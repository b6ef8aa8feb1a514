/*
 * Base activity for the app's screens, sharing window setup, dialogs, fragment switching and small
 * helpers. onCreate removes the title bar, locks portrait orientation, registers the activity with
 * ExitApplication and creates an empty mFragments list, and onDestroy removes it again. Resume and
 * pause are forwarded to MobclickAgent analytics. Subclasses fill mFragments and call loadFragment
 * to switch the visible fragment, wrap work in showProgressDialog and dismissProgressDialog, and
 * use helpers for toasts, error-code messages, input checks, text file reading and the current
 * Wi-Fi SSID.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.ExitApplication;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.ResourceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {
	protected BaseActivity context;
	protected ProgressDialog progressDialog;
	public ProtocolEngine mProtocolEngine = ProtocolEngine.getInstance();
	/**
	 * Five-character prefix that getWifiInfoSSID strips from the front of an SSID.
	 */
	protected static final String CMCCHEAD = "CMCC_";
	protected android.os.Handler dialogHandler = new android.os.Handler();

	/**
	 * 显示不同的碎片，该变量用于存放不同的碎片
	 */
	protected ArrayList<Fragment> mFragments = null;
	protected ProtocolData mProtocolData = ProtocolData.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so subclasses should call
		// setContentView only after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 单例模式
		ExitApplication.getInstance().addActivity(this);

		context = this;
		mFragments = new ArrayList<Fragment>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		// Once the handler is null, later dismissProgressDialog calls do nothing, so a dialog
		// still showing is cancelled directly below instead of waiting for a posted dismiss.
		dialogHandler = null;
		if (progressDialog != null && (progressDialog.isShowing()))
			progressDialog.cancel();
		ExitApplication.getInstance().getActivityList().remove(this);
		super.onDestroy();
	}

	/**
	 * 显示进度加载条
	 */
	public void showProgressDialog(String msg) {
		// The dialog is built once and reused; later calls only replace the message and show it
		// again.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", msg);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}

	/**
	 * 关闭进度加载条
	 */
	public void dismissProgressDialog() {
		if (dialogHandler != null) {
			// The dismiss is posted to the handler created with the activity, so callers on other
			// threads can request it; the showing check runs when the post executes, not when it
			// is queued.
			dialogHandler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}

				}
			});
		}
	}

	/**
	 * 显示Toast
	 *
	 * @param notificationMessage
	 */
	protected void showToast(String notificationMessage) {
		Toast.makeText(this, notificationMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载碎片，显示指定位置的碎片并隐藏其余碎片
	 * 
	 * @param pos
	 * @param parent
	 */
	public void loadFragment(int pos, int parent) {
		android.support.v4.app.FragmentTransaction ft = this
				.getSupportFragmentManager().beginTransaction();
		Fragment fragment;
		// 加载碎片，或者切换碎片

		for (int i = 0; i < mFragments.size(); i++) {
			fragment = mFragments.get(i);
			if (i == pos) {
				if (!fragment.isAdded()) {
					ft.add(parent, fragment);
				}
				ft.show(fragment);
			} else if (fragment.isAdded()) {
				ft.hide(fragment);
				ft.addToBackStack(null);
			}
		}
		ft.commit();
	}

	/**
	 * 判断用户名是否为空
	 */
	public boolean isInputNotEmpty(String strUserName, String strUserPwd) {
		// Only the user name is tested; strUserPwd does not affect the result.
		if (TextUtils.isEmpty(strUserName)) {
			return false;
		}
		return true;
	}

	/**
	 * 判断用户输入密码长度是否合规
	 */
	public boolean isInputPassWordLen(String strUserPwd, String passwordRegx) {
		// passwordRegx is only checked for null; the password passes when its length lies between
		// CommonData.MIN_PWD_LENGTH and 36 inclusive.
		if (strUserPwd == null || passwordRegx == null
				|| strUserPwd.length() < CommonData.MIN_PWD_LENGTH || strUserPwd.length() > 36) {
			return false;
		}
		return true;
	}

	/**
	 * 将dimen转为像素
	 * 
	 * @param id
	 */
	public int getPixels(int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	/**
	 * 将错误码翻译成对应提示(需要错误码对照表)
	 *
	 * @param errcode
	 */
	public void showErrorToast(int errcode) {
		// The resource name is "error" plus the code in lowercase hex, so errcode 4097 looks up
		// "error1001"; an empty lookup falls back to error9999.
		String errorText = ResourceUtil.getString(this, "error"
				+ Integer.toHexString(errcode), getPackageName());
		if (TextUtils.isEmpty(errorText)) {
			errorText = getString(R.string.error9999);
		}
		showToast(errorText);
	}

	/**
	 * 判断当前文件的类型
	 */
	public int getCurrentFileType(String currentType) {
		// Returns 1 for images, 2 for text and 0 otherwise, matching only the exact spellings
		// listed, so ".Jpg" gives 0; a null argument throws.
		int type = 0;
		if (currentType.equals(".jpg") || currentType.equals(".JPG")
				|| currentType.equals(".png") || currentType.equals(".PNG")) {
			type = 1;
		}
		if (currentType.equals(".txt") || currentType.equals(".TXT")) {
			type = 2;
		}
		return type;
	}

	/**
	 * 读取txt文档中的内容(字符串格式)
	 */
	public static String readTxtFile(String strFilePath) {
		// Returns an empty string for a directory or when opening or reading fails; each line read
		// gets a "\n" appended, so the result ends with a newline even if the file does not.
		String content = ""; // 文件内容字符串
		// 打开文件
		File file = new File(strFilePath);
		// 如果path是传递过来的参数，可以做一个非目录的判断
		if (file.isDirectory()) {
			LogFactory.d("TestFile", "lbt test The File doesn't not exist.");
		} else {
			InputStream instream = null;
			try {
				instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);

					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = "";
					// 分行读取
					StringBuffer sb = new StringBuffer();
					while ((line = buffreader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					content = sb.toString();
					instream.close();
				}
			} catch (java.io.FileNotFoundException e) {
				LogFactory.d("TestFile", "lbt test The File doesn't not exist.");
			} catch (IOException e) {
				LogFactory.d("TestFile", e.getMessage());
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}

	public String getWifiInfoSSID() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String wifiSSID = "";
		if (wifiInfo != null) {
			wifiSSID = wifiInfo.getSSID();
			if (wifiSSID != null && wifiSSID.length() > 0) {
				// WifiManager may report the SSID wrapped in quotes, so quotes and the CMCC_
				// prefix are removed together: "\"CMCC_home\"" becomes "home" and "\"abc\""
				// becomes "abc".
				boolean isQuoted = false;
				if (wifiSSID.substring(0, 1).equals("'")
						|| wifiSSID.substring(0, 1).equals("\""))
					isQuoted = true;

				if (isQuoted) {
					if (wifiSSID.length() < 6)
						wifiSSID = wifiSSID.substring(1,
								wifiSSID.length() - 1);
					else {
						if (wifiSSID.substring(1, 6).equals(CMCCHEAD))
							wifiSSID = wifiSSID.substring(6,
									wifiSSID.length() - 1);
						else
							wifiSSID = wifiSSID.substring(1,
									wifiSSID.length() - 1);
					}

				} else {
					// Unquoted names lose a leading CMCC_, so "CMCC_home" becomes "home"; names
					// shorter than five characters are returned unchanged.
					if (wifiSSID.length() >= 5) {
						if (wifiSSID.substring(0, 5).equals(CMCCHEAD))
							wifiSSID = wifiSSID.substring(5, wifiSSID.length());
						else
							wifiSSID = wifiSSID.substring(0, wifiSSID.length());
					}
				}
			}

		}
		return wifiSSID;
	}

	public void createTipDialog(String message, final Activity activity) {
		// The dialog cannot be cancelled; its only button finishes the activity passed in, which
		// need not be this one.
		new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.set_ok))
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(
						getResources()
								.getString(R.string.androuter_sure),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
								dialog.dismiss();
							}
						}).show();
	}

	public void createTipDialog(int id, final Activity activity) {
		// A null activity shows nothing; the message text is resolved from the passed activity's
		// resources.
		if (activity != null) {
			this.createTipDialog(activity.getResources().getString(id),
					activity);
		}
	}
}
