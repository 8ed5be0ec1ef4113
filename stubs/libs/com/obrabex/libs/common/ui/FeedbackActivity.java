/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.SwitchLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Feedback form. The subclass supplies layout and view ids and the request in
 * beforeSetContentView(); submit POSTs the fields contact and content plus the extra params, and
 * a reply with ret 0 calls onSubmitSucc() on the UI thread.
 */
public abstract class FeedbackActivity extends Activity {
    private boolean _isSubmitImageBtn;
    private int _layoutId;
    private int _contactTextId;
    private int _msgTextId;
    private int _backBtnId;
    private int _submitBtnId;
    private String _url;
    private Map<String, String> _extraParams;
    private EditText _contactText;
    private EditText _msgText;

    protected abstract void beforeSetContentView();

    protected void setIsSubmitImageBtn(boolean isImageBtn) {
        _isSubmitImageBtn = isImageBtn;
    }

    protected void initResId(int layoutId, int contactTextId, int msgTextId, int backBtnId, int submitBtnId) {
        _layoutId = layoutId;
        _contactTextId = contactTextId;
        _msgTextId = msgTextId;
        _backBtnId = backBtnId;
        _submitBtnId = submitBtnId;
    }

    protected void initRequest(String url, Map<String, String> extraParams) {
        _url = url;
        _extraParams = extraParams;
    }

    protected void onSubmitSucc() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeSetContentView();
        setContentView(_layoutId);
        _contactText = (EditText) findViewById(_contactTextId);
        _msgText = (EditText) findViewById(_msgTextId);
        findViewById(_backBtnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View submitBtn = _isSubmitImageBtn ? (ImageButton) findViewById(_submitBtnId)
                : (Button) findViewById(_submitBtnId);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final Map<String, String> params = new HashMap<String, String>(_extraParams);
        params.put("contact", _contactText.getText().toString());
        params.put("content", _msgText.getText().toString());
        new Thread() {
            public void run() {
                String response = NetUtil.httpPostRequest(_url, params, 1);
                if (response == null) {
                    return;
                }
                try {
                    if (new JSONObject(response).getInt("ret") == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onSubmitSucc();
                            }
                        });
                    }
                } catch (JSONException e) {
                    SwitchLogger.e(e);
                }
            }
        }.start();
    }
}
