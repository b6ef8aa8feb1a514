/*
 * Turns JSON replies from the router into the shared app state. Each public method parses its
 * string with Gson into a private reply class that extends DefaultRSP, and only when errorCode is
 * 0 copies the fields into the ProtocolData singleton's routerData, runData or userData. Every
 * method returns the parsed errorCode, so the caller decides on success and then reads the updated
 * singleton. List fields are cleared before they are refilled, so each successful reply replaces
 * the earlier entries rather than adding to them.
 */
package com.chinamobile.iot.smarthome.protocol;

import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.model.TimePeriodData;
import com.chinamobile.iot.smarthome.protocol.data.ImgURLData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.protocol.data.RouterDetectData;
import com.chinamobile.iot.smarthome.protocol.data.RunData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.SecurityUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LocalParser {
    /**
     * Used for replies that carry nothing beyond the common header. Only errorCode is read and no
     * shared state is touched.
     */
    public int parserDefault(String jsonStr) {
        DefaultRSP defaultRSP = new Gson().fromJson(jsonStr, DefaultRSP.class);
        return defaultRSP.errorCode;
    }

    /**
     * On success, the router fields and the device list are overwritten from the reply. On
     * failure, the rate becomes "", the three int fields become 0 and devList is emptied, but
     * routerStatus keeps its earlier value. For example, errorCode 0 with two entries in
     * subDevList leaves devList holding exactly two SubDevData objects.
     */
    public int parserRouterStatus(String jsonStr) {
        GetRouterStatusRSP routerStatusRSP = new Gson().fromJson(jsonStr, GetRouterStatusRSP.class);
        if (routerStatusRSP.errorCode == 0) {
            ProtocolData.getInstance().routerData.routerStatus = routerStatusRSP.devStatus;
            ProtocolData.getInstance().routerData.broadbandRate = routerStatusRSP.broadbandRate;
            ProtocolData.getInstance().routerData.downbandwidth = routerStatusRSP.downbandwidth;
            ProtocolData.getInstance().routerData.runStatus = routerStatusRSP.runStatus;
            ProtocolData.getInstance().routerData.wifiStatus = routerStatusRSP.wifiStatus;
            // The list is cleared first so devices from an earlier reply do not stay in it.
            ProtocolData.getInstance().routerData.devList.clear();

            // The list is null when the JSON sends null for subDevList, and then devList stays
            // empty.
            if (routerStatusRSP.subDevList != null) {
                for (SubDevDetail subDevDetail : routerStatusRSP.subDevList) {
                    SubDevData subDevData = new SubDevData();
                    // Adding the object before its fields are set is harmless, because the list
                    // holds the same reference that the following lines fill in.
                    ProtocolData.getInstance().routerData.devList.add(subDevData);
                    subDevData.devID = subDevDetail.devID;
                    subDevData.devName = subDevDetail.devName;
                    subDevData.devType = subDevDetail.devType;
                    subDevData.mac = subDevDetail.mac;
                }
            }
        } else {
            ProtocolData.getInstance().routerData.broadbandRate = "";
            ProtocolData.getInstance().routerData.downbandwidth = 0;
            ProtocolData.getInstance().routerData.runStatus = 0;
            ProtocolData.getInstance().routerData.wifiStatus = 0;
            ProtocolData.getInstance().routerData.devList.clear();
        }
        return routerStatusRSP.errorCode;
    }

    /**
     * The serial number goes to two places: routerData.mId and the static
     * NetContent.connectRouterSn. On failure only connectRouterSn is reset to "", and mId keeps
     * whatever an earlier success stored.
     */
    public int parserGetSN(String jsonStr) {
        RouterSN routerSN = new Gson().fromJson(jsonStr, RouterSN.class);
        if (routerSN.errorCode == 0) {
            ProtocolData.getInstance().routerData.mId = routerSN.devSN;
            NetContent.connectRouterSn = routerSN.devSN;
        } else {
            NetContent.connectRouterSn = "";
        }
        return routerSN.errorCode;
    }

    /**
     * The password arrives encrypted and is stored only after SecurityUtils.decriptLocal has
     * decoded it. On a nonzero errorCode, userData.devPassword is left unchanged.
     */
    public int parserRouterPassword(String jsonStr) {
        RouterPassword routerPassword = new Gson().fromJson(jsonStr, RouterPassword.class);
        if (routerPassword.errorCode == 0) {
            ProtocolData.getInstance().userData.devPassword = SecurityUtils.decriptLocal(routerPassword.password);
        }
        return routerPassword.errorCode;
    }

    /**
     * Copies the disk state and the three space counts as the router sends them. No arithmetic is
     * done, so usedSpace plus leftSpace is not checked against totalSpace.
     */
    public int parserGetRouterSpace(String jsonStr) {
        GetRouterSpaceRSP getRouterSpaceRSP = new Gson().fromJson(jsonStr, GetRouterSpaceRSP.class);
        if (getRouterSpaceRSP.errorCode == 0) {
            ProtocolData.getInstance().routerData.diskStatus = getRouterSpaceRSP.diskStatus;
            ProtocolData.getInstance().routerData.totalSpace = getRouterSpaceRSP.totalSpace;
            ProtocolData.getInstance().routerData.usedSpace = getRouterSpaceRSP.usedSpace;
            ProtocolData.getInstance().routerData.leftSpace = getRouterSpaceRSP.leftSpace;
        }
        return getRouterSpaceRSP.errorCode;
    }

    public int parserRouterAbility(String jsonStr) {
        RouterAbility routerAbility = new Gson().fromJson(jsonStr, RouterAbility.class);
        if (routerAbility.errorCode == 0) {
            ProtocolData.getInstance().routerData.name = routerAbility.devName;
            ProtocolData.getInstance().routerData.fac = routerAbility.fac;
            ProtocolData.getInstance().routerData.type = routerAbility.type;
            ProtocolData.getInstance().routerData.softVersion = routerAbility.softVersion;
            ProtocolData.getInstance().routerData.softUpdate = routerAbility.softUpdate;
            ProtocolData.getInstance().routerData.softUpdateDis = routerAbility.softUpdateDis;
        }
        return routerAbility.errorCode;
    }

    /**
     * Only the single upload URL is stored, and an error leaves the earlier value in place.
     */
    public int parserUploadURL(String jsonStr) {
        UploadURL uploadURL = new Gson().fromJson(jsonStr, UploadURL.class);
        if (uploadURL.errorCode == 0) {
            ProtocolData.getInstance().runData.uploadURL = uploadURL.url;
        }
        return uploadURL.errorCode;
    }

    /**
     * Unlike most parsers here, the image list is emptied on both paths, so a failed reply never
     * leaves stale image URLs in runData.imgURLList.
     */
    public int parserDownloadURL(String jsonStr) {
        DownloadURL downloadURL = new Gson().fromJson(jsonStr, DownloadURL.class);
        if (downloadURL.errorCode == 0) {
            ProtocolData.getInstance().runData.imgURLList.clear();
            if (downloadURL.imgList != null) {
                // Each entry keeps both the full-size and the small picture URL, in the order of
                // the JSON array.
                for (DownloadURLDetail downloadDetail : downloadURL.imgList) {
                    ImgURLData urlData = new ImgURLData();
                    urlData.picURL = downloadDetail.picUrl;
                    urlData.smallPicURL = downloadDetail.smallPicUrl;
                    ProtocolData.getInstance().runData.imgURLList.add(urlData);
                }
            }
        } else {
            ProtocolData.getInstance().runData.imgURLList.clear();
        }
        return downloadURL.errorCode;
    }

    /**
     * The raw reply is written to the debug log before parsing. Each fault entry keeps only
     * faultReason and faultAllSteps. On a nonzero errorCode, routerDetectList keeps its earlier
     * entries.
     */
    public int parserRouterDetect(String jsonStr) {
        LogFactory.d("test", "lbt test parserRouterDetect jsonStr is:" + jsonStr);
        RouterDetect routerDetect = new Gson().fromJson(jsonStr, RouterDetect.class);
        if (routerDetect.errorCode == 0) {
            ProtocolData.getInstance().runData.routerDetectList.clear();
            if (routerDetect.faultList != null) {
                for (RouterDetectDetail detectDetail : routerDetect.faultList) {
                    RouterDetectData detectData = new RouterDetectData();
                    detectData.faultReason = detectDetail.faultReason;
                    detectData.faultAllSteps = detectDetail.faultAllSteps;
                    ProtocolData.getInstance().runData.routerDetectList.add(detectData);
                }
            }
        }
        return routerDetect.errorCode;
    }

    /**
     * All five settings are copied together only on success, so a failed reply never leaves
     * routerData partly updated.
     */
    public int parserVistorMang(String jsonStr) {
        VistorMang vistorMang = new Gson().fromJson(jsonStr, VistorMang.class);
        if (vistorMang.errorCode == 0) {
            ProtocolData.getInstance().routerData.wifiSwitch = vistorMang.wifiSwitch;
            ProtocolData.getInstance().routerData.passwordSwitch = vistorMang.passwordSwitch;
            ProtocolData.getInstance().routerData.password = vistorMang.password;
            ProtocolData.getInstance().routerData.openTime = vistorMang.openTime;
            ProtocolData.getInstance().routerData.remainTime = vistorMang.remainTime;
        }
        return vistorMang.errorCode;
    }

    /**
     * The allowed time windows are rebuilt as TimePeriodData objects. An empty or null netTime
     * array leaves routerData.netTime empty while accessControl and netLimit are still updated.
     */
    public int parserTerminalStatus(String jsonStr) {
        TerminalStatus terminalStatus = new Gson().fromJson(jsonStr, TerminalStatus.class);
        if (terminalStatus.errorCode == 0) {
            ProtocolData.getInstance().routerData.accessControl = terminalStatus.accessControl;
            ProtocolData.getInstance().routerData.netLimit = terminalStatus.netLimit;
            ProtocolData.getInstance().routerData.netTime.clear();
            if (terminalStatus.netTime != null) {
                for (TimePeriod timeperiod : terminalStatus.netTime) {
                    TimePeriodData periodData = new TimePeriodData();
                    periodData.startTime = timeperiod.startTime;
                    periodData.endTime = timeperiod.endTime;
                    ProtocolData.getInstance().routerData.netTime.add(periodData);
                }
            }
        }
        return terminalStatus.errorCode;
    }

    /**
     * Stores the strength value unchanged, and only on success.
     */
    public int parserWifiStrength(String jsonStr) {
        WifiStrength wifistrength = new Gson().fromJson(jsonStr, WifiStrength.class);
        if (wifistrength.errorCode == 0) {
            ProtocolData.getInstance().routerData.wifiStrength = wifistrength.wifiStrength;
        }
        return wifistrength.errorCode;
    }

    /**
     * The channel is kept as a String, as the reply sends it.
     */
    public int parserWifiChannel(String jsonStr) {
        WifiChannel wifiChannel = new Gson().fromJson(jsonStr, WifiChannel.class);
        if (wifiChannel.errorCode == 0) {
            ProtocolData.getInstance().routerData.wifiChannel = wifiChannel.channel;
        }
        return wifiChannel.errorCode;
    }

    /**
     * Fills runData.toAddDevList, which is kept apart from routerData.devList, the list filled by
     * parserRouterStatus. On success the old entries are replaced; on error the list is left as it
     * was.
     */
    public int parserToAddDev(String jsonStr) {
        ToAddDev toAddDev = new Gson().fromJson(jsonStr, ToAddDev.class);
        if (toAddDev.errorCode == 0) {
            ProtocolData.getInstance().runData.toAddDevList.clear();
            if (toAddDev.subDevToAddList != null) {
                for (ToAddDevDetail devDetail : toAddDev.subDevToAddList) {
                    SubDevData devData = new SubDevData();
                    devData.devID = devDetail.devID;
                    devData.devName = devDetail.devName;
                    devData.devType = devDetail.devType;
                    devData.mac = devDetail.mac;
                    ProtocolData.getInstance().runData.toAddDevList.add(devData);
                }
            }
        }
        return toAddDev.errorCode;
    }

    /**
     * The header shared by every reply type. Gson matches fields by their Java names by default,
     * so renaming any field here or in a subclass stops that JSON key from being read.
     */
    private class DefaultRSP {
        public int version;
        public int errorCode;
        public String msgType;
        public String msgSeq;
    }

    /**
     * connectTime is parsed, but parserRouterStatus does not copy it into SubDevData.
     */
    private static class SubDevDetail {
        public String devID;
        public String devName;
        public String devType;
        public String mac;
        public String connectTime;
    }

    private static class TimePeriod {
        public String startTime;
        public String endTime;
    }

    private static class ToAddDevDetail {
        public String devID;
        public String devName;
        public String devType;
        public String mac;
    }

    private static class DownloadURLDetail {
        public String picUrl;
        public String smallPicUrl;
    }

    /**
     * Of the four fault fields, only faultReason and faultAllSteps reach RouterDetectData.
     */
    private static class RouterDetectDetail {
        public String faultProcess;
        public String faultType;
        public String faultReason;
        public String faultAllSteps;
    }

    /**
     * devStatus is a byte, so the router's status value has to fit in a Java byte when Gson reads
     * it.
     */
    private class GetRouterStatusRSP extends DefaultRSP {
        byte devStatus;
        String broadbandRate;
        int downbandwidth;
        int runStatus;
        int wifiStatus;
        List<SubDevDetail> subDevList = new ArrayList<>();
    }

    private class GetRouterSpaceRSP extends DefaultRSP {
        public int diskStatus;
        public int totalSpace;
        public int usedSpace;
        public int leftSpace;
    }

    private class RouterSN extends DefaultRSP {
        public String devSN;
    }

    private class RouterPassword extends DefaultRSP {
        public String password;
    }

    private class UploadURL extends DefaultRSP {
        public String url;
    }

    /**
     * imgCount is parsed, but parserDownloadURL takes the image count from the size of imgList
     * instead.
     */
    private class DownloadURL extends DefaultRSP {
        public int imgCount;
        public List<DownloadURLDetail> imgList = new ArrayList<>();
    }

    private class RouterDetect extends DefaultRSP {
        public List<RouterDetectDetail> faultList = new ArrayList<>();
    }

    private class RouterAbility extends DefaultRSP {
        public String devName;
        public String fac;
        public String type;
        public String softVersion;
        public int softUpdate;
        public String softUpdateDis;
    }

    private class VistorMang extends DefaultRSP {
        public int wifiSwitch;
        public int passwordSwitch;
        public String password;
        public int openTime;
        public int remainTime;
    }

    /**
     * netTime holds the time windows that parserTerminalStatus turns into TimePeriodData objects.
     */
    private class TerminalStatus extends DefaultRSP {
        public int accessControl;
        public int netLimit;
        public List<TimePeriod> netTime = new ArrayList<>();
    }

    private class WifiStrength extends DefaultRSP {
        public int wifiStrength;
    }

    private class WifiChannel extends DefaultRSP {
        public String channel;
    }

    /**
     * The JSON key must be subDevToAddList for the candidate devices to be read.
     */
    private class ToAddDev extends DefaultRSP {
        public List<ToAddDevDetail> subDevToAddList = new ArrayList<>();
    }
}
