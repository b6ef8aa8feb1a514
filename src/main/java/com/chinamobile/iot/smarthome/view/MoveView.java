/*
 * A horizontal toggle thumb: a TextView the user drags inside its parent, which snaps to the left
 * or right end on release. While a finger is down, onTouchEvent moves it with layout(). On release
 * it compares the thumb's right edge with half the parent width to pick a side. It swaps its own
 * and the parent's backgrounds and notifies OnMoveChangeListener only when the side changes.
 * Outside a drag, onDraw re-applies the side held in mIsLeft, which setLeft can also set.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;

public class MoveView extends TextView {

	private OnMoveChangeListener mOnMoveChangeListener;
	private View mParentView;
	/**
	 * True while the thumb rests at the parent's left end.
	 */
	private boolean mIsLeft = true;
	private int mPreviousx;
	/**
	 * The thumb's right edge in parent coordinates, clamped to 0 or the parent width; ACTION_UP
	 * uses it to choose the side.
	 */
	private int mCurrentDistance;
	/**
	 * Set between ACTION_DOWN and UP/CANCEL so that onDraw does not snap the thumb back mid-drag.
	 */
	private boolean mIsMoving;

	public MoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoveView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mParentView = (View) getParent();
		// While a finger drags the thumb it stays where the drag put it.
		if (mParentView != null && !mIsMoving) {
			if (mIsLeft) {
				mParentView.setBackgroundResource(R.drawable.router_off);
				setBackgroundResource(R.drawable.offhand);
				layout(0, 0, getWidth(), getHeight());
			} else {
				mParentView.setBackgroundResource(R.drawable.router_on);
				setBackgroundResource(R.drawable.onhand);
				layout(mParentView.getWidth() - getWidth(), 0,
						mParentView.getWidth(), getHeight());
			}
		}
	}

	public void setOnMoveChangeListener(OnMoveChangeListener onMoveChangeListener) {
		mOnMoveChangeListener = onMoveChangeListener;
	}

	public void setLeft(boolean isLeft) {
		mIsLeft = isLeft;
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mParentView = (View) getParent();

	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int iAction = event.getAction();
		int iCurrentx = (int) event.getX();
		switch (iAction) {
		case MotionEvent.ACTION_DOWN:
			mPreviousx = iCurrentx;
			// Starts from the current right edge, so a tap without movement keeps the current
			// side.
			mCurrentDistance = getRight();
			mIsMoving = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int iDeltx = iCurrentx - mPreviousx;
			int iLeft = getLeft();
			int iTop = getTop();
			// Computed before the bounds check. Past either end, the value is clamped and the
			// thumb stays put: left 10 with delta −30 gives distance 0.
			mCurrentDistance = iLeft + iDeltx + getWidth();
			if (iLeft + iDeltx < 0) {
				mCurrentDistance = 0;
				break;
			} else if (iLeft + iDeltx + getWidth() > mParentView.getWidth()) {
				mCurrentDistance = mParentView.getWidth();
				break;
			}
			if (iDeltx != 0) {
				layout(iLeft + iDeltx, iTop, iLeft + iDeltx + getWidth(),
						getHeight() + iTop);
			}
			// This equals the old mPreviousx. getX is relative to this view, which just moved by
			// iDeltx, so the grab point stays fixed: grabbing at 20 and moving to 25 shifts the
			// view 5 px and keeps 20.
			mPreviousx = iCurrentx - iDeltx;
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsMoving = false;
			// A cancelled drag returns the thumb to the side it held before.
			if (!mIsLeft) {
				layout(mParentView.getWidth() - getWidth(), 0,
						mParentView.getWidth(), getHeight());
			} else {
				layout(0, 0, getWidth(), getHeight());
			}
			break;
		case MotionEvent.ACTION_UP:
			mIsMoving = false;
			if (!mIsLeft) {
				// With a parent width of 200, a right edge below 100 flips the thumb to the left.
				if (mCurrentDistance < mParentView.getWidth() / 2) {
					layout(0, 0, getWidth(), getHeight());
					mIsLeft = true;
					mParentView.setBackgroundResource(R.drawable.router_off);
					setBackgroundResource(R.drawable.offhand);
					if (mOnMoveChangeListener != null) {
						mOnMoveChangeListener.onMoveLeft(true);
					}
				} else {
					layout(mParentView.getWidth() - getWidth(), 0,
							mParentView.getWidth(), getHeight());
				}
			} else {
				if (mCurrentDistance > mParentView.getWidth() / 2) {
					layout(mParentView.getWidth() - getWidth(), 0,
							mParentView.getWidth(), getHeight());
					mParentView.setBackgroundResource(R.drawable.router_on);
					setBackgroundResource(R.drawable.onhand);
					mIsLeft = false;
					if (mOnMoveChangeListener != null) {
						mOnMoveChangeListener.onMoveLeft(false);
					}
				} else {
					layout(0, 0, getWidth(), getHeight());
				}
			}
			break;
		default:
			break;
		}
		// Consuming every event keeps the MOVE and UP events coming to this view.
		return true;
	}

	public static interface OnMoveChangeListener {
		public void onMoveLeft(boolean isLeft);
	}
}
