/*
 * Shows one content view at a time and slides new content in with a horizontal scroll animation.
 * Three full-size LinearLayout pages sit side by side, and the visible content always ends up in
 * the middle one. moveto records a target view and animates to the left or right page; that page
 * must already hold the target. When the Scroller stops, computeScroll calls moveover, which moves
 * the target into the middle and jumps back to page 1 without animation. initialView shows one
 * inflated layout in the middle and preloads a second in the right page.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.AppDetailsActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.model.AppInfo;
import com.chinamobile.iot.smarthome.util.ApkDownload;

import java.io.File;

public class MoveLayout extends ViewGroup {
	private RotateView mRotateView;
	private AppInfo mAppInfo;
	/**
	 * Holds the running animation; computeScroll reads it on each frame.
	 */
	private Scroller mScroller;
	private int mDefaultScreen = 0;
	/**
	 * Page index from 0 to 2, clamped against getChildCount.
	 */
	private int mCurScreen;
	private LinearLayout mPre;
	private LinearLayout mMid;
	private LinearLayout mNext;
	private Context mContext;
	/**
	 * The view waiting to enter the middle page once the scroll ends; null when no move is
	 * pending.
	 */
	private View mNewView;
	private TextView tvAppName;
	private int mMaxSecreen;

	public MoveLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public MoveLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoveLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * 进行初始化
	 */
	private void init() {
		mScroller = new Scroller(mContext);
		mCurScreen = mDefaultScreen;
		mMid = new LinearLayout(mContext);
		mPre = new LinearLayout(mContext);
		mNext = new LinearLayout(mContext);
		// The pages must exist before initialView runs. setToScreen clamps against getChildCount,
		// so index 1 survives with three children but would become 0 with none.
		addView(mPre, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mMid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mNext, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initialView();
	}

	private void initialView() {
		View leftView = LayoutInflater.from(mContext).inflate(
				R.layout.movelayout_left, null);
		View rightView = LayoutInflater.from(mContext).inflate(
				R.layout.movelayout_right, null);

		// These are final so the download listener below can update them.
		final ProgressLayout progressLayout = (ProgressLayout) rightView
				.findViewById(R.id.plVp2_progress);
		tvAppName = (TextView) rightView.findViewById(R.id.tvVp2_appname);
		final TextView tvAppSize = (TextView) rightView
				.findViewById(R.id.tvVp2_appsize);
		/**
		 * 将默认的view（左边的）添加到中间
		 */
		setView(leftView);
		/**
		 * 查看详情
		 */
		leftView.findViewById(R.id.tvVp1_details).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext, AppDetailsActivity.class));
					}
				});
		/**
		 * 下载应用
		 */
		leftView.findViewById(R.id.tvVp1_download).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Slides right to the page that already holds rightView from the end of
						// initialView. When the scroll finishes, moveover moves rightView into the
						// middle page.
						moveto(rightView, false);
						// Resets the percentage before the first progress callback arrives.
						tvAppSize.setText("0%");
						ApkDownload.downloadApk(
								"http://203.0.113.10:8062/apks/42-job.apk",
								new ApkDownload.OnProgressListener() {

									@Override
									public void downloadSuccess(File apkFile) {

									}

									@Override
									public void downloadError() {
										Toast.makeText(mContext, "下载失败", 1000)
												.show();
									}

									@Override
									public void downloadProgress(int progress) {
										// The same progress value drives the bar and the
										// percentage text.
										progressLayout.setProgress(progress);
										tvAppSize.setText(progress + "%");
									}
								});
						// Writes to mAppInfo, so setAppInfo must have been called before this
						// button is pressed.
						mAppInfo.position = 2;
					}
				});
		/**
		 * 转到
		 */
		leftView.findViewById(R.id.tvVp1_change).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Acts only after setRotateView has supplied a view. It then resets
						// position to 0 and snaps that view to its first screen.
						if (mRotateView != null) {
							mAppInfo.position = 0;
							mRotateView.snapToScreen(0);

						}
					}
				});

		/**
		 * 将另一个view添加到右边
		 */
		addView(mNext, rightView);
	}

	/**
	 * 设置appinfo
	 * 
	 * @param appInfo
	 */
	public void setAppInfo(AppInfo appInfo) {
		mAppInfo = appInfo;
		// The name replaces the text and the size is appended below it. For example, name "Chat"
		// and size "5M" give "Chat\n5M".
		if (!TextUtils.isEmpty(mAppInfo.appName)) {
			tvAppName.setText(mAppInfo.appName);
		}
		if (!TextUtils.isEmpty(mAppInfo.appSize)) {
			tvAppName.append("\n");
			tvAppName.append(mAppInfo.appSize);
		}
	}

	/**
	 * 设置rotateView
	 * 
	 * @param rotateView
	 */
	public void setRotateView(RotateView rotateView) {
		mRotateView = rotateView;
	}

	/**
	 * 讲传入的view添加到中间，并将它显示出来
	 * 
	 * @param view
	 */
	public void setView(View view) {
		// Clearing the side pages leaves content only in the middle, which is then shown
		// instantly.
		mPre.removeAllViews();
		mNext.removeAllViews();
		addView(mMid, view);
		setToScreen(1);
	}

	/**
	 * 移动到新的view
	 * 
	 * @param view
	 */
	public void moveto(View view, boolean isLeft) {
		// The view is only remembered here; moveover installs it after computeScroll sees that the
		// scroller has finished.
		mNewView = view;
		if (isLeft) {
			snapToScreen(0);
		} else {
			snapToScreen(2);
		}
	}

	/**
	 * 移动完成，新的view赋值给中间
	 */
	private void moveover() {
		// computeScroll calls this on every pass when no scroll is running. The null check makes
		// those calls do nothing, and clearing the field installs each view once.
		if (mNewView != null) {
			setView(mNewView);
			mNewView = null;
		}
	}

	/**
	 * 讲传入的view添加到传入的linearlayout
	 * 
	 * @param lly
	 * @param view
	 */
	private void addView(LinearLayout lly, View view) {
		// Clearing first keeps each page to at most one child.
		lly.removeAllViews();
		lly.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Pages sit at x 0, width and 2×width. With width 720, a scroll of 720 shows the middle
		// page.
		int width = (r - l);
		int height = b - t;
		int childleft = 0;

		mPre.layout(childleft, 0, childleft + width, height);
		childleft += width;
		mMid.layout(childleft, 0, childleft + width, height);
		childleft += width;
		mNext.layout(childleft, 0, childleft + width, height);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Only exact width and height are accepted; any other mode throws.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		// Each page receives this layout's exact specs, so all three match its size.
		mPre.measure(widthMeasureSpec, heightMeasureSpec);
		mMid.measure(widthMeasureSpec, heightMeasureSpec);
		mNext.measure(widthMeasureSpec, heightMeasureSpec);

		// Every measure pass puts the scroll back on the middle page.
		scrollTo(width, 0);

	}

	/*
	 * 根据当前滚动的距离来判断滚动到哪个screen
	 */
	public void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page. With width 720, scrollX 1000 gives (1000+360)/720 = 1, and
		// scrollX 1100 gives 2.
		final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
		snapToScreen(destScreen);
	}

	/*
	 * 这里用一句话概括：滚动到指定的Screen
	 */
	public void snapToScreen(int whichScreen) {
		// get the valid layout page
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = getCurScreen();
		// When mMaxSecreen exceeds 2 and the move goes from the first screen to the last (or
		// back), the scroll first jumps one page past the far end. The animation below then covers
		// only one page width: for example, target max−1 after scrollTo(max×w) gives a delta of
		// −w.
		if (whichScreen == mMaxSecreen - 1 && mCurScreen == 0
				&& mMaxSecreen > 2) {
			scrollTo(mMaxSecreen * getWidth(), 0);
		} else if (whichScreen == 0 && mCurScreen == mMaxSecreen - 1
				&& mMaxSecreen > 2) {
			scrollTo(getWidth() * -1, 0);
		}

		// Nothing happens when already in place. The duration is twice the pixel distance in ms,
		// so 720 px takes 1440 ms.
		if (getScrollX() != (whichScreen * getWidth())) {

			final int delta = whichScreen * getWidth() - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			// The page index changes when the animation starts, not when it ends.
			mCurScreen = whichScreen;

			// Starts the draw cycle that drives computeScroll.
			invalidate(); // Redraw the layout
		}
	}

	/*
	 * 这里用一句话概括：设置到指定的Screen
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		// Jumps straight to the page with no animation and no moveover.
		scrollTo(whichScreen * getWidth(), 0);
	}

	/*
	 * 这里用一句话概括：返回当前可视的Screen
	 */
	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame applies its position and requests another frame.
		// Once it stops, the pending view is installed.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else {
			moveover();
		}
	}

	public boolean isFinish() {
		// Judges by elapsed time only: returns true 700 ms after startScroll, whatever that
		// scroll's duration.
		return mScroller.timePassed() > 700;
	}
}
