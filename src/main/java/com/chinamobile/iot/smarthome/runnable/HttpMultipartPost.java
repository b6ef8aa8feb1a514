/*
 * Uploads one queued image per task run over an HTTP POST, then removes it from a queue shared by
 * every task and asks the protocol engine for the next file's upload URL. On the local link the
 * file goes as a raw body to a URL ending in the Base64 file name; otherwise it is wrapped in one
 * multipart/form-data part. A caller Handler gets progress percentages as what=1 and finished file
 * names as what=2. The main-thread handler shows toasts and sends the UPLOAD_FINISH broadcast. The
 * global isCancel flag is checked between chunks and ends the run by emptying the queue.
 */
package com.chinamobile.iot.smarthome.runnable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.AlbumActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.model.UploadFile;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.secruity.encript.Base64Util;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.ImageUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {

    /**
     * Engine used by continueNext to request an upload URL for the file at the head of the queue.
     */
    private ProtocolEngine mProtocolEngine = ProtocolEngine.getInstance();

    private UploadFile ufile = null;
    private String mUrl;
    private HttpURLConnection httpConn = null;
    private DataOutputStream mOutStream = null;
    private File tranFile;
    private InputStream is = null;
    private ByteArrayOutputStream bos = null;
    private BufferedInputStream buffIn = null;
    /**
     * Line break, prefix and boundary that build the multipart delimiters; they are used only when
     * not on the local link.
     */
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    private String boundary = "---------------------------293342587424372";
    public static int tranMaxCount = 1;
    /**
     * Static, so every task instance reads and removes from the same queue; the head of the queue
     * is the next file continueNext prepares.
     */
    public static final Queue<UploadFile> UPLOAD_QUEUE = new LinkedList<UploadFile>();
    /**
     * Set at the start of each run from the router link status; chooses between the raw body with
     * a Base64 URL and the multipart body.
     */
    private boolean isInside = false;
    private Context context;
    private Handler handler;
    /**
     * Passed as the duration argument of every Toast this class shows.
     */
    private static final int SETOUTTIME = 3000;

    /**
     * The handler may be null; progress and change messages are then dropped.
     */
    public HttpMultipartPost(Context context,UploadFile uFile,Handler handler){
        this.context = context;
        ufile = uFile;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
    }
    @Override
    protected String doInBackground(HttpResponse... params) {
        // A failed run only removes the file when the queue is non-empty and goes through
        // notfiyChanged, UPLOAD_QUEUE.remove, notifyResult and continueNext, so the UI row, queue,
        // toast and next request stay in step.
        LogFactory.d("test_qa","start------------------");
        FileInputStream fIn = null;
        boolean isCompressFile = false;
        try {
            if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
                isInside = true;
            }else{
                isInside = false;
            }
            // A file whose tranCount is already 1 or more is not sent again; it is reported as
            // failed, and either the next file is requested or the end toast and UPLOAD_FINISH
            // broadcast are posted.
            if (ufile.tranCount >= 1) {
                if (UPLOAD_QUEUE.size() > 0) {
                    notfiyChanged(ufile.fileName);
                    UPLOAD_QUEUE.remove(ufile);
                    notifyResult(false, ufile.fileName,null);
                }
                if(UPLOAD_QUEUE.size() > 0){
                    continueNext();
                }else{
                    AndRouterApplication.appInstance.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AndRouterApplication.appInstance, context.getString(R.string.upload_end), SETOUTTIME).show();
                            AndRouterApplication.appInstance.sendBroadcast(new Intent(
                                    "com.chinamobile.iot.smarthome.UPLOAD_FINISH"));
                        }
                    });
                }
                return null;
            }
            mUrl = ufile.url;
            // Without a URL there is nothing to post to, so the file is failed and the chain moves
            // on.
            if (mUrl == null) {
                notfiyChanged(ufile.fileName);
                UPLOAD_QUEUE.remove(ufile);
                notifyResult(false, ufile.fileName,null);
                continueNext();
                return null;
            }

            if(isInside){
                // Replaces the last path segment with the Base64 of the file name; for example
                // ".../upload/x" becomes ".../upload/" plus the encoded name. getBytes uses the
                // platform default charset.
                String dir = mUrl.substring(0, mUrl.lastIndexOf("/") + 1);
                mUrl = dir + Base64Util.encode(ufile.fileName.getBytes());
                LogFactory.i("uploadurl","url = "+ mUrl);
            }
            tranFile = new File(ufile.filePath);
            LogFactory.d("test","qa test get tranFile length:"+tranFile.length());
            if (tranFile.exists()) {
                // When NetWorkUtil.checkNetType returns 2, a downscaled JPEG copy capped near 1 MB
                // is sent instead. isCompressFile marks it so the finally block deletes that
                // temporary copy.
                if (2 == NetWorkUtil.checkNetType(AndRouterApplication.appInstance)) {
                    tranFile = getCompressedFile(tranFile, 1024 * 1024);
                    isCompressFile = true;
                }else if(tranFile.length() > 6 * 1024 * 1024 && ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
                	notfiyChanged(ufile.fileName);
                    UPLOAD_QUEUE.remove(ufile);
                    DataUtils.showToast(tranFile.getName() + context.getString(R.string.upload_toolarge));
                    continueNext();
                    return null;
                }

            } else {
                notfiyChanged(ufile.fileName);
                UPLOAD_QUEUE.remove(ufile);
                notifyResult(false, ufile.fileName,null);
                continueNext();
                return null;
            }
            // buffIn supplies the request body; a separate stream, fIn, is opened below only to
            // size the file for progress.
            buffIn = new BufferedInputStream(new FileInputStream(tranFile));
            URL url = new URL(mUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            // This is a JVM-wide system property, so it turns off HTTP keep-alive for every later
            // connection in the process, not just this one.
            System.setProperty("http.keepAlive", "false");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestMethod("POST");
            httpConn.setReadTimeout(15000);
            // The file name is also sent as an image_name header, so a raw local upload still
            // carries it.
            httpConn.addRequestProperty("image_name", tranFile.getName());
            if(!isInside) {
                httpConn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);
            }
            httpConn.connect();
            mOutStream = new DataOutputStream(httpConn.getOutputStream());
            if(!isInside){
                // Opening boundary line, then the part headers: the field name comes from
                // contentID and the filename from ufile.fileName, with the content fixed as
                // image/jpeg.
                mOutStream.writeBytes(twoHyphens + boundary + lineEnd);
                mOutStream
                        .writeBytes("Content-Disposition: form-data; name=\""
                                + ufile.contentID + "\"; filename=\""
                                + ufile.fileName + "\"" + lineEnd);
                mOutStream
                        .writeBytes("Content-Type: image/jpeg\r\n\r\n");
            }

            // total is the available byte count of the file sent (the compressed copy on network
            // type 2), and progress is a percentage of it.
            fIn = new FileInputStream(tranFile);
            long total = fIn.available();
            LogFactory.d("test","qa test FileInputStream total:"+total);

            int length = 0;
            double uploadSize = 0.0f;
            float progress = 0.0f;
            byte[] buf = new byte[1024];
            // The body goes out in 1024-byte chunks, with a flush after each. For example, 512 KB
            // sent of a 2048 KB total publishes 25. An empty file leaves the loop at once and
            // publishes nothing.
            while ((length = buffIn.read(buf)) != -1) {
                // Cancel is checked before every chunk. cancel clears the whole queue and posts
                // UPLOAD_FINISH, and the finally block still closes the streams.
                if(AndRouterApplication.appInstance.isCancel){
                    cancel();
                    return null;
                }else{
                    mOutStream.write(buf, 0, length);
                    mOutStream.flush();
                    uploadSize += length;
                    progress = ((float) uploadSize / total) * 100;
                    publishProgress((int) progress);
                }
            }
            if(!isInside) {
                // Closing delimiter "--boundary--" ends the multipart body; the raw local body
                // needs none.
                mOutStream.writeBytes(lineEnd + twoHyphens + boundary
                        + twoHyphens + lineEnd);
                mOutStream.flush();
            }
            long time = System.currentTimeMillis();
            LogFactory.e("ImageUploadRunnable", "time=" + time);
            // getResponseCode sends the request and waits for the status, bounded by the 15-second
            // read timeout.
            int ret = httpConn.getResponseCode();

            // On a status other than 200 the body is read from the error stream, so it can still
            // be logged, but it is never parsed as JSON.
            if (ret != 200) {
                is = httpConn.getErrorStream();

            } else {
                is = httpConn.getInputStream();
            }
            bos = new ByteArrayOutputStream();
            byte[] bt = new byte[1024];
            int count;
            // The response is buffered whole, and cancellation is checked between 1024-byte reads
            // so a slow reply can be abandoned.
            while (true)
            {
                if(AndRouterApplication.appInstance.isCancel){
                    cancel();
                    return null;
                }
                if ((count = is.read(bt)) == -1) {
                    break;
                }
                bos.write(bt, 0, count);
            }
            byte[] dataByte = bos.toByteArray();
            String resultStr = new String(dataByte);
            // Only a 200 reply is parsed. An errorCode of 0 counts as success; any other code, or
            // a missing errorCode that throws, counts as failure.
            if(ret == 200){
            JSONObject mJsonObject = new JSONObject(resultStr);
            int resultCode = mJsonObject.getInt("errorCode");
                if(resultCode == 0){
                    // A tranCount of -1 marks the file as sent successfully.
                    ufile.tranCount = -1;
                    notfiyChanged(ufile.fileName);
                    UPLOAD_QUEUE.remove(ufile);
                    notifyResult(true, ufile.fileName,null);
                    if(UPLOAD_QUEUE.size() > 0){
                        continueNext();
                    }
                } else {
                    notfiyChanged(ufile.fileName);
                    UPLOAD_QUEUE.remove(ufile);
                    notifyResult(false, ufile.fileName,null);
                    if(UPLOAD_QUEUE.size() > 0){
                        continueNext();
                    }
                }
            }else{
                notfiyChanged(ufile.fileName);
                UPLOAD_QUEUE.remove(ufile);
                notifyResult(false, ufile.fileName,null);
                if(UPLOAD_QUEUE.size() > 0){
                    continueNext();
                }
            }
            LogFactory.e("ImageUploadRunnable", "resultStr=" + resultStr);
        }catch (Exception e) {
            e.printStackTrace();
            if(UPLOAD_QUEUE.size() > 0){
                notfiyChanged(ufile.fileName);
                UPLOAD_QUEUE.remove(ufile);
                notifyResult(false, ufile.fileName,null);
                continueNext();
            }
        }finally {

            // Deletes only the temporary compressed copy, never the user's original file.
            if (isCompressFile && tranFile != null) {
                boolean flag = tranFile.delete();
                if(!flag){
                    LogFactory.e("File","File delete failed");
                }
            }
            // Whenever the run leaves the queue empty (success, failure or cancel) UPLOAD_FINISH
            // is broadcast here. Some paths above have already posted it, so listeners can receive
            // it more than once.
            if (UPLOAD_QUEUE.size() == 0) {
                AndRouterApplication.appInstance.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AndRouterApplication.appInstance.sendBroadcast(new Intent(
                                "com.chinamobile.iot.smarthome.UPLOAD_FINISH"));
                    }
                });
            }
            try {
                if (bos != null) {
                    bos.close();
                }
                if (buffIn != null) {
                    buffIn.close();
                }
                if (mOutStream != null) {
                    mOutStream.close();
                }
                if (is != null) {
                    is.close();
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                if (fIn != null) {
                    fIn.close();
                }
                // Fields are cleared so a later close call does not act on streams that are
                // already closed.
                bos = null;
                mOutStream = null;
                is = null;
                httpConn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread for each publishProgress; arg1 carries the integer percentage from 0
     * to 100.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = progress[0];
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Starts the next upload by filling ProtocolData from the queue head and sending
     * CMD_MSGGETIMGUPLOADURL. It does not remove that head. On the local link, missing files are
     * dropped from the head one by one through recursion. When cancelled, the queue is cleared
     * first, so control falls to the empty branch that clears isUpLoading.
     */
    public void continueNext(){
        if(AndRouterApplication.appInstance.isCancel){
            cancel();
        }
        if(UPLOAD_QUEUE.size() > 0){
            if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
                UploadFile uFile = UPLOAD_QUEUE.peek();
                String filePath = uFile.filePath;
                File file = new File(filePath);
                if(!file.exists()){
                    UPLOAD_QUEUE.remove();
                    continueNext();
                    return;
                }
                ProtocolData.getInstance().runData.fileName = uFile.fileName;
                // Size in KB, rounded up by adding one after integer division; for example 1500
                // bytes gives 1 + 1 = 2, and 2048 bytes gives 3.
                ProtocolData.getInstance().runData.fileSize = (int) (file.length()/1024) + 1;
            }else{
                // The remote path only needs the name; the size and file checks above apply to the
                // local link alone.
                ProtocolData.getInstance().userData.contentName = UPLOAD_QUEUE.peek().fileName;
            }
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_MSGGETIMGUPLOADURL);
        }else{
            if(AlbumActivity.albumActivity != null){
                AlbumActivity.albumActivity.isUpLoading = false;
            }
        }
    }

    /**
     * Posted to the main handler because toasts need the UI thread. A null or empty str falls back
     * to the name plus the success or failure string; every call here passes null.
     */
    private void notifyResult(final boolean flag, final String fileName, final String str) {
        AndRouterApplication.appInstance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogFactory.d("test","qa test notifyResult fileName:"+fileName);
                if (flag) {
                    Toast.makeText(AndRouterApplication.appInstance, fileName + context.getString(R.string.upload_successed), SETOUTTIME).show();
                } else {
                    if(TextUtils.isEmpty(str)){
                        Toast.makeText(AndRouterApplication.appInstance, fileName + context.getString(R.string.upload_fault), SETOUTTIME).show();
                    }else{
                        Toast.makeText(AndRouterApplication.appInstance, str,SETOUTTIME).show();
                    }

                }
            }
        });
    }
    /**
     * Writes a downsampled JPEG of the file to a fixed tmp/temporary.jpg under
     * ImageUtils.getBitmapPath(), replacing any earlier copy, and returns it, or null if an
     * IOException occurs. As the path is fixed, two overlapping compressions would share one file.
     */
    public File getCompressedFile(File file, long maxSize) {
        File tmpFile = null;
        FileOutputStream fos = null;
        Bitmap bmp=null;
        String baseFilePath = ImageUtils.getBitmapPath();
        String tmpFilePath = baseFilePath + "tmp/";
        String tmpJpgPath = baseFilePath + "tmp/temporary.jpg";
        File dirfile = new File(tmpFilePath);
        tmpFile = new File(tmpJpgPath);
        if(!dirfile.exists()){
        	boolean flag = dirfile.mkdirs();
        	if(!flag){
        		LogFactory.e("File","File make failed");
        	}
        }
        if(tmpFile.exists()){
        	boolean flag = tmpFile.delete();
        	if(!flag){
        		LogFactory.e("File","File delete failed");
        	}
        }
        try {
        	boolean flag = tmpFile.createNewFile();
        	if(!flag){
        		LogFactory.e("File","File createNewFile failed");
        	}
            long oldSize = file.length();
            // inSampleSize is 2 raised to the truncated square root of the size ratio plus one.
            // For 4 MB against 1 MB that is sqrt 4 = 2, +1 = 3, so 2^3 = 8. The smallest value is
            // 2, even for files already under maxSize.
            double sizeRatio = (double) oldSize / maxSize;
            double sqrtRatio = Math.sqrt(sizeRatio);
            long sample = (long) (sqrtRatio + 1);
            int sampleSize = (int) Math.pow(2, sample);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            String filename=file.getName();
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            fos = new FileOutputStream(tmpFile);
            // Quality 90 JPEG; the format method below ignores the name.
            bmp.compress(getComressFormat(filename), 90, fos);
            fos.close();

        } catch (IOException e) {
            tmpFile =null;
            e.printStackTrace();
        }finally{
            if(bmp!=null){
                bmp.recycle();
            }
            if(fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return tmpFile;
    }

    /**
     * Returns JPEG for every name, so PNG or other sources are re-encoded as JPEG.
     */
    public CompressFormat getComressFormat(String fileName){
        return CompressFormat.JPEG;
    }

    /**
     * Emptying the shared queue stops every later continueNext and makes the finally block's
     * empty-queue broadcast fire as well.
     */
    public void cancel() {
        UPLOAD_QUEUE.clear();
        AndRouterApplication.appInstance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                AndRouterApplication.appInstance.sendBroadcast(new Intent(
                        "com.chinamobile.iot.smarthome.UPLOAD_FINISH"));
            }
        });
    }
    /**
     * what=2 with the file name as obj tells the UI handler that this file has left the queue.
     */
    public void notfiyChanged(String fileName){
        Message msg = new Message();
        msg.what = 2;
        msg.obj = fileName;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Same cleanup as the finally block of doInBackground, except fIn, which only that method
     * holds; each stream is checked for null so it can be called on a task that never connected.
     */
    public void close() {
        try {
            if (bos != null) {
                bos.close();
            }
            if (buffIn != null) {
                buffIn.close();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }
            if (is != null) {
                is.close();
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }

            bos = null;
            mOutStream = null;
            is = null;
            httpConn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
