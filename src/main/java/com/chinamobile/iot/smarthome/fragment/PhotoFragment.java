/*
 * Shows a photo grid in one of two modes chosen by mPhotoFlag: mode 1 groups the device's
 * MediaStore images into albums by bucket, mode 2 lists remote image URLs from ProtocolData.
 * onCreateView builds the grid, shows the progress dialog and sends CMD_GETIMGLIST. loadData, run
 * on each resume and, in mode 2, on each CMD_GETIMGLIST reply, builds the list on a background
 * thread and posts it to mAlbumListener. The listener refills mAlbumList in place for the adapter
 * and dismisses the dialog. In mode 2, tapping a photo opens PhotoActivity for a result and, once
 * it returns OK, the tapped cell gets a reloaded thumbnail.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.chinamobile.iot.smarthome.AlbumActivity;
import com.chinamobile.iot.smarthome.PhotoActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.adapter.AlbumAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ImgURLData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.ImageUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.PicLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 相片墙
 */
public class PhotoFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, IProtocolInterface {

    private static final int REQUEST_PHOTO = 11;
    /**
     * Set directly by newInstance; the rest of the class reads this field, not the "index"
     * argument.
     */
    public int mPhotoFlag = -1;
    // 相片列表控件
    private GridView mGvPhoto;
    // 相册列表
    private List<AlbumInfo> mAlbumList;
    // 相片列表适配器
    private AlbumAdapter mImageAdapter;

    // 获取相片的信息
    private static final String[] STORE_IMAGES = {
            MediaStore.Images.Media.DISPLAY_NAME, // 显示的名字
            MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media._ID, // id
            MediaStore.Images.Media.BUCKET_ID, // dir id 目录
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // dir name 目录名字
            MediaStore.Images.Media.DATA, // 图片的真实路径
            MediaStore.Images.Media.DATE_TAKEN, // 图片的拍摄时间
            MediaStore.Images.Media.MIME_TYPE // 图片的类型
    };

    /**
     * A separate field from the base class handler, so the base class onDestroy does not clear
     * this one and loadData keeps posting through it.
     */
    private Handler handler = new Handler();

    private ImageView mIvSelect = null;
    private ProgressBar mProgress = null;
    private String mPhotoPath = "";

    /**
     * 创建PhotoFragment，index为相片类型标志
     */
    public static PhotoFragment newInstance(int index) {
        PhotoFragment details = new PhotoFragment();
        details.mPhotoFlag = index;
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        details.setArguments(args);
        return details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only mode 2 listens for protocol replies, because only it turns CMD_GETIMGLIST results
        // into the grid.
        if (mPhotoFlag == 2) {
            listRequsting = false;
            mProtocolEngine.addObserver(this);
        }

        View view = inflater.inflate(R.layout.layout_photo, container, false);
        // 获取相片列表控件
        mGvPhoto = (GridView) view.findViewById(R.id.gvPhoto);
        // 初始化相册列表
        mAlbumList = new ArrayList<AlbumInfo>();
        // 实例化相片列表适配器
        mImageAdapter = new AlbumAdapter(getActivity(), mAlbumList, mGvPhoto,
                mPhotoFlag);
        // 为相片列表控件设置适配器
        mGvPhoto.setAdapter(mImageAdapter);
        // 显示获取相片信息的对话框
        showProgressDialog("正在读取相册，请稍后...");

        if (mPhotoFlag == 2) {
            listRequsting = false;
            mProtocolEngine.addObserver(this);
        }


        // 相册列表添加点击监听器
        mGvPhoto.setOnItemClickListener(this);


        // Marked as in flight before sending, so requestList does not send a second request until
        // onProtocolNotifycation clears the flag.
        listRequsting = true;
        // 请求图片地址列表
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETIMGLIST);

