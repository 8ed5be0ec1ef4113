/*
 * Drives the header only through its top margin. onTouch is installed on the scrolling child and
 * reads events only while isReadyForPull() holds; it moves the margin with the drag and steps
 * status through pull, release, refreshing and done, and setStatus redraws the header for each new
 * status. Once refreshing, drags are ignored until the owner calls onRefreshComplete().
 */
package com.obrabex.apps.shiguangbao.refreshview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

/**
 * A vertical LinearLayout holding a pull-down header (layout pull_to_refresh) above a scrolling
 * view. The header sits outside the scrolling view and is hidden by a negative top margin. When
 * the view is at its top, dragging down pulls the header in; released once fully shown, it turns
 * to "refreshing" and calls OnRefreshListener.onRefresh(). onRefreshComplete() hides it again and
 * stores the time of the update under the id given with the listener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements View.OnTouchListener {

    public static interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Status moves from DONE to PULL on a drag past touchSlop; PULL and RELEASE swap depending on
     * whether the header is fully shown; lifting moves RELEASE to REFRESHING and PULL back to
     * DONE; REFRESHING returns to DONE only through onRefreshComplete().
     */
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_DONE = 3;

    protected T refreshableView;
    private View header;
    private ImageView arrow;
    private ImageView progress;
    private TextView description;
    private TextView updateAt;
    private MarginLayoutParams headerParams;
    private int hideHeaderHeight;

    private OnRefreshListener listener;
    /**
     * Until an id is set, times are stored and read under updated_at-1.
     */
    private int mId = -1;
    private SharedPreferences preferences;
    private int status = STATUS_DONE;
    /**
     * Kept between events so that yDown can be reset at the moment the list reaches its top in the
     * middle of a gesture.
     */
    private boolean ableToPull = false;
    private float yDown;
    private int touchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preferences = context.getSharedPreferences("pull_to_refresh", Context.MODE_PRIVATE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
        arrow = (ImageView) header.findViewById(R.id.arrow);
        progress = (ImageView) header.findViewById(R.id.refresh_progress_imageview);
        description = (TextView) header.findViewById(R.id.description);
        updateAt = (TextView) header.findViewById(R.id.updated_at);
        progress.setBackgroundResource(R.anim.loading_flower_anim);
        // Measured unconstrained before any layout pass to learn its natural height; a 60 px
        // header gives hideHeaderHeight -60, which places it just above the visible area.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        hideHeaderHeight = -header.getMeasuredHeight();
        // Inflating against this layout gives LinearLayout params, which are MarginLayoutParams,
        // so the cast holds.
        headerParams = (MarginLayoutParams) header.getLayoutParams();
        headerParams.topMargin = hideHeaderHeight;
        addView(header, headerParams);

        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A touch listener on the child is used rather than interception, so events reach this
        // code before the list handles them, and a false return lets the list scroll as usual.
        refreshableView.setOnTouchListener(this);
    }

    /** Creates the scrolling view put under the header. */
    protected abstract T createRefreshableView(Context context);

    /** Whether the scrolling view shows its very top, so a drag down pulls the header. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    /**
     * @param id keys the stored "last updated" time, so lists can keep apart
     */
    public void setOnRefreshListener(OnRefreshListener listener, int id) {
        this.listener = listener;
        mId = id;
    }

    /** Shows the refreshing header without calling onRefresh(); the caller loads by itself. */
    public void setRefreshing(int id) {
        mId = id;
        showHeader(0);
        setStatus(STATUS_REFRESHING);
    }

    public void onRefreshComplete() {
        // Stored before setStatus so that the label it refreshes already shows the new time; the
        // value is in milliseconds.
        preferences.edit().putLong("updated_at" + mId, System.currentTimeMillis()).commit();
        showHeader(hideHeaderHeight);
        setStatus(STATUS_DONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean wasAble = ableToPull;
        ableToPull = isReadyForPull();
        if (!ableToPull) {
            return false;
        }
        if (!wasAble) {
            // Measuring from the point where the list reached its top keeps the header from
            // jumping by the distance already scrolled.
            yDown = event.getRawY();
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            yDown = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            int distance = (int) (event.getRawY() - yDown);
            // While refreshing, the list keeps the events; a small move from DONE is left to the
            // list as a tap or scroll.
            if (status == STATUS_REFRESHING || (status == STATUS_DONE && distance < touchSlop)) {
                return false;
            }
            if (status == STATUS_DONE) {
                // The list already saw the down event; cancel it so no row stays pressed.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                refreshableView.onTouchEvent(cancel);
                cancel.recycle();
            }
            // The header follows half the finger distance and never rises above hidden: with -60,
            // a 100 px drag gives -10 (pull) and a 120 px drag gives 0 (release).
            showHeader(Math.max(hideHeaderHeight, hideHeaderHeight + distance / 2));
            setStatus(headerParams.topMargin >= 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A lift from DONE means nothing was pulled, so the break returns false and the list
            // gets the up event.
            if (status == STATUS_RELEASE_TO_REFRESH) {
                showHeader(0);
                setStatus(STATUS_REFRESHING);
                if (listener != null) {
                    listener.onRefresh();
                }
                return true;
            } else if (status == STATUS_PULL_TO_REFRESH) {
                showHeader(hideHeaderHeight);
                setStatus(STATUS_DONE);
                return true;
            }
            break;
        }
        return false;
    }

    private void showHeader(int topMargin) {
        headerParams.topMargin = topMargin;
        header.setLayoutParams(headerParams);
    }

    private void setStatus(int newStatus) {
        // Calls with the same status return early, so repeated move events neither restart the
        // animation nor rewrite the texts.
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        // Requires loading_flower_anim, set in the constructor, to be an animation-list.
        AnimationDrawable loading = (AnimationDrawable) progress.getBackground();
        if (status == STATUS_REFRESHING) {
            description.setText(R.string.refreshing);
            arrow.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            loading.start();
        } else {
            loading.stop();
            progress.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            // The arrow drawable points down; it turns up once releasing would refresh.
            arrow.setRotation(status == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
            description.setText(status == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh
                    : R.string.pull_to_refresh);
        }
        long updated = preferences.getLong("updated_at" + mId, -1);
        if (updated == -1) {
            updateAt.setText(R.string.not_updated_yet);
        } else {
            // Stored milliseconds are divided by 1000 before being passed to judgeTime.
            updateAt.setText(getContext().getString(R.string.updated_at, ShiGuangUtil.judgeTime(updated / 1000)));
        }
    }
}
