package com.etsmart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the etsmart widget library's FixScaleLayout (not served by any registry): the
 * program page's tiles, used only through View's own members.
 */
public class FixScaleLayout extends FrameLayout {

    public FixScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
