package com.chinamobile.iot.smarthome.protocol;

import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.ExitApplication;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class ProtocolEngine {
    private static final String TAG = "ProtocolEngine";

    private static ProtocolEngine instance = new ProtocolEngine();

    private CopyOnWriteArrayList<IProtocolInterface> obsVector;
    private RemoteServer mRemoteServer;
    private LocalServer mLocalServer;
    private ResultHandler mHandler;
    private Future mCurFuture;

    private ProtocolEngine() {
        super();

        obsVector = new CopyOnWriteArrayList<>();
        mHandler = new ResultHandler();
        mRemoteServer = new RemoteServer(mHandler);
        mLocalServer = new LocalServer(mHandler);

        System.setProperty("http.keepAlive", "false");
    }

    public void destroy() {
        mRemoteServer.destroy();
    }

    public static ProtocolEngine getInstance() {
        return instance;
    }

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
        obsVector.remove(obs);
    }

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

    public void cancelRequest() {
        if (mCurFuture != null) {
            mCurFuture.cancel(true);
            mCurFuture = null;
        }
    }

    public boolean sendHttpRequest(int cmd) {
        try {
            switch (cmd) {
                case 1:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case 2:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case 3:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case 4:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case 5:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd);
                    break;
                case 6:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 8:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 9:
                    if (ProtocolData.getInstance().routerData.linkStatus == 1) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case 10:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 11:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 12:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 13:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 14:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 15:
                    if (ProtocolData.getInstance().routerData.linkStatus == 1) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case 17:
                    if (ProtocolData.getInstance().routerData.linkStatus == 1) {
                        mCurFuture = mLocalServer.sendHttpReq(cmd);
                    } else {
                        mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    }
                    break;
                case 18:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 19:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 21:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 22:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 257:
                    mCurFuture = mLocalServer.sendHttpReq(cmd, 1);
                    break;
                case 258:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 259:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 260:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 261:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 262:
                    mCurFuture = mLocalServer.sendHttpReq(cmd, 0, 5000);
                    break;
                case 263:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 264:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 265:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 266:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 267:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 268:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 269:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 270:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 271:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 272:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 273:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 274:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 275:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 276:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 277:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 278:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 279:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                case 280:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 281:
                    mCurFuture = mLocalServer.sendHttpReq(cmd);
                    break;
                case 513:
                    mCurFuture = mRemoteServer.sendHttpReq(cmd, 1);
                    break;
                default:
                    mCurFuture = null;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mCurFuture = null;
        }

        if (mCurFuture == null) {
            notifyObserver(cmd, ELiveErrorCode.E_CMD_NOTSEND);
            return false;
        }
        return true;
    }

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
