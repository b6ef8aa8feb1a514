/*
 * Shows the photos of the album passed as the serializable "album" extra in a grid, and lets the
 * user browse, select, delete or upload them. browseMode switches between two states: in browsing,
 * a tap opens PhotoActivity; in editing, a tap toggles isSelect and the upload/delete bar is
 * shown. Upload fills the static HttpMultipartPost.UPLOAD_QUEUE from the selected photos, records
 * the head file in ProtocolData and sends CMD_MSGGETIMGUPLOADURL. Progress and finished names
 * arrive through the public handler, and the UPLOAD_FINISH broadcast unlocks the buttons once the
 * queue is empty.
 */
package com.chinamobile.iot.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.adapter.PhotoAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.model.UploadFile;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.runnable.HttpMultipartPost;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.util.PicLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *相册图片界面 
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener{

	private PhotoAdapter mImageAdapter;
	/**
	 * This is the same list object as the album's bitList, so deletions and selection flags change
	 * that album object too.
	 */
	private List<PhotoInfo> mPhotoList;
	/** The photos as loaded, whose indexes key the adapter's images even after a delete. */
	private List<PhotoInfo> mLoadedList;
	private GridView mGvPhoto;
	/**
	 * 1 means browsing and 0 means selection mode; onClick flips it and the item listener branches
	 * on it.
	 */
	public int browseMode = 1;
	/**
	 * While true, taps in selection mode do not toggle photos. It is set by an upload and cleared
	 * by cancel, by an empty queue or by the finish broadcast.
	 */
	public boolean isUpLoading = false;
	private Button btnPhotoUpload;
	private TextView btnPhotoRight;
	private Button btnPhotoDelect;
	private PhotoInfo mPhotoInfo;
	private LinearLayout photoLayout;
	/**
	 * Holds the last progress value, received as arg1 of a what == 1 handler message.
	 */
	public int mProgress = 0;
	private RelativeLayout titleLayout;
	
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy; the upload
	 * receiver uses it to reset isUpLoading.
	 */
	public static AlbumActivity albumActivity = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.layout_photo );
		albumActivity = this;
		initReceiver();
		titleLayout = (RelativeLayout) findViewById(R.id.rlPhoto_title);
		if(ProtocolData.getInstance().routerData.routerStatus == 0){
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		titleLayout.setVisibility( View.VISIBLE );
		TextView tvTitle = ( TextView ) findViewById( R.id.tvPhoto_title );
		mGvPhoto = ( GridView ) findViewById( R.id.gvPhoto );
		final AlbumInfo album = ( AlbumInfo ) this.getIntent().getSerializableExtra( "album" );
		mPhotoList = album.bitList;
		mLoadedList = new ArrayList<PhotoInfo>( mPhotoList );
		tvTitle.setText( album.name );
		tvTitle.setSingleLine( true );
		mImageAdapter = new PhotoAdapter( this.context, mGvPhoto, mPhotoList, browseMode );
		mGvPhoto.setAdapter( mImageAdapter );
		mGvPhoto.setLongClickable( true );
		mGvPhoto.setOnScrollListener( mImageAdapter );
		findViewById( R.id.btnPhoto_left ).setOnClickListener( this );
		findViewById( R.id.btnPhoto_upload ).setVisibility( View.VISIBLE );
		photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
		photoLayout.setVisibility( View.GONE );
        btnPhotoRight = ( TextView ) this.findViewById( R.id.btnPhoto_right );
        btnPhotoUpload = ( Button ) this.findViewById( R.id.btnPhoto_upload );
        btnPhotoDelect = ( Button ) this.findViewById( R.id.btnPhoto_delect );
        btnPhotoRight.setVisibility( View.VISIBLE );
        btnPhotoRight.setText( "编辑" );
        btnPhotoUpload.setOnClickListener( this );
        btnPhotoDelect.setOnClickListener( this );
		btnPhotoRight.setOnClickListener( this );
		mGvPhoto.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id ){	
				// Every tap, in either mode, sets the shared transfer count to 1.
				HttpMultipartPost.tranMaxCount = 1;
				PhotoInfo photoInfo = mPhotoList.get( position );
				LogFactory.d( "test", "dev test setOnItemClickListener :"+position );
				if( browseMode == 1 ){
					Intent intent = new Intent( AlbumActivity.this, PhotoActivity.class );
					intent.putExtra( "album", album );
					intent.putExtra( "path", photoInfo.photoPath );
					intent.putExtra( "name", photoInfo.photoName );
					intent.putExtra( "flag", "0" );
					AlbumActivity.this.startActivity( intent );
				}else {
					if( !isUpLoading ){
						photoInfo.isSelect = photoInfo.isSelect? false : true;
						mImageAdapter.notityList( mPhotoList );
					}
				}
			}
		});
		if(ProtocolData.getInstance().routerData.routerStatus == 0){
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
	}
	/**
	 * Registered for the whole life of the screen, not only while resumed, and paired with the
	 * unregisterReceiver in onDestroy.
	 */
	public void initReceiver(){
		IntentFilter filter = new IntentFilter("com.chinamobile.iot.smarthome.UPLOAD_FINISH");
		registerReceiver(uploadReceiver, filter);
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Returning to the screen while uploads are still queued, for example from PhotoActivity,
		// keeps upload disabled until the queue drains.
		if( HttpMultipartPost.UPLOAD_QUEUE != null && HttpMultipartPost.UPLOAD_QUEUE.size() > 0 ){
			btnPhotoUpload.setEnabled( false );
		}else{
			btnPhotoUpload.setEnabled( true );
		}
	}
	
	@Override
	protected void onDestroy(){
		albumActivity = null;
		// Keys are rebuilt from the loaded list and each photo's original index, so they still
		// match after deletions shift mPhotoList. For example, the third photo at /a/b.jpg gives
		// "/a/b.jpgPhotoAdapter2".
		for( int i = 0; i < mLoadedList.size(); i++ ){
			PhotoInfo photoInfo = mLoadedList.get( i );
			String key = photoInfo.photoPath+"PhotoAdapter"+i;
			PicLoad.releaseImage( key );
			PicLoad.removeListener(key);
		}
		unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		// Back cancels any running upload the same way as the title back button: it marks the
		// upload cancelled, empties the shared queue and stops the application transfer before
		// closing.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			AndRouterApplication.appInstance.isCancel = true;
			HttpMultipartPost.UPLOAD_QUEUE.clear();
			isUpLoading = false;
			AndRouterApplication.appInstance.stop();
			this.finish();
			return false;
		}
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public void onClick( View v ){
		switch( v.getId() ){
		case R.id.btnPhoto_left:
			AndRouterApplication.appInstance.isCancel = true;
			HttpMultipartPost.UPLOAD_QUEUE.clear();
			isUpLoading = false;
			AndRouterApplication.appInstance.stop();
			this.finish();
			break;
		case R.id.btnPhoto_right:
			if( browseMode == 1 ){
				btnPhotoRight.setText( "取消" );
				photoLayout.setVisibility( View.VISIBLE );
				browseMode = 0;
				btnPhotoDelect.setEnabled( true );
				btnPhotoUpload.setEnabled( true );
				isUpLoading = false;
				mImageAdapter.notifyDataSetChanged();
			}else{
				// Leaving selection mode cancels any upload in progress and clears every isSelect
				// flag, so browsing starts with nothing selected.
				btnPhotoRight.setText( "编辑" );
				photoLayout.setVisibility( View.GONE );
				AndRouterApplication.appInstance.isCancel = true;
				HttpMultipartPost.UPLOAD_QUEUE.clear();
				isUpLoading = false;
				AndRouterApplication.appInstance.stop();
				browseMode = 1;	
				for( int i = 0; i < mPhotoList.size(); i++ ){
					mPhotoInfo = mPhotoList.get( i );
					if( mPhotoInfo.isSelect ){
						mPhotoInfo.isSelect = !mPhotoInfo.isSelect;
					}
				}
				mImageAdapter.notifyDataSetChanged();
			}
			break;
		//上传
		case R.id.btnPhoto_upload:
			// With no network, a toast is shown and no state changes; otherwise both buttons lock
			// and the queue is built.
			int netType = NetWorkUtil.checkNetType( AndRouterApplication.appInstance );
			if( netType == NetWorkUtil.TYPE_NONE ){
				AndRouterApplication.appInstance.showToast( AndRouterApplication.appInstance.getResources().getString( R.string.mobile_network_disable ) );	
			}else{
				btnPhotoDelect.setEnabled( false );
				btnPhotoUpload.setEnabled( false );
				isUpLoading = true;
				// These flags on the shared application object mark a multi-picture upload that is
				// not cancelled.
				AndRouterApplication.appInstance.isMultPicUpLoad = true;
				AndRouterApplication.appInstance.isCancel = false;
				mImageAdapter.notifyDataSetChanged();
				getUploadList();
			}
			break;
		case R.id.btnPhoto_delect:
			doDelete();
			break;
		}	
	}
	/**
	 * Deletes each selected photo from MediaStore by its _data path. A deleted row removes the list
	 * entry and shows a success toast, 0 rows a failure toast, once per photo. The screen closes if
	 * anything was selected.
	 */
	private void doDelete(){
		boolean isDel = false;
		// An explicit iterator lets entries be removed during the loop without a
		// ConcurrentModificationException.
		Iterator< PhotoInfo > it = mPhotoList.iterator();
		btnPhotoDelect.setEnabled( false );
		btnPhotoUpload.setEnabled( false );
		while( it.hasNext() ){
			PhotoInfo photoInfo = it.next();
			if( photoInfo == null ){
				continue;
			}
			if( photoInfo.isSelect ){
				isDel = true;
				String path = photoInfo.photoPath;
				String[] selectionArgs = { path };
				// The photo path is bound as the argument of a LIKE match on the _data column; the
				// return value is the number of rows removed.
				int result = getContentResolver().delete( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", selectionArgs );
				if( result > 0 ){
					it.remove();
					showToast( "删除成功！" );
				}else{
					showToast( "删除失败！" );
				}
			}
		}
		btnPhotoDelect.setEnabled( true );
		btnPhotoUpload.setEnabled( true );
		if( !isDel ){
			showToast( "请至少选择一个文件！" );
		}else{
			finish();
		}
	}
	private void getUploadList(){
		// Resets the shared upload state before rebuilding it: no current file, a zero count and
		// an empty queue.
		AndRouterApplication.appInstance.ufile = null;
		HttpMultipartPost.tranMaxCount = 0;
		HttpMultipartPost.UPLOAD_QUEUE.clear();
		for( int i = 0; i < mPhotoList.size(); i++ ){
			mPhotoInfo = mPhotoList.get( i );			
			if( mPhotoInfo.isSelect ){
				HttpMultipartPost.UPLOAD_QUEUE.add( new UploadFile( mPhotoInfo ) );
				// tranMaxCount ends equal to the number of selected photos; for example, 3 ticked
				// photos give 3.
				HttpMultipartPost.tranMaxCount++;
			}
		}
		if( HttpMultipartPost.UPLOAD_QUEUE.size() > 0 ){
			btnPhotoUpload.setEnabled( false );
			//linkStatus 为 1 时读取队首本地文件的名称和大小，否则只设置内容名
			if( ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE ){
				UploadFile head = HttpMultipartPost.UPLOAD_QUEUE.peek();
				String filePath = head.filePath;
				File file = new File( filePath );
				if( file.exists() ){
					if( head.fileName == null ){
						// The name falls back to the text after the last '/', so
						// "/sdcard/DCIM/a.jpg" gives "a.jpg".
						head.fileName = filePath.substring( filePath.lastIndexOf( "/" )+1, filePath.length() );
					}
					ProtocolData.getInstance().runData.fileName = head.fileName;		
					// Size is in KB from integer division plus one: 1500 bytes gives 1 + 1 = 2,
					// and 2048 bytes gives 2 + 1 = 3.
					ProtocolData.getInstance().runData.fileSize = ( int ) ( file.length() / 1024 ) + 1;
				}else{
					// If the head file is missing, no request is sent; the queue is emptied and the
					// buttons are enabled again.
					HttpMultipartPost.UPLOAD_QUEUE.clear();
					isUpLoading = false;
					btnPhotoDelect.setEnabled( true );
					btnPhotoUpload.setEnabled( true );
					return;
				}
			}else{
				ProtocolData.getInstance().userData.contentName = HttpMultipartPost.UPLOAD_QUEUE.peek().fileName;
			}
			mProtocolEngine.sendHttpRequest( ELiveCommand.CMD_MSGGETIMGUPLOADURL );
		}else{
			// With nothing selected, the upload is marked cancelled, the buttons unlock and the
			// user is asked to pick a file.
			isUpLoading = false;
			AndRouterApplication.appInstance.isMultPicUpLoad = true;
			AndRouterApplication.appInstance.isCancel = true;
			btnPhotoDelect.setEnabled( true );
			btnPhotoUpload.setEnabled( true );
			showToast( "请至少选择一个文件！" );
		}
	}
	public void fileScan( String file ){
		Uri data = Uri.parse( "file://" + file );
		LogFactory.d( "TAG", "file:" + file );
		sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data ) );
	}
	/**
	 * The handler is built on the thread that constructs the activity, the main thread. Other
	 * threads can post progress (what 1, arg1) and finished names (what 2, obj as a String); other
	 * what values are ignored.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage( Message msg ){
			switch( msg.what ){
				case 1:
					mProgress = msg.arg1;
					mImageAdapter.notifyDataSetChanged();
					break;
				case 2:
					String name = ( String ) msg.obj;
					notifyChanged( name );
					break;
			}
		
		}
	};
	/**
	 * Clears the selection of each selected photo whose name equals the finished file name, but
	 * only while appInstance.ufile is set. Photos with duplicate names are all cleared, and the
	 * grid redraws once per match.
	 */
	public void notifyChanged( String name ){
		for( int i = 0; i < mPhotoList.size(); i++ ){
			PhotoInfo photoInfo = mPhotoList.get( i );
			if( photoInfo.isSelect && AndRouterApplication.appInstance.ufile != null && photoInfo.photoName.equals( name ) ){
				mPhotoList.get( i ).isSelect = !mPhotoList.get( i ).isSelect;
				if( mImageAdapter != null ){
					mImageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// While items remain queued, both buttons stay disabled with their backgrounds reset.
			// Once the queue is empty, they unlock and isUpLoading is cleared through the static
			// instance.
			if("com.chinamobile.iot.smarthome.UPLOAD_FINISH".equals(intent.getAction())){
				if(HttpMultipartPost.UPLOAD_QUEUE != null && HttpMultipartPost.UPLOAD_QUEUE.size()>0){
					btnPhotoUpload.setEnabled(false);
					btnPhotoDelect.setEnabled(false);
					btnPhotoDelect.setBackgroundResource(R.drawable.btn_delect);
					btnPhotoUpload.setBackgroundResource(R.drawable.btnupload);
				}else{
					btnPhotoUpload.setEnabled(true);
					btnPhotoDelect.setEnabled(true);
					if(albumActivity != null){
						albumActivity.isUpLoading = false;
					}
					mImageAdapter.notifyDataSetChanged();
				}
			}
		}
	};
}
