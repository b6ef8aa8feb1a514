/*
 * Builds the JSON request strings that the app sends for user and device operations, reading every
 * payload value from the shared ProtocolData singleton (userData and routerData) rather than from
 * parameters. Each assemble method takes the caller's sequence number and, for most, a command
 * code whose msgType text is looked up in ELiveCommand.REMOTE_CMD_MAP. The four account requests
 * (registration check, SMS code, sign-up, reset password) are Gson-serialized DefaultReq
 * subclasses; all other requests are built field by field on an org.json JSONObject. Callers must
 * fill the relevant ProtocolData fields before calling, because each method reads them at the
 * moment of assembly. The putDataToJson helpers make a key present with "" when its string value
 * is null or empty.
 */
package com.chinamobile.iot.smarthome.protocol;

import android.text.TextUtils;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.SecurityUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将所有发送给路由器的消息都转换成Json消息
 * 
 *
 */
public class JsonAssembler {
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * 解析无account发送出去的json消息协议
     * 
     */

    public class DefaultReq {
        /**
         * Gson serializes these inherited fields together with each subclass's own fields, so
         * every Gson-built request carries version 16, msgSeq and msgType just like the
         * JSONObject-built ones; msgSeq is always replaced by the caller's value.
         */
        public int version = 16;
        public String msgSeq = "1";
        public String msgType = "MSG_IS_USER_REGISTERED_REQ";
    }

    /**
     * Each private request type below adds only its payload fields and sets msgType in its
     * constructor after super(), so the subclass value replaces the DefaultReq default before
     * serialization.
     */
    private class IsUserReg extends DefaultReq {
        public String userName;

        public IsUserReg() {
            super();
            msgType = "MSG_IS_USER_REGISTERED_REQ";
        }
    }

    private class SMSCode extends DefaultReq {
        public String phoneNo;

        public SMSCode() {
            super();
            msgType = "MSG_GET_SMS_REQ";
        }
    }

    private class Signup extends DefaultReq {
        public String userName;
        public String password;
        public String phoneNo;
        public String msgCode;

        public Signup() {
            super();
            msgType = "MSG_SIGN_UP_REQ";
        }
    }

    private class ResetPassword extends DefaultReq {
        public String userName;
        public String password;
        public String phoneNo;
        public String msgCode;

        public ResetPassword() {
            super();
            msgType = "MSG_RESET_PASSWORD_REQ";
        }
    }

    public JsonAssembler() {

    }

    /**
     * Gson skips null fields by default, so a null userName drops that key entirely. Example:
     * msgSeq 7 with userName "u1" gives version 16, msgSeq "7", msgType MSG_IS_USER_REGISTERED_REQ
     * and userName "u1".
     */
    public String assembleIsUserReg(int msgSeq) {
        IsUserReg isUserReg = new IsUserReg();
        isUserReg.msgSeq = Integer.toString(msgSeq);
        isUserReg.userName = ProtocolData.getInstance().userData.userName;
        return gson.toJson(isUserReg);
    }

    /**
     * The phone number is copied unchanged; if it is null the phoneNo key is omitted from the Gson
     * output.
     */
    public String assembleSMSCode(int msgSeq) {
        SMSCode smsCode = new SMSCode();
        smsCode.msgSeq = Integer.toString(msgSeq);
        smsCode.phoneNo = ProtocolData.getInstance().userData.phone;
        return gson.toJson(smsCode);
    }

    /**
     * Only the password is transformed: it goes through SecurityUtils.encript when non-empty.
     * userName, phoneNo and msgCode are copied unchanged and, being plain fields, vanish from the
     * JSON when null.
     */
    public String assembleSignup(int msgSeq) {
        Signup signup = new Signup();
        signup.msgSeq = Integer.toString(msgSeq);
        signup.userName = ProtocolData.getInstance().userData.userName;
        // TextUtils.isEmpty is true for both null and "", so encript is only ever called with a
        // non-empty string here and the password key is always present.
        if (TextUtils.isEmpty(ProtocolData.getInstance().userData.password)) {
            signup.password = "";
        } else {
            signup.password = SecurityUtils.encript(
                    ProtocolData.getInstance().userData.password
                    );
        }

        signup.phoneNo = ProtocolData.getInstance().userData.phone;
        signup.msgCode = ProtocolData.getInstance().userData.msgCode;
        return gson.toJson(signup);
    }

