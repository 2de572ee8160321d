/*
 * Bridges a page to a floating player window and an ongoing media notification. Page calls set the
 * playing and loved flags on the shared FloatingWindow, and postNotification rebuilds the
 * notification from those same flags. ActionReceiver routes system broadcasts and notification
 * button taps back through the listener methods, which fire global events named musicNotification
 * plus a suffix. createNotification must run first for later state changes to reach the
 * notification.
 */
package app.module;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.xzh.musicnotification.R;
import com.xzh.musicnotification.service.PlayServiceV2.PlayServiceListener;

import app.floating.FloatingWindow;
import app.notification.ManifestUtils;
import app.notification.NotificationAction;
import app.receiver.ActionReceiver;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The module that the uni-app host creates and whose marked methods a page calls.
 */
public class PlayerModule extends UniModule implements PlayServiceListener {

    /**
     * Null until the first createNotification registers it; its presence tells setPlaying and
     * setLoved that a notification exists to redraw.
     */
    private ActionReceiver receiver;

    @UniJSMethod
    public void showFloatWindow(String themeName) {
        FloatingWindow.getInstance().show(mUniSDKInstance, themeName);
    }

    @UniJSMethod
    public void setPlaying(boolean playing) {
        FloatingWindow.getInstance().setPlaying(playing);
        // Before createNotification only the window changes; the flag is still kept and shows once
        // the notification is built.
        if (receiver != null) {
            postNotification();
        }
    }

    @UniJSMethod
    public void setLoved(boolean loved) {
        FloatingWindow.getInstance().setLoved(loved);
        if (receiver != null) {
            postNotification();
        }
    }

    @UniJSMethod
    public void createNotification() {
        Context context = mUniSDKInstance.getContext();
        if (receiver == null) {
            receiver = new ActionReceiver(this);
            // One filter covers the notification's own action, named after the package, plus the
            // screen-off, wired headset and Bluetooth headset broadcasts.
            IntentFilter filter = new IntentFilter(context.getPackageName() + ".NOTIFICATION_ACTIONS");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            // API 33 added the exported flag; NOT_EXPORTED lets only system broadcasts and this
            // app's own reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
        postNotification();
    }

    private void postNotification() {
        Context context = mUniSDKInstance.getContext();
        FloatingWindow window = FloatingWindow.getInstance();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_notification);
        views.setImageViewResource(R.id.play_view,
                window.playing ? R.drawable.note_btn_pause_white : R.drawable.note_btn_play_white);
        views.setImageViewResource(R.id.favourite_view,
                window.loved ? R.drawable.note_btn_loved : R.drawable.note_btn_love_white);
        ApplicationInfo appInfo = ManifestUtils.getApplicationInfo(context);
        // Favourite is made visible only when the meta-data flag is true; a missing package or
        // missing meta-data leaves the layout's own setting.
        if (appInfo != null && appInfo.metaData != null && appInfo.metaData.getBoolean("xzh_favour")) {
            views.setViewVisibility(R.id.favourite_view, View.VISIBLE);
        }
        NotificationAction.bindActions(views, context,
                new NotificationAction(R.id.previous_view, 1, "Previous"),
                new NotificationAction(R.id.play_view, 2, "Pause"),
                new NotificationAction(R.id.next_view, 3, "Next"),
                new NotificationAction(R.id.favourite_view, 4, "Favourite"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // Channels exist from API 26; creating an existing id again keeps that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("music", "Music", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("music");
        }
        // The fixed id 1 makes each post replace the last, and ongoing stops it being swiped away.
        manager.notify(1, builder.setSmallIcon(R.drawable.note_btn_play_white)
                .setCustomContentView(views).setOngoing(true).build());
    }

    private void fire(String eventName) {
        JSONObject data = new JSONObject();
        data.put("message", "更新成功");
        data.put("code", 0);
        mUniSDKInstance.fireGlobalEventCallback(eventName, data);
    }

    @Override
    public void onScreenOff() {
        fire("musicNotificationScreenOff");
    }

    @Override
    public void onHeadsetPlugged(int state) {
        // State 0 is unplugged; pause is requested only while the window's flag says playing, so
        // unplugging while paused fires nothing.
        if (state == 0 && FloatingWindow.getInstance().playing) {
            fire("musicNotificationPause");
        }
    }

    @Override
    public void onBluetoothConnectionChanged(int state) {
        if (state == BluetoothProfile.STATE_DISCONNECTED && FloatingWindow.getInstance().playing) {
            fire("musicNotificationPause");
        }
    }

    @Override
    public void onMediaAction(String action) {
        // Empty or null actions are dropped rather than sent as a bare musicNotification event.
        if (action != null && !action.isEmpty()) {
            fire("musicNotification" + action);
        }
    }
}
