/*
 * Replacement for com.cjj's MaterialRefreshLayout, which no registry serves: the support library's
 * SwipeRefreshLayout does the pull gesture and the spinner, with just the members the app calls.
 */
package com.cjj;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class MaterialRefreshLayout extends SwipeRefreshLayout {

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The spinner of SwipeRefreshLayout always lies over the content. */
    public void setIsOverLay(boolean isOverLay) {
    }

    /** SwipeRefreshLayout draws no wave. */
    public void setWaveShow(boolean waveShow) {
    }

    /** A pull hands this layout to the listener. */
    public void setMaterialRefreshListener(final MaterialRefreshListener listener) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(MaterialRefreshLayout.this);
            }
        });
    }

    /** Stops the spinner. */
    public void finishRefresh() {
        setRefreshing(false);
    }
}
