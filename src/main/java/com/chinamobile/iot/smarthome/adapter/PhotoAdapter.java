/*
 * Feeds a photo grid whose thumbnails load lazily through PicLoad. Scroll callbacks track the
 * visible range, and loads start only when scrolling stops and are cancelled while it moves. The
 * first screen loads on the first onScroll that reports visible items. Each cell's image and
 * spinner carry tags built from the position, and the loader callback finds them by those tags, so
 * a finished load reaches only a view still bound to that position. In multi-select mode getView
 * also shows each photo's selection box and, during an upload, its upload progress taken from
 * AlbumActivity and AndRouterApplication.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.AlbumActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.PhotoInfo;
import com.chinamobile.iot.smarthome.util.ImageLoader;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.PicLoad;

import java.util.List;

public class PhotoAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, ImageLoader.OnImageLoaderListener {
    private List<PhotoInfo> mPhotoList;
    private GridView mGridView;
    private Activity context;
    /**
     * The visible range is saved by onScroll for use when scrolling turns idle.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * Set to false after the first screen has been loaded from onScroll.
     */
    private boolean isFirstEnter = true;
    /**
     * Refreshed from AlbumActivity.albumActivity on each bind whenever that activity exists; 1
     * hides the selection boxes.
     */
    private int browseMode;
    /**
     * Holds the selection box of the row bound most recently and is used only inside getView.
     */
    private ImageView mSelect;

    public PhotoAdapter(Activity context, GridView mGridView, List<PhotoInfo> mPhotoList, int browseMode) {
        this.context = context;
        this.mGridView = mGridView;
        this.mPhotoList = mPhotoList;
        this.browseMode = browseMode;
        mGridView.setOnScrollListener(this);
    }

    /**
     * 滚动停止时调用
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Loading only when the grid is idle avoids starting work for cells that scroll past; any
        // other state cancels pending loads.
        if (scrollState == SCROLL_STATE_IDLE) {
            // 加载可见项
            showImage(mFirstVisibleItem, mVisibleItemCount);
        } else {
            // 停止没有完成的下载任务
            PicLoad.cancelTask();
        }
    }

    /**
     * 滚动的时候调用
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        // 首次进入程序时, 显示第一屏数据
        if (isFirstEnter && visibleItemCount > 0) {
            showImage(mFirstVisibleItem, mVisibleItemCount);
            isFirstEnter = false;
        }

    }

    @Override
    public int getCount() {
        return mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        PhotoInfo photoInfo = mPhotoList.get(position);
        LogFactory.d("test", "lxhb test getView :" + position);

        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.album_item, null);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.photo_img_view);
            holder.mSelect = (ImageView) convertView.findViewById(R.id.photo_select);
            holder.mUploadProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.pbGress_albumitem);
            holder.mTvText = (TextView) convertView.findViewById(R.id.tvAlbum_tv);
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Cell size comes from the screen width minus two offsets, with integer division; a
            // 1080-pixel screen and a 10-pixel offset give a height of 1060 / 4 = 265 and a width
            // of 1060 / 3 = 353.
            int offset = context.getResources().getDimensionPixelSize(R.dimen.px10);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
            lp.height = (dm.widthPixels - offset * 2) / 4;
            lp.width = (dm.widthPixels - offset * 2) / 3;
            convertView.setLayoutParams(lp);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        mSelect = holder.mSelect;//选择框
        // The same "PhotoAdapter" + position string is passed to PicLoad in showImage, which lets
        // onImageLoader find these views again.
        String tag = "PhotoAdapter" + position;
        holder.mImageView.setTag("image" + tag);
        holder.mProgressBar.setTag("progress" + tag);
        holder.mTvText.setVisibility(View.GONE);
        holder.mUploadProgressBar.setVisibility(View.GONE);
        // When the cache lookup yields null, showProgress leaves the spinner visible until
        // onImageLoader delivers the bitmap.
        Bitmap bitmap = PicLoad.showCacheBitmap(photoInfo.photoPath + tag);
        showProgress(holder.mImageView, holder.mProgressBar, bitmap);
        if(AlbumActivity.albumActivity != null) {
            browseMode = AlbumActivity.albumActivity.browseMode;
        }
        // Mode 1 is single choice, so no box is shown; any other mode shows the box and the
        // selection state.
        if (browseMode == 1) {//单选
            mSelect.setVisibility(View.GONE);
        } else {
            mSelect.setVisibility(View.VISIBLE);
            LogFactory.d("test", "lxhb test getView photoInfo isSelect:" + photoInfo.isSelect);
            if (photoInfo.isSelect) {
                mSelect.setImageResource(R.drawable.image_selected_icon);
                // During an upload every selected photo shows an upload bar, but only the one
                // whose name equals the current upload file shows AlbumActivity's progress; the
                // rest show 0.
                if(AlbumActivity.albumActivity != null && AlbumActivity.albumActivity.isUpLoading) {
                    holder.mUploadProgressBar.setVisibility(View.VISIBLE);
                    if(AndRouterApplication.appInstance.ufile != null && AndRouterApplication.appInstance.ufile.fileName.equals(photoInfo.photoName)) {
                        holder.mUploadProgressBar.setProgress(AlbumActivity.albumActivity.mProgress);
                    } else {
                        holder.mUploadProgressBar.setProgress(0);
                    }
                }else {
                    holder.mUploadProgressBar.setVisibility(View.GONE);
                    holder.mUploadProgressBar.setProgress(0);
                }
            } else {
                mSelect.setImageResource(R.drawable.image_unselected_icon);
            }
        }
        return convertView;
    }

    private void showImage(int firstVisibleItem, int visibleItemCount) {

        // Covers first to first + count - 1; a first item of 8 with 12 visible requests positions
        // 8 to 19.
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            String imageUrl = mPhotoList.get(i).photoPath;
            PicLoad.getImage(this, imageUrl, "PhotoAdapter" + i, 1);
        }

    }

    private void showProgress(ImageView mImageView,
                              ProgressBar mProgressBar, Bitmap bitmap) {

        // A null image view means the row is no longer bound, so nothing is drawn.
        if (mImageView != null) {
            mImageView.setImageBitmap(bitmap);
            if (bitmap != null) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onImageLoader(Bitmap bitmap, String url) {

        // The prefixes match those set in getView. If the cell has since been rebound to another
        // position, no view carries the tag and showProgress does nothing.
        ImageView mImageView = (ImageView) mGridView.findViewWithTag("image" + url);
        ProgressBar mProgressBar = (ProgressBar) mGridView.findViewWithTag("progress" + url);
        showProgress(mImageView, mProgressBar, bitmap);
    }

    /**
     * Replaces the whole photo list and redraws the grid; the visible range kept from scrolling is
     * not reloaded here.
     */
    public void notityList(List<PhotoInfo> list) {

        mPhotoList = list;
        notifyDataSetChanged();

    }

    /**
     * Caches the child views so that findViewById runs only when a cell is inflated.
     */
    private static class Holder {
        ImageView mImageView;
        ProgressBar mProgressBar;
        ProgressBar mUploadProgressBar;
        ImageView mSelect;
        TextView mTvText;
    }
}
