/*
 * Shows one app-wide overlay window with a lyric line and playback buttons, drawn over other apps
 * through the WindowManager. show builds and adds the view once, sending button taps out as global
 * uni-app events and turning drags on the lyric area into window moves. close removes the view and
 * clears windowManager and rootView, which the other methods check before touching any view.
 * toggleCollapsed switches between a 150dp expanded look and a 100dp collapsed one, and an
 * expanded window collapses itself after five seconds unless a drag cancels the timer. setPlaying
 * and setLoved keep their flags while the window is hidden so show can reapply them.
 */
package app.floating;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xzh.musicnotification.R;

import app.notification.ManifestUtils;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.utils.UniResourceUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;

public class FloatingWindow {

    public View rootView;
    public WindowManager.LayoutParams layoutParams;
    public static WindowManager windowManager;
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    public static volatile FloatingWindow instance;
    /**
     * Holds the state the next toggleCollapsed call will apply, not the one on screen:
     * toggleCollapsed inverts it after applying it, so right after show it is true while the
     * window looks expanded.
     */
    public boolean collapsed = false;
    /**
     * Pending five-second auto-collapse, or null when none is scheduled.
     */
    public CountDownTimer hideTimer;
    public boolean favourEnabled;
    public boolean loved;
    public String themeName = "";

    /**
     * Lets the anonymous touch listener get the params object; it keeps that reference, so its
     * moves and the height changes in toggleCollapsed act on the same object.
     */
    public static WindowManager.LayoutParams getLayoutParams(FloatingWindow window) {
        return window.layoutParams;
    }

    public static FloatingWindow getInstance() {
        if (instance == null) {
            synchronized (FloatingWindow.class) {
                if (instance == null) {
                    instance = new FloatingWindow();
                }
            }
        }
        return instance;
    }