        return view;
    }

    //重新刷新数据
    public void requestList() {

        // Sends nothing while a list request is still outstanding or outside mode 2.
        if (!listRequsting) {
            //相册图片
            if (mPhotoFlag == 2) {
                mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETIMGLIST);

                listRequsting = true;
            }
        }
    }

    @Override
    public void onResume() {
        LogFactory.d("test", "qa onResume :aaaaaa");
        // Loads before the base onResume starts the page timing; the result arrives later through
        // the handler.
        loadData();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mPhotoFlag == 2) {
            mProtocolEngine.delObserver(this);
        }

        super.onDestroy();
    }

    /**
     * 获取本地照片文件夹
     */
    private List<AlbumInfo> getPhotoAlbum() {
        List<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
        // Rows come newest first, so the first row of each bucket supplies the album's id and
        // leads its photo list.
        Cursor cursor = AndRouterApplication.appInstance
                .getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        STORE_IMAGES, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " desc");
        HashMap<String, AlbumInfo> countMap = new HashMap<String, AlbumInfo>();
        String id, dirId, dir, path, dateTaken, displayName;
        String thumbnailDirId = "";
        String originalDirId = "";
        boolean isFindThumbnail = false;
        boolean isFindOriginal = false;
        while (cursor != null && cursor.moveToNext()) {
            // Column indices follow STORE_IMAGES order: 0 display name, 3 id, 4 bucket id, 5
            // bucket name, 6 path, 7 date taken.
            id = cursor.getString(3);// 获取图片的id
            dirId = cursor.getString(4);
            dir = cursor.getString(5);
            path = cursor.getString(6);// 获取图片的路径
            dateTaken = cursor.getString(7);// 获取图片的拍摄时间
            displayName = cursor.getString(0);
            // Only the bucket id of the first row named "thumbnail" is remembered; that row and
            // every later row with that id are skipped.
            if (!isFindThumbnail) {                            // 除掉thumbnail目录
                if ("thumbnail".equals(dir)) {
                    isFindThumbnail = true;
                    thumbnailDirId = dirId;
                    continue;
                }
            } else {
                if (thumbnailDirId.equals(dirId)) {
                    continue;
                }
            }
            // Same skipping rule for the first bucket named "original".
            if (!isFindOriginal) {                            // 除掉original目录
                if ("original".equals(dir)) {
                    isFindOriginal = true;
                    originalDirId = dirId;
                    continue;
                }
            } else {
                if (originalDirId.equals(dirId)) {
                    continue;
                }
            }
            if (!countMap.containsKey(dirId)) {
                AlbumInfo tempAlbum = new AlbumInfo();
                tempAlbum.name = dir;
                tempAlbum.id = Integer.parseInt(id);
                // Count is kept as a string, so each further photo parses and rewrites it, e.g.
                // "1" then "2" then "3" for three photos in one bucket.
                tempAlbum.count = "1";
                tempAlbum.bitList.add(new PhotoInfo(Integer.parseInt(id), path,
                        dateTaken, displayName));
                countMap.put(dirId, tempAlbum);
            } else {
                AlbumInfo tempAlbum = countMap.get(dirId);
                tempAlbum.count = String.valueOf(Integer
                        .parseInt(tempAlbum.count) + 1);
                tempAlbum.bitList.add(new PhotoInfo(Integer.parseInt(id), path,
                        dateTaken, displayName));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        // 遍历countMap中的所有值，生成相册列表
        Iterator<String> it = countMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            AlbumInfo tempAlbum = countMap.get(key);
            tempList.add(tempAlbum);
        }
        return tempList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Frees any cached image held for each album path when the view goes away.
        for (int i = 0; i < mAlbumList.size(); ++i) {
            AlbumInfo tempInfo = mAlbumList.get(i);
            PicLoad.releaseImage(tempInfo.photoPath);
        }
    }

    /**
     * 刷新图片列表
     */
    public void refresh() {
        mImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View clickView,
                            int position, long id) {
        if (mPhotoFlag == 1) {
            // 打开相册中对应图片目录的照片列表
            Intent intent = new Intent(getActivity(), AlbumActivity.class);
            intent.putExtra("album", mAlbumList.get(position));
            getActivity().startActivity(intent);
        } else if (mPhotoFlag == 2) {
            AlbumInfo album = mAlbumList.get(position);
            mIvSelect = (ImageView) clickView.findViewById(R.id.photo_img_view);
            mProgress = (ProgressBar) clickView.findViewById(R.id.progress);
            // The tapped cell's image view, progress bar and path are kept so onActivityResult can
            // update that cell.
            mPhotoPath = album.photoPath;
            Intent intent = new Intent(getActivity(), PhotoActivity.class);
            LogFactory.i("test_server", album.name);

            // Drops the extension from the last dot, e.g. "a.b.jpg" is sent as "a.b"; a name
            // without a dot is sent unchanged.
            if (album.name.lastIndexOf(".") != -1) {
                intent.putExtra("name", album.name.substring(0, album.name.lastIndexOf(".")));
            } else {
                intent.putExtra("name", album.name);
            }

            intent.putExtra("path", album.photoPath);
            intent.putExtra("flag", "1");
            LogFactory.i("test_server", album.photoPath);
            this.startActivityForResult(intent, REQUEST_PHOTO);
            LogFactory.i("test_server", "1111111");
            // Pending image loads are cancelled as the full photo screen opens.
            PicLoad.cancelTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            // Only an OK result reloads the thumbnail; if no bitmap comes back, the cell keeps
            // showing its progress bar.
            Bitmap bmp = ImageUtils.getBitmap(mPhotoPath, "thumbnail/");
            if (bmp != null) {
                mIvSelect.setImageBitmap(bmp);
                mProgress.setVisibility(View.GONE);
            }
            if (mImageAdapter != null) {
                mImageAdapter.loadBitmap();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on a new thread on each call, so several overlapping calls can each post a list, and
     * the last one to post wins.
     */
    public void loadData() {
        new Thread() {
            @Override
            public void run() {

                final List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
                if (mPhotoFlag == 1) {
                    albumList.addAll(getPhotoAlbum());
                } else if (mPhotoFlag == 2) {


                    List<ImgURLData> imgURLDataList = ProtocolData.getInstance().runData.imgURLList;

                    // Returning here skips the post below, so the progress dialog stays up until a
                    // later load posts its result.
                    if (imgURLDataList == null) {
                        return;
                    }

                    AlbumInfo albumInfo;

                    for (int i = 0; i < imgURLDataList.size(); i++) {
                        albumInfo = new AlbumInfo();
                        ImgURLData iud = imgURLDataList.get(i);
                        albumInfo.photoPath = iud.picURL;
                        if (!TextUtils.isEmpty(iud.picURL)){
                            // The name is the text after the last "/", e.g. ".../img/p1.jpg" gives
                            // "p1.jpg"; an empty URL leaves the name unset.
                            albumInfo.name = iud.picURL.substring(iud.picURL.lastIndexOf("/") + 1);
                        }

                        albumList.add(albumInfo);
                    }
                }

                // Posts back through the handler so that the adapter's list is changed only on the
                // handler's thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // reload adapter in main thread

                        mAlbumListener.albumCallBack(albumList);
                    }
                });
            }
        }.start();
    }

    public interface AlbumListener {
        public void albumCallBack(List<AlbumInfo> albumList);
    }

    private AlbumListener mAlbumListener = new AlbumListener() {

        @Override
        public void albumCallBack(List<AlbumInfo> albumList) {
            // Ignores results that arrive before onCreateView has built the list and adapter.
            if (mAlbumList == null || mImageAdapter == null) {
                return;
            }
            mAlbumList.clear();
            mAlbumList.addAll(albumList);
            mImageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * True while a CMD_GETIMGLIST request is outstanding; it starts true, so requestList sends
     * nothing until a reply has come in.
     */
    private boolean listRequsting = true;

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        // The error code is not checked, so a failed reply also clears the request flag and
        // reloads whatever list ProtocolData holds.
        switch (cmd) {

            // 图片地址列表返回
            case ELiveCommand.CMD_GETIMGLIST:
                listRequsting = false;
                if (mPhotoFlag == 2) {
                    loadData();
                }
                break;

        }
    }
}
