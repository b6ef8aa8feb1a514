/*
 * Base fragment that reports page start and end to MobclickAgent under the concrete class name,
 * shares the ProtocolEngine and ProtocolData singletons, and offers a reusable progress dialog,
 * toasts and small checks on serial numbers, the router device list and strings. The dialog is
 * created once by showProgressDialog, hidden through the handler by dismissProgressDialog, and
 * closed directly in onDestroy, which also clears the handler so that later posted dismisses do
 * nothing.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;
import com.chinamobile.iot.smarthome.util.ResourceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseFragment extends Fragment {
    protected String fragName;

    protected ProgressDialog progressDialog;
    protected Handler handler = new Handler();
    protected ProtocolEngine mProtocolEngine = ProtocolEngine.getInstance();
    protected ProtocolData mProtocolData = ProtocolData.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime class name, so each subclass is reported to MobclickAgent as its own page in
        // onResume and onPause.
        fragName = this.getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(fragName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(fragName);
    }

    @Override
    public void onDestroy() {
        // Dismissed at once, while the window is still there; a posted dismiss would run after it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // With the handler cleared, a dismissProgressDialog call after this point posts nothing.
        handler = null;

        super.onDestroy();
    }

    /**
     * Does nothing while detached from an activity; the dialog is built once and reused, so later
     * calls only show it again and keep the first message.
     */
    protected void showProgressDialog(String message) {
        if (getActivity() != null) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(getActivity(), "", message);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.show();
        }
    }

    /**
     * The dismiss is posted rather than run directly, so it happens on the handler's thread after
     * the work already queued there.
     */
    protected void dismissProgressDialog() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    protected void setCancelableDialog() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, 1000).show();
    }

    /**
     * 获取尺寸资源对应的像素值
     */
    public int getPixels(int id) {
        return getActivity().getResources().getDimensionPixelSize(id);
    }

    public void showErrorToast(int errcode) {
        // Looks up a string resource named "error" plus the code in lowercase hex, e.g. errcode 26
        // looks for "error1a".
        String toast = ResourceUtil.getString(getActivity(), "error" + Integer.toHexString(errcode), getActivity().getPackageName());

        if (TextUtils.isEmpty(toast)) {
            toast = "未知类型错误  errcode=" + errcode;
        }

        showToast(toast);
    }


    /**
     * 设备分类
     * 路由器设备返回sn中第7、8位的type值
     * 其他设备返回null
     */
    public String deviceClassify(String sn) {
        String deviceType = null;

        if (isAndRouterDevice(sn)) {
            deviceType = sn.substring(6, 8);
        }

        return deviceType;
    }

    /**
     * 是否路由器
     */
    public boolean isAndRouterDevice(String sn) {
        if (!TextUtils.isEmpty(sn) && sn.startsWith("86")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the name of the first router sub-device whose ID equals devID, or null when none
     * matches.
     */
    public String isContainsInDviceList(String devID) {
        String name = null;
        List<SubDevData> dataList = mProtocolData.routerData.devList;

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).devID.equals(devID)) {
                name = dataList.get(i).devName;
                break;
            }

        }
        return name;
    }

    /**
     * Any character above code 128 makes this true, so "abc" gives false and "a中" gives true; null
     * and empty strings also give true.
     */
    public boolean isChineseStr(String pValue) {
        if (pValue != null && pValue.length() != 0) {
            for (int i = 0; i < pValue.length(); i++) {
                if (pValue.charAt(i) > 128) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
