/*
 * Routes protocol commands to either RemoteServer or LocalServer and passes their results on to
 * registered observers. A single eagerly created instance owns both servers, which share one
 * ResultHandler. Every result they post arrives there as a command and a code and goes through
 * notifyObserver. sendHttpRequest keeps the Future of the latest request so that cancelRequest can
 * stop it, and it reports E_CMD_NOTSEND at once when nothing was submitted.
 */
package com.chinamobile.iot.smarthome.protocol;

import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.ExitApplication;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class ProtocolEngine {
    private static final String TAG = "ProtocolEngine";

    /**
     * Built during class initialization, so the ResultHandler inside binds to the Looper of
     * whichever thread first uses this class; that thread needs a Looper, as the main thread has.
     */
    private static ProtocolEngine instance = new ProtocolEngine();

    /**
     * Copy-on-write list: notifyObserver iterates a snapshot, so an observer that adds or removes
     * itself inside a callback does not change the round in progress.
     */
    private CopyOnWriteArrayList<IProtocolInterface> obsVector;
    private RemoteServer mRemoteServer;
    private LocalServer mLocalServer;
    private ResultHandler mHandler;
    /**
     * Holds only the most recent request; each sendHttpRequest overwrites it.
     */
    private Future mCurFuture;

    private ProtocolEngine() {
        super();

        obsVector = new CopyOnWriteArrayList<>();
        mHandler = new ResultHandler();
        mRemoteServer = new RemoteServer(mHandler);
        mLocalServer = new LocalServer(mHandler);

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process, matching the
        // Connection: close header that LocalServer sends.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Delegates only to RemoteServer.destroy.
     */
    public void destroy() {
        mRemoteServer.destroy();
    }

    public static ProtocolEngine getInstance() {
        return instance;
    }

    /**
     * Duplicates are found with equals, so an observer registered twice is still notified once per
     * result; null entries are skipped when notifying.
     */
    public void addObserver(IProtocolInterface obs) {
        for (IProtocolInterface observer : obsVector) {
            // 存在，则忽略
            if (observer.equals(obs)) {
                return;
            }
        }
        obsVector.add(obs);
    }

    public void delObserver(IProtocolInterface obs) {
        // Drops one matching entry by equals; an observer that is not registered is ignored.
        obsVector.remove(obs);
    }

    /**
     * Runs on the ResultHandler thread for server results, and on the caller's thread for
     * E_CMD_NOTSEND. An HTTP_AUTH code first starts the login flow, and observers are still told
     * afterwards.
     */
    protected void notifyObserver(int cmd, int errcode) {
        if (errcode == ELiveErrorCode.HTTP_AUTH) {
            // 401回到登陆界面
            ExitApplication.getInstance().goLogin();
        }

        for (IProtocolInterface observer : obsVector) {
            if (observer != null) {
                observer.onProtocolNotifycation(cmd, errcode);
            }
        }
    }

    /**
     * Cancels with interruption and forgets the latest Future. A task still queued never runs and
     * so never posts a result. Resends started later inside LocalServer are separate futures that
     * are not held here.
     */
    public void cancelRequest() {
        if (mCurFuture != null) {
            mCurFuture.cancel(true);
            mCurFuture = null;
        }
    }

    /**
     * Returns true when a request was submitted. Router-side commands go to LocalServer and the
     * rest go to RemoteServer, mostly with 1 as the second argument. Router status, image upload
     * URL and router space choose a server by the current link status.
     */
    public boolean sendHttpRequest(int cmd) {
        try {
            switch (cmd) {
                case ELiveCommand.CMD_ISUSERREG:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETSMSCODE:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETRESETCODE:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_USERREG:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_RESETPASSWORD:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETUSERID:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GETDEVSTATUS:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GETROUTERSTATUS:
                    // On LOCAL_LINE the request goes to the router's local endpoint with no
                    // resend; otherwise RemoteServer is used with 1 as its second argument.
                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case ELiveCommand.CMD_CHANGE_PASSWORD:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_USERLOGINOUT:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_ISROUTERBOUNDED:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_BOUNDDEV:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_UNBOUNDDEV:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case ELiveCommand.CMD_GETROUTERSPACE:
                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case ELiveCommand.CMD_GETIMGDOWNLOADPROGRESS:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GETUPDATEINFO:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_APPLICATIONLIST:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_DEVICEAPPLICATIONURL:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_ISLOCALSERVICE:
                    // The local-service probe is the only LocalServer call here that allows a
                    // resend: a failed attempt is repeated once before the failure is reported.
                    mCurFuture = mLocalServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GETROUTERPASSWORD:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETIMGLIST:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_ROUTERUPDATE:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETNETWORK:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_ROUTERDETECT:
                    // Router detection gets a 5000 ms timeout, which means 5000 ms to connect and
                    // 10000 ms to read, and no resend.
                    mCurFuture = mLocalServer.sendHttpReq(cmd, 0, 5000);
                    break;
                case ELiveCommand.CMD_ROUTEROPENWPS:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_ROUTERCLOSEWPS:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETTOADD:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETROUTERADDDEV:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETROUTERDELDEV:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETROUTERABILITY:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETVISITORMANAGEMENT:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETVISITORMANAGEMENT:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETTERMINALSTATUS:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETTERMINALACCESS:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETWIFICONTROLCLOSE:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETWIFICONTROLSTRENGTH:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETWIFICONTROLSTRENGTH:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SETWIFICONTROLOPEN:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_APPLICATIONSTATUS:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_USERPROBLEM:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GETROUTERVERSION:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case ELiveCommand.CMD_GET_ROUTER_CHANNEL:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_SET_ROUTER_CHANNEL:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case ELiveCommand.CMD_GETLOCALDEVLIST:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                // Unknown commands leave no future, which is reported below as not sent.
                default:
                    mCurFuture = null;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mCurFuture = null;
        }

        // A null future also covers a server that declined or failed to submit. Observers hear
        // E_CMD_NOTSEND synchronously, before this method returns false.
        if (mCurFuture == null) {
            notifyObserver(cmd, ELiveErrorCode.E_CMD_NOTSEND);
            return false;
        }
        return true;
    }

    /**
     * Receives result messages from both servers and hands arg1 as the command and arg2 as the
     * result code to notifyObserver.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int cmd = msg.arg1;
            int resultCode = msg.arg2;

            notifyObserver(cmd, resultCode);
            super.handleMessage(msg);
        }
    }
}
