package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.xzh.musicnotification.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.floating.FloatingWindow;
import app.module.PlayerModule;
import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Plays the uni-app host: a page calls the module, then a person taps the window's play control and the
 * notification's next button, and the events that reach the page are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() {
        PlayerModule module = new PlayerModule();
        // The stub instance prints each event the page would receive.
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication());

        module.showFloatWindow("#FF845EC2");
        module.setPlaying(true);
        module.setLoved(false);

        // Tapping play fires musicNotificationPause, the label being fixed whatever the playing
        // state.
        FloatingWindow.getInstance().rootView.findViewById(R.id.play_view).performClick();

        module.createNotification();
        Context context = module.mUniSDKInstance.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentView.apply(context, new FrameLayout(context))
                .findViewById(R.id.next_view).performClick();
        // The notification's tap travels as a broadcast; idling delivers it, so
        // musicNotificationNext prints.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
