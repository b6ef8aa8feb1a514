/*
 * Sends command requests to the gateway's local HTTP endpoint and turns the replies into result
 * codes for a listener handler. sendHttpReq asks LocalAssembler for the request body that matches
 * the command, wraps it in an HttpTask and runs it on a five-thread pool. Each task posts exactly
 * one Message back to this Handler, carrying the command, the HTTP status or an error code, and
 * the response bytes. handleMessage then either resends a failed request while its repeat count
 * lasts, or runs the matching LocalParser method and forwards the command and final code to the
 * handler given to the constructor.
 */
package com.chinamobile.iot.smarthome.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Because the server is itself a Handler, task results come back on the thread whose Looper it was
 * created with, so parsing and resends run there and not on pool threads.
 */
public class LocalServer extends Handler {
	private ExecutorService mPoolService;
	private LocalAssembler mAssembler;
	private LocalParser mParser;
	private Handler mResultHandler;
	private Handler mResponseHandler;
	/**
	 * Written into each assembled request. It starts at 1 and advances only after a task is really
	 * submitted, so unknown commands and failed assembly don't use up a number.
	 */
	private int mMsgSeq = 1;

	public LocalServer() {
		// Pool threads post their results to this handler itself. With this constructor
		// mResultHandler stays null, so handleMessage still parses and resends but reports to
		// nobody.
		mResponseHandler = this;
		mAssembler = new LocalAssembler();
		mParser = new LocalParser();
		// At most five requests run at once; further submissions wait in the pool's queue.
		mPoolService = Executors.newFixedThreadPool(5);
	}

	public LocalServer(Handler handler) {
		this();
		mResultHandler = handler;
	}

	/**
	 * Stops accepting new tasks but lets queued ones finish. A later submit then throws, which
	 * sendHttpReq catches before returning null.
	 */
	public void destroy() {
		mPoolService.shutdown();
	}

	public Future sendHttpReq(int cmd) {
		return sendHttpReq(cmd, 0, 0);
	}
	
	public Future sendHttpReq(int cmd, int repeatTime) {
		return sendHttpReq(cmd, repeatTime, 0);
	}