    /**
     * Unlike sign-up, userName is also normalized, so both userName and password keys are always
     * present (possibly ""), while phoneNo and msgCode still disappear when null.
     */
    public String assembleResetPassword(int msgSeq, int cmd) {
        ResetPassword resetPassword = new ResetPassword();
        resetPassword.msgSeq = Integer.toString(msgSeq);
        if (TextUtils.isEmpty(ProtocolData.getInstance().userData.userName)) {
            resetPassword.userName = "";
        } else {
            resetPassword.userName = ProtocolData.getInstance().userData.userName;
        }
        if (TextUtils.isEmpty(ProtocolData.getInstance().userData.password)) {
            resetPassword.password = "";
        } else {
            resetPassword.password = SecurityUtils.encript(
                    ProtocolData.getInstance().userData.password
                    );
        }
        resetPassword.phoneNo = ProtocolData.getInstance().userData.phone;
        resetPassword.msgCode = ProtocolData.getInstance().userData.msgCode;
        return gson.toJson(resetPassword);
    }

    /**
     * A non-empty userName takes precedence; the phone number is sent only when the user name is
     * null or empty.
     */
    public String assembleGetUserID(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userName = ProtocolData.getInstance().userData.userName;
        String phoneNo = ProtocolData.getInstance().userData.phone;
        try {
            if (!TextUtils.isEmpty(userName)) {
                jsonObj.put("userName", userName);
            } else if (phoneNo == null || phoneNo.equals("phoneNo")) {
                return null;
            } else {
                jsonObj.put("phoneNo", phoneNo);
            }
            // clientType is set to 1 here and appears in no other request built in this class.
            jsonObj.put("clientType", 1);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            // msgType is whatever REMOTE_CMD_MAP holds for cmd; the same lookup ends every
            // JSONObject builder below.
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * userID is added only when non-empty, so an empty or null ID yields a request carrying just
     * version, msgSeq and msgType.
     */
    public String assembleGetDevList(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        try {
            if (!TextUtils.isEmpty(userID)) {
                jsonObj.put("userID", userID);
            }
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
    
    /**
     * Builds exactly the same fields as assembleGetDevList; only the cmd the caller passes
     * distinguishes the two messages.
     */
    public String assembleGetLocalDevList(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        try {
            if (!TextUtils.isEmpty(userID)) {
                jsonObj.put("userID", userID);
            }
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Through putDataToJson both keys are always present, set to "" when the stored value is null
     * or empty, unlike the conditional puts in the list requests.
     */
    public String assembleGetDevStatus(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.devID;
        try {
            putDataToJson(jsonObj, "userID", userID);
            putDataToJson(jsonObj, "devID", devID);

            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Delegates to assembleDevQuery, so the payload is userID plus devID and only msgType differs,
     * through cmd.
     */
    public String assembleGetRouterStatus(int msgSeq, int cmd) {
        return assembleDevQuery(msgSeq, cmd);
    }

    /**
     * Both passwords are passed to encript before any emptiness check; the oldPassword and
     * newPassword keys are then added only if the encrypted result is non-empty.
     */
    public String assembleChangePwd(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String oldPassword = SecurityUtils.encript(
                ProtocolData.getInstance().userData.password
                );
        String newPassword = SecurityUtils.encript(
                ProtocolData.getInstance().userData.newPwd
                );
        try {
            if (!TextUtils.isEmpty(userID)) {
                jsonObj.put("userID", userID);
            }
            if (!TextUtils.isEmpty(oldPassword)) {
                jsonObj.put("oldPassword", oldPassword);
            }
            if (!TextUtils.isEmpty(newPassword)) {
                jsonObj.put("newPassword", newPassword);
            }
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Same shape as the device-list request: optional userID plus version, msgSeq and msgType.
     */
    public String assembleLogout(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        try {
            if (!TextUtils.isEmpty(userID)) {
                jsonObj.put("userID", userID);
            }
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Only devID identifies the router here; no userID is sent, and devID is omitted when empty.
     */
    public String assembleIsRouterUnbounded(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String devID = ProtocolData.getInstance().userData.devID;
        try {
            if (!TextUtils.isEmpty(devID)) {
                jsonObj.put("devID", devID);
            }
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * userID and devID always appear (possibly ""); devPassword is "" when the stored device
     * password is empty, otherwise its encriptWithOutMD5 form.
     */
    public String assembleBoundDev(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        try {
            String userID = ProtocolData.getInstance().userData.userID;
            String devID = ProtocolData.getInstance().userData.devID;
            String devPassword = "";
            if (TextUtils.isEmpty(ProtocolData.getInstance().userData.devPassword)) {
                devPassword = "";
            } else {
                // Newlines in the encoded text become spaces and leading and trailing whitespace
                // is trimmed. Example: "abc\ndef\n" becomes "abc def " and then "abc def".
                devPassword = SecurityUtils.encriptWithOutMD5(
                        ProtocolData.getInstance().userData.devPassword)
                        .replace("\n", " ").trim();
            }
            putDataToJson(jsonObj, "userID", userID);

            putDataToJson(jsonObj, "devID", devID);


            putDataToJson(jsonObj, "devPassword", devPassword);
            putDataToJson(jsonObj, "devPassword", devPassword);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * devID is taken from unboundDevId, not from userData.devID, so the device being unbound can
     * differ from the current one.
     */
    public String assembleUnboundDev(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.unboundDevId;
        try {

            putDataToJson(jsonObj, "userID", userID);
            putDataToJson(jsonObj, "devID", devID);

            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * contentName is sent alongside the user and device IDs; all three keys are always present
     * through putDataToJson.
     */
    public String assembleGetImgUploadUrl(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.devID;
        String contentName = ProtocolData.getInstance().userData.contentName;
        try {

            putDataToJson(jsonObj, "userID", userID);
            putDataToJson(jsonObj, "devID", devID);
            putDataToJson(jsonObj, "contentName", contentName);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public String assembleGetRouterSpace(int msgSeq, int cmd) {
        return assembleDevQuery(msgSeq, cmd);
    }

    /**
     * The request is keyed only by contentID, normalized to "" when empty.
     */
    public String assembleGetImgDownloadProgress(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String contentID = ProtocolData.getInstance().userData.contentID;
        try {

            putDataToJson(jsonObj, "contentID", contentID);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * currentVersion comes from AndRouterApplication.getVersionName() rather than ProtocolData, so
     * it reflects the running app.
     */
    public String assembleGetUpdateInfo(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        int type = ProtocolData.getInstance().userData.type;
        String version = AndRouterApplication.getVersionName();
        try {
            // The int is autoboxed to Integer, so the Object overload is chosen and type is
            // written as a JSON number.
            putDataToJson(jsonObj, "type", type);
            putDataToJson(jsonObj, "currentVersion", version);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public String assembleGetApplicationList(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        try {
            // appType is put directly, with no empty-to-"" normalization.
            jsonObj.put("appType", ProtocolData.getInstance().userData.appType);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * The device ID is read from routerData.downloadDevId, while appType comes from userData.
     */
    public String assembleGetDeviceApplicationUrl(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String devID = ProtocolData.getInstance().routerData.downloadDevId;
        try {
            putDataToJson(jsonObj, "devID", devID);
            jsonObj.put("appType", ProtocolData.getInstance().userData.appType);
            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Shared base for the router-status and router-space requests: userID and devID, each always
     * present, plus version, msgSeq and msgType.
     */
    public String assembleDevQuery(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.devID;
        try {
            putDataToJson(jsonObj, "userID", userID);

            putDataToJson(jsonObj, "devID", devID);

            jsonObj.put("version", 16);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * channelNum is always 0, while devType, operType and operPara are copied unchanged from
     * userData. Unlike most builders here, no version field is added.
     */
    public String assembleSetWifiControlOpen(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.devID;
        try {
            putDataToJson(jsonObj, "userID", userID);

            putDataToJson(jsonObj, "devID", devID);
            jsonObj.put("devType", ProtocolData.getInstance().userData.devType);
            jsonObj.put("channelNum", 0);
            jsonObj.put("operType", ProtocolData.getInstance().userData.operType);
            jsonObj.put("operPara", ProtocolData.getInstance().userData.operPara);

            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * The sub-device ID comes from userData.searched_applicationID, and only subDevID, msgSeq and
     * msgType are sent.
     */
    public String assembleGetApplicationStatus(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String subDevID = ProtocolData.getInstance().userData.searched_applicationID;
        try {
            putDataToJson(jsonObj, "subDevID", subDevID);

            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Combines string fields from userData, each normalized to "" when empty, with the router's
     * totalSpace and leftSpace from routerData and the numeric problemType, which are written as
     * numbers unchanged.
     */
    public String assembleUserProblem(int msgSeq, int cmd) {

        JSONObject jsonObj = new JSONObject();
        String userID = ProtocolData.getInstance().userData.userID;
        String devID = ProtocolData.getInstance().userData.devID;
        String devVersion = ProtocolData.getInstance().userData.devVersion;
        String appVersion = ProtocolData.getInstance().userData.version;
        String phoneOSVersion = ProtocolData.getInstance().userData.phoneOSVersion;
        String phoneVersion = ProtocolData.getInstance().userData.phoneVersion;
        int totalSpace = ProtocolData.getInstance().routerData.totalSpace;
        int leftSpace = ProtocolData.getInstance().routerData.leftSpace;
        int problemType = ProtocolData.getInstance().userData.problemType;
        String problemDescription = ProtocolData.getInstance().userData.problemDescription;
        try {

            putDataToJson(jsonObj, "userID", userID);
            putDataToJson(jsonObj, "devID", devID);
            putDataToJson(jsonObj, "devVersion", devVersion);
            putDataToJson(jsonObj, "appVersion", appVersion);
            putDataToJson(jsonObj, "phoneOSVersion", phoneOSVersion);
            putDataToJson(jsonObj, "phoneVersion", phoneVersion);
            jsonObj.put("totalSpace", totalSpace);
            jsonObj.put("leftSpace", leftSpace);
            jsonObj.put("problemType", problemType);
            putDataToJson(jsonObj, "problemDescription", problemDescription);

            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Sends only devID, msgSeq and msgType; devID is "" when no device ID is set.
     */
    public String assembleGetRouterVersion(int msgSeq, int cmd) {
        JSONObject jsonObj = new JSONObject();
        String devID = ProtocolData.getInstance().userData.devID;
        try {
            putDataToJson(jsonObj, "devID", devID);
            jsonObj.put("msgSeq", Integer.toString(msgSeq));
            jsonObj.put("msgType", ELiveCommand.REMOTE_CMD_MAP.get(cmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }


    /**
     * Used for non-String arguments such as the autoboxed int in assembleGetUpdateInfo; a String
     * passed as Object is still normalized, so null or "" becomes "".
     */
    public void putDataToJson(JSONObject jsonObj, String key, Object values) throws JSONException {
        if(values instanceof String) {
            if(!TextUtils.isEmpty((String)values)) {
                jsonObj.put(key, values);
            } else {
                jsonObj.put(key, "");
            }
        } else {
            jsonObj.put(key, values);
        }

    }

    /**
     * Java picks this overload at compile time for any argument declared as String, so the key is
     * always written: for example a null devID produces "devID":"".
     */
    public void putDataToJson(JSONObject jsonObj, String key, String values) throws JSONException{
        if(!TextUtils.isEmpty(values)) {
            jsonObj.put(key, values);
        } else {
            jsonObj.put(key, "");
        }

    }
}
