/* Stand-in for the Umeng app-exchange SDK (com.umeng.newxp): there is no ad network, so the list of recommended apps is always empty. */
package com.umeng.newxp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {

    private Context _context;

    public ExchangeViewManager(Context context, ExchangeDataService service) {
        _context = context;
    }

    /** Shows the recommended-apps list; the type, parent and drawables change nothing here. */
    public void addView(int type, View parent, Drawable... drawables) {
        // Opens a dialog instead of adding Umeng's recommendation view into the parent.
        new AlertDialog.Builder(_context)
                .setTitle("推荐应用")
                .setMessage("暂无推荐应用")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
