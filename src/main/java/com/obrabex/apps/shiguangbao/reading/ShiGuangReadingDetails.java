/*
 * Shows one reading article. onCreate wires the views and picks the article id, then getData asks
 * the shared WebCache for the article JSON. The cache callback either fills the fields and views
 * through showArticle or falls back to the network tips view, and a tap on that view runs getData
 * again. title, content and image stay null until a load succeeds, so share() works only after
 * showArticle has run.
 */
package com.obrabex.apps.shiguangbao.reading;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.util.IconUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.webCache.WebCache;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import org.json.JSONObject;

/**
 * One article of the reading module. Opened from the list with the row's ReadingListEntities, or
 * from a push (through the welcome screen) with the extra "readingid". The text comes from the
 * "reading_details" WebCache, which the silent download also fills.
 */
public class ShiGuangReadingDetails extends BaseActivity {
    private String TAG = ShiGuangReadingDetails.class.getSimpleName();
    /**
     * One entry is picked at random on each onCreate for the top bar; for example, nextInt(8)
     * returning 3 selects reading_details_top4.
     */
    private static final int[] TOP_COLORS = {R.color.reading_details_top1, R.color.reading_details_top2,
            R.color.reading_details_top3, R.color.reading_details_top4, R.color.reading_details_top5,
            R.color.reading_details_top6, R.color.reading_details_top7, R.color.reading_details_top8};

    private View detailsView = null;
    private View networkTips = null;
    private View loadingLayout = null;
    private TextView titleView = null;
    private TextView timeView = null;
    private ImageView imageView = null;
    private TextView contentView = null;

    /**
     * Set once in onCreate and used both for the content URL and for the shared page link.
     */
    private String id = null;
    private String title = null;
    /**
     * Null until showArticle succeeds; share() tests it to tell whether an article is on screen.
     */
    private String content = null;
    private String image = null;
    private boolean isFromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reading_details);

        detailsView = findViewById(R.id.layout_reading_details_view);
        networkTips = findViewById(R.id.layout_reading_details_networktips);
        loadingLayout = findViewById(R.id.layout_reading_details_loading);
        titleView = (TextView) findViewById(R.id.reading_details_title);
        timeView = (TextView) findViewById(R.id.reading_details_updatetime);
        imageView = (ImageView) findViewById(R.id.reading_details_image);
        contentView = (TextView) findViewById(R.id.reading_details_content);

        ImageView loadingImg = (ImageView) findViewById(R.id.reading_details_loading);
        // The cast below assumes loading_animation is an animation-list, which makes the
        // background an AnimationDrawable; start() then begins its frames.
        loadingImg.setBackgroundResource(R.anim.loading_animation);
        ((AnimationDrawable) loadingImg.getBackground()).start();

        findViewById(R.id.reading_details_top).setBackgroundColor(
                getResources().getColor(TOP_COLORS[new Random().nextInt(TOP_COLORS.length)]));
        findViewById(R.id.reading_details_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        networkTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        Intent intent = getIntent();
        // A list row wins over the push id; without a row, the string extra is used and the screen
        // counts as opened from a push.
        ReadingListEntities entity = (ReadingListEntities) intent.getSerializableExtra("ReadingListEntities");
        if (entity != null) {
            id = entity.getId();
        } else {
            id = intent.getStringExtra("readingid");
            isFromPush = true;
        }
        getData();
    }

    /**
     * Fetches the article. The cache is skipped only when online, so offline the silently
     * downloaded copy is shown.
     */
    private void getData() {
        loadingLayout.setVisibility(View.VISIBLE);
        networkTips.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);

        WebCache cache = WebCache.getInstance(this, "reading_details");
        WebCache.Settings settings = new WebCache.Settings();
        settings.capacity = 100;
        settings.timeout = 10000;
        cache.setup(settings);
        WebCache.GetCallback listener = new WebCache.GetCallback() {
            @Override
            public void onProgress(String url, int progress, Object extra) {
            }

            @Override
            public void onDone(String url, File file, Object extra) {
                try {
                    // Any failure here, such as an unreadable file, non-JSON text or a missing ret
                    // key, lands in the catch and then shows the tips.
                    JSONObject json = new JSONObject(ShiGuangUtil.responseValue(new FileInputStream(file)));
                    if (json.getInt("ret") == 0) {
                        showArticle(json.getJSONObject("article"));
                        // The return keeps a shown article from being replaced by the tips below;
                        // a ret other than 0 falls through to them.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showNetworkTips();
            }

            @Override
            public void onFail(String url, int reason, Object extra) {
                ShiGuangUtil.d(TAG, "NOT FOUND, reason = " + reason);
                showNetworkTips();
            }
        };
        // The last argument is true only when online, so offline the call may answer from the
        // cached file; when id is null, the URL ends with the text null.
        cache.get(Constant.HOST + Constant.reading_details_content + id, listener, null,
                ShiGuangUtil.isNetworkConnected(this));
    }

    private void showArticle(JSONObject article) throws Exception {
        // Keys are read one by one, so a missing key throws after the earlier fields are already
        // set; the details view stays hidden because the visibility swap at the end is never
        // reached.
        title = article.getString("title");
        content = article.getString("content");
        image = article.getString("img");
        titleView.setText(title);
        // judgeTime receives the server value unchanged, whereas PullToRefreshBase divides its
        // stored milliseconds by 1000 before calling it.
        timeView.setText(ShiGuangUtil.judgeTime(article.getLong("time")) + "更新");
        contentView.setText(content);
        // The image URL is built from the img key the same way share() builds it, and
        // readinglist_big_default is shown until the image loads.
        new IconUtil(this).AsyncSetImg(imageView, Constant.CDN + Constant.reading_list_image + image + ".jpg",
                R.drawable.readinglist_big_default, Constant.READING_DETAIL_IMG);
        loadingLayout.setVisibility(View.GONE);
        detailsView.setVisibility(View.VISIBLE);
    }

    private void showNetworkTips() {
        loadingLayout.setVisibility(View.GONE);
        networkTips.setVisibility(View.VISIBLE);
    }

    @Override
    protected void share() {
        super.share();
        // content stays null until a load has read the content key, so sharing before that only
        // shows the toast.
        if (content == null) {
            ShiGuangUtil.makeToast(this, "暂无分享内容~");
            return;
        }
        String imageUrl = Constant.CDN + Constant.reading_list_image + image + ".jpg";
        // Shares the same image URL that showArticle loads, together with the abstract text, the
        // title and a link built from the id.
        ShiGuangUtil.share(this, imageUrl, content, title, Constant.HOST + Constant.reading_h5 + id,
                "reading", id, Constant.READING_DETAIL_IMG, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs backBtnClick first and still hands the key to the superclass, whose result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backBtnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void backBtnClick() {
        // From a push, start the main screen so leaving does not drop out of the app.
        if (isFromPush) {
            startActivity(new Intent(this, ShiGuangMainActivity.class));
        }
        super.backBtnClick();
    }
}
