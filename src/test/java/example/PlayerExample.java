package example;

import com.xzh.musicnotification.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.floating.FloatingWindow;
import app.module.PlayerModule;
import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Plays the uni-app host: a page calls the module, then a person taps the window's play control and
 * the event that reaches the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() {
        PlayerModule module = new PlayerModule();
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication());

        module.showFloatWindow("#FF845EC2");
        module.setPlaying(true);
        module.setLoved(false);

        FloatingWindow.getInstance().rootView.findViewById(R.id.play_view).performClick();
    }
}
