/*
 * Turns JSON response bodies from the smart-home service into shared state held by the
 * ProtocolData singleton, and returns each response's errorCode to the caller. Most parsers use
 * Gson to fill a private response class built on DefaultRSP. They copy fields into userData,
 * routerData or routerListData only when errorCode is 0. The application-list, application-URL,
 * application-status and version parsers walk org.json objects instead, and keep
 * ELiveErrorCode.E_UNKNOWEN when the text cannot be read. Callers read the updated ProtocolData
 * fields after a call, and no parser locks that shared state.
 */
package com.chinamobile.iot.smarthome.protocol;

import android.content.SharedPreferences;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.AppGroupInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;
import com.chinamobile.iot.smarthome.protocol.data.UserData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private static final String TAG = "JsonParser";

    /**
     * Only errorCode is returned; isRegistered is deserialized but never stored anywhere.
     */
    public int parserIsUserReg(String json) {
        Gson gson = new Gson();
        IsUserRegRSP rsp = gson.fromJson(json, IsUserRegRSP.class);
        return rsp.errorCode;
    }

    /**
     * On a nonzero code the previously stored userID is left untouched.
     */
    public int parserUserID(String json) {
        Gson gson = new Gson();
        UserIDRSP rsp = gson.fromJson(json, UserIDRSP.class);
        if (0 == rsp.errorCode) {
            UserData userData = ProtocolData.getInstance().userData;
            userData.userID = rsp.userID;
        }
        return rsp.errorCode;
    }

    /**
     * The list is cleared before addAll, so after success it holds exactly the routers from this
     * response, in the order they were sent.
     */
    public int parserDevList(String json) {
        Gson gson = new Gson();
        GetDevListRSP rsp = gson.fromJson(json, GetDevListRSP.class);
        if (0 == rsp.errorCode) {
            RouterListData routerListData = ProtocolData.getInstance().routerListData;
            routerListData.routerList.clear();
            routerListData.routerList.addAll(rsp.routerList);
        }
        return rsp.errorCode;
    }

    /**
     * Writes into the same routerListData as parserDevList, so whichever of the two lists was
     * parsed last is the one callers see.
     */
    public int parserLocalDevList(String json) {
        Gson gson = new Gson();
        GetDevListRSP rsp = gson.fromJson(json, GetDevListRSP.class);
        if (0 == rsp.errorCode) {
            RouterListData routerListData = ProtocolData.getInstance().routerListData;
            routerListData.routerList.clear();
            routerListData.routerList.addAll(rsp.routerList);
        }
        return rsp.errorCode;
    }

    /**
     * Only routerStatus changes; bandwidth, Wi-Fi, disk and device fields keep whatever earlier
     * responses stored.
     */
    public int parserDevStatus(String json) {
        Gson gson = new Gson();
        GetDevStatusRSP rsp = gson.fromJson(json, GetDevStatusRSP.class);
        if (0 == rsp.errorCode) {
            RouterData routerData = ProtocolData.getInstance().routerData;
            routerData.routerStatus = rsp.devStatus;
        }
        return rsp.errorCode;
    }

    /**
     * On success the router fields are overwritten and devList is rebuilt; a missing subDevList
     * leaves devList empty rather than failing.
     */
    public int parserRouterStatus(String json) {
        Gson gson = new Gson();
        GetRouterStatusRSP rsp = gson.fromJson(json, GetRouterStatusRSP.class);
        if (0 == rsp.errorCode) {
            RouterData routerData = ProtocolData.getInstance().routerData;
            routerData.routerStatus = rsp.devStatus;
            routerData.broadbandRate = rsp.broadbandRate;
            routerData.downbandwidth = rsp.downbandwidth;
            routerData.runStatus = rsp.runStatus;
            routerData.wifiStatus = rsp.wifiStatus;
            routerData.devList.clear();
            if (null != rsp.subDevList) {
                // ConnectTime is deserialized but not copied into SubDevData.
                for (SubDevDetail detail : rsp.subDevList) {
                    SubDevData subDevData = new SubDevData();
                    // The object is added before its fields are set; this is harmless because the
                    // list holds the same reference that is filled below.
                    routerData.devList.add(subDevData);
                    subDevData.devID = detail.devID;
                    subDevData.devName = detail.devName;
                    subDevData.devType = detail.devType;
                    subDevData.mac = detail.mac;
                }
            }
        } else {
            // On failure rate, bandwidth, run and Wi-Fi status and devices are reset, but
            // routerStatus keeps its previous value.
            RouterData routerData = ProtocolData.getInstance().routerData;
            routerData.broadbandRate = "";
            routerData.downbandwidth = 0;
            routerData.runStatus = 0;
            routerData.wifiStatus = 0;
            routerData.devList.clear();
        }
        return rsp.errorCode;
    }

    /**
     * Password change, logout, bind, unbind and image download progress all delegate to
     * parserDefault and only report the errorCode.
     */
    public int parserChangePwd(String json) {
        return parserDefault(json);
    }

    public int parserUserLogout(String json) {
        return parserDefault(json);
    }

    public int parserisRouterBounded(String json) {
        Gson gson = new Gson();
        IsRouterBoundedRSP rsp = gson.fromJson(json, IsRouterBoundedRSP.class);
        if (0 == rsp.errorCode) {
            RouterData routerData = ProtocolData.getInstance().routerData;
            // hasAccount is true only for exactly 1; for example 0 or 2 both give false.
            routerData.hasAccount = (1 == rsp.isBounded);
        }
        return rsp.errorCode;
    }

    public int parserBoundDevt(String json) {
        return parserDefault(json);
    }

    public int parserUnboundDevt(String json) {
        return parserDefault(json);
    }

    public int parserGetImgUploadUrl(String json) {
        Gson gson = new Gson();
        GetImgUploadUrlRSP rsp = gson.fromJson(json, GetImgUploadUrlRSP.class);
        if (0 == rsp.errorCode) {
            UserData userData = ProtocolData.getInstance().userData;
            userData.uploadUrl = rsp.url;
            userData.contentID = rsp.contentID;
        }
        return rsp.errorCode;
    }

    public int parserGetRouterSpace(String json) {
        Gson gson = new Gson();
        GetRouterSpaceRSP rsp = gson.fromJson(json, GetRouterSpaceRSP.class);
        if (0 == rsp.errorCode) {
            RouterData routerData = ProtocolData.getInstance().routerData;
            // The four disk values are copied as sent, with no check that usedSpace plus leftSpace
            // equals totalSpace.
            routerData.diskStatus = rsp.diskStatus;
            routerData.totalSpace = rsp.totalSpace;
            routerData.usedSpace = rsp.usedSpace;
            routerData.leftSpace = rsp.leftSpace;
        }
        return rsp.errorCode;
    }

    public int parserGetImgDownloadProgress(String json) {
        return parserDefault(json);
    }

    public int parserGetUpdateInfo(String json) {
        Gson gson = new Gson();
        GetUpdateInfoRSP rsp = gson.fromJson(json, GetUpdateInfoRSP.class);
        if (0 == rsp.errorCode) {
            UserData userData = ProtocolData.getInstance().userData;
            // needUpdate stays an int as received; callers decide which values mean an update is
            // required.
            userData.needUpdate = rsp.needUpdate;
            userData.updateUrl = rsp.updateUrl;
            userData.updateDescription = rsp.updateDescription;
        }
        return rsp.errorCode;
    }

    /**
     * Static, unlike the other parsers. On errorCode 0 the raw JSON is cached under last_app_list,
     * and the groups are rebuilt whenever devClassList is present, whatever the errorCode.
     */
    public static int parserGetApplicationList(String json) {
        // returned when the response cannot be read as JSON
        int errorCode = ELiveErrorCode.E_UNKNOWEN;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A missing or non-integer errorCode throws here, so the method returns E_UNKNOWEN and
            // neither caches nor parses anything.
            errorCode = jsonObj.getInt("errorCode");
            if (errorCode == 0) {
                SharedPreferences sharedPreferences = AndRouterApplication.appInstance
                        .getAppSharedPreferences();
                // commit writes synchronously on the calling thread, and its boolean result is
                // ignored.
                sharedPreferences.edit().putString("last_app_list", json)
                        .commit();
            }
            if (jsonObj.has("devClassList")) {
                JSONArray jsonArray = jsonObj.getJSONArray("devClassList");
                List<AppGroupInfo> appGroups = ProtocolData.getInstance().userData.appGroups;
                // Cleared before the loop. If a JSONException occurs partway through, appGroups
                // keeps only the groups finished so far, unsorted, and the already-read errorCode
                // is returned.
                appGroups.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject devObj = jsonArray.getJSONObject(i);
                    AppGroupInfo appGroupInfo = new AppGroupInfo();
                    appGroupInfo.classID = devObj.getString("classID");
                    appGroupInfo.className = devObj.getString("className");
                    appGroupInfo.classDescription = devObj.getString("classDescription");
                    appGroupInfo.classURL = devObj.getString("classURL");
                    appGroupInfo.classRank = devObj.getInt("classRank");
                    // A group without applicationList is still added, just with no apps from this
                    // response.
                    if (devObj.has("applicationList")) {
                        JSONArray appListArray = devObj.getJSONArray("applicationList");
                        int length = appListArray.length();
                        for (int j = 0; j < length; j++) {
                            JSONObject appListObj = appListArray.getJSONObject(j);
                            ApplicationInfo aInfo = new ApplicationInfo();
                            // applicationDesURL is the only optional application key; any other
                            // missing key throws and ends the whole parse.
                            if (appListObj.has("applicationDesURL")) {
                                aInfo.applicationDesURL = appListObj.getString("applicationDesURL");
                            }
                            aInfo.subDevID = appListObj.getString("subDevID");
                            aInfo.applicationLogoURL = appListObj.getString("applicationLogoURL");
                            aInfo.applicationDescription = appListObj
                                    .getString("applicationDescription");
                            aInfo.applicationURL = appListObj.getString("applicationURL");
                            aInfo.applicationID = appListObj.getString("applicationID");
                            aInfo.applicationName = appListObj.getString("applicationName");
                            aInfo.applicationType = appListObj.getString("applicationType");
                            aInfo.applicationRank = appListObj.getInt("applicationRank");
                            aInfo.subclassID = appListObj.getString("subclassID");
                            aInfo.lowestOsVersion = appListObj.getString("lowest_os_version");
                            // Package and activity names come from the first two elements of the
                            // split applicationID. An array shorter than two throws
                            // ArrayIndexOutOfBoundsException, which the JSONException handler does
                            // not catch.
                            String[] subStr = DataUtils.parserString(aInfo.applicationID);
                            aInfo.packageName = subStr[0];
                            aInfo.activityName = subStr[1];
                            appGroupInfo.appList.add(aInfo);
                        }
                        // Sorted by ApplicationInfo's natural ordering once the group's apps are
                        // all added.
                        Collections.sort(appGroupInfo.appList);
                    }
                    appGroups.add(appGroupInfo);
                    LogFactory.e(TAG,
                            "parserGetApplicationList 238 " + System.currentTimeMillis());
                }
                // Groups are sorted by AppGroupInfo's natural ordering only after every group has
                // been added.
                Collections.sort(appGroups);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    public int parserGetDeviceApplicationUrl(String json) {
        int errorCode = ELiveErrorCode.E_UNKNOWEN;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // errorCode is taken first, so a missing field below still returns the server's real
            // code. The fields are read even when that code is nonzero.
            errorCode = jsonObj.getInt("errorCode");
            // If applicationURL is missing the exception skips the applicationID update, leaving
            // the old applicationID in place.
            ProtocolData.getInstance().userData.applicationURL = jsonObj
                    .getString("applicationURL");
            ProtocolData.getInstance().userData.applicationID = jsonObj.getString("applicationID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    public int parserGetApplicationSatus(String json) {
        int errorCode = ELiveErrorCode.E_UNKNOWEN;
        try {
            JSONObject jsonObj = new JSONObject(json);
            errorCode = jsonObj.getInt("errorCode");
            // Fields are written one by one in this order, so a missing key leaves the earlier
            // ones updated and the later ones stale.
            ProtocolData.getInstance().userData.appStatus.downloadStatus = jsonObj
                    .getInt("downloadStatus");
            ProtocolData.getInstance().userData.appStatus.downloadStatusContent = jsonObj
                    .getString("downloadStatusContent");
            ProtocolData.getInstance().userData.appStatus.downloadURL = jsonObj
                    .getString("downloadURL");
            ProtocolData.getInstance().userData.appStatus.saleStatus = jsonObj.getInt("saleStatus");
            ProtocolData.getInstance().userData.appStatus.saleStatusContent = jsonObj
                    .getString("saleStatusContent");
            ProtocolData.getInstance().userData.appStatus.saleURL = jsonObj.getString("saleURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    public int parserGetRouterVersion(String json) {
        int errorCode = ELiveErrorCode.E_UNKNOWEN;
        try {
            JSONObject jsonObj = new JSONObject(json);
            errorCode = jsonObj.getInt("errorCode");
            // devVersion is stored whatever errorCode says, provided the key exists.
            ProtocolData.getInstance().userData.devVersion = jsonObj.getString("devVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * Gson returns null for an empty body, in which case reading rsp.errorCode throws
     * NullPointerException to the caller.
     */
    public int parserDefault(String json) {
        Gson gson = new Gson();
        DefaultRSP rsp = gson.fromJson(json, DefaultRSP.class);
        return rsp.errorCode;
    }

    /**
     * Carries the message header every response shares; the subclasses add per-message fields.
     * Gson matches JSON keys to field names exactly, so renaming a field changes which key is
     * read.
     */
    private class DefaultRSP {
        public String msgType;

        public int version;

        public String msgSeq;

        public int errorCode;

        public String description = "";
    }

    private class IsUserRegRSP extends DefaultRSP {
        public int isRegistered;
    }

    private class UserIDRSP extends DefaultRSP {
        public String userID;
    }

    private class GetDevListRSP extends DefaultRSP {
        /**
         * Package-private fields are still filled, because Gson sets fields by reflection
         * regardless of access.
         */
        List<RouterListItemData> routerList;
    }

    private class GetDevStatusRSP extends DefaultRSP {
        int devStatus;
    }

    private class GetRouterStatusRSP extends DefaultRSP {
        /**
         * Declared as a byte, unlike GetDevStatusRSP's int, and stored straight into routerStatus.
         */
        byte devStatus;

        String broadbandRate;

        int downbandwidth;

        int runStatus;

        int wifiStatus;

        List<SubDevDetail> subDevList;
    }

    /**
     * Static so it can be created without a JsonParser instance. ConnectTime keeps its capital
     * letter because Gson needs it to match the JSON key.
     */
    private static class SubDevDetail {
        public String devID;

        public String devName;

        public String devType;

        public String mac;

        public String ConnectTime;
    }

    private class IsRouterBoundedRSP extends DefaultRSP {
        public int isBounded;
    }

    private class GetImgUploadUrlRSP extends DefaultRSP {
        public String url;

        public String contentID;
    }

    /**
     * These space values are ints, so Gson fails if the server sends one that does not fit in an
     * int.
     */
    private class GetRouterSpaceRSP extends DefaultRSP {
        public int diskStatus;

        public int totalSpace;

        public int usedSpace;

        public int leftSpace;
    }

    private class GetUpdateInfoRSP extends DefaultRSP {
        public int needUpdate;

        public String updateUrl;

        public String updateDescription;
    }
}
