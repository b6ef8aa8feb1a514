/*
 * Runs the in-app client update: a singleton shows an update prompt whose text and download URL
 * come from ProtocolData's user data, and accepting it starts an AsyncTask that downloads the APK
 * to external storage. The task opens a horizontal progress dialog before it runs, reads the file
 * in 1 KB chunks on a background thread while publishing percentages, then either offers an
 * install dialog that launches InstallApkActivity or reports failure. The isCancel flag is the
 * only link between the progress dialog's cancel button on the UI thread and the download loop.
 * With a forced update (type or needUpdate equal to 1), declining, cancelling or failing finishes
 * the Activity.
 */
package com.chinamobile.iot.smarthome.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.InstallApkActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 更新路由器，版本
 */
public class UpdateManager {
    /**
     * Created eagerly, so every caller shares one mProgressDialog and one isCancel flag.
     */
    private static UpdateManager instance = new UpdateManager();
    private ProgressDialog mProgressDialog;//进度条
    /**
     * Set by the progress dialog's cancel button on the UI thread and polled by the download loop
     * before each read.
     */
    private boolean isCancel;

    private UpdateManager(){
    }

    public static UpdateManager getInstance(){
        return instance;
    }

    /**
     * 显示版本更新对话框
     * @param ctx 父类Activity
     * @param type 1:强制升级;其他:可选升级
     */
    public void showUpdateAppDialog(final Activity ctx, final int type) {
        final boolean force = (type == 1);
        // Reset here so a cancel left over from an earlier download does not stop the next one at
        // its first read.
        isCancel = false;
        String title = "";
        String msg = ProtocolData.getInstance().userData.updateDescription;
        if(force){
            title = ctx.getResources().getString(R.string.update_force_msg);
        }else{
            title = ctx.getResources().getString(R.string.update_msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The URL is read when the button is clicked, and the task's onPreExecute
                    // shows the progress dialog on this thread before the prompt is dismissed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //可选更新或强制更新，点击时均下载新版本客户端
                        new DownLoadApkTask(ctx, type).execute(ProtocolData.getInstance().userData.updateUrl);
                        dialog.dismiss();

                    }
                }).setNegativeButton((type == 1 ? R.string.exit : R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (force) {
                            ctx.finish();
                        }
                    }
                });
        // The description may hold several lines joined by '|', so "fix A|fix B" is shown as two
        // lines.
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg.replaceAll("[|]","\n"));
        }
        AlertDialog dialog = builder.create();
        // Not cancelable, so the back key cannot close the prompt without one of the two buttons
        // being chosen.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showProgressDialog(final Activity ctx){
        // Here the forced flag comes from needUpdate rather than from the type passed to
        // showUpdateAppDialog.
        final boolean force = (ProtocolData.getInstance().userData.needUpdate == 1);
        String cancelText = ctx.getResources().getString(force ? R.string.exit : R.string.cancel);
        mProgressDialog = new ProgressDialog(ctx);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("正在下载最新版本和路由，请稍候......");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The loop in download sees this on its next pass and returns null, which
                // doInBackground turns into TASK_CANCEL.
                isCancel = true;
                if (force) {
                    ctx.finish();
                }
            }
        });
        mProgressDialog.show();
    }

    private class DownLoadApkTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Used as a directory under the external storage root, not as a file name.
         */
        public static final String FILE_NAME = "/androuter_apk";//下载到手机的某个位置
        private Activity mAct;
        private int updateType;
        public DownLoadApkTask(Activity act, int type) {
            mAct = act;
            updateType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(mAct);
        }

        @Override
        protected Integer doInBackground(String... params) {
            int status = CommonData.TASK_SUCCESS;
            try {
                File updateFile = createDownloadFile();
                LogFactory.i("DownLoadApkTask", "下载地址=" + params[0]);

                // A null result means the user cancelled, so the partly written file is deleted
                // and the status becomes TASK_CANCEL; any thrown exception instead yields
                // TASK_FAILED.
                AndRouterApplication.appInstance.newFile = download(params[0], updateFile, 0);
                if (AndRouterApplication.appInstance.newFile == null) {
                    status = CommonData.TASK_CANCEL;
                    if (updateFile.exists()) {
                        boolean flag = updateFile.delete();
                        if (!flag) {
                            LogFactory.e("File", "File delete failed");
                        }
                    }
                }


            } catch (Exception e) {
                status = CommonData.TASK_FAILED;
                LogFactory.i("DownLoadApkTask", "", e);
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Clearing the field turns any late onProgressUpdate call into a no-op.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            switch (result) {
                case CommonData.TASK_SUCCESS:
                    installDialogShow();
                    break;
                case CommonData.TASK_FAILED:
                    Toast.makeText(mAct, "下载失败", Toast.LENGTH_SHORT).show();
                    if (updateType == 1) {
                        mAct.finish();
                    }
                    break;
                // The progress dialog already finished a forced-update Activity when cancel was
                // pressed.
                case CommonData.TASK_CANCEL://下载被取消
                    if (updateType == 1) {
                        mAct.finish();
                    }
                default:
                    break;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mProgressDialog != null) {
                // values[0] is the percentage computed in download.
                mProgressDialog.setProgress(values[0]);
            }
        }

        //创建下载目录并清空其中的旧文件,返回用于保存下载内容的新文件
        private File createDownloadFile() {
            String filePath = Environment.getExternalStorageDirectory() + FILE_NAME;
            File file = new File(filePath);
            if (!file.exists()) {
                boolean flag = file.mkdirs();
                if (!flag) {
                    LogFactory.e("File", "File mkdirs failed");
                }
            }


            // Every entry in the directory is deleted so only the new APK remains; listFiles
            // returns null when the path is not a readable directory, and a failed delete is only
            // logged.
            File[] files = new File(filePath).listFiles();

            if (files != null) {
                final int size = files.length;
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        if(!files[i].delete()){
                            LogFactory.e("File", "File delete failed");
                        }
                    }
                }
            }

            // The current time in the name gives each download a distinct file.
            return new File(filePath, "androuter" + System.currentTimeMillis() + ".apk");
        }

        private File download(String downloadUrl, File updateFile, int preProgress) throws MalformedURLException,
                IOException, ProtocolException, FileNotFoundException {
            // preProgress is a starting byte count; doInBackground always passes 0.
            int currProgress = preProgress;
            byte[] buf = new byte[1024];
            int refresh = 1;
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(true);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept-Charset","UTF-8");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            // Asking for an uncompressed body keeps the Content-Length equal to the number of
            // bytes read from the stream.
            conn.setRequestProperty("Accept-Encoding","identity");
            // getContentLength returns -1 when the server sends no length.
            int endProgress = conn.getContentLength();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fos = new FileOutputStream(updateFile);

            try {
                // A length of -1 (none given, as with chunked replies) reads to the end of the stream.
                while (endProgress < 0 || currProgress < endProgress) {
                    // Cancelling closes both streams and the connection and returns null, so the
                    // caller treats the file as incomplete.
                    if (isCancel) {
                        bis.close();
                        fos.close();
                        conn.disconnect();
                        return null;
                    }
                    int len = bis.read(buf, 0, 1024);
                    if (len == -1) {
                        break;
                    }
                    fos.write(buf, 0, len);
                    currProgress += len;
                    // Casting to long keeps the product from overflowing: 30,000,000 bytes times
                    // 100 exceeds the int range, while in long math 15,000,000 of 30,000,000 gives
                    // 50.
                    int loadedSize = (int) ((long) currProgress * 100 / endProgress);
                    // The first chunk always publishes, so the bar moves as soon as data arrives.
                    if (currProgress == len) {
                        publishProgress(loadedSize);
                        continue;
                    }
                    // Publishes at each multiple of one fiftieth of the total in KB: for 5,120,000
                    // bytes (5000 KB) the step is 100 KB, so updates fire when the KB count
                    // reaches 100, 200, 300 and so on, about every 2%; refresh counts which
                    // multiple comes next.
                    if (((currProgress / 1024) == ((endProgress / 1024) / 50) * refresh)) {
                        refresh += 1;
                        publishProgress(loadedSize);
                        continue;
                    }
                    // The last chunk publishes 100 when the byte count matches the Content-Length
                    // exactly.
                    if (currProgress == endProgress) {
                        publishProgress(100);
                    }
                }
            } finally {
                // Runs on normal exit and on any exception from read or write, so the connection
                // and file handle are released either way.
                bis.close();
                fos.close();
                conn.disconnect();
            }


            // The finished file is stored by doInBackground in
            // AndRouterApplication.appInstance.newFile.
            return updateFile;
        }

        /*******************************************************
         * 方法功能:弹出下载完成，是否安装对话框
         *******************************************************/
        public void installDialogShow() {
            AlertDialog installDialog = null;
            if (installDialog == null) {
                // OK launches installation, and Cancel exits only when the update is forced.
                AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //启动安装activity
                                Intent intent = new Intent(mAct, InstallApkActivity.class);
                                // InstallApkActivity is started before this Activity finishes, so
                                // it opens over the Activity that started the update.
                                mAct.startActivity(intent);
                                dialog.dismiss();
                                mAct.finish();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The forced flag is read again from needUpdate, so declining
                                // installation of a forced update also closes the Activity.
                                if (ProtocolData.getInstance().userData.needUpdate == 1) {
                                    mAct.finish();
                                }
                            }
                        });
                installDialog = builder.create();
                installDialog.setCancelable(false);
            }
            installDialog.setMessage("您确定要安装最新版本吗？");
            installDialog.show();
        }
    }
}
