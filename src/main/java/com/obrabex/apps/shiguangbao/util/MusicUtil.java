/*
 * Static helpers for images and text, plus one instance method that reorders a copy of the scene
 * list for display.
 */
package com.obrabex.apps.shiguangbao.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.obrabex.apps.shiguangbao.music.ListComparator;
import com.obrabex.module.music.MusicSceneInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the music screens: the round CD cover, the remaining-time text and the scene order.
 */
public class MusicUtil {

    /**
     * Crops the bitmap to a centred square and masks it with a circle, for the rotating CD.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is painted first, and SRC_IN then keeps bitmap pixels only where the circle
        // is; a 300x200 input gives size 200 and an x offset of -50, so the middle 200 columns
        // remain.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Formats milliseconds as "m:ss", e.g. 155000 gives "2:35".
     */
    public static String getMusicLong(int ms) {
        int seconds = ms / 1000;
        // A rest below 10 gets a leading zero, so 65000 ms gives 65 s and "1:05"; minutes are not
        // capped, so 3600000 gives "60:00", and leftover milliseconds are dropped.
        int rest = seconds % 60;
        return seconds / 60 + (rest < 10 ? ":0" : ":") + rest;
    }

    /**
     * Returns a new list: the scene of currentSceneType first (the playing row), then the others
     * by ascending type.
     */
    public List<MusicSceneInfo> changeModelList(int currentSceneType, List<MusicSceneInfo> list) {
        // Copied first, so the caller's list is neither sorted nor reordered.
        List<MusicSceneInfo> result = new ArrayList<MusicSceneInfo>(list);
        Collections.sort(result, new ListComparator());
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getType() == currentSceneType) {
                // Only the first scene of that type moves; with no match, the list stays in sorted
                // order.
                result.add(0, result.remove(i));
                break;
            }
        }
        return result;
    }
}
