/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapUtil {

    /**
     * A copy of d at its intrinsic size with corners rounded by radius pixels.
     */
    public static Drawable toRoundCorner(Drawable d, int radius) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect oldBounds = d.copyBounds();
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(src));
        d.setBounds(oldBounds);

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        return new BitmapDrawable(Resources.getSystem(), out);
    }

    public static Drawable toRoundCorner(Context ctx, int drawableResId, int radius) {
        return toRoundCorner(ctx.getResources().getDrawable(drawableResId), radius);
    }
}