	/**
	 * Returns the pool Future, or null when the command has no local body or when building or
	 * submitting it throws. repeatTime is how many resends handleMessage may still issue after a
	 * failure. timeout is in milliseconds, and only a positive value reaches the task, so 0 keeps
	 * the task's defaults.
	 */
	public Future sendHttpReq(int cmd, int repeatTime, int timeout) {
		Future ret = null;
		// The gateway address is read on every call, so a changed ipGatway applies to the next
		// request, resends included.
		String urlStr = "http://" + AndRouterApplication.ipGatway + ":80/herouter/AppRequest";
		try {
			boolean sendFlag = false;
			String strHeader = "";
			String strContent = "";
			
			switch(cmd) {
			case ELiveCommand.CMD_GETROUTERSTATUS:
				strContent = mAssembler.assembleRouterStatus(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_ISLOCALSERVICE:
				strContent = mAssembler.assembleGetSN(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_ROUTERDETECT:
				strContent = mAssembler.assembleRouterDetect(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_ROUTEROPENWPS:
				strContent = mAssembler.assembleOpenWPS(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_ROUTERCLOSEWPS:
				strContent = mAssembler.assembleCloseWPS(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETROUTERABILITY:
				strContent = mAssembler.assembleRouterAbility(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETWIFICONTROLCLOSE:
				strContent = mAssembler.assembleGetWifiClose(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETIMGLIST:
				strContent = mAssembler.assembleImgList(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
				strContent = mAssembler.assembleImgUploadURL(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETROUTERSPACE:
				strContent = mAssembler.assembleRouterSpace(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETROUTERPASSWORD:
				strContent = mAssembler.assembleRouterPassword(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_ROUTERUPDATE:
				strContent = mAssembler.assembleRouterUpdate(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETNETWORK:
				strContent = mAssembler.assembleSetNetwork(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETTOADD:
				strContent = mAssembler.assembleGetToAdd(mMsgSeq, cmd);
				sendFlag = true;
				break; 
			case ELiveCommand.CMD_SETROUTERADDDEV:
				strContent = mAssembler.assembleAddDev(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETROUTERDELDEV:
				strContent = mAssembler.assembleDelDev(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETTERMINALSTATUS:
				strContent = mAssembler.assembleGetTermStatus(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETTERMINALACCESS:
				strContent = mAssembler.assembleSetTermAccess(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETWIFICONTROLSTRENGTH:
				strContent = mAssembler.assembleGetWifiStrength(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETWIFICONTROLSTRENGTH:
				strContent = mAssembler.assembleSetWifiStrength(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GETVISITORMANAGEMENT:
				strContent = mAssembler.assembleGetVistorMang(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SETVISITORMANAGEMENT:
				strContent = mAssembler.assembleSetVistorMang(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_GET_ROUTER_CHANNEL:
				strContent = mAssembler.assembleGetRouterChannel(mMsgSeq, cmd);
				sendFlag = true;
				break;
			case ELiveCommand.CMD_SET_ROUTER_CHANNEL:
				strContent = mAssembler.assembleSetRouterChannel(mMsgSeq, cmd);
				sendFlag = true;
				break;
			// Commands without a local request leave sendFlag false, so nothing is sent and null
			// is returned.
			default:
				break;
			}

			LogFactory.i("_SEND_head", strHeader);
			LogFactory.i("_SEND_body", "handleMessage_HTTP REQ=" + strContent);

			if( sendFlag ) {
				HttpTask task = new HttpTask(cmd, urlStr, strContent.getBytes());
				task.setRepeatTime(repeatTime);
				if( timeout > 0 ) {
					task.setTimeout(timeout);
				} 
				ret = mPoolService.submit(task);
				
				mMsgSeq++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Performs one POST of a prepared body. The connection and stream fields live for a single run
	 * and are nulled in finally.
	 */
	private class HttpTask implements Runnable {
		private int mCmd;
		private String mUrl;
		private byte[] mData;
		private int repeatTime = 0;
		private HttpURLConnection httpConn = null;
		private OutputStream os = null;
		private InputStream is = null;
		private ByteArrayOutputStream bos = null;
		private int timeout = 0;
		
		public HttpTask(int cmd, String url, byte[]data) {
			mCmd = cmd;
			mUrl = url;
			mData = data;
		}
		
		public void setRepeatTime( int t) {
			repeatTime = t;
		}

		public void setTimeout( int time ) {
			timeout = time;
		}
		
		@Override
		public void run() {
			// The repeat count and requested timeout go into the bundle before any network work,
			// so that failure messages, which skip the success block, still carry what
			// handleMessage needs to resend.
			Message msg = Message.obtain();
			Bundle tmpBundle = new Bundle();
			tmpBundle.putInt("REPEATTIME", repeatTime);
			tmpBundle.putInt("CONNECTTIMEOUT", timeout);
			msg.setData(tmpBundle);
			try {
				URL url = new URL(mUrl);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");

				// 关闭长连接
				httpConn.setRequestProperty("Connection", "close");
				
				// Example: timeout 5000 gives 5000 ms to connect and 10000 ms to read, and 15000
				// gives 15000 for both. Anything under 1000, 0 included, falls back to 5000 and
				// 10000.
				if( timeout >= 1000 ) {
					httpConn.setConnectTimeout(timeout);
					httpConn.setReadTimeout(Math.max(timeout, 10000));
				} else {
					httpConn.setConnectTimeout(5000);
					httpConn.setReadTimeout(10000);
				}
				
				httpConn.connect();

				os = httpConn.getOutputStream();
				if( os != null ) {
					os.write(mData);
					os.flush();
				}
				int rspCode = httpConn.getResponseCode();
				// The error stream may be null; the read loop then copies nothing and data is
				// empty.
				if (rspCode == HttpURLConnection.HTTP_OK) {
					is = httpConn.getInputStream();
				} else {
					is = httpConn.getErrorStream();
				}

				bos = new ByteArrayOutputStream(1024);
				int leng = 0;
				byte[] buffer = new byte[1024];
				while (is != null && (leng = is.read(buffer)) != -1) {
					bos.write(buffer, 0, leng);
				}

				byte[] data = bos.toByteArray();
				msg.arg1 = mCmd;
				// Here arg2 is the raw HTTP status, while the catch blocks put an ELiveErrorCode
				// there; handleMessage treats only 200 as success.
				msg.arg2 = rspCode;
				tmpBundle.putByteArray("DATA", data);
				tmpBundle.putInt("REPEATTIME", repeatTime);
				// The effective connect timeout goes back for resends. For a requested 0 this is
				// 5000, which maps to the same 5000/10000 pair on the next attempt.
				tmpBundle.putInt("CONNECTTIMEOUT", httpConn.getConnectTimeout());
				tmpBundle.putInt("READTIMEOUT", httpConn.getReadTimeout());
				msg.setData(tmpBundle);

				LogFactory.i("_ResponseCode", Integer.toString(rspCode));
				LogFactory.i("_Response data", new String(data));
			} catch (SocketTimeoutException e) {
				msg.arg1 = mCmd;
				msg.arg2 = ELiveErrorCode.E_TIMEOUT;
				e.printStackTrace();
			} catch (SocketException e) {
				msg.arg1 = mCmd;
				msg.arg2 = ELiveErrorCode.E_CMD_NETWORK_CONNECT_ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				msg.arg1 = mCmd;
				msg.arg2 = ELiveErrorCode.E_UNKNOWEN;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				msg.arg1 = mCmd;
				msg.arg2 = ELiveErrorCode.E_TIMEOUT;
			} finally {
				// Sent before the streams close, whatever the outcome, so each task yields one
				// result message; a failure while closing is only logged.
				mResponseHandler.sendMessage(msg);
				try {
					if (bos != null)
						bos.close();
					if (os != null)
						os.close();
					if (is != null)
						is.close();
					if (httpConn != null)
						httpConn.disconnect();

					bos = null;
					os = null;
					is = null;
					httpConn = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A 200 reply goes to the command's parser, whose return value replaces arg2; if data is null
	 * or the command has no case, arg2 stays 200. Any other code is resent while the bundle's
	 * repeat count is above zero. Only the parsed result or the last failure is forwarded, as a
	 * new Message with the same arg1 and arg2.
	 */
	@Override
	public void handleMessage(Message msg) {
		Bundle tmpBundle = msg.getData();
		int cmd = msg.arg1;
		int resultCode = msg.arg2;
		byte data[];
		try {
			if (resultCode == HttpURLConnection.HTTP_OK) {
					data = tmpBundle.getByteArray("DATA");
				switch (cmd) {
				case ELiveCommand.CMD_GETROUTERSTATUS:
					if (data != null){
						msg.arg2 = mParser.parserRouterStatus(new String(data));
					}
					break;
				case ELiveCommand.CMD_ISLOCALSERVICE:
					if( data != null ) {
						msg.arg2 = mParser.parserGetSN(new String(data));
					} else {
						// Without a body the connected serial number is cleared, so an earlier
						// value is not kept.
						NetContent.connectRouterSn = "";
					}

					// Only the first reply while isFirst is set copies the serial into
					// controlRouterSn; later replies update connectRouterSn alone.
					if( NetContent.isFirst ) {
						NetContent.controlRouterSn = NetContent.connectRouterSn;
						NetContent.isFirst = false;
					}
					break;
				case ELiveCommand.CMD_GETROUTERABILITY:
					if (data != null) {
						msg.arg2 = mParser.parserRouterAbility(new String(data));
					}
					break; 
				case ELiveCommand.CMD_GETIMGLIST:
					if (data != null) {
						msg.arg2 = mParser.parserDownloadURL(new String(data));
					}
					break;
				case ELiveCommand.CMD_MSGGETIMGUPLOADURL:
					if (data != null) {
						msg.arg2 = mParser.parserUploadURL(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETROUTERPASSWORD:
					if (data != null) {
						msg.arg2 = mParser.parserRouterPassword(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETROUTERSPACE:
					if (data != null) {
						msg.arg2 = mParser.parserGetRouterSpace(new String(data));
					}
					break;
				case ELiveCommand.CMD_ROUTERUPDATE:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETNETWORK:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETTOADD:
					if (data != null) {
						msg.arg2 = mParser.parserToAddDev(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETROUTERADDDEV:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETROUTERDELDEV:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_ROUTERDETECT:
					if (data != null) {
						msg.arg2 = mParser.parserRouterDetect(new String(data));
					}
					break; 
				case ELiveCommand.CMD_ROUTEROPENWPS:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_ROUTERCLOSEWPS:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETWIFICONTROLCLOSE:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETTERMINALSTATUS:
					if (data != null) {
						msg.arg2 = mParser.parserTerminalStatus(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETTERMINALACCESS:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETWIFICONTROLSTRENGTH:
					if (data != null) {
						msg.arg2 = mParser.parserWifiStrength(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETWIFICONTROLSTRENGTH:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_GETVISITORMANAGEMENT:
					if (data != null) {
						msg.arg2 = mParser.parserVistorMang(new String(data));
					}
					break;
				case ELiveCommand.CMD_SETVISITORMANAGEMENT:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				case ELiveCommand.CMD_GET_ROUTER_CHANNEL:
					if (data != null) {
						msg.arg2 = mParser.parserWifiChannel(new String(data));
					}
					break;
				case ELiveCommand.CMD_SET_ROUTER_CHANNEL:
					if (data != null) {
						msg.arg2 = mParser.parserDefault(new String(data));
					}
					break;
				default:
					break;
				}
		    } else {
				// 超时重发定义，包括200之外的http应答
				int repeatTime = tmpBundle.getInt("REPEATTIME");
				// After an exception this is the requested timeout, and after a non-200 reply it
				// is the effective one.
				int connectTimeout = tmpBundle.getInt("CONNECTTIMEOUT");
				if( repeatTime > 0 ) {
					repeatTime--;
					// Example: a send with repeatTime 1 that times out arrives here with 1 and is
					// resent with 0; if that also fails, the failure falls through and is
					// reported. The early return keeps earlier failures from reaching
					// mResultHandler.
					sendHttpReq( cmd,  repeatTime, connectTimeout);
					super.handleMessage(msg);
					return;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			// An exception while parsing is reported as E_UNKNOWEN in place of the parsed code,
			// and no resend happens.
			if( mResultHandler != null ) {
				Message tmpMsg = Message.obtain();
				tmpMsg.arg1 = msg.arg1;
				tmpMsg.arg2 = ELiveErrorCode.E_UNKNOWEN;
				mResultHandler.sendMessage(tmpMsg);
			}
			super.handleMessage(msg);
			return;
		}
		if( mResultHandler != null ) {
			Message tmpMsg = Message.obtain();
			tmpMsg.arg1 = msg.arg1;
			tmpMsg.arg2 = msg.arg2;
			mResultHandler.sendMessage(tmpMsg);
		}
		
		super.handleMessage(msg);
	}
}
