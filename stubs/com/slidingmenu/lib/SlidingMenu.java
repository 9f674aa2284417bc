// Stand-in for SlidingMenu (com.slidingmenu.lib): a left and a right menu behind the activity's content. Showing a
// menu moves the content aside; a tap on the content that is left in view closes the menu. There is no dragging,
// animation, shadow or fade: the setters for them are accepted and change nothing.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private View content;
    private View menu;
    private View secondaryMenu;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
    }

    public void setSlidingEnabled(boolean enabled) {
    }

    // Puts the activity's content inside this view and this view in its place.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content);
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        menu = addMenu(layoutId, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu = addMenu(layoutId, Gravity.RIGHT);
    }

    private View addMenu(int layoutId, int gravity) {
        FrameLayout container = new FrameLayout(getContext());
        container.setId(View.generateViewId());
        container.setVisibility(INVISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
        if (gravity == Gravity.LEFT) {
            params.rightMargin = behindOffset;
        } else {
            params.leftMargin = behindOffset;
        }
        addView(container, 0, params);
        LayoutInflater.from(getContext()).inflate(layoutId, container, true);
        return container;
    }

    // closes an open menu, else opens the left one
    public void toggle() {
        if (isMenuShowing()) {
            showContent(true);
        } else {
            show(menu);
        }
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE || secondaryMenu.getVisibility() == VISIBLE;
    }

    public void showSecondaryMenu(boolean animate) {
        show(secondaryMenu);
    }

    // closes the menu
    public void showContent(boolean animate) {
        show(null);
    }

    private void show(View shown) {
        menu.setVisibility(shown == menu ? VISIBLE : INVISIBLE);
        secondaryMenu.setVisibility(shown == secondaryMenu ? VISIBLE : INVISIBLE);
        int shift = getWidth() - behindOffset;
        content.setTranslationX(shown == menu ? shift : shown == secondaryMenu ? -shift : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isMenuShowing()) {
            float x = ev.getX() - content.getTranslationX();
            if (x >= content.getLeft() && x < content.getRight()) {
                showContent(true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
