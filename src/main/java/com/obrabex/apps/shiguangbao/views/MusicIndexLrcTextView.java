/*
 * Draws song lyrics centred on a TextView from a map of line number to LyricDetailEntity, with the
 * line at lrcIndex in a larger, darker paint and the others in a lighter one, each baseline spaced
 * SIZEWORD_DEFAULT + INTERVAL pixels below the last, starting at offsetY. Callers move the current
 * line by passing playback time to SelectIndex or waitTime. They scroll by changing offsetY, and
 * SpeedLrc gives the step that brings the current line toward the vertical middle. onSizeChanged
 * must run before drawing, since it sets the centre x, the height limit and the starting offsetY.
 * A null map draws a loading message and an empty map draws a placeholder.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.music.LyricDetailEntity;

import java.util.Map;

public class MusicIndexLrcTextView extends TextView {
    private final String TAG = MusicIndexLrcTextView.class.getSimpleName();
    private float mX, middleY, offsetY;
    /**
     * Keys are looked up by counting from 0 to size() - 1, so they are expected to be consecutive
     * from 0.
     */
    private Map<Long,LyricDetailEntity> mapsMap = null;
    private long lrcIndex = 0;

    /**
     * Font size in dp; init turns it into the pixel sizes below, and later changes to it do not
     * touch those pixel sizes.
     */
    private int SIZEDEFAULT = 15;
    private int SIZEWORD_DEFAULT = 0;
    private int SIZEWORD_HIGHT = 0;

    private int INTERVAL = 15;
    private static boolean blLrc = false; // 判断歌词是否存在
    private Paint paint = new Paint(), paintHL = new Paint();
    /**
     * Last view size reported by onSizeChanged; h bounds how far down onDraw draws.
     */
    private int w = 0, h = 0;

    /**
     * Starting offsetY, 60% of the height, recorded in onSizeChanged and returned by getTextHigh.
     */
    private float textHigh = 0;
    
    private int index = 0;

    public MusicIndexLrcTextView(Context context) {
        super(context);
        this.init(context);
    }

    public MusicIndexLrcTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MusicIndexLrcTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }
    
    public void setMapsMap(Map<Long,LyricDetailEntity> mapsMap) {
        this.mapsMap = mapsMap;
    }

    public Map<Long,LyricDetailEntity> getMapsMap() {
        return mapsMap;
    }

    public void init(Context context) {
        // 设置SIZEWORD 的像素的文字
        final float scale = context.getResources().getDisplayMetrics().density;
        // The inner cast truncates before 0.5 is added, so the result is rounded down: density 1.5
        // gives 22, not 23.
        SIZEWORD_DEFAULT = (int) ((int) (SIZEDEFAULT * scale) + 0.5);
        SIZEWORD_HIGHT = (int) ((int) ((SIZEDEFAULT + 2) * scale) + 0.5);
        INTERVAL = (int) ((int) (INTERVAL * scale) + 0.5);
        // 创建一个paint,用来画没有被访问过的歌词
        paint = new Paint();
        paint.setColor(Color.parseColor("#9a949f"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setAlpha(180); // 设置paint的a
        // 创建一个paint,用来画当前歌词
        paintHL = new Paint();
        paintHL.setColor(Color.parseColor("#29272b"));
        paintHL.setTextAlign(Paint.Align.CENTER);
        paintHL.setAntiAlias(true);
        paintHL.setDither(true);
        paintHL.setAlpha(255);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mapsMap != null) {
            if (mapsMap.size() > 0) {
                // 设置加亮卡拉OK
                paintHL.setTextSize(SIZEWORD_HIGHT);
                paint.setTextSize(SIZEWORD_DEFAULT);
    
                String text = mapsMap.get(lrcIndex).lrc;
                // With offsetY 600, a 60-pixel step and lrcIndex 3, the current line is drawn at y
                // 780.
                canvas.drawText(text, mX, offsetY + (SIZEWORD_DEFAULT + INTERVAL) * lrcIndex, paintHL);
                // Walks upward from the current line; y only shrinks, so the first line above the
                // top edge ends the loop.
                for (long i = lrcIndex - 1; i >= 0; i--) {
                    String textTemp = mapsMap.get(i).lrc;// 获取歌词里面的文字
                    float temH = offsetY + (SIZEWORD_DEFAULT + INTERVAL) * i;
                    if (temH < 0) break;
                    canvas.drawText(textTemp, mX, offsetY + (SIZEWORD_DEFAULT + INTERVAL) * i, paint);
                }
                // Walks downward and stops at the first line below the bottom edge.
                for (long i = lrcIndex + 1; i < mapsMap.size(); i++) {
                    String textTemp = mapsMap.get(i).lrc;// 获取歌词里面的文字
                    float temH = offsetY + (SIZEWORD_DEFAULT + INTERVAL) * i;
                    if (temH > this.h) break;
                    canvas.drawText(textTemp, mX, offsetY + (SIZEWORD_DEFAULT + INTERVAL) * i, paint);
                }
            } else {
                paint.setTextSize(SIZEWORD_DEFAULT);
                canvas.drawText("暂无歌词", mX, this.h * 0.6f, paint);
            }
        } else {
            paint.setTextSize(SIZEWORD_DEFAULT);
            canvas.drawText("歌词加载中...", mX, this.h * 0.6f, paint);
        }
        // The TextView's own text, if any, is drawn over the lyrics.
        super.onDraw(canvas);
    }

    /**
     * Sets SIZEDEFAULT to the view width divided by the longest line's character count, falling
     * back to 15 below 10 or when every line is empty. A width of 600 and a 20-character line
     * give 30.
     */
    public void SetTextSize() {
        if (mapsMap != null && mapsMap.size() > 0) {
            int max = mapsMap.get(0L).lrc.length();
            for (long i = 1; i < mapsMap.size(); i++) {
                LyricDetailEntity temp = mapsMap.get(i);
                if (max < temp.lrc.length()) {
                    max = temp.lrc.length();
                }
            }
            // Integer division: a width of 600 and a 35-character line give 17. The zero check
            // keeps an all-empty map from dividing by zero.
            SIZEDEFAULT = max == 0 ? 15 : w / max;
            if (SIZEDEFAULT < 10) {
                SIZEDEFAULT = 15;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mX = w * 0.5f;
        middleY = h * 0.5f;
        this.w = w;
        this.h = h;

        offsetY = h * 0.6f;
        textHigh = offsetY;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 计算歌词的偏移移动和移动的速度
     * 
     * @return
     */
    public Float SpeedLrc() {
        float speed = 0;
        // Returns one twentieth of how far the current line sits below the middle: y 780 with
        // height 1000 gives (780 - 500) / 20 = 14. Otherwise the step is 0.
        if (offsetY + (SIZEWORD_DEFAULT + INTERVAL) * lrcIndex > (h * 0.5f)) {
            speed = (offsetY + (SIZEWORD_DEFAULT + INTERVAL) * lrcIndex - (h * 0.5f)) / (20);
        } else if (offsetY + (SIZEWORD_DEFAULT + INTERVAL) * lrcIndex < 120) {
            speed = 0;
        }
        return speed;
    }

    /**
     * 查找当前行歌词
     * @param time
     * @return
     */
    public long SelectIndex(long time) {
        long index = 0;
        if (mapsMap != null && mapsMap.size() > 0) {
            // Counts lines whose begin time is strictly earlier than time. The count minus one is
            // the last started line only if begin times rise with the key. For begin times 0, 5000
            // and 9000 and time 6000, the count is 2, so lrcIndex becomes 1.
            for (long i = 0; i < mapsMap.size(); i++) {
                LyricDetailEntity temp = mapsMap.get(i);
                if (temp.begintime < time) {
                    index += 1;
                }
            }
        }
        if (index == 0) {
            lrcIndex = 0;
        } else if (index < 0) {
            lrcIndex = -1;
        } else if (index > 0) {
            lrcIndex = index - 1;
        }
        return lrcIndex;
    }

    /**
     * Moves lrcIndex through SelectIndex and returns that line's timeline, or 0 when the map is
     * null or has no entry for the index, as with an empty map.
     */
    public long waitTime(long time) {
        long timeline = 0;
        if (mapsMap != null) {
            long index = SelectIndex(time);
            LyricDetailEntity lrcObject = mapsMap.get(index);
            if (lrcObject != null) {
                timeline = lrcObject.getTimeline();
            }
        }
        return timeline;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Changes only the dp size. onDraw keeps using the pixel sizes worked out in init.
     */
    public void setSIZEWORD(int sIZEWORD) {
        SIZEDEFAULT = sIZEWORD;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getSIZEWORD() {
        return SIZEDEFAULT;
    }

    /**
     * 判断歌词是否存在
     */
    public static boolean isBlLrc() {
        return blLrc;
    }

    public float getTextHigh() {
        return textHigh;
    }
    
}
