/*
 * Replaces the upgrade library's detail dialog with a centered one built from the dialog_upgrade
 * layout. The dialog shows the current version, the target version and the change notes. Its
 * upgrade and skip buttons pass the user's choice back to the base class through chooseToUpgrade
 * and choosetToSkip. The skip button is removed unless the parameter marks the upgrade as
 * optional, so a required upgrade offers only the upgrade choice.
 */
package com.obrabex.apps.shiguangbao.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.util.DialogUtil;
import com.obrabex.libs.upgrade.UpgradeCallback;
import com.obrabex.libs.upgrade.UpgradeManager;
import com.obrabex.libs.upgrade.UpgradeParam;

public class SGBUpgradeManager extends UpgradeManager {

    public SGBUpgradeManager(Context context, UpgradeParam param,
            UpgradeCallback callback) {
        super(context, param, callback);
    }

    @Override
    protected Dialog createDetailDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upgrade, null);
        // The three-argument overload gives a full-width, content-height dialog that dims the
        // screen at 0.7 and can't be dismissed with the back key, so the user has to press one of
        // the buttons.
        Dialog dialog = DialogUtil.createCenterDialog(getContext(), view, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        Button upgradeBtn = (Button)view.findViewById(R.id.dialog_upgrade_upgrade);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseToUpgrade();
            }
        });
        
        Button ignoreButton = (Button)view.findViewById(R.id.dialog_upgrade_ignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosetToSkip();
            }
        });
        // only an optional upgrade (type 1) may be skipped
        if (getParam().getUpgradeType() != UpgradeParam.UPGRADE_OPTIONAL) {
            // GONE rather than INVISIBLE, so the hidden button takes no space and the upgrade
            // button fills the row.
            ignoreButton.setVisibility(View.GONE);
        }
        
        TextView detailTextView = (TextView)view.findViewById(R.id.dialog_upgrade_detail);
        UpgradeParam param = getParam();
        String detailFormat = "当前版本 : %s<br />"
                            + "更新版本 : %s<br />"
                            + "更新内容 : <br />"
                            + "%s";
        String detailPlain = String.format(detailFormat, 
                    param.getCurrentVersionName(), param.getHighestVersionName(), param.getUpgradeDetail());
        // fromHtml turns each <br /> into a line break, and any HTML in the change notes is parsed
        // as well. toString then drops the styling spans, so the TextView gets plain text with
        // newlines.
        Spanned detailSpanned = Html.fromHtml(detailPlain);
        String detailHtml  = detailSpanned.toString();
        
        detailTextView.setText(detailHtml);
        
        dialog.setContentView(view);

        return dialog;
    }
    
    
}
