/*
 * Shows the signed-in user's avatar and nickname, and routes taps on the profile menu items to
 * settings, bundled web pages, logout, a version check and an RTC test screen. The view model is
 * created in onCreate. The layout is inflated and wired once, then reused. onViewCreated, and
 * every UserEvent, redraw the user from the view model's data center. A missing user forces a
 * logout instead of a redraw. Network work and confirmation dialogs are left to MyViewModel.
 */
package com.quavomex.brid.windows.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.zentenia.common.ActivityMgr;
import com.zentenia.util.JsonUtils;
import com.bumptech.glide.Glide;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.RtcDesktopActivity;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.WebFragment;
import com.quavomex.brid.windows.activity.SettingActivity;
import com.quavomex.brid.windows.event.UserEvent;
import com.quavomex.brid.windows.fragment.BaseFragment;
import com.quavomex.brid.windows.model.User;
import com.quavomex.brid.windows.util.Utils;

import java.util.HashSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept for the fragment's lifetime, so the layout is built and wired once even when the
     * framework asks for a new view.
     */
    protected View view;
    private ImageView user_icon;
    private TextView user_nickname;
    private MyViewModel myViewModel;
    private HashSet<String> sendTopics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myViewModel = new ViewModelProvider(this).get(MyViewModel.class);
        sendTopics = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and listener wiring happen only on the first call; later calls return the same
        // view object.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my, container, false);
            initView(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so the avatar and nickname are refreshed each time the
        // fragment's view returns.
        updateUser(myViewModel.getDataCenter().getUser());
    }

    public void initView(View view) {
        user_icon = view.findViewById(R.id.user_icon);
        user_nickname = view.findViewById(R.id.user_nickname);
        view.findViewById(R.id.item_setting).setOnClickListener(this);
        view.findViewById(R.id.item_about).setOnClickListener(this);
        view.findViewById(R.id.item_logout).setOnClickListener(this);
        view.findViewById(R.id.item_version).setOnClickListener(this);
        view.findViewById(R.id.item_test_rtc).setOnClickListener(this);
        // The test item gets a listener but is hidden, so its branch runs only if something else
        // makes it visible.
        view.findViewById(R.id.item_test_rtc).setVisibility(View.GONE);
    }

    private void updateUser(User user){
        // With no user, the fragment shows an expired-session toast and calls the no-argument
        // logout from BaseViewModel. That overload skips the confirmation dialog in
        // MyViewModel.logout(Runnable). The early return keeps the image and text views untouched.
        if(user == null){
            Utils.showToast("账号过期,请重新登录");
            myViewModel.logout();
            return;
        }
        // Glide and setText failures are logged, not thrown, so a bad avatar URL cannot crash the
        // fragment.
        try {
            Glide.with(this).load(user.getAvatar()).into(user_icon);
            user_nickname.setText(user.getNickname());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserEvent event) {
        // Ignores the event's contents and re-reads the user from the data center, so the redraw
        // always reflects the current stored user.
        runOnUiThread(() -> updateUser(myViewModel.getDataCenter().getUser()));
    }

    /****************************************************************************
     * onXXXClick
     ****************************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.item_about:
                WebFragment.openUrl("file:///android_asset/www/about.html");
                break;
            case R.id.item_private:
                WebFragment.openUrl("file:///android_asset/www/private.html");
                break;
            case R.id.item_license:
                WebFragment.openUrl("file:///android_asset/www/license.html");
                break;
            case R.id.item_logout:
                // The callback finishes the host activity only after the server confirms logout.
                // On a network error, the activity stays open.
                myViewModel.logout(() -> {
                    getActivity().finish();
                });
                break;
            case R.id.item_version:
                // The progress indicator appears before the request. The toast in the callback is
                // shown only when systemVersion invokes it.
                Utils.showProgress();
                myViewModel.systemVersion(() -> {
                    Utils.showToast("当前已是最新版本");
                });
                break;
            case R.id.item_test_rtc:
                // Reads the user from the application-wide data center. Without one, it logs and
                // returns without launching anything.
                final User user = WRCApplication.getInstance().getDataCenter().getUser();
                if(user == null){
                    Timber.e("远程协助参数不能为空");
                    return;
                }

                String userId = user.getId();

                // Uses the most recent activity from ActivityMgr, not this fragment, as the
                // context for the intent, the preferences and the launch.
                final Activity activity = ActivityMgr.getInstance().getLastActivity();
                Intent intent = new Intent(activity, RtcDesktopActivity.class);

                intent.putExtra("callMode", false);
                intent.putExtra("target_userid", 540L);
                intent.putExtra("userid", userId);
                intent.putExtra("roomname", "999");
                intent.putExtra("test", true);

                // Each option falls back to a default when unset: the media server URL comes from
                // a string resource, the flags default to false and the RTMP URL to an empty
                // string.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                String media_server_url = sharedPref.getString("key_media_server_url", activity.getString(R.string.pref_default_media_server_url));
                final boolean audioOnly = sharedPref.getBoolean("key_audio_only", false);
                boolean disableBuiltInNS = sharedPref.getBoolean("key_disable_builtin_ns", false);
                String intent_videoResolution = sharedPref.getString("video_resolution", "640x480-12000kbps");
                intent.putExtra("audio_only", audioOnly);
                intent.putExtra("disable_builtin_ns", disableBuiltInNS);
                intent.putExtra("video_resolution", intent_videoResolution);

                // The whole User object is serialized to JSON under the "username" extra.
                intent.putExtra("username", JsonUtils.toJson(user));
                intent.putExtra("mediaserver", media_server_url);
                intent.putExtra("appid", "YOUR_APP_ID");

                final boolean datachannelTest = sharedPref.getBoolean("key_datachannel_test", false);
                intent.putExtra("datachannel_test", datachannelTest);

                String rtmpUrl = sharedPref.getString("key_rtmp_url", "");
                intent.putExtra("rtmp_url", rtmpUrl);
                final boolean rtmp_mix = sharedPref.getBoolean("key_rtmp_mix", false);
                intent.putExtra("rtmp_mix", rtmp_mix);

                final boolean recording = sharedPref.getBoolean("key_recording", false);
                intent.putExtra("recording", recording);

                activity.startActivity(intent);
                break;
        }
    }
}
