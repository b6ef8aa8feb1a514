/*
 * Provides login persistence, a phone-prefix lookup, a two-field string parser and a toast helper
 * that can be called from any thread. saveLoginData copies the current user from ProtocolData into
 * the application's SharedPreferences.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

import java.util.HashMap;

public class DataUtils {

    /**
     * These three-digit keys are read only by isCMPhone; the values are never read.
     */
    private static final HashMap<String, String> NUM_MAP = new HashMap<String, String>();
    static {
        NUM_MAP.put("134", "134");
        NUM_MAP.put("135", "134");
        NUM_MAP.put("136", "134");
        NUM_MAP.put("137", "134");
        NUM_MAP.put("138", "134");
        NUM_MAP.put("139", "134");
        NUM_MAP.put("147", "134");
        NUM_MAP.put("150", "134");
        NUM_MAP.put("151", "134");
        NUM_MAP.put("152", "134");
        NUM_MAP.put("157", "134");
        NUM_MAP.put("158", "134");
        NUM_MAP.put("159", "134");
        NUM_MAP.put("182", "134");
        NUM_MAP.put("183", "134");
        NUM_MAP.put("184", "134");
        NUM_MAP.put("187", "134");
        NUM_MAP.put("188", "134");
    }

    public static void saveLoginData() {
        String userName = ProtocolData.getInstance().userData.userName;
        String phoneNo = ProtocolData.getInstance().userData.phone;
        SharedPreferences sharedPreferences = AndRouterApplication.appInstance.getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_had_login", true);
        editor.putBoolean("had_login_right", true);
        // The user name takes priority. The phone number is stored only when there is no name and
        // the phone is not the literal string "phoneNo".
        if (!TextUtils.isEmpty(userName)) {
            editor.putString("login_account", userName);
        } else if (phoneNo != null && !phoneNo.equals("phoneNo")) {
            editor.putString("login_account", phoneNo);
        }
        // The password is passed through SecurityUtils.encriptLocal before it is stored.
        editor.putString("login_pwd",
                SecurityUtils.encriptLocal(ProtocolData.getInstance().userData.password));
        // commit writes the values to disk before it returns.
        editor.commit();
    }

    public boolean isCMPhone(String phone) {
        // The whole string is matched against the keys, so only an input that exactly equals one
        // of the three-digit keys returns true.
        return !TextUtils.isEmpty(phone) && NUM_MAP.containsKey(phone);
    }
    
    public static String[] parserString(String content) {
    	LogFactory.d("test", "lbt test parserString source:"+content);
    	String[] values = new String[2];
    	// Splits the content on "|" and keeps, for each piece, the text between its first and last
    	// double quote, so a="x"|b="y" gives {"x", "y"}. A piece with fewer than two quotes leaves
    	// its slot null. The content must split into at most two pieces, because values holds only
    	// two.
    	String[] item = content.split("\\|");
    	LogFactory.d("test", "lbt test parserString params:"+item.length);
    	for (int i = 0; i < item.length; i++) {
			int start = item[i].indexOf("\"");
			int end = item[i].lastIndexOf("\"");
			if (start != end) {
				values[i] = item[i].substring(start+1, end);
			}
		}
    	return values;
    }

    public static void showToast(final String content) {
        // The toast is posted to the application's handler, so it is shown on that handler's
        // thread no matter which thread calls showToast.
        AndRouterApplication.appInstance.mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(AndRouterApplication.appInstance, content, 3000).show();
            }
        });
        
    }
}
