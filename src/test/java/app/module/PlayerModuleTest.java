/*
 * Drives PlayerModule under Robolectric with a page instance whose global-event callback records
 * each event name and payload, then checks the floating window through the shadow window manager
 * and the notification through the shadow notification manager. Window tests read layout params,
 * child visibility, text colour and which drawable resource each image came from; notification
 * tests inflate the posted content view to do the same. Broadcast tests send intents and idle the
 * main looper so the registered receiver runs before assertions. setUp clears FloatingWindow's
 * static instance and window manager so no window state leaks between tests.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xzh.musicnotification.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.floating.FloatingWindow;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.utils.UniViewUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayerModuleTest {

    /**
     * Filled in order by the recording callback, so events and payloads stay index-aligned.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> payloads = new ArrayList<>();
    private Application context;
    private PlayerModule module;

    @Before
    public void setUp() {
        // The window object is shared through static fields, so without this reset one test's
        // window and flags would carry into the next.
        FloatingWindow.instance = null;
        FloatingWindow.windowManager = null;
        context = RuntimeEnvironment.getApplication();
        module = new PlayerModule();
        module.mUniSDKInstance = new AbsSDKInstance(context) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(eventName);
                payloads.add(params);
            }
        };
    }

    /**
     * Every view currently added to the window manager, used to count open overlays.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View window() {
        return FloatingWindow.getInstance().rootView;
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    /**
     * Resource id the image's drawable was created from, so assertions name the drawable rather
     * than compare bitmaps.
     */
    private int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Height follows dip2px, which adds 0.5 before the int cast rounds down, e.g. 150 dp at
     * density 1.0 gives 150.5 and then 150; collapsedColour is only checked when not expanded, so
     * callers pass 0 otherwise.
     */
    private void assertExpanded(boolean expanded, int collapsedColour) {
        assertEquals((int) UniViewUtils.dip2px(expanded ? 150 : 100), params().height);
        int visibility = expanded ? View.VISIBLE : View.GONE;
        assertEquals(visibility, window().findViewById(R.id.close_view).getVisibility());
        assertEquals(visibility, window().findViewById(R.id.layout_bottom).getVisibility());
        assertEquals(expanded ? Color.WHITE : collapsedColour,
                ((TextView) window().findViewById(R.id.lyric_view)).getCurrentTextColor());
    }

    @Test
    public void showOpensOneExpandedOverlayAcrossTheDisplay() {
        // The second show must reuse the one window and take the later theme.
        module.showFloatWindow("#FF00AA00");
        module.showFloatWindow("#FF0000AA");

        assertEquals(1, windows().size());
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, params().width);
        assertEquals(Gravity.CENTER, params().gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type);
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertExpanded(true, 0);
        assertEquals(View.VISIBLE, window().findViewById(R.id.favourite_view).getVisibility());
        assertEquals("#FF0000AA", FloatingWindow.getInstance().themeName);
    }

    @Test
    public void favouriteIsHiddenWhenTheAppDoesNotEnableIt() {
        // Edits the package info that the package manager returns, turning the favourite meta-data
        // flag off for this test.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putBoolean("xzh_favour", false);
        module.showFloatWindow("");

        assertEquals(View.GONE, window().findViewById(R.id.favourite_view).getVisibility());
    }

    @Test
    public void showWorksForAnAppWithoutMetaData() {
        // Null meta-data checks that neither show nor createNotification fails when reading it;
        // favourite stays hidden.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        module.showFloatWindow("");
        module.createNotification();

        assertEquals(1, windows().size());
        assertEquals(View.GONE, window().findViewById(R.id.favourite_view).getVisibility());
    }

    @Test
    public void controlsFireTheirPageEvents() {
        module.showFloatWindow("");
        // The window's controls fire the same four events as the notification buttons, each with
        // the payload built by fire.
        for (int id : new int[] {R.id.previous_view, R.id.play_view, R.id.next_view, R.id.favourite_view}) {
            window().findViewById(id).performClick();
        }

        assertEquals(List.of("musicNotificationPrevious", "musicNotificationPause", "musicNotificationNext",
                "musicNotificationFavourite"), events);
        for (Map<String, Object> payload : payloads) {
            assertEquals(Map.of("message", "更新成功", "code", 0), payload);
        }
    }

    @Test
    public void tapOnLyricCollapsesAndExpands() {
        module.showFloatWindow("#FF00AA00");
        View lyric = window().findViewById(R.id.lyric_view);

        // Each tap on the lyric toggles: expanded to collapsed, showing the theme colour, then
        // back.
        lyric.performClick();
        assertExpanded(false, 0xFF00AA00);
        lyric.performClick();
        assertExpanded(true, 0);
    }

    @Test
    public void unreadableThemeCollapsesToTheDefaultColour() {
        // An unparseable theme makes the collapsed lyric colour fall back to the default the
        // assertion names.
        module.showFloatWindow("not a colour");
        window().findViewById(R.id.lyric_view).performClick();

        assertExpanded(false, 0xFF845EC2);
    }

    @Test
    public void expandedWindowCollapsesItselfAfterFiveSeconds() {
        module.showFloatWindow("#FF00AA00");

        // 4900 ms is before the five-second collapse and 4900 plus 200 is past it, so the timer
        // fires between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertExpanded(true, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertExpanded(false, 0xFF00AA00);
    }

    @Test
    public void dragMovesTheWindowAndKeepsItsState() {
        module.showFloatWindow("");
        View lyric = window().findViewById(R.id.lyric_view);

        // Down at (100, 100) and move to (160, 130) shift the window by (60, 30); staying expanded
        // shows the drag was not taken as a tap.
        lyric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 130, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160, 130, 0));

        assertEquals(60, params().x);
        assertEquals(30, params().y);
        assertExpanded(true, 0);
    }

    @Test
    public void closeRemovesTheWindowAndTheNextShowAppliesStoredState() {
        module.showFloatWindow("");
        window().findViewById(R.id.close_view).performClick();
        assertTrue(windows().isEmpty());

        // With no window and no registered receiver these only store the flags, which the next
        // show must apply.
        module.setPlaying(true);
        module.setLoved(true);
        module.showFloatWindow("");

        assertEquals(1, windows().size());
        assertEquals(R.drawable.note_btn_pause_white, image(window(), R.id.play_view));
        assertEquals(R.drawable.note_btn_loved, image(window(), R.id.favourite_view));
    }

    @Test
    public void stateSwapsThePlayAndFavouriteImages() {
        module.showFloatWindow("");
        assertEquals(R.drawable.note_btn_play_white, image(window(), R.id.play_view));
        assertEquals(R.drawable.note_btn_love_white, image(window(), R.id.favourite_view));

        // State changes redraw an open window at once, without another show.
        module.setPlaying(true);
        module.setLoved(true);
        assertEquals(R.drawable.note_btn_pause_white, image(window(), R.id.play_view));
        assertEquals(R.drawable.note_btn_loved, image(window(), R.id.favourite_view));
    }

    private View notificationView() {
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification proves that reposts under the same id replace rather than add.
        assertEquals(1, posted.size());
        assertTrue((posted.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The RemoteViews are inflated into a throwaway parent so their images and visibility can
        // be read like a normal view.
        return posted.get(0).contentView.apply(context, new FrameLayout(context));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationImagesFollowTheState() {
        module.createNotification();
        View view = notificationView();
        assertEquals(R.drawable.note_btn_play_white, image(view, R.id.play_view));
        assertEquals(R.drawable.note_btn_love_white, image(view, R.id.favourite_view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.favourite_view).getVisibility());

        module.setPlaying(true);
        module.setLoved(true);
        view = notificationView();
        assertEquals(R.drawable.note_btn_pause_white, image(view, R.id.play_view));
        assertEquals(R.drawable.note_btn_loved, image(view, R.id.favourite_view));
    }

    @Test
    public void notificationButtonsFireTheirPageEvents() {
        module.createNotification();
        View view = notificationView();
        for (int id : new int[] {R.id.previous_view, R.id.play_view, R.id.next_view, R.id.favourite_view}) {
            // Idling after each tap lets the resulting broadcast reach the receiver in click
            // order.
            view.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An action broadcast with no button extra must add no event, so the list still holds only
        // the four taps.
        send(new Intent(context.getPackageName() + ".NOTIFICATION_ACTIONS"));

        assertEquals(List.of("musicNotificationPrevious", "musicNotificationPause", "musicNotificationNext",
                "musicNotificationFavourite"), events);
    }

    @Test
    public void systemBroadcastsReachThePage() {
        module.createNotification();
        // Order matters: unplugging while not playing fires nothing, plugging in fires nothing,
        // then unplugging and a Bluetooth disconnect while playing each fire Pause, and screen-off
        // fires regardless, giving three events.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        module.setPlaying(true);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        send(new Intent(Intent.ACTION_SCREEN_OFF));

        assertEquals(List.of("musicNotificationPause", "musicNotificationPause", "musicNotificationScreenOff"), events);
    }
}
