/*
 * Lets the user browse folders on the FTP server and pick one as the upload target, then uploads
 * every file in FamilyDataActivity.FILE_LIST there on a background thread and closes. Each folder
 * listing is fetched by FtpRemoteLoginThread and delivered back through handler, which shows it in
 * the list. fileRemotePath tracks the folder shown and always ends with '/': rows that are folders
 * descend into it and the back button climbs one level. Upload steps from FTPLOAD are turned into
 * Messages for FamilyDataActivity's transferHandler.
 */
package com.chinamobile.iot.smarthome;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.adapter.FtpUpFamilyAdapter;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.runnable.FtpRemoteLoginThread;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class FamilyUpActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "FamilyUpActivity";
	private ImageView fBtnLeft;
	private Button fBtnUpload;
	private ListView listUpload;
	private TextView fTeTitle;
	/**
	 * Entries last shown; list row positions index into it.
	 */
	private List<FTPFile> remoteFile;
	/**
	 * Folder currently listed, relative to the login folder; starts as './' and always ends with
	 * '/'.
	 */
	private String fileRemotePath;
	private FtpRemoteLoginThread tRemoteThread;
	private boolean isDirectory;
	public int checkedIndex = -1;
	private String fileName = null;
	private ProgressBar fProgressBar = null;
	
	private ProgressDialog pDialog = null;

	/**
	 * Static row index whose folder is the upload target; -1 means the listed folder itself. Reset
	 * on create and on every descent.
	 */
	public static  int mCurrentPos = -1;

	private String mUpPath = null;
	private FTPLOAD mFtpLoad = null;
	
	
	private RelativeLayout titleLayout;
	
	public static FamilyUpActivity familyUpActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_up);
		mFtpLoad = FTPLOAD.getFtpLoad();
		familyUpActivity = this;
		mCurrentPos = -1;
		initView();
		fileRemotePath = "./";
		startRemoteFtpThread();
	}
	
	/**
	 * Created with the activity on the main thread, so listings posted by the worker thread reach
	 * the views there; a null listing leaves the progress bar showing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			List<FTPFile> listing = (List<FTPFile>) msg.getData().getSerializable("remotefile");
			LogFactory.d("test","lxh test Handler listing:" + listing);
			if(listing != null)
			{
				loadRemoteView(listing);
			}
		}
	};
	
	/**
	 * Swaps in the new listing and reveals the list and upload button that startRemoteFtpThread
	 * hid.
	 */
	private void loadRemoteView(List<FTPFile> files) {
		remoteFile = files;
		if(remoteFile != null)
		{
			FtpUpFamilyAdapter  adapter = new FtpUpFamilyAdapter(this, remoteFile);
			listUpload.setAdapter(adapter);
		}
		fProgressBar.setVisibility(View.GONE);
		fBtnUpload.setVisibility(View.VISIBLE);
		listUpload.setVisibility(View.VISIBLE);
	}

	private void initView() {
		fBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
		fBtnUpload = (Button) findViewById(R.id.family_upselection);
		fTeTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
		listUpload= (ListView) findViewById(R.id.listview);
		fProgressBar = (ProgressBar) findViewById(R.id.pbImage_gress);
		fProgressBar.setVisibility(View.VISIBLE);
		fBtnUpload.setVisibility(View.GONE);
		listUpload.setVisibility(View.GONE);
		
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if(ProtocolData.getInstance().routerData.routerStatus == 0){
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		
		
		fTeTitle.setText("上传路径选择");
		fBtnUpload.setText("上传");
		listUpload.setOnItemClickListener(listUPFamilyClick);
		fBtnLeft.setOnClickListener(this);		
		
		fBtnUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With nothing in FILE_LIST the click does nothing.
				if(FamilyDataActivity.FILE_LIST.size() > 0)
				{
					// A row target adds its name and '/', e.g. './music/' with row 'rock' gives
					// './music/rock/'.
					if(mCurrentPos == -1)
					{
						mUpPath = fileRemotePath;
					}else if(remoteFile != null && remoteFile.get(mCurrentPos) != null)
					{
						mUpPath = fileRemotePath + remoteFile.get(mCurrentPos).getName() + "/";
					}
					// The login folder itself is refused, so an upload always goes into a
					// subfolder.
					if(isRootDirectory(mUpPath))
					{
						Toast.makeText(FamilyUpActivity.this, "请选择上传路径", Toast.LENGTH_SHORT).show();
					}else
					{
						FamilyDataActivity.isFtpLoading = true;
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Read once when the thread starts; the listener and both final
								// messages use this copy.
								Handler transferHandler = FamilyDataActivity.familyDataActivity.transferHandler;
								try {
									mFtpLoad.uploadMultiFile(FamilyDataActivity.FILE_LIST, mUpPath, new FTPLOAD.UploadProgressListener() {
										
										@Override
										public void onUploadProgress(String currentStep, long uploadSize,File file,int position) {
											LogFactory.d(TAG, currentStep);
											   // Steps are matched by exact string; steps not
											   // listed here, such as the connect and disconnect
											   // reports, send nothing.
											   if (currentStep.equals("ftp文件上传成功")) {
												   if(FamilyDataActivity.familyDataActivity != null)
												   {
												   // Clears the uploaded file's row selection, using
												   // the position FTPLOAD took from FamilyDataActivity.
												   FamilyDataActivity.IS_SELECTED.put(position,false);
												   }
												   Message msg = new Message();
												   msg.what = CommonData.FTP_RESULT_OK;
												   msg.obj = file.getName();
												   transferHandler.sendMessage(msg);
												   LogFactory.d(TAG, "-----shanchuan--successful");
												  } else if (currentStep.equals("ftp文件正在上传")) {
												   long fileSize = file.length();
												   // uploadSize is bytes sent so far. For example, 512
												   // of 2048 gives ratio 0.25 and percent 25.
												   float ratio = (float)uploadSize / fileSize;
												   int percent = (int)(ratio * 100);
												   LogFactory.d(TAG, "-----shangchuan---" + percent + "%");
												   Message msg = new Message();
												   msg.what = CommonData.FTP_RESULT_DOING;
												   msg.arg1 = percent;
												   msg.arg2 = 1;
												   msg.obj = file.getName();
												   transferHandler.sendMessage(msg);
												  } else if(currentStep.equals("ftp上文件已存在"))
												  {
													  Message msg = new Message();
													   msg.what = CommonData.FTP_RESULT_EXISTS;
													   msg.obj = file.getName();
													   transferHandler.sendMessage(msg);
												  } else if(currentStep.equals("ftp文件上传失败"))
												  {
													   Message msg = new Message();
													   // Sent for a failed upload, the same code the catch
													   // below sends for a connection error.
													   msg.what = 5;
													   msg.obj = file.getName();
													   transferHandler.sendMessage(msg);
												  }
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
									// A lost or refused connection is reported as a failed transfer.
									Message msg = new Message();
									msg.what = 5;
									msg.obj = "";
									transferHandler.sendMessage(msg);
								}finally{
									// Runs after success, failure or cancel, so FamilyDataActivity
									// gets a disconnect message once the upload ends.
									if(transferHandler != null){
										Message msg = new Message();
										msg.what = CommonData.FTP_RESULT_DISCONNECT;
										transferHandler.sendMessage(msg);
									}
								}
							}
						}).start();
						
						// Finishes right after starting the thread; the upload continues after
						// this screen closes.
						finish();
					}
				}
				
			}
		});

	}
	
	private boolean isRootDirectory(String upPath) {
		if(upPath.equals("./"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Trims twice because the path ends in '/': './a/b/' becomes './a/b', then './a', and the
	 * appended '/' gives './a/'; './a/' becomes '.' and then './'.
	 */
	public void back() {
		if(fileRemotePath.equals("./")||fileRemotePath.equals("."))
		{
			finish();
		}else
		{
			int i = 0;
			while(i < 2)
			{
				// A slash at index 0, or none, stops the trim, so the leading '.' is kept.
				if(fileRemotePath.lastIndexOf("/") > 0)
				{
					fileRemotePath = fileRemotePath.substring(0, fileRemotePath.lastIndexOf("/"));
				}
				i++;
			}
		}
		fileRemotePath = fileRemotePath + "/";
		LogFactory.d("test","lxh teat 33 remoteFile:" + fileRemotePath);
		startRemoteFtpThread();	
	}
	
	private void startRemoteFtpThread() {
			// The rows of the folder being left are hidden until the new listing arrives, so none
			// of them is picked for the new path.
			fProgressBar.setVisibility(View.VISIBLE);
			fBtnUpload.setVisibility(View.GONE);
			listUpload.setVisibility(View.GONE);
			// A fresh thread per call, so each folder change starts its own listing fetch with
			// this path and handler.
			tRemoteThread = new FtpRemoteLoginThread(fileRemotePath, handler,0);
			if (!tRemoteThread.isAlive()) {
				tRemoteThread.start();
			}
	}

	private AdapterView.OnItemClickListener listUPFamilyClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Folder rows descend and reset mCurrentPos to the new folder; every click, file or
			// folder, shows the name in a toast.
			isDirectory = remoteFile.get(pos).isDirectory();
			fileName = remoteFile.get(pos).getName();
			if (isDirectory) {
				mCurrentPos = -1;
				fileRemotePath = fileRemotePath + fileName + "/";
				startRemoteFtpThread();
			}
			Toast.makeText(FamilyUpActivity.this, fileName, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Only the title's back icon is handled; it climbs one folder and leaves only from the
		// login folder.
		case R.id.btnLeft_titlelayout:
			back();
			break;
       default:
            break;
		}
	}	
}
