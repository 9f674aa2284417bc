/*
 * A RelativeLayout whose height is measured from its width, giving a square.
 */
package com.fenbezo.musicplayer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice measures height under the same constraint, so a 300px-wide
        // slot gives a 300px-tall layout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
