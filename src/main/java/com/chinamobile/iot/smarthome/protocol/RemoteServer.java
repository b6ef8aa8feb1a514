/*
 * Builds JSON command requests, posts them over HTTP on a pool of five worker threads, and turns
 * the replies into result codes for a caller-supplied Handler. sendHttpReq picks the endpoint and
 * body for each command number, adds a Digest Authorization header for commands sent to the auth
 * path, and submits an HttpTask. The task posts one Message back to this Handler, with the command
 * in arg1, the HTTP status or an error code in arg2, and the reply header and body in a Bundle.
 * handleMessage runs on this Handler's looper thread: it refreshes the shared digest state from
 * the reply header, converts the body through JsonParser, resends 401 replies while retries
 * remain, and forwards the command and result code to the result handler. The digest fields and
 * the sequence counter are shared by request building and reply handling.
 */
package com.chinamobile.iot.smarthome.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.digest.DigestAuthUtils;
import com.chinamobile.iot.smarthome.protocol.digest.DigestData;
import com.chinamobile.iot.smarthome.protocol.digest.StringUtil;
import com.chinamobile.iot.smarthome.secruity.encript.MD5;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RemoteServer extends Handler {
    /**
     * Sequence number passed to every body builder and also sent, zero-padded, as the digest nc
     * value. It starts at 1, so the first authenticated header carries nc "00000001".
     */
    private int mMsgSeq = 1;
    /**
     * Receives one final Message per request, with the command in arg1 and the result code in
     * arg2; when it is null, as with the no-argument constructor, results are dropped.
     */
    private Handler mResultHandler;
    /**
     * Worker threads post raw replies here, so parsing and digest updates run on this Handler's
     * looper thread rather than on pool threads.
     */
    private Handler mResponseHandler = this;
    private JsonAssembler mAssembler = new JsonAssembler();
    private JsonParser mParser = new JsonParser();
    /**
     * Single digest state reused by every request. It starts from fixed constructor values.
     * parserAuthenHeader replaces nonce, opaque and realm with values from server headers, and
     * getAuthenHeader rewrites uri, cnonce, username and password each time.
     */
    private DigestData digestData = new DigestData("carrier.example", "auth", "1",
            "1");
    /**
     * At most five requests run at once; further submissions wait in the pool's queue.
     */
    private ExecutorService mPoolService = Executors.newFixedThreadPool(5);

    public RemoteServer() {
    }

    public RemoteServer(Handler handler) {
        mResultHandler = handler;
    }

    /**
     * After shutdown, tasks already queued still run, but later submits are rejected; sendHttpReq
     * catches that and returns null.
     */
    public void destroy() {
        mPoolService.shutdown();
    }

    /**
     * Fills digestData for one request and returns the full Authorization value. The username is
     * the stored phone if present, else the user name, else empty. The password is the MD5 of the
     * stored password, or empty when none is stored. Each field is written as name="value",
     * separated by ", ".
     */
    private String getAuthenHeader(String uri) {
        // The caller passes the full request URL, so the digest uri field carries scheme and host
        // as well as the path.
        digestData.setUri(uri);
        digestData.setCnonce("smarthome_client");

        if (!TextUtils.isEmpty(ProtocolData.getInstance().userData.phone)) {
            digestData.setUsername(ProtocolData.getInstance().userData.phone);
        }
        else if (!TextUtils
                .isEmpty(ProtocolData.getInstance().userData.userName)) {
            digestData.setUsername(ProtocolData.getInstance().userData.userName);
        }
        else {
            digestData.setUsername("");
        }

        if (TextUtils.isEmpty(ProtocolData.getInstance().userData.password)) {
            digestData.setPassword("");
        }
        else {
            digestData.setPassword(MD5
                    .md5(ProtocolData.getInstance().userData.password));
        }

        // "POST" must match the method HttpTask sets on the connection, because the digest
        // response is computed over the request method.
        String responseStr = DigestAuthUtils.generateResponse(digestData,
                "POST");

        String head = "Digest ";
        head += "username=" + "\"" + digestData.getUsername() + "\"";
        head += ", realm=" + "\"" + digestData.getRealm() + "\"";
        head += ", nonce=" + "\"" + digestData.getNonce() + "\"";
        head += ", uri=" + "\"" + digestData.getUri() + "\"";
        head += ", algorithm=" + "\"" + digestData.getAlgorithm() + "\"";
        head += ", qop=" + "\"" + digestData.getQop() + "\"";
        // Uses the same counter as the request body, e.g. mMsgSeq 12 gives nc="00000012"; the
        // counter advances once per submitted request.
        head += ", nc=" + "\"" + String.format("%08d", mMsgSeq) + "\"";
        head += ", cnonce=" + "\"" + digestData.getCnonce() + "\"";
        head += ", response=" + "\"" + responseStr + "\"";
        head += ", opaque=" + "\"" + digestData.getOpaque() + "\"";

        return head;
    }

    /**
     * Reads a Digest header from a 200 or 401 reply into digestData and returns true only when it
     * starts with "Digest ". After dropping those seven characters it splits on commas. Each part
     * is split at its first '=' only, so a value containing '=' stays whole. Only nextnonce,
     * nonce, opaque and realm are stored, with quotes removed; other tags are ignored. Example:
     * Digest realm="r", nextnonce="n2" sets realm to r and nonce to n2. The next getAuthenHeader
     * then uses these values.
     */
    private boolean parserAuthenHeader(String headStr) {
        boolean ret = false;
        if (headStr.startsWith("Digest ")) {
            ret = true;
            String authenStr = headStr.substring(7);
            String[] subStr = authenStr.split(",");
            for (int i = 0; i < subStr.length; i++) {
                // Parts without '=' yield one element and are skipped; the tag match is
                // case-sensitive.
                String[] strList = subStr[i].trim().split("=", 2);
                if (strList.length == 2) {
                    String tag = strList[0];
                    String value = strList[1];

                    // nextnonce comes from Authorization-Info on 200 replies and nonce from
                    // WWW-Authenticate on 401 replies; both feed the single nonce field.
                    if (tag.equals("nextnonce")) {
                        value = StringUtil.trimQuot(value);
                        digestData.setNonce(value);
                    }
                    else if (tag.equals("nonce")) {
                        value = StringUtil.trimQuot(value);
                        digestData.setNonce(value);
                    }
                    else if (tag.equals("opaque")) {
                        value = StringUtil.trimQuot(value);
                        digestData.setOpaque(value);
                    }
                    else if (tag.equals("realm")) {
                        value = StringUtil.trimQuot(value);
                        digestData.setRealm(value);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Sends once, with no resend on a 401 reply.
     */
    public Future sendHttpReq(int cmd) {
        return sendHttpReq(cmd, 0);
    }

    /**
     * Returns the pool Future for the task, whose get() yields null because the task is a
     * Runnable, or null if building or submitting threw. The default URI is the auth endpoint.
     * Commands switched to the noauth endpoint send no Authorization header. A command not in the
     * switch is still submitted to the default URI with an empty body and no header.
     */
    public Future sendHttpReq(int cmd, int repeatTime) {
        try {
            String uri = "http://api.homerouter.example/httpopenapi/auth/nio/serviceManager";
            String head = "";
            String data = "";
            switch (cmd) {
                case ELiveCommand.CMD_ISUSERREG:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleIsUserReg(mMsgSeq);
                    break;

                case ELiveCommand.CMD_GETSMSCODE:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleSMSCode(mMsgSeq);
                    break;

                case ELiveCommand.CMD_GETRESETCODE:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    // Uses the same body builder as CMD_GETSMSCODE; the replies are told apart
                    // only by the command number echoed in arg1.
                    data = mAssembler.assembleSMSCode(mMsgSeq);
                    break;

                case ELiveCommand.CMD_USERREG:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleSignup(mMsgSeq);
                    break;

                case ELiveCommand.CMD_RESETPASSWORD:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleResetPassword(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_GETUSERID:
                    data = mAssembler.assembleGetUserID(mMsgSeq, cmd);
                    // The header is built after the URI is final, because the digest covers the
                    // URI.
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETDEVSTATUS:
                    uri = "http://api.homerouter.example/httpopenapi/auth/nio/serviceManager";
                    data = mAssembler.assembleGetDevStatus(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETROUTERSTATUS:
                    data = mAssembler.assembleGetRouterStatus(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_CHANGE_PASSWORD:
                    data = mAssembler.assembleChangePwd(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_USERLOGINOUT:
                    data = mAssembler.assembleLogout(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_ISROUTERBOUNDED:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleIsRouterUnbounded(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_BOUNDDEV:
                    data = mAssembler.assembleBoundDev(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_UNBOUNDDEV:
                    data = mAssembler.assembleUnboundDev(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
                    data = mAssembler.assembleGetImgUploadUrl(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETROUTERSPACE:
                    data = mAssembler.assembleGetRouterSpace(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETIMGDOWNLOADPROGRESS:
                    data = mAssembler.assembleGetImgDownloadProgress(mMsgSeq,
                            cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETUPDATEINFO:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleGetUpdateInfo(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_GETLOCALDEVLIST:
                    uri = "http://api.homerouter.example/httpopenapi/auth/nio/serviceManager";
                    data = mAssembler.assembleGetLocalDevList(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_APPLICATIONLIST:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleGetApplicationList(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_SETWIFICONTROLOPEN:
                    data = mAssembler.assembleSetWifiControlOpen(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_APPLICATIONSTATUS:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleGetApplicationStatus(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_USERPROBLEM:
                    data = mAssembler.assembleUserProblem(mMsgSeq, cmd);
                    head = getAuthenHeader(uri);
                    break;

                case ELiveCommand.CMD_GETROUTERVERSION:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleGetRouterVersion(mMsgSeq, cmd);
                    break;

                case ELiveCommand.CMD_DEVICEAPPLICATIONURL:
                    uri = "http://api.homerouter.example/httpopenapi/noauth/nio/serviceManager";
                    data = mAssembler.assembleGetDeviceApplicationUrl(mMsgSeq,
                            cmd);
                    break;
            }
            LogFactory.i("_HTTP_head", "handleMessage_HTTP head=" + head);
            LogFactory.i("_HTTP_body", "handleMessage_HTTP REQ=" + data);
            // The body is encoded with the platform default charset.
            HttpTask httpTask = new HttpTask(cmd, uri, data.getBytes());
            // Carried through the task and returned in the Bundle of a 401 reply, so handleMessage
            // knows how many resends remain.
            httpTask.addRepeatTime(repeatTime);
            // Noauth commands leave head empty, so no Authorization entry is added.
            if (!TextUtils.isEmpty(head)) {
                httpTask.addHttpHead("Authorization", head);
            }

            // The counter advances only after a successful submit, so a request that throws while
            // building or submitting does not use up a number.
            Future ret = mPoolService.submit(httpTask);
            mMsgSeq++;
            return ret;

        }
        catch (Exception e) {
            // No Message is posted on this path, so the result handler hears nothing about this
            // request; only the null return signals the failure.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Handles replies from HttpTask, where arg2 is an HTTP status or an error code. It forwards
     * exactly one result per request unless it resends.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();

        int http_cmd = msg.arg1;
        // 记录http请求应答错误码
        int httpCode = msg.arg2;
        try {
            if (httpCode == HttpURLConnection.HTTP_OK) {
                // On 200 this header is Authorization-Info; parsing it takes up any nextnonce for
                // the next authenticated request.
                String headStr = bundle.getString("HEAD");
                byte[] data = bundle.getByteArray("DATA");

                if (headStr != null) {
                    parserAuthenHeader(headStr);
                }

                String body = "";
                if (data != null) {
                    // Decoded with the platform default charset, matching how request bodies are
                    // encoded.
                    body = new String(data);
                    LogFactory.v("TAG", "handleMessage_HTTP RSP= " + body);
                }

                // Each parser's return value replaces the 200 in arg2 as the result code. With no
                // body, or a command not listed, arg2 stays 200 and that is what gets forwarded.
                switch (http_cmd) {

                    case ELiveCommand.CMD_ISUSERREG:
                        if (data != null) {
                            msg.arg2 = mParser.parserIsUserReg(body);
                        }
                        break;

                    case ELiveCommand.CMD_USERREG:
                    case ELiveCommand.CMD_GETSMSCODE:
                    case ELiveCommand.CMD_GETRESETCODE:
                    case ELiveCommand.CMD_RESETPASSWORD:
                        if (data != null) {
                            msg.arg2 = mParser.parserDefault(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETUSERID:
                        if (data != null) {
                            msg.arg2 = mParser.parserUserID(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETDEVSTATUS:
                        if (data != null) {
                            msg.arg2 = mParser.parserDevStatus(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETROUTERSTATUS:
                        if (data != null) {
                            msg.arg2 = mParser.parserRouterStatus(body);
                        }
                        break;

                    case ELiveCommand.CMD_CHANGE_PASSWORD:
                        if (data != null) {
                            msg.arg2 = mParser.parserChangePwd(body);
                        }
                        break;

                    case ELiveCommand.CMD_USERLOGINOUT:
                        if (data != null) {
                            msg.arg2 = mParser.parserUserLogout(body);
                        }
                        break;

                    case ELiveCommand.CMD_ISROUTERBOUNDED:
                        if (data != null) {
                            msg.arg2 = mParser.parserisRouterBounded(body);
                        }
                        break;

                    case ELiveCommand.CMD_BOUNDDEV:
                        if (data != null) {
                            msg.arg2 = mParser.parserBoundDevt(body);
                        }
                        break;

                    case ELiveCommand.CMD_UNBOUNDDEV:
                        if (data != null) {
                            msg.arg2 = mParser.parserUnboundDevt(body);
                        }
                        break;

                    case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetImgUploadUrl(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETROUTERSPACE:
                        LogFactory.i("_Response Test",
                                "handleMessage CMD_GETROUTERSPACE");
                        if (data != null) {
                            msg.arg2 = mParser.parserGetRouterSpace(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETIMGDOWNLOADPROGRESS:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetImgDownloadProgress(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETUPDATEINFO:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetUpdateInfo(body);
                        }
                        break;

                    case ELiveCommand.CMD_APPLICATIONLIST:
                        if (data != null) {
                            // Unlike the other cases, this parser is called as a static method of
                            // JsonParser.
                            msg.arg2 = JsonParser.parserGetApplicationList(body);
                        }
                        break;

                    case ELiveCommand.CMD_DEVICEAPPLICATIONURL:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetDeviceApplicationUrl(body);
                        }
                        break;

                    case ELiveCommand.CMD_SETWIFICONTROLOPEN:
                        if (data != null) {
                            msg.arg2 = mParser.parserDefault(body);
                        }
                        break;

                    case ELiveCommand.CMD_APPLICATIONSTATUS:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetApplicationSatus(body);
                        }
                        break;

                    case ELiveCommand.CMD_USERPROBLEM:
                        if (data != null) {
                            msg.arg2 = mParser.parserDefault(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETROUTERVERSION:
                        if (data != null) {
                            msg.arg2 = mParser.parserGetRouterVersion(body);
                        }
                        break;

                    case ELiveCommand.CMD_GETLOCALDEVLIST:
                        if (data != null) {
                            msg.arg2 = mParser.parserLocalDevList(body);
                        }
                        break;
                    default:
                        break;

                }
            }
            else {
                // A 401 carries a fresh WWW-Authenticate challenge, and it is parsed before the
                // resend below so that the retried header uses the new nonce, realm and opaque.
                if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String headStr = bundle.getString("HEAD");
                    if (headStr != null) {
                        parserAuthenHeader(headStr);
                    }
                }

                // 还有剩余重试次数时重新发送请求
                int repeatTime = bundle.getInt("REPEATTIME");
                // Only 401 replies put REPEATTIME in the Bundle. Other statuses, timeouts, network
                // errors and the no-network case read 0 here, so their code is forwarded
                // unchanged. Example: sendHttpReq(cmd, 1) gets a 401, resends with 0, and a second
                // 401 is forwarded with arg2 401.
                if (repeatTime > 0) {
                    repeatTime--;
                    // The resend builds a new body and header with the next sequence number rather
                    // than reusing the old request.
                    sendHttpReq(http_cmd, repeatTime);
                    // The base Handler implementation does nothing; it is called on every exit
                    // path, and this return keeps the intermediate 401 from reaching the result
                    // handler.
                    super.handleMessage(msg);
                    return;
                }
            }
        }
        catch (Exception ex) {
            // Any failure while parsing is reported as E_UNKNOWEN for the original command,
            // replacing whatever arg2 held.
            ex.printStackTrace();
            if (mResultHandler != null) {
                Message resultMsg = Message.obtain();
                resultMsg.arg1 = msg.arg1;
                resultMsg.arg2 = ELiveErrorCode.E_UNKNOWEN;
                mResultHandler.sendMessage(resultMsg);
            }
            super.handleMessage(msg);
            return;
        }

        // A new Message is sent because the looper recycles msg once this method returns, so it
        // cannot be passed on.
        if (mResultHandler != null) {
            Message resultMsg = Message.obtain();
            resultMsg.arg1 = msg.arg1;
            resultMsg.arg2 = msg.arg2;
            mResultHandler.sendMessage(resultMsg);
        }

        super.handleMessage(msg);
    }

    /**
     * Performs one POST per instance on a pool thread and sends exactly one Message to
     * mResponseHandler: either from the no-network branch or from the finally block. The
     * connection and stream fields belong to this task alone.
     */
    private class HttpTask implements Runnable {

        private int mCmd;
        private int mRepeatTime = 0;
        private String mUrl;
        private byte[] mData;
        private HttpURLConnection mHttpConn = null;
        private OutputStream os = null;
        private InputStream is = null;
        private ByteArrayOutputStream bos = null;
        private HashMap<String, String> mHeadMap;

        public HttpTask(int cmd, String url, byte[] data) {
            mCmd = cmd;
            mUrl = url;
            mData = data;
            mHeadMap = new HashMap<String, String>();
        }

        /**
         * Only the Authorization entry of mHeadMap is applied to the connection; other keys stored
         * through addHttpHead are not sent.
         */
        private void setHttpHead(HttpURLConnection httpConn) {
            String authStr = mHeadMap.get("Authorization");
            httpConn.addRequestProperty("Authorization", authStr);
        }

        public void addHttpHead(String key, String value) {
            mHeadMap.put(key, value);
        }

        public void addRepeatTime(int repeatTime) {
            mRepeatTime = repeatTime;
        }

        @Override
        public void run() {
            byte[] postResult = null;
            Message resultMsg = Message.obtain();
            Bundle bundle = new Bundle();
            resultMsg.arg1 = mCmd;
            // Checks connectivity before opening a connection. With no network it shows a toast
            // and posts E_CMD_NO_NETWORK with no Bundle, so handleMessage neither parses nor
            // retries.
            int netType = NetWorkUtil.checkNetType(AndRouterApplication.appInstance);
            if(netType == NetWorkUtil.TYPE_NONE)
            {
                String tip = AndRouterApplication.appInstance.getResources().getString(R.string.mobile_network_disable);
                AndRouterApplication.appInstance.showToast(tip);
                resultMsg.arg1 = mCmd;
                resultMsg.arg2 = ELiveErrorCode.E_CMD_NO_NETWORK;
                mResponseHandler.sendMessage(resultMsg);
                return;
            }
            try {
                URL url = new URL(mUrl);
                mHttpConn = (HttpURLConnection) url.openConnection();
                mHttpConn.setDoInput(true);
                mHttpConn.setDoOutput(true);
                // Exceeding the 20 s connect or 30 s read limit raises SocketTimeoutException,
                // which is reported as E_TIMEOUT.
                mHttpConn.setConnectTimeout(20000);
                mHttpConn.setRequestMethod("POST");
                mHttpConn.setReadTimeout(30000);

                // Request properties must be set before connect, because a connected
                // HttpURLConnection no longer accepts them.
                setHttpHead(mHttpConn);

                mHttpConn.connect();
                os = mHttpConn.getOutputStream();

                if (os != null) {
                    os.write(mData);
                    os.flush();
                }

                // Reading the status code completes the exchange. A 200 body comes from the input
                // stream and any other status from the error stream, which can be null when the
                // server sends no body.
                int code = mHttpConn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    is = mHttpConn.getInputStream();
                }
                else {
                    is = mHttpConn.getErrorStream();
                }

                if (is != null) {
                    bos = new ByteArrayOutputStream();
                    // Copies the body in chunks of up to 256 bytes until read returns -1; a
                    // 600-byte body takes three reads of 256, 256 and 88.
                    byte[] bytes = new byte[256];

                    int bytesRead = -1;
                    while ((bytesRead = is.read(bytes)) != -1) {
                        bos.write(bytes, 0, bytesRead);
                    }

                    postResult = bos.toByteArray();
                }

                // The raw HTTP status becomes the result code. Statuses other than 200 and 401 get
                // no Bundle, so their body is dropped and no resend happens.
                resultMsg.arg2 = code;
                LogFactory.i("_ResponseCode", Integer.toString(code));

                if (code == HttpURLConnection.HTTP_OK) {
                    // Authorization-Info may carry nextnonce, which handleMessage stores for the
                    // next authenticated request.
                    String authStr = mHttpConn
                            .getHeaderField("Authorization-Info");

                    if (authStr != null) {
                        bundle.putString("HEAD", authStr);
                        LogFactory.i("_Response head", authStr);
                    }

                    if (postResult != null) {
                        bundle.putByteArray("DATA", postResult);
                        LogFactory.i(" _Response data", new String(postResult));
                    }
                    resultMsg.setData(bundle);
                }
                else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The challenge header whose nonce, realm and opaque the retried request must
                    // answer.
                    String authStr = mHttpConn.getHeaderField("WWW-Authenticate");

                    if (authStr != null) {
                        bundle.putString("HEAD", authStr);
                        LogFactory.v("Response head", authStr);
                    }

                    if (postResult != null) {
                        bundle.putByteArray("DATA", postResult);
                        LogFactory.v("Response data",new String(postResult));
                    }

                    // The remaining retry count is returned only with 401 replies.
                    bundle.putInt("REPEATTIME", mRepeatTime);
                    resultMsg.setData(bundle);
                }
            }
            catch (SocketTimeoutException e) {
            resultMsg.arg1 = mCmd;
            resultMsg.arg2 = ELiveErrorCode.E_TIMEOUT;
            e.printStackTrace();
            }
            catch (UnknownHostException e) {
                resultMsg.arg1 = mCmd;
                resultMsg.arg2 = ELiveErrorCode.E_CMD_NETWORK_CONNECT_ERROR;
                e.printStackTrace();
            }
            catch (SocketException e) {
                resultMsg.arg1 = mCmd;
                resultMsg.arg2 = ELiveErrorCode.E_CMD_NETWORK_CONNECT_ERROR;
                e.printStackTrace();
            }
            catch (IOException e) {
                resultMsg.arg1 = mCmd;
                // IO错误
                resultMsg.arg2 = ELiveErrorCode.E_UNKNOWEN;
                e.printStackTrace();
            }
            catch (Exception e) {
                resultMsg.arg1 = mCmd;
                resultMsg.arg2 = ELiveErrorCode.E_UNKNOWEN;
                e.printStackTrace();
            }
            finally {
                // Posted before the streams are closed, on every path past the network check,
                // including exceptions, so each task produces one reply.
                mResponseHandler.sendMessage(resultMsg);
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (mHttpConn != null) {
                        mHttpConn.disconnect();
                    }
                    // The fields are cleared so the finished task object holds no connection or
                    // streams.
                    bos = null;
                    os = null;
                    is = null;
                    mHttpConn = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