    /**
     * themeName is updated before the early return, so a call while already shown only changes the
     * collapsed text color used on the next toggle.
     */
    public void show(AbsSDKInstance uniInstance, String themeName) {
        this.themeName = themeName;
        if (windowManager != null && rootView != null) {
            return;
        }
        Context context = uniInstance.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        // Full screen width by 150dp; TYPE_APPLICATION_OVERLAY is the overlay type used from
        // Android O on and TYPE_TOAST before it, and FLAG_NOT_FOCUSABLE leaves key input with the
        // app underneath.
        layoutParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new WindowManager.LayoutParams(width, (int) UniViewUtils.dip2px(150), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
                : new WindowManager.LayoutParams(width, (int) UniViewUtils.dip2px(150), WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are offsets from the screen center, so 0,0 starts the
        // window centered.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.floating_window, null);
        // One payload object is shared by every button event below.
        JSONObject data = new JSONObject();
        data.put("message", "更新成功");
        data.put("code", 0);
        rootView.findViewById(R.id.close_view).setOnClickListener(this::close);
        rootView.findViewById(R.id.lyric_view).setOnClickListener(v -> {
            toggleCollapsed();
        });
        rootView.findViewById(R.id.next_view).setOnClickListener(v -> {
            uniInstance.fireGlobalEventCallback("musicNotificationNext", data);
        });
        rootView.findViewById(R.id.play_view).setOnClickListener(v -> {
            uniInstance.fireGlobalEventCallback("musicNotificationPause", data);
        });
        rootView.findViewById(R.id.previous_view).setOnClickListener(v -> {
            uniInstance.fireGlobalEventCallback("musicNotificationPrevious", data);
        });
        // The favourite button is made visible and wired only when the manifest meta-data flag
        // xzh_favour is true; Bundle.getBoolean gives false when the key is absent.
        ApplicationInfo appInfo = ManifestUtils.getApplicationInfo(uniInstance.getContext());
        if (appInfo != null && appInfo.metaData != null) {
            favourEnabled = appInfo.metaData.getBoolean("xzh_favour");
            if (favourEnabled) {
                rootView.findViewById(R.id.favourite_view).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.favourite_view).setOnClickListener(v -> {
                    uniInstance.fireGlobalEventCallback("musicNotificationFavourite", data);
                });
            }
        }
        rootView.findViewById(R.id.lyric_view).setOnTouchListener(new View.OnTouchListener() {
            public boolean dragged;
            public double startRawX;
            public double startRawY;
            public double startLayoutX;
            public double startLayoutY;
            // Taken once when the listener is built, so it is the params object created earlier in
            // this same show call.
            public final WindowManager.LayoutParams params = FloatingWindow.getLayoutParams(FloatingWindow.this);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragged = false;
                        startLayoutX = params.x;
                        startLayoutY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's total travel since ACTION_DOWN: down at
                        // rawX 200 with x 0, then a move to rawX 230, gives x 30.
                        params.x = (int) (startLayoutX + event.getRawX() - startRawX);
                        params.y = (int) (startLayoutY + event.getRawY() - startRawY);
                        windowManager.updateViewLayout(rootView, params);
                        // Only travel over 10 pixels on either axis counts as a drag; it also
                        // cancels the auto-collapse timer so the window does not shrink mid-drag.
                        if (Math.abs(event.getRawX() - startRawX) > 10 || Math.abs(event.getRawY() - startRawY) > 10) {
                            dragged = true;
                            if (hideTimer != null) {
                                hideTimer.cancel();
                                hideTimer = null;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // After a drag, flipping collapsed before toggleCollapsed reapplies the
                        // look already on screen: an expanded window stays expanded with a fresh
                        // five-second timer, and a collapsed one stays collapsed.
                        if (hideTimer == null && dragged) {
                            collapsed = !collapsed;
                            toggleCollapsed();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true once dragged keeps the view's own touch handling from seeing the
                // rest of the gesture, so a drag does not also fire the tap listener.
                return dragged;
            }
        });
        windowManager.addView(rootView, layoutParams);
        // Setting collapsed to false makes this first toggle show the expanded look and start the
        // timer; the stored flags are then pushed onto the new views.
        collapsed = false;
        toggleCollapsed();
        setLoved(loved);
        setPlaying(playing);
    }

    private void close(View v) {
        // Clearing both references lets a later show rebuild the window, and until then it makes
        // the other methods return early.
        if (windowManager != null && rootView != null) {
            windowManager.removeView(rootView);
            windowManager = null;
            rootView = null;
        }
    }

    public final void toggleCollapsed() {
        if (windowManager == null || rootView == null) {
            return;
        }
        // A pending timer is cancelled first so at most one auto-collapse is scheduled.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (collapsed) {
            rootView.findViewById(R.id.lyric_view).setBackgroundColor(Color.TRANSPARENT);
            layoutParams.height = (int) UniViewUtils.dip2px(100);
        } else {
            rootView.findViewById(R.id.lyric_view).setBackgroundResource(R.drawable.floating_window_bg);
            layoutParams.height = (int) UniViewUtils.dip2px(150);
            // Single five-second countdown; onFinish calls back in after collapsed has been
            // inverted below, so it collapses the window.
            hideTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // do nothing
                }

                @Override
                public void onFinish() {
                    toggleCollapsed();
                }
            };
            hideTimer.start();
        }
        // When collapsed, the close button and bottom bar are hidden, leaving only the lyric text
        // in the theme color, or a fixed fallback color, on a transparent background.
        rootView.findViewById(R.id.close_view).setVisibility(collapsed ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layout_bottom).setVisibility(collapsed ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.lyric_view)).setTextColor(collapsed
                ? UniResourceUtils.getColor(themeName, Color.parseColor("#FF845EC2"))
                : Color.WHITE);
        windowManager.updateViewLayout(rootView, layoutParams);
        collapsed = !collapsed;
    }

    public boolean playing;

    /**
     * The flag is stored even with no window so show can apply it later; the icon changes only
     * while the window exists.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (windowManager == null || rootView == null) {
            return;
        }
        ((ImageView) rootView.findViewById(R.id.play_view)).setImageResource(playing
                ? R.drawable.note_btn_pause_white
                : R.drawable.note_btn_play_white);
    }

    /**
     * Same pattern as setPlaying: the flag is kept for show, and the icon is updated only when the
     * window exists.
     */
    public void setLoved(boolean loved) {
        this.loved = loved;
        if (windowManager == null || rootView == null) {
            return;
        }
        ((ImageView) rootView.findViewById(R.id.favourite_view)).setImageResource(
                loved ? R.drawable.note_btn_loved : R.drawable.note_btn_love_white);
    }
}
