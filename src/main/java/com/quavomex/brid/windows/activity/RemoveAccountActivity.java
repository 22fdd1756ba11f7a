/*
 * Screen that confirms deletion of the signed-in account. It shows the user's phone number, closes
 * on back or cancel, and on confirmation asks BaseViewModel.removeUser to delete the account,
 * finishing every activity through ActivityMgr once the callback runs.
 */
package com.quavomex.brid.windows.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.zentenia.common.ActivityMgr;
import com.quavomex.brid.windows.BaseActivity;
import com.quavomex.brid.windows.BaseViewModel;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.util.DialogHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class RemoveAccountActivity extends BaseActivity implements View.OnClickListener {
    private BaseViewModel viewModel;
    private TextView tvAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_account);
        QMUIStatusBarHelper.translucent(this);
        viewModel = new ViewModelProvider(this).get(BaseViewModel.class);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_remove).setOnClickListener(this);
        tvAccount = findViewById(R.id.tv_account);
        // Any failure reading the phone, such as a missing user, is printed and the account field
        // keeps its layout text.
        try {
            tvAccount.setText(viewModel.getDataCenter().getUser().getPhone());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_remove:
                // The confirm dialog asks whether to delete the account; its positive handler
                // starts removal and closes the dialog right away, without waiting for the
                // callback.
                DialogHelper.messageDialog("提示", "确定要注销账户吗？", ((dialog, which) -> {
                    viewModel.removeUser(()-> {
                        ActivityMgr.getInstance().finishAll();
                    });
                    dialog.cancel();
                }));
                break;
        }
    }
}
