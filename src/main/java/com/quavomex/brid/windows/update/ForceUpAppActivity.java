/*
 * Shows a blocking update screen with the version number, release notes and download address taken
 * from the launching intent, where the user can start the download or quit the app. Starting the
 * download hands this activity to CheckVersionAndAdvert as its UpdateListener. Its callbacks are
 * posted to the UI thread, where they open, advance and close a non-cancelable progress dialog.
 * Once that dialog opens, pbar_update and tvLoadingValue point at the dialog's views.
 */
package com.quavomex.brid.windows.update;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentenia.common.ActivityMgr;
import com.quavomex.brid.windows.R;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.io.File;

public class ForceUpAppActivity extends AppCompatActivity implements UpdateListener {
    private TextView tv_up_title;
    private TextView tv_up_value;
    private TextView tv_exit_app;
    private TextView tv_up_app;
    private UpdataAPPProgressBar pbar_update;

    private Dialog proDialog;
    private String downUrl;
    private TextView tvLoadingValue;

    private View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_up_app:
                    // Without a download address this button does nothing; the activity itself is
                    // passed as the callback target for progress.
                    if (downUrl != null && !TextUtils.isEmpty(downUrl)) {
                        CheckVersionAndAdvert.getInstance().startDownLoad(ForceUpAppActivity.this, downUrl, ForceUpAppActivity.this);
                    }
                    break;
                case R.id.tv_exit_app:
                    // Finishing every tracked activity and then killing the process is the only
                    // way out, because all keys are swallowed below.
                    ActivityMgr.getInstance().finishAll();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.translucent(this, 0);
        QMUIStatusBarHelper.setStatusBarDarkMode(this);
        initView();
        initClick();
    }

    protected void initView() {

        setContentView(R.layout.activity_force_upapp);
        tv_up_title = findViewById(R.id.tv_up_title);
        tv_up_value = findViewById(R.id.tv_up_value);
        tv_exit_app = findViewById(R.id.tv_exit_app);
        tv_up_app = findViewById(R.id.tv_up_app);
        pbar_update = findViewById(R.id.pbar_update);

        Intent intent = this.getIntent();
        String versionNumber = intent.getStringExtra("versionNumber");
        String versionInfo = intent.getStringExtra("versionInfo");
        // Any of these extras may be absent; a missing version number shows as the text null after
        // the prefix.
        downUrl = intent.getStringExtra("downUrl");

        tv_up_title.setText("新版本V" + versionNumber);
        tv_up_value.setText(versionInfo);
    }

    protected void initClick() {
        tv_exit_app.setOnClickListener(onclick);
        tv_up_app.setOnClickListener(onclick);
    }

    @Override
    public void start() {
        runOnUiThread(new Runnable() {
            public void run() {
                showUpDialogLoading();
            }
        });
    }

    @Override
    public void downloading(final int max, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbar_update != null) {
                    // The long multiply keeps large byte counts from overflowing int, e.g.
                    // progress 512 of max 2048 gives 51200 / 2048 = 25; max must be nonzero or the
                    // division throws.
                    pbar_update.setProgress((int) (progress * 100L / max));
                }
                if (tvLoadingValue != null) {
                    tvLoadingValue.setText((int) (progress * 100L / max) + "%");
                }
            }
        });

    }

    @Override
    public void done(final File apk) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProDialog();
            }
        });
    }

    @Override
    public void cancel() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProDialog();
            }
        });
    }

    @Override
    public void error() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProDialog();
            }
        });
    }

    /**
     * 取消等待进度对话框
     */
    private void dismissProDialog() {
        try {
            // A null dialog means none was shown, and any exception from dismiss is swallowed, so
            // these callbacks then do nothing.
            if (proDialog != null)
                proDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void showUpDialogLoading() {
        // A repeated start while the dialog is visible keeps the existing dialog and its views.
        if (proDialog != null && proDialog.isShowing()) {
            return;
        }

        proDialog = new Dialog(this, R.style.Theme_Light_Dialog);
        View viewUpApp = LayoutInflater.from(this).inflate(R.layout.layout_upapp_progress, null);
        Window dialogWindow = proDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        proDialog.setContentView(viewUpApp);
        proDialog.setCanceledOnTouchOutside(false);
        proDialog.setCancelable(false);
        proDialog.show();
        //这里测量值常用,把正确的对话框大小甩出来
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        tvLoadingValue = proDialog.findViewById(R.id.tv_loading_value);
        pbar_update = proDialog.findViewById(R.id.pbar_update);

        // A scale of 0 to 100 matches the percentage computed in downloading.
        pbar_update.setMax(100);
        pbar_update.setProgress(0.0F);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, including back, so the screen cannot be left except
        // through the exit button.
        return true;
    }
}
