package com.fenbezo.musicplayer.demodslv;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts a ViewPager as first child and lets side pages draw and take touches outside the pager's
 * bounds.
 */
public class PagerContainer extends FrameLayout implements
		ViewPager.OnPageChangeListener {
	
	private ViewPager viewPager;
	boolean scrolling=false;
	private Point center = new Point();
	private Point touchPoint = new Point();
	

	public PagerContainer(Context context) {
		super(context);
		setup();
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public PagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	private void setup() {
		// We disable the pager clipping zone
		setClipChildren(false);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
	}

	@Override
	protected void onFinishInflate() {
		try {
			viewPager = (ViewPager) getChildAt(0);
			viewPager.setOnPageChangeListener(this);
		} catch (Exception e) {
			// Any failure, such as a missing or non-ViewPager first child, surfaces as this
			// exception.
			throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		center.x = w / 2;
		center.y = h / 2;
	}

	// We capture touch events, "move" the fake touch point to the center
	// And send it to the view pager
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			touchPoint.x = (int)ev.getX();
			touchPoint.y = (int)ev.getY();
		}
		// Every event gets its ACTION_DOWN's offset, so the gesture starts at the centre: down at
		// (10,50) in a 200x100 view becomes (100,50).
		ev.offsetLocation(center.x - touchPoint.x, center.y - touchPoint.y);
		return viewPager.dispatchTouchEvent(ev);
	}

	// Force the container to redraw on scrolling.
	// Without this the outer pages render initially and then stay static
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if(scrolling)invalidate();
		return;
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrolling=state!=ViewPager.SCROLL_STATE_IDLE;	
	}
}
