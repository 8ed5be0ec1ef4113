/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.ui;

import android.content.Context;
import android.widget.Toast;

public final class Tip {

    public static void show(Context ctx, int stringResId) {
        Toast.makeText(ctx, stringResId, Toast.LENGTH_SHORT).show();
    }
}
