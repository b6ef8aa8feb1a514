package com.chinamobile.iot.smarthome.residemenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chinamobile.iot.smarthome.R;

/**
 * Side menu put between the window and the activity content. Opening scales the content to
 * scaleValue and moves it aside, so activityWidth dp of it stay visible activityMarginTop dp
 * from the top, with the menu beside it. A tap on the moved content closes the menu; a swipe
 * inward from a screen edge opens that side's menu unless that direction is disabled.
 */
public class ResideMenu extends FrameLayout {
	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;
	private static final int ANIMATION_DURATION = 250;

	private ImageView ivBackground;
	private ImageView ivShadow;
	private View svLeftMenu;
	private View svRightMenu;
	private LinearLayout layoutLeftMenu;
	private LinearLayout layoutRightMenu;
	private View viewActivity;
	private OnMenuListener menuListener;
	private float scaleValue = 0.5f;
	private int activityWidth;
	private int activityMarginTop;
	private boolean[] swipeDisabled = new boolean[2];
	private boolean isOpened;
	private float downX;
	private boolean touchOnActivity;
	private boolean swiping;

	public ResideMenu(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu, this);
		ivBackground = (ImageView) findViewById(R.id.iv_background);
		ivShadow = (ImageView) findViewById(R.id.iv_shadow);
		svLeftMenu = findViewById(R.id.sv_left_menu);
		svRightMenu = findViewById(R.id.sv_right_menu);
		layoutLeftMenu = (LinearLayout) findViewById(R.id.layout_left_menu);
		layoutRightMenu = (LinearLayout) findViewById(R.id.layout_right_menu);
	}

	/**
	 * Moves the activity's content into this menu and puts the menu in its place in the decor
	 * view. The content gets the window background so the menu does not show through it.
	 */
	public void attachToActivity(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		viewActivity = decor.getChildAt(0);
		decor.removeViewAt(0);
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		viewActivity.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		addView(viewActivity);
		decor.addView(this, 0);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		ivBackground.setImageDrawable(background);
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	/** Width in dp of the moved content that stays on screen while the menu is open. */
	public void setActivityWidth(int activityWidth) {
		this.activityWidth = activityWidth;
	}

	/** Distance in dp from the top of the screen to the moved content while the menu is open. */
	public void setActivityMarginTop(int activityMarginTop) {
		this.activityMarginTop = activityMarginTop;
	}

	public void setSwipeDirectionDisable(int direction) {
		swipeDisabled[direction] = true;
	}

	public void setMenuListener(OnMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void addMenuItem(ResideMenuItem menuItem, int direction) {
		(direction == DIRECTION_LEFT ? layoutLeftMenu : layoutRightMenu).addView(menuItem);
	}

	public void openMenu(int direction) {
		isOpened = true;
		float density = getResources().getDisplayMetrics().density;
		float visible = activityWidth * density;
		float top = activityMarginTop * density;
		float x = direction == DIRECTION_LEFT ? getWidth() - visible : visible - getWidth() * scaleValue;
		float shadow = 8 * density;
		svLeftMenu.setVisibility(direction == DIRECTION_LEFT ? VISIBLE : GONE);
		svRightMenu.setVisibility(direction == DIRECTION_LEFT ? GONE : VISIBLE);
		move(viewActivity, scaleValue, x, top);
		move(ivShadow, scaleValue, x - shadow, top + shadow);
		if (menuListener != null) {
			menuListener.openMenu();
		}
	}

	public void closeMenu() {
		isOpened = false;
		move(viewActivity, 1f, 0, 0);
		move(ivShadow, 1f, 0, 0);
		if (menuListener != null) {
			menuListener.closeMenu();
		}
	}

	private void move(View view, float scale, float x, float y) {
		view.setPivotX(0);
		view.setPivotY(0);
		view.animate().scaleX(scale).scaleY(scale).translationX(x).translationY(y)
				.setDuration(ANIMATION_DURATION);
	}

	private boolean isOnActivity(MotionEvent ev) {
		float left = viewActivity.getTranslationX();
		float top = viewActivity.getTranslationY();
		return ev.getX() >= left && ev.getX() <= left + viewActivity.getWidth() * viewActivity.getScaleX()
				&& ev.getY() >= top && ev.getY() <= top + viewActivity.getHeight() * viewActivity.getScaleY();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				swiping = false;
				touchOnActivity = isOpened && isOnActivity(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
				float edge = getWidth() / 10f;
				boolean fromEdge = direction == DIRECTION_LEFT ? downX < edge : downX > getWidth() - edge;
				if (!isOpened && !swiping && fromEdge && !swipeDisabled[direction]
						&& Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					swiping = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					openMenu(direction);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchOnActivity) {
					closeMenu();
				}
				break;
			default:
				break;
		}
		if (touchOnActivity || swiping) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}
}
