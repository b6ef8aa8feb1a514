/*
 * Shows an image centred and fitted to the view, with a user zoom matrix layered on top. Pinches
 * and double taps rescale it about the touch point between 1x and 4x, and drags translate it.
 * apply combines the fit matrix with mZoomMatrix, then shifts both so that a smaller image is
 * centred and a larger one leaves no gap at an edge. While mScale is above 1, the parent is told
 * not to intercept touches.
 */
package com.chinamobile.iot.smarthome.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView shown fitted to its bounds, with pinch and double-tap zoom (1x to 4x) and dragging
 * while zoomed. Unzoomed, horizontal swipes are left to a parent ViewPager.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private Matrix mZoomMatrix = new Matrix();
	/**
	 * Current zoom relative to the fitted image; zoom keeps it within 1..MAX_SCALE.
	 */
	private float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles: from any zoom above 1, the factor 1/mScale returns
						// to 1x; at 1x it goes to 2x.
						zoom(mScale > 1f ? 1f / mScale : 2f, e.getX(), e.getY());
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						// Scroll distances are the last position minus the current one, so they
						// are negated to move the image with the finger; apply then bounds the
						// result.
						mZoomMatrix.postTranslate(-dx, -dy);
						apply();
						return true;
					}
				});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new bitmap starts unzoomed and unpanned.
		mZoomMatrix.reset();
		mScale = 1f;
		apply();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, so it is recomputed; apply does nothing while the
		// width is still 0.
		apply();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Taps and drags are not fed to the gesture detector during a pinch, so a two-finger
		// gesture does not also pan.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// At 1x the parent may intercept again, so horizontal swipes still turn pages.
		getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
		return true;
	}

	private void zoom(float factor, float focusX, float focusY) {
		// The factor is applied through the clamped scale; at 3x a factor of 2 yields 4x, so the
		// matrix scales by 4/3.
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		mZoomMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
		mScale = scale;
		apply();
	}

	/** Fits the image to the view, applies the zoom and keeps the zoomed image covering the view. */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0) {
			return;
		}
		Matrix fit = new Matrix();
		fit.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		Matrix m = new Matrix(fit);
		m.postConcat(mZoomMatrix);
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(r);
		float dx = bound(r.left, r.right, getWidth());
		float dy = bound(r.top, r.bottom, getHeight());
		// The correction is also kept in mZoomMatrix, so the next apply starts from an already
		// bounded position.
		mZoomMatrix.postTranslate(dx, dy);
		m.postTranslate(dx, dy);
		setImageMatrix(m);
	}

	private static float bound(float start, float end, int size) {
		// Smaller than the view: centre it. For start 100, end 300 and size 600, the shift is
		// (600-100-300)/2 = 100, giving 200..400.
		if (end - start <= size) {
			return (size - start - end) / 2;
		}
		// Larger than the view: close a gap at the start edge or the end edge; otherwise no shift.
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
