/*
 * Builds dialogs in the customDialog style whose window is centered, spans the full width, has a
 * caller-chosen height and dims the screen behind it. The short overload fixes the dim amount at
 * 0.7 and makes the dialog non-cancelable.
 */
package com.obrabex.apps.shiguangbao.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obrabex.apps.shiguangbao.R;

public class DialogUtil {
    
    public static Dialog createCenterDialog(Context context, View dialogView, int layoutHeight, float dimAmount, 
            boolean isCancelable) {
        Dialog dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(dialogView);
        
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 背景变黑
        
        // With center gravity, x and y are offsets from the center, so zero keeps the window
        // exactly centered.
        params.x            = 0;
        params.y            = 0;
        params.width        = WindowManager.LayoutParams.MATCH_PARENT;
        params.height       = layoutHeight;
        // The dim amount runs from 0 (no dimming) to 1 (opaque black), and it only takes effect
        // because FLAG_DIM_BEHIND is set above.
        params.dimAmount    = dimAmount;
        
        // Changes to the params object take effect only once they are written back to the window
        // here.
        dialogWindow.setAttributes(params);
        
        dialog.setCancelable(isCancelable);
        
        return dialog;
    }
    
    public static Dialog createCenterDialog(Context context, View dialogView, int layoutHeight) {
        return createCenterDialog(context, dialogView, layoutHeight, 0.7f, false);
    }
    
}
