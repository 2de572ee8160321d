package app.module;

import app.floating.FloatingWindow;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The module that the uni-app host creates and whose marked methods a page calls.
 */
public class PlayerModule extends UniModule {

    @UniJSMethod
    public void showFloatWindow(String themeName) {
        FloatingWindow.getInstance().show(mUniSDKInstance, themeName);
    }

    @UniJSMethod
    public void setPlaying(boolean playing) {
        FloatingWindow.getInstance().setPlaying(playing);
    }

    @UniJSMethod
    public void setLoved(boolean loved) {
        FloatingWindow.getInstance().setLoved(loved);
    }
}
