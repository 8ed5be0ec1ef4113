/*
 * A horizontal progress bar that is usable from XML layouts, because the two-argument constructor
 * passes the platform's horizontal style as the default style attribute.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The game download bar: a horizontal progress bar.
 */
public class GameDownloadProgressBar extends ProgressBar {

    public GameDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
