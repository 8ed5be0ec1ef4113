/*
 * Supplies the ListView for PullToRefreshBase and the test for when pulling may start; the list is
 * an anonymous subclass so that its own scroll callback can drive the optional back-to-top view.
 */
package com.obrabex.apps.shiguangbao.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The ListView's own header and scroll listener stay free for
 * the activity: the back-to-top view follows the list through onScrollChanged, which the list
 * calls on every scroll.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private ImageView backToTop;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (backToTop != null) {
                    // Shown only while the first visible row is past index 0; until
                    // setBackToTopView is called, nothing happens here.
                    backToTop.setVisibility(getFirstVisiblePosition() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        };
    }

    @Override
    protected boolean isReadyForPull() {
        View first = refreshableView.getChildAt(0);
        // An empty list always allows pulling; otherwise row 0 must be in view with its top not
        // above the padding, so top 0 with padding 0 allows it and top -1 does not.
        return first == null
                || (refreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= refreshableView.getPaddingTop());
    }

    /**
     * The view shows once the list has scrolled past its first row; a tap on it goes back to the
     * top.
     */
    public void setBackToTopView(ImageView view) {
        backToTop = view;
        backToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshableView.setSelection(0);
            }
        });
    }
}
