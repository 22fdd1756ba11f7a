/*
 * Centered dialog asking the user to accept the privacy policy and the license. onCreate inflates
 * the layout, picks the decline label, and turns two fixed-width ranges at the end of the
 * agreement text into colored links that open bundled HTML pages. It also blocks dismissal by back
 * press or outside touch, so the dialog closes only through its two buttons. Agreeing stores
 * agreementAgree as true before the listener is notified, and either button then dismisses.
 */
package com.quavomex.brid.windows.popup;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentenia.util.SharePrefsUtil;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.WebFragment;
import com.lxj.xpopup.core.CenterPopupView;

public class PermissionPopup extends CenterPopupView {

    /**
     * Set only by the two- and three-argument constructors; onCreate uses it to look up the link
     * and highlight colors.
     */
    private Context mContext;
    private IPopClickListener listener;

    /**
     * When true, the decline button reads "disagree and exit app" instead of "disagree"; the popup
     * itself only calls onCancel and dismisses.
     */
    private boolean isExit = false;

    private TextView tvAgreement;
    private TextView tvCancel;
    private TextView tvAgree;

    public PermissionPopup(@NonNull Context context) {
        super(context);
    }

    public PermissionPopup(Context context, IPopClickListener listener) {
        this(context);
        this.mContext = context;
        this.listener = listener;
    }

    public PermissionPopup(Context context, IPopClickListener listener, boolean exit) {
        this(context);
        this.mContext = context;
        this.listener = listener;
        isExit = exit;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_permission_layout;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        tvAgreement = findViewById(R.id.tv_agreement);
        tvCancel = findViewById(R.id.tv_cancel);
        tvAgree = findViewById(R.id.tv_ok);
        // Position is computed from the window center and shifted by 10 horizontally.
        popupInfo.positionByWindowCenter = true;
        popupInfo.offsetX = 10;
        if (isExit) {
            tvCancel.setText("不同意并退出应用");
        } else {
            tvCancel.setText("不同意");
        }

        String agreementText = tvAgreement.getText().toString();
        SpannableString agreementSpans = new SpannableString(agreementText);
        // Ranges count back from the end of the layout text: [length-7, length-1) covers the six
        // characters before the last one and opens the privacy page, and [length-16, length-8)
        // covers the eight before that and opens the license. For a 30-character text these are
        // 23–29 and 14–22, so editing the end of the string moves the links.
        agreementSpans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                WebFragment.openUrl("file:///android_asset/www/private.html");
            }
        }, agreementText.length() - 7, agreementText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Draws the privacy link range in the primary color with no underline.
        agreementSpans.setSpan(new UnderlineSpan() {

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(mContext.getResources().getColor(R.color.primary));
                ds.setUnderlineText(false);
            }

        }, agreementText.length() - 7, agreementText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        agreementSpans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                WebFragment.openUrl("file:///android_asset/www/license.html");
            }
        }, agreementText.length() - 16, agreementText.length() - 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        agreementSpans.setSpan(new UnderlineSpan() {

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(mContext.getResources().getColor(R.color.primary));
                ds.setUnderlineText(false);
            }

        }, agreementText.length() - 16, agreementText.length() - 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvAgreement.setText(agreementSpans);
        // A transparent highlight hides the background flash on tap, and LinkMovementMethod is
        // what lets the ClickableSpans receive clicks.
        tvAgreement.setHighlightColor(mContext.getResources().getColor(R.color.transparent));
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        popupInfo.isDismissOnBackPressed = false;
        popupInfo.isDismissOnTouchOutside = false;
        tvAgree.setOnClickListener(v -> {
            // The agreement flag is saved before the listener runs, so onOK can already read it.
            SharePrefsUtil.setBoolean("agreementAgree", true);
            if (listener != null) {
                listener.onOK();
            }
            dismiss();
        });
        tvCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
    }
}
