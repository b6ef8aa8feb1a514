/*
 * Feeds a grid with either album tiles (flag 1) or photo tiles (flag 2), each tile sized to a
 * third of the usable screen width. Album tiles take a cover bitmap from PicLoad's cache, or
 * request it with a per-view callback. Photo tiles show a cached bitmap or a progress bar, and
 * their loading follows scrolling: the adapter listens to the grid, loads the visible range when
 * scrolling stops or on the first scroll after a data change, and cancels PicLoad tasks while the
 * grid moves. Finished photo loads come back through onImageLoader, which finds the tile's views
 * by the tag strings set in getView.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.util.ImageLoader.OnImageLoaderListener;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.PicLoad;

import java.util.List;

public class AlbumAdapter extends BaseAdapter implements AbsListView.OnScrollListener, OnImageLoaderListener
{
	private Activity mContext = null;
	private List<AlbumInfo> mPhotoList = null;
	private int mPhotoFlag = 1;// 1：相册 2：相片
	private GridView mGvAlbum = null;
	
	private int mItemWidth = 0;
	/**
	 * Last visible range reported by onScroll; showImage reads it when scrolling stops or
	 * loadBitmap is called.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mOffset = 0;
	/**
	 * Stays true until the first onScroll with visible rows after construction or
	 * notifyDataSetChanged, so the first screen loads without waiting for an idle scroll.
	 */
	private boolean isFirstEnter = true;
	
	public AlbumAdapter(Activity context, List<AlbumInfo> photoList, GridView gvAlbum, int flag)
	{
		mContext = context;
		mGvAlbum = gvAlbum;
		this.mPhotoList = photoList;
		this.mPhotoFlag = flag;
		if(flag == 2)
		{
			// Only photo mode listens to scrolling; album mode starts cover loads directly from
			// getView.
			mGvAlbum.setOnScrollListener(this);
		}
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The offset is taken off twice before dividing by three, e.g. a 1080 px screen with a 20
		// px offset gives (1080 - 40) / 3 = 346 px per tile after integer division.
		mOffset = mContext.getResources().getDimensionPixelSize(R.dimen.px10);
		// three items per row
		mItemWidth = (dm.widthPixels - mOffset*2)/3;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Loading waits for the idle state, so a fling does not queue requests for every row it
		// passes; any other state cancels queued PicLoad work.
		if (scrollState == SCROLL_STATE_IDLE)
		{
			showImage(mFirstVisibleItem, mVisibleItemCount);
		}
		else
		{
			PicLoad.cancelTask();
		}

	}

	@Override
	public void notifyDataSetChanged()
	{
		// Re-arms the first-screen load, so new data is fetched on the next onScroll even if the
		// grid never goes idle.
		isFirstEnter = true;
		super.notifyDataSetChanged();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		LogFactory.e("AlbumAdapter", " firstVisibleItem=" + firstVisibleItem + " visibleItemCount=" + visibleItemCount);
		// visibleItemCount is 0 before layout, so the flag stays set until there are rows to load.
		if (isFirstEnter && visibleItemCount > 0)
		{
			showImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstEnter = false;
		}
	}
	
	@Override
	public int getCount()
	{
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mPhotoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final AlbumInfo albumInfo = mPhotoList.get(position);
		Holder holder = null;
		if(convertView == null)
		{
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.album_item, null);
			holder.imgShowLayout = (RelativeLayout)convertView.findViewById(R.id.img_show_layout);
			holder.mLlBottom = (LinearLayout)convertView.findViewById(R.id.llAlbum_bottom);
			holder.mImageView = (ImageView)convertView.findViewById(R.id.photo_img_view);
			holder.mSelect = (ImageView)convertView.findViewById(R.id.photo_select);
			holder.mTvName = (TextView)convertView.findViewById(R.id.tvAlbum_name);
			holder.mTvSize = (TextView)convertView.findViewById(R.id.tvAlbum_size);
			holder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.pbGress_albumitem);
			holder.mTvText = (TextView)convertView.findViewById(R.id.tvAlbum_tv);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.imgShowLayout.getLayoutParams();
			// Height is three quarters of the width, e.g. 346 px wide gives 346 * 3 / 4 = 259 px
			// high.
			lp.height = mItemWidth * 3/4;
			lp.width = mItemWidth;
			holder.imgShowLayout.setLayoutParams(lp);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		holder.mSelect.setVisibility(View.GONE);
		if(mPhotoFlag == 1)
		{
			holder.mLlBottom.setVisibility(View.VISIBLE);
			holder.mTvName.setText(albumInfo.name);
			// Alpha 222 of 255 draws black text at about 87 percent opacity.
			holder.mTvName.setTextColor(Color.argb(222, 0, 0, 0));
			holder.mTvSize.setText("(" + albumInfo.bitList.size() + ")");
			holder.mTvSize.setTextColor(Color.argb(222, 0, 0, 0));
			holder.mProgressBar.setVisibility(View.GONE);
			holder.mTvText.setVisibility(View.VISIBLE);
			
			// Clear the recycled view first so the previous album's picture does not show while
			// this one loads; the tag lets a late load for an earlier album leave the view alone.
			holder.mImageView.setImageBitmap(null);
			holder.mImageView.setTag(albumInfo);
			// Covers are cached under the album id as a string; a miss starts a getAblum load and
			// the view stays empty until its callback.
			Bitmap bitmap = PicLoad.showCacheBitmap(albumInfo.id + "");
			if(bitmap == null)
			{
				final Holder albumHolder = holder;
				PicLoad.getAblum(mContext, new OnImageLoaderListener() 
				{
					@Override
					public void onImageLoader(Bitmap bitmap, String url)
					{
						if(albumHolder.mImageView != null && albumHolder.mImageView.getTag() == albumInfo)
						{
							albumHolder.mImageView.setImageBitmap(bitmap);
						}
					}
				}, albumInfo);
			}
			else
			{
				holder.mImageView.setImageBitmap(bitmap);
			}
		}
		else if(mPhotoFlag == 2)
		{
			holder.mLlBottom.setVisibility(View.GONE);
			// The key is AlbumAdapter plus the position, prefixed with image and progress for the
			// two views; onImageLoader finds views by these tags, so showImage must use the same
			// key format.
			String tag = "AlbumAdapter" + position;
			holder.mImageView.setTag("image" + tag);
			holder.mProgressBar.setTag("progress" + tag);
			// Only the cache is read here, under the photo path joined with the key; the actual
			// load is started from showImage.
			Bitmap bitmap = PicLoad.showCacheBitmap(albumInfo.photoPath + tag);
			showProgress(holder.mImageView, holder.mProgressBar, bitmap);
		}
		return convertView;
	}
	
	public void loadBitmap()
	{
		showImage(mFirstVisibleItem, mVisibleItemCount);     
	}
	
	
	private void showImage(int firstVisibleItem, int visibleItemCount) 
	{
		// Requests each row in the range, e.g. first 6 and count 9 requests positions 6 through
		// 14, with the same key that tags the views.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) 
		{
			String imageUrl = mPhotoList.get(i).photoPath;
			PicLoad.getImage(this, imageUrl, "AlbumAdapter"+i, 2);   
		}
	}
	
	private void showProgress(ImageView mImageView, ProgressBar mProgressBar,Bitmap bitmap)
	{
		// The image view is null when no visible tile carries the tag, and then nothing changes; a
		// null bitmap shows the progress bar and a loaded one hides it.
		if(mImageView != null)
		{
			mImageView.setImageBitmap(bitmap);
			if(bitmap!=null)
			{
				mProgressBar.setVisibility(View.GONE);
			}
			else
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onImageLoader(Bitmap bitmap, String url)
	{
		// The url argument has to be the key given to getImage; a recycled view already carries
		// its new position's tag, so a stale result does not reach it.
		ImageView mImageView = (ImageView) mGvAlbum.findViewWithTag("image" + url);
		ProgressBar mProgressBar = (ProgressBar) mGvAlbum.findViewWithTag("progress" + url);
		showProgress(mImageView, mProgressBar, bitmap);
	}
	
	private static class Holder
	{
		ImageView mImageView;
		ImageView mSelect;
		TextView mTvName;
		TextView mTvSize;
		LinearLayout mLlBottom;
		TextView mTvText;
		ProgressBar mProgressBar;
		RelativeLayout imgShowLayout;
	}
}
