/*
 * A small signal readout that, once attached, shows a number and a three-step icon refreshed every
 * second. The number is the size of the last GSM signal reading in dBm plus random jitter. The
 * reading comes from a PhoneStateListener registered with the TelephonyManager, which writes
 * mGsmSignalStrength; the one-second runnable on mHandler reads that value. onDetachedFromWindow
 * stops both the refresh and the listener.
 */
package com.quavomex.brid.windows.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.customview.widget.ViewDragHelper;

import com.quavomex.brid.windows.R;

import java.util.Random;

import timber.log.Timber;

public class WindowsVirtualNumberView extends LinearLayout implements View.OnClickListener {

    ViewDragHelper mViewDragHelper;

    protected Random random = new Random();
    private ImageView wifiImg;
    private TextView numView;
    public TelephonyManager mTelephonyManager;
    /**
     * The shown value starts at 50 until the first signal callback replaces it with the size of the
     * dBm figure, e.g. 73 for -73 dBm.
     */
    private int mGsmSignalStrength = 50;
    /**
     * Only the GSM value feeds the display; the CDMA and EVDO readings are only printed.
     */
    private class PhoneStatListener extends PhoneStateListener {
        // 得到信号强度值
        public void onSignalStrengthChanged(int asu) {
            super.onSignalStrengthChanged(asu);
        }
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int level = signalStrength.getLevel();
            }
            int dbm;
            int cdmaDbm = signalStrength.getCdmaDbm();
            int evdoDbm = signalStrength.getEvdoDbm();
            System.out.println("cdmaDbm=====" + cdmaDbm);
            System.out.println("evdoDbm=====" + evdoDbm);

            int asu = signalStrength.getGsmSignalStrength();
            // Converts GSM ASU to dBm: asu 0 to 31 gives -113 to -51, e.g. 20 gives -73; the
            // unknown value 99 gives 85. The shown value is its size, compared with 80 and 105.
            dbm = -113 + 2 * asu; //gsm信号强度
            System.out.println("dbm===========" + dbm);
            mGsmSignalStrength = Math.abs(dbm);
        }
    }
    public PhoneStatListener mListener;

    public WindowsVirtualNumberView(Context context) {
        this(context, null);
    }

    public WindowsVirtualNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public WindowsVirtualNumberView(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WindowsVirtualNumberView(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        initView();
        runTask();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 销毁时停止刷新并取消状态监听
        mHandler.removeCallbacksAndMessages(null);
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Created with the constructing thread's looper, so the refresh runs on that thread.
     */
    private Handler mHandler = new Handler();

    private void runTask() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // nextInt(40) - 20 gives a value from -20 to 19, so a stored 73 is shown as
                // something from 53 to 92.
                int jitter = random.nextInt(40) - 20;
                changeVirtualWifi(mGsmSignalStrength + jitter);
                // Reposts itself, giving one update per second until the handler is cleared on
                // detach.
                mHandler.postDelayed(this, 1000);
            }
        };

        Timber.d("runTask");
        // The first update runs on the next pass of the looper, with no delay.
        mHandler.post(runnable);

    }


    protected void initView() {

        wifiImg = findViewById(R.id.wifiImg);
        numView = findViewById(R.id.num_text);

        mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mListener = new PhoneStatListener();
        // 注册信息改变监听
        if (mTelephonyManager != null) {
            // When there is no telephony service, registration is skipped and the shown value
            // stays at the starting 50 plus jitter.
            mTelephonyManager.listen(mListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.handle:
                switchMenu();
                break;
        }
    }

    public void changeVirtualWifi(int number) {
        // Three bands: below 80 gets slice3, 80 to 104 gets slice2, and 105 or more gets slice1.
        // For example, 73 gives slice3, 92 gives slice2 and 110 gives slice1.
        if (number < 80) {
            wifiImg.setImageResource(R.drawable.slice3);
        } else if (number >= 80 && number < 105) {
            wifiImg.setImageResource(R.drawable.slice2);
        } else {
            wifiImg.setImageResource(R.drawable.slice1);
        }

        // The text shows exactly the number passed in, jitter included.
        numView.setText(String.valueOf(number));
    }

    private void switchMenu() {

    }

}
