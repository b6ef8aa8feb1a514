/*
 * Shows a two-tab file browser: one tab lists folders on external storage, the other lists a
 * remote FTP directory. Local folders are read with File.listFiles and files are opened through an
 * ACTION_VIEW intent. Remote listings come from FtpRemoteLoginThread through listingHandler, and
 * downloads run on a worker thread that reports through transferHandler. The static isFtpLoading
 * and isFtpDowning flags lock navigation: while either is set, switching tabs or going back shows
 * a confirmation dialog that closes the FTP connection and then does the postponed action.
 * IS_SELECTED, FILE_LIST and DOWNLOAD_QUEUE are static, so selections and queues are shared beyond
 * one instance.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.adapter.FtpLocalAdapter;
import com.chinamobile.iot.smarthome.adapter.FtpRemoteAdapter;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.runnable.FtpRemoteLoginThread;
import com.chinamobile.iot.smarthome.util.FileUtil;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class FamilyDataActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FamilyDataActivity";
    /**
     * Root of the local tab; localBack finishes the activity when the current local path equals
     * it.
     */
    private final String LOCAL_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Destination folder for downloads; the local list sets isFtp only while this exact folder is
     * shown.
     */
    private final String LOCAL_FTP_PATH = LOCAL_PATH + "/我的文件";
    /**
     * Rebuilt by isHasAddFileQueue just before FamilyUpActivity starts, and emptied when the user
     * confirms stopping a transfer.
     */
    public static final LinkedList<File> FILE_LIST = new LinkedList<>();
    /**
     * Selection state keyed by list position. The selection loops unbox get(i) for every position
     * of the current list, so each position needs an entry. A successful download sets its
     * position back to false.
     */
    public static final Map<Integer, Boolean> IS_SELECTED = new HashMap<>();
    /**
     * Set in onCreate; the download callback and the stop dialog reach the activity through it.
     */
    public static FamilyDataActivity familyDataActivity = null;
    /**
     * Index into remoteFile that ftpDownload uses to choose the remote directory path.
     */
    public static int mCurrentPos = 0;
    /**
     * Upload and download flags shared by every screen that reads this class. They are cleared
     * only through setDisconnectState or the disconnect handler case.
     */
    public static boolean isFtpLoading = false;
    public static boolean isFtpDowning = false;
    /**
     * Remote files chosen for the next download, filled by isHasAddRemoteFile and consumed by
     * FTPLOAD.downloadMultiFile.
     */
    private static final LinkedList<FTPFile> DOWNLOAD_QUEUE = new LinkedList<>();
    public String selectDowningFileName = "";
    public String selectLoadingFileName = "";
    /**
     * Created along with the activity, so Handler() binds to the main looper; worker threads post
     * here so that all toasts and adapter refreshes happen on the UI thread.
     */
    public Handler transferHandler = new Handler() {
        // Remembers the direction of the most recent progress message, because success messages do
        // not say whether they belong to an upload or a download. It starts false, so a success
        // with no earlier progress is treated as a download.
        boolean isHandlerLocal;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Uses isHandlerLocal from the last progress message to choose the toast and the
                // list to refresh; clearing the file name ends that row's progress display.
                case CommonData.FTP_RESULT_OK:
                    if (isHandlerLocal) {
                        selectLoadingFileName = "";
                        Toast.makeText(FamilyDataActivity.this, msg.obj + "文件上传成功！", Toast.LENGTH_SHORT).show();
                        localAdapter.notifyDataSetChanged();
                    } else {
                        selectDowningFileName = "";
                        Toast.makeText(FamilyDataActivity.this, msg.obj + "下载成功，保存至/mnt/sdcard/我的文件", Toast.LENGTH_SHORT).show();
                        remoteAdapter.notifyDataSetChanged();
                    }
                    break;
                case CommonData.FTP_RESULT_DOING:

                    LogFactory.d("test", "lxh test msg.arg1:" + msg.arg1);
                    LogFactory.d("test", "lxh test msg.obj:" + msg.obj);
                    // An arg2 of 1 routes progress to the local list's fields; ftpDownload always
                    // sends 0, so download progress goes to the remote list.
                    if (msg.arg2 == 1) {
                        isHandlerLocal = true;
                        selectLoadingFileName = (String) msg.obj;
                        progress = msg.arg1;
                        // Caps the percentage for the adapters, for example an arg1 of 130 is
                        // shown as 100.
                        if (progress > 100) {
                            progress = 100;
                        }
                        localAdapter.notifyDataSetChanged();
                    } else {
                        isHandlerLocal = false;
                        selectDowningFileName = (String) msg.obj;
                        progress = msg.arg1;
                        if (progress > 100) {
                            progress = 100;
                        }
                        remoteAdapter.notifyDataSetChanged();
                    }
                    break;
                case CommonData.FTP_RESULT_EXISTS:
                    Toast.makeText(FamilyDataActivity.this, msg.obj + "文件已存在！", Toast.LENGTH_SHORT).show();
                    break;
                // Sent when a download finishes or fails, and after a stop is confirmed, so this
                // case is the single reset point that unlocks the button and dismisses the
                // "stopping" dialog.
                case CommonData.FTP_RESULT_DISCONNECT:
                    isFtpDowning = false;
                    isFtpDowning = false;
                    // Clears both transfer flags and re-enables the button.
                    setDisconnectState();
                    dismissProgressDialog();
                    if (buttonFamUpselect != null) {
                        buttonFamUpselect.setEnabled(true);
                    }
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                    if (remoteAdapter != null) {
                        remoteAdapter.notifyDataSetChanged();
                    }
                    break;
                // Any other code, including the what value 5 sent on download failure unless it
                // matches a case above, ends up as the failure toast.
                default:
                    Toast.makeText(FamilyDataActivity.this, msg.obj + "文件传输失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Shared percentage read by both adapters. The selection methods reset it to 0 and
     * transferHandler caps it at 100.
     */
    public int progress = 0;
    /**
     * Written by the two position-lookup methods; a lookup without a match leaves the previous
     * value unchanged.
     */
    public int currentDownLoadPosition = 0;
    private Button tvFamilyNative;
    private Button tvFamilyAppkind;
    private Button buttonFamUpselect;
    private ImageView localTabIndicator;
    private ImageView remoteTabIndicator;
    private LinearLayout content;
    private LinearLayout taskLayout;
    private ListView listFamily;
    private LinearLayout fmNative;
    private LinearLayout appkind;
    private RelativeLayout mTitleLayout;
    private TextView tvFamilyTitle;
    private ImageView fBtnLeft;
    /**
     * Tracks which tab is shown, while isLocal is switched at the moment of the click. The
     * dialog's cancel button uses both values to undo a switch that was not confirmed.
     */
    private boolean isRemoteTab;
    private boolean isLocal;
    private WebView wv;
    private FtpLocalAdapter localAdapter;
    private FtpRemoteAdapter remoteAdapter;
    private List<FTPFile> remoteFile = new ArrayList<FTPFile>();
    private List<File> localFile = new ArrayList<File>();
    /**
     * Index strings "0" to "n-1" for the list being shown, rebuilt on every load and shared by
     * both adapters.
     */
    private List<String> mData = new ArrayList<String>();
    private boolean isDirectory;
    private String fileName = null;
    private ProgressBar fProgressBar = null;
    private ProgressDialog pDialog = null;
    private String fileRemotePath;
    private String fileLocalPath;
    /**
     * True only when the local list shows LOCAL_FTP_PATH; the value is passed into each new local
     * adapter.
     */
    private boolean isFtp;
    private FtpRemoteLoginThread tRemoteThread;
    private FTPLOAD mFtpLoad = null;
    private int selectedCount = 0;
    /**
     * Local-tab button.
     */
    private View.OnClickListener tvFamilyNativeClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Set before the transfer check, so a cancelled confirmation must undo it, which the
            // dialog's negative button does for iLocal 1.
            isLocal = true;
            // isRemoteTab is true while the remote tab is showing, so this branch runs only when
            // switching back to the local tab. If a transfer is active, the user must confirm
            // first. Cancelling that dialog restores both flags.
            if (isRemoteTab) {
                isRemoteTab = false;
                if (!isFtpLoading && !isFtpDowning) {
                    loadLocalViewData();
                } else {
                    initcreateTipDialog("正在上传或下载文件，是否确定退出？", 1, 1);
                }
            }
        }
    };
    /**
     * Remote-tab button; mirrors the local one, but a confirmation uses iLocal 2 and a direct
     * switch starts a fresh listing from "./".
     */
    private View.OnClickListener tvFamilyAppkindClick = new View.OnClickListener() {
        public void onClick(View v) {
            isLocal = false;
            if (!isRemoteTab) {
                isRemoteTab = true;
                if (!isFtpLoading && !isFtpDowning) {

                    loadRemoteViewData();
                } else {
                    initcreateTipDialog("正在上传或下载文件，是否确定退出？", 1, 2);

                }

            }
        }
    };
    /**
     * Clicks are ignored during a transfer. Local directories open in place and local files go to
     * openFile. Remote directories are entered by extending fileRemotePath, and clicks on remote
     * files do nothing here.
     */
    private AdapterView.OnItemClickListener listMainItemSelected = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int location, long id) {
            if (!isFtpLoading && !isFtpDowning) {
                if (isLocal) {

                    isDirectory = localFile.get(location).isDirectory();
                    fileName = localFile.get(location).getName();
                    fileLocalPath = localFile.get(location).getPath();
                    if (isDirectory) {
                        tvFamilyTitle.setText(fileName);
                        loadLocalView(fileLocalPath);
                    } else {

                        openFile(localFile.get(location));
                    }
                } else {
                    // The list can show rows beyond remoteFile while a new listing is pending,
                    // hence the bounds check.
                    if (location < remoteFile.size()) {
                        isDirectory = remoteFile.get(location).isDirectory();
                        fileName = remoteFile.get(location).getName();
                        if (isDirectory) {

                            // Normalises the root so that appending works. For "." and a folder
                            // "docs", the path becomes "./docs/" instead of ".docs/".
                            if (fileRemotePath.equals(".") || fileRemotePath.equals("")) {
                                fileRemotePath = "./";
                            }

                            fileRemotePath = fileRemotePath + fileName
                                    + "/";
                            LogFactory.d("test", "lxh9 test OnItemClickListener fileRemotePath :"
                                    + fileRemotePath);

                            tvFamilyTitle.setText(fileName);
                            // Empty the list before the asynchronous listing arrives through
                            // listingHandler message 6, so stale entries are not clickable meanwhile.
                            remoteFile.clear();
                            loadRemoteView(remoteFile);

                            showProgressDialog("正在获取文件目录...");
                            startRemoteFtpThread();
                        }
                    }

                }
            }
        }

    };
    /**
     * Receives the listings requested by startRemoteFtpThread. Only a successful result carries a
     * list, stored as a Serializable under "remotefile".
     */
    private Handler listingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommonData.FTP_LIST_FAIL:
                    dismissProgressDialog();
                    break;
                case CommonData.FTP_LIST_OK:
                    dismissProgressDialog();
                    @SuppressWarnings("unchecked")
                    List<FTPFile> listing = (List<FTPFile>) msg.getData().getSerializable("remotefile");

                    // Replaces remoteFile with the received list and makes the list visible again.
                    loadRemoteView(listing);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Stores the static instance and gets the FTPLOAD singleton before initView. The remote
     * adapter is created once here and only gets new data later, while the local adapter is
     * rebuilt on every local load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_data_center);
        familyDataActivity = this;
        mFtpLoad = FTPLOAD.getFtpLoad();
        isRemoteTab = false;
        remoteAdapter = new FtpRemoteAdapter(this, remoteFile, mData, isFtpDowning, progress);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the views and listeners, then opens the local tab at LOCAL_PATH with isLocal set so
     * that loadLocalView attaches its adapter.
     */
    public void initView() {
        content = (LinearLayout) findViewById(R.id.family_content);
        taskLayout = (LinearLayout) findViewById(R.id.fm_topmenu);
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // A router status of 0 selects the title colour for the header.
        if (ProtocolData.getInstance().routerData.routerStatus == 0) {
            mTitleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
        tvFamilyTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);

        fBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
        tvFamilyNative = (Button) findViewById(R.id.family_native);
        tvFamilyAppkind = (Button) findViewById(R.id.family_app_kind);
        tvFamilyAppkind.setBackgroundColor(getResources().getColor(R.color.white));
        fProgressBar = (ProgressBar) findViewById(R.id.pbImage_gress);
        localTabIndicator = (ImageView) findViewById(R.id.famliy_titlebar);
        remoteTabIndicator = (ImageView) findViewById(R.id.famliyImg_titlebar);
        LogFactory.e(TAG, " LINE 71 mProgressBar.hashCode=" + fProgressBar.hashCode());
        listFamily = (ListView) findViewById(R.id.listview);
        buttonFamUpselect = (Button) findViewById(R.id.family_upselection);
        listFamily.setOnItemClickListener(listMainItemSelected);
        tvFamilyTitle.setText(getString(R.string.family_data));
        fBtnLeft.setOnClickListener(this);
        tvFamilyNative.setOnClickListener(tvFamilyNativeClick);
        tvFamilyAppkind.setOnClickListener(tvFamilyAppkindClick);
        buttonFamUpselect.setOnClickListener(this);
        fProgressBar.setVisibility(View.GONE);
        buttonFamUpselect.setVisibility(View.VISIBLE);
        isLocal = true;
        fileLocalPath = LOCAL_PATH;
        loadLocalView(fileLocalPath);

    }

    /**
     * Fills mData with one index string per file; three files give "0", "1", "2".
     */
    public void initLocalData(List<File> files) {
        mData.clear();
        for (int i = 0; i < files.size(); i++) {
            mData.add(i + "");
        }
    }

    public void initRemoteData(List<FTPFile> files) {
        mData.clear();
        for (int i = 0; i < files.size(); i++) {
            mData.add(i + "");
        }
    }

    /**
     * Runs every time the screen returns. The action button is enabled only when no transfer is
     * running, and both lists refresh so they show progress that changed while away.
     */
    @Override
    protected void onResume() {

        if (!isFtpDowning && !isFtpLoading) {
            buttonFamUpselect.setEnabled(true);
        } else {
            buttonFamUpselect.setEnabled(false);
        }
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }
        if (remoteAdapter != null) {
            remoteAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Swaps the remoteFile reference and rebuilds mData. Passing remoteFile itself right after
     * clearing it shows an empty list until the listing arrives.
     */
    private void loadRemoteView(List<FTPFile> files) {
        remoteFile = files;

        initRemoteData(remoteFile);
        // isFtpDowning and progress are passed as their values at this moment.
        remoteAdapter.setData(remoteFile, mData, isFtpDowning, progress);

        listFamily.setAdapter(remoteAdapter);
        fProgressBar.setVisibility(View.GONE);
        buttonFamUpselect.setVisibility(View.VISIBLE);
        listFamily.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and shows the spinner until listingHandler delivers the listing, and restarts
     * remote browsing at "./".
     */
    protected void loadRemoteViewData() {
        fProgressBar.setVisibility(View.VISIBLE);
        buttonFamUpselect.setVisibility(View.GONE);
        listFamily.setVisibility(View.INVISIBLE);
        tvFamilyTitle.setText(getString(R.string.family_data));
        localTabIndicator.setVisibility(View.INVISIBLE);
        remoteTabIndicator.setVisibility(View.VISIBLE);
        buttonFamUpselect.setText("下载");
        tvFamilyAppkind.setTextColor(getResources().getColor(R.color.title));
        tvFamilyNative.setTextColor(getResources().getColor(R.color.famliydata));
        fileRemotePath = "./";
        startRemoteFtpThread();

    }

    /**
     * Resets the local tab to LOCAL_PATH and restores the header and button for uploading.
     */
    protected void loadLocalViewData() {
        fProgressBar.setVisibility(View.GONE);
        buttonFamUpselect.setVisibility(View.VISIBLE);
        buttonFamUpselect.setText("上传路径选择");
        tvFamilyTitle.setText(getString(R.string.family_data));
        localTabIndicator.setVisibility(View.VISIBLE);
        remoteTabIndicator.setVisibility(View.INVISIBLE);
        tvFamilyNative.setTextColor(getResources().getColor(R.color.title));
        tvFamilyAppkind.setTextColor(getResources().getColor(R.color.famliydata));
        fileLocalPath = LOCAL_PATH;
        loadLocalView(fileLocalPath);
    }

    /**
     * Rebuilds localFile and a new adapter for the path. The adapter is attached only while
     * isLocal is set, so a reload made while the remote tab is shown does not replace the remote
     * list.
     */
    private void loadLocalView(String path) {
        localFile.clear();
        getFileDir(path);
        if (path.equals(LOCAL_FTP_PATH)) {
            isFtp = true;
        } else {
            isFtp = false;
        }
        initLocalData(localFile);
        localAdapter = new FtpLocalAdapter(FamilyDataActivity.this, localFile, mData, isFtp, isFtpLoading, progress);
        if (isLocal) {
            listFamily.setAdapter(localAdapter);
        }

    }

    /**
     * Linear search for the first equal entry; its index goes into currentDownLoadPosition.
     */
    public void getCurrentLocalPosition(File file) {
        for (int i = 0; i < localFile.size(); i++) {
            if (localFile.get(i).equals(file)) {
                currentDownLoadPosition = i;
                break;
            }
        }
    }

    /**
     * Same search over the remote listing, using FTPFile.equals.
     */
    public void getCurrentRemotePosition(FTPFile file) {
        for (int i = 0; i < remoteFile.size(); i++) {
            if (remoteFile.get(i).equals(file)) {
                currentDownLoadPosition = i;
                break;
            }
        }
    }

    /**
     * Appends to localFile, which the caller clears first. listFiles returns null for a path that
     * is not a readable directory, and the list then stays empty.
     */
    private void getFileDir(String filePath) {
        File f = new File(filePath);
        File[] files = f.listFiles();// 列出所有文件
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // 排除隐藏文件和LOST.DIR
                if (!file.isHidden() && !file.getName().equals("LOST.DIR")) {
                    localFile.add(file);
                }
            }
        }
    }

    /**
     * One button serves both tabs. The local tab opens FamilyUpActivity with FILE_LIST, and the
     * remote tab starts a download. A false result with selectedCount above 5 means the limit was
     * hit rather than nothing being selected.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft_titlelayout:
                back();
                break;
            case R.id.family_upselection:
                if (isLocal) {
                    if (isHasAddFileQueue()) {
                        Intent intent = new Intent();
                        intent.setClass(this, FamilyUpActivity.class);
                        startActivity(intent);

                    } else {
                        if (selectedCount > 5) {
                            Toast.makeText(this, "一次最多上传五个文件！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "请选中一个文件上传！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (isHasAddRemoteFile()) {
                        // The flag is set and the button disabled before the thread starts, so
                        // navigation is locked at once; the disconnect message clears both when
                        // the thread ends.
                        isFtpDowning = true;
                        buttonFamUpselect.setEnabled(false);
                        if (remoteAdapter != null) {
                            remoteAdapter.notifyDataSetChanged();
                        }
                        ftpDownload();
                    } else {
                        if (selectedCount > 5) {
                            Toast.makeText(this, "一次最多下载五个文件！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "请选中一个文件下载！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds FILE_LIST from IS_SELECTED. With positions 0 and 2 selected it returns true with
     * two files and a count of 2. With six selected it stops at the sixth, returning false with a
     * count of 6.
     */
    private boolean isHasAddFileQueue() {
        boolean isCheck = false;
        this.progress = 0;
        selectLoadingFileName = "";
        selectedCount = 0;
        if (FILE_LIST.size() > 0) {
            FILE_LIST.clear();
        }
        for (int i = 0; i < localFile.size(); i++) {
            if (IS_SELECTED.get(i)) {
                FILE_LIST.add(localFile.get(i));
                selectedCount++;
                // A sixth selection returns false with selectedCount at 6. The caller uses that
                // count to tell the five-file limit apart from an empty selection.
                if (selectedCount > 5) {
                    return false;
                }
                isCheck = true;
            }
        }
        return isCheck;
    }

    /**
     * Remote version of the same walk: fills DOWNLOAD_QUEUE, counts the selections, and returns
     * false once a sixth is found.
     */
    private boolean isHasAddRemoteFile() {
        boolean isCheck = false;
        this.progress = 0;
        this.selectedCount = 0;
        selectDowningFileName = "";


        if (DOWNLOAD_QUEUE.size() > 0) {
            DOWNLOAD_QUEUE.clear();
        }
        for (int i = 0; i < this.remoteFile.size(); i++) {
            if (IS_SELECTED.get(i)) {
                DOWNLOAD_QUEUE.add(remoteFile.get(i));
                selectedCount++;
                if (this.selectedCount > 5) {

                    return false;
                }
                isCheck = true;
            }
        }
        return isCheck;
    }

    /**
     * Handler for the title back arrow; it follows the same rules as the hardware back key in
     * onKeyDown.
     */
    private void back() {
        if (!isFtpLoading && !isFtpDowning) {
            if (isLocal) {
                localBack();
            } else {
                remoteBack();
            }
        } else {
            initcreateTipDialog("正在上传或下载文件，是否确定退出？", 0, 0);
        }
    }

    /**
     * Moves one remote level up. "./docs/sub/" loses two trailing segments and becomes "./docs",
     * shown as "docs", and is then stored as "./docs/" again. From "./docs/" the result is ".",
     * shown as the default title, with the path "./". At "./" or "." the activity finishes
     * instead.
     */
    private void remoteBack() {
        if (fileRemotePath != null) {
            if (!(fileRemotePath.equals("./") || fileRemotePath.equals("."))) {

                if (fileRemotePath.length() == fileRemotePath.lastIndexOf("/") + 1) {

                    for (int i = 0; i < 2; i++) {
                        if (fileRemotePath.lastIndexOf("/") > 0) {
                            fileRemotePath = fileRemotePath.substring(0,
                                    fileRemotePath.lastIndexOf("/"));
                        }
                    }
                } else {
                    if (fileRemotePath.lastIndexOf("/") > 0) {
                        fileRemotePath = fileRemotePath.substring(0,
                                fileRemotePath.lastIndexOf("/"));
                    }
                }
                String remoteTitleName = fileRemotePath.substring(
                        fileRemotePath.lastIndexOf("/") + 1,
                        fileRemotePath.length());
                if (remoteTitleName.equals(".")) {
                    remoteTitleName = getString(R.string.family_data);
                }
                tvFamilyTitle.setText(remoteTitleName);

                // Clears the stale rows before the asynchronous listing replaces them.
                remoteFile.clear();

                loadRemoteView(remoteFile);
                fileRemotePath += "/";
                LogFactory.d("test", "lxh teat 33 remoteFile:" + fileRemotePath);
                showProgressDialog("正在获取文件目录...");
                startRemoteFtpThread();
            } else {
                finish();
            }
        }
    }

    /**
     * Drops the last path segment; for example "/a/b/c" becomes "/a/b" with the title "b". A
     * segment named "sdcard" shows the default title, and at LOCAL_PATH the activity finishes.
     */
    private void localBack() {
        if (fileLocalPath.equals(LOCAL_PATH)) {
            finish();
        } else {

            if (fileLocalPath.lastIndexOf("/") > 0) {
                fileLocalPath = fileLocalPath.substring(0,
                        fileLocalPath.lastIndexOf("/"));
                String localTitleName = fileLocalPath.substring(
                        fileLocalPath.lastIndexOf("/") + 1,
                        fileLocalPath.length());
                if (localTitleName.equals("sdcard")) {
                    localTitleName = getString(R.string.family_data);
                }
                tvFamilyTitle.setText(localTitleName);
            }
            loadLocalView(fileLocalPath);
        }
    }

    /**
     * The back key is not passed to super. It moves up a directory, and the activity finishes only
     * at a tab's root; during a transfer the stop confirmation appears instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFtpLoading && !isFtpDowning) {
                if (isLocal) {
                    localBack();
                } else {
                    remoteBack();
                }

            } else {
                initcreateTipDialog("正在上传或下载文件，是否确定退出？", 0, 0);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);

        }
        return handled;
    }

    /**
     * Downloads DOWNLOAD_QUEUE on a worker thread. All UI updates go through transferHandler,
     * because the callbacks run off the main thread.
     */
    private void ftpDownload() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The caller adds at least one entry first, but the queue can be cleared by a stop
                // confirmation before this thread runs.
                if (DOWNLOAD_QUEUE.size() > 0) {

                    LogFactory.d("test", "lxh test downloadQueue.peek():" + DOWNLOAD_QUEUE.peek().getName());
                    String filePath;
                    // A directory at mCurrentPos is added to the remote path; otherwise the
                    // current directory is used.
                    if (remoteFile.get(mCurrentPos).isDirectory()) {

                        filePath = fileRemotePath + remoteFile.get(
                                mCurrentPos).getName()
                                + "/";
                    } else {
                        filePath = fileRemotePath;
                    }
                    fileName = remoteFile.get(mCurrentPos).getName();
                    LogFactory.d("test", "lxh9 test filePath:" + filePath);
                    LogFactory.d("test", "lxh9 test fileName:" + fileName);
                    try {

                        // Every download lands in LOCAL_FTP_PATH, the folder named by the success
                        // toast.
                        String localPath = LOCAL_FTP_PATH + "/";
                        mFtpLoad.downloadMultiFile(DOWNLOAD_QUEUE, localPath,
                                filePath, new FTPLOAD.DownLoadProgressListener() {
                                    public void onDownLoadProgress(String currentStep, long downProcess, File file, int position) {
                                        LogFactory.d(TAG, currentStep);

                                        // Steps are told apart by exact string match, so these
                                        // literals must equal the strings FTPLOAD reports.
                                        if (currentStep.equals("ftp文件下载成功")) {
                                            LogFactory.d(TAG, "-----xiazai--successful");

                                            if (familyDataActivity != null) {
                                                IS_SELECTED.put(position, false);
                                            }
                                            Message msg = new Message();
                                            msg.what = CommonData.FTP_RESULT_OK;
                                            msg.obj = file.getName();
                                            transferHandler.sendMessage(msg);
                                        } else if (currentStep.equals("ftp文件正在下载")) {
                                            LogFactory.d(TAG, "-----xiazai---" + downProcess + "%");
                                            Message msg = new Message();
                                            msg.what = CommonData.FTP_RESULT_DOING;
                                            // The progress value is cast to int and passed in
                                            // arg1; the handler caps it at 100.
                                            msg.arg1 = (int) downProcess;
                                            msg.obj = file.getName();
                                            msg.arg2 = 0;
                                            transferHandler.sendMessage(msg);
                                        } else if (currentStep.equals("ftp连接失败") || currentStep.equals("ftp文件下载失败")) {
                                            Message msg = new Message();
                                            msg.what = 5;
                                            msg.obj = "";
                                            transferHandler.sendMessage(msg);
                                        }
                                    }
                                });

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (transferHandler != null) {
                            Message msg = new Message();
                            msg.what = CommonData.FTP_RESULT_DISCONNECT;
                            transferHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }).start();


    }

    /**
     * A new thread object is made on each call, so isAlive() is false here. The listing comes back
     * through listingHandler as message 5 or 6.
     */
    private void startRemoteFtpThread() {
        // Every call starts a separate thread for fileRemotePath, so an older listing may still
        // arrive and be applied after a newer one was requested.
        tRemoteThread = new FtpRemoteLoginThread(fileRemotePath, listingHandler, 1);
        if (!tRemoteThread.isAlive()) {
            tRemoteThread.start();
        }
    }

    /**
     * Builds a horizontal progress dialog that touches and the back key cannot cancel; its only
     * button just dismisses it.
     */
    public void createProgressDialog(String message) {
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setTitle("提示");
        pDialog.setMessage(message);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        pDialog.show();
    }

    /**
     * iType 0 repeats a back action and 1 a tab switch, for which iLocal 1 opens the local tab and
     * 2 the remote one. The dialog is built on the topmost parent activity, found by walking
     * getParent.
     */
    private void initcreateTipDialog(String message, final int iType, final int iLocal) {
        Activity activity = FamilyDataActivity.this;
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity)
                    .setTitle(getResources().getString(R.string.set_ok))
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.androuter_sure),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // Stays up until the close thread's disconnect message reaches
                                    // transferHandler, which dismisses it.
                                    familyDataActivity.showProgressDialog("正在停止上传或下载......");
                                    if (DOWNLOAD_QUEUE.size() > 0) {
                                        DOWNLOAD_QUEUE.clear();
                                    }
                                    if (FILE_LIST.size() > 0) {
                                        FILE_LIST.clear();
                                    }
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Closing the shared connection runs on a worker
                                                // thread, so it does not block the UI.
                                                FTPLOAD.getFtpLoad().closeFtpConnect();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {

                                                if (transferHandler != null) {
                                                    Message msg = new Message();
                                                    msg.what = CommonData.FTP_RESULT_DISCONNECT;
                                                    transferHandler.sendMessage(msg);
                                                }
                                            }
                                        }
                                    }).start();
                                    // Runs at once, without waiting for the connection to close,
                                    // so the new view loads while the shutdown is still in
                                    // progress.
                                    displayLoadData(iType, iLocal);
                                }
                            }).setNegativeButton(
                            getResources().getString(R.string.androuter_cancel),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Restores the flags that the tab click changed before asking.
                                    // For a back action (iLocal 0) nothing had changed.
                                    if (iLocal == 1) {
                                        isRemoteTab = true;
                                        isLocal = false;
                                    } else if (iLocal == 2) {
                                        isRemoteTab = false;
                                        isLocal = true;
                                    }

                                    dialog.dismiss();
                                }
                            });
            builder.show();

        } catch (Exception e) {
            LogFactory.d("lbt", "lbt test AlertDialog  Exception:" + e.getMessage());
        }

    }

    /**
     * Performs the action that was postponed by the confirmation, using the tab flags as they are
     * when the positive button is pressed.
     */
    private void displayLoadData(int iType, int iLocal) {
        if (iType == 0) {
            if (isLocal) {
                localBack();
            } else {
                remoteBack();
            }
        } else if (iLocal == 1) {
            loadLocalViewData();
        } else if (iLocal == 2) {
            loadRemoteViewData();
        }
    }

    /**
     * Opens the file in another app by MIME type. Any exception, such as no app handling the type,
     * is ignored, so nothing happens.
     */
    private void openFile(File file) {
        // 打开文件
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 设置intent的Action属性
        intent.setAction(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String type = FileUtil.getMIMEType(file);
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(file), type);
        // 跳转
        try {
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Resets both transfer flags and re-enables the action button; transferHandler's disconnect
     * case calls this.
     */
    public void setDisconnectState() {
        buttonFamUpselect.setEnabled(true);
        isFtpDowning = false;
        isFtpLoading = false;
    }
}
