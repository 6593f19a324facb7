/* Stand-in for com.baoyz.widget.PullRefreshLayout (not served): the support library's SwipeRefreshLayout. */
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Shows the support library's SwipeRefreshLayout spinner, without the library's own refresh
 * styles.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setColorSchemeColors(color);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener::onRefresh);
    }
}
