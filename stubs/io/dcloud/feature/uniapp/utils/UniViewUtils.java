// Stand-in for the uni-app host SDK's view helper: dp to pixels by the display's density.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;

public class UniViewUtils {

    public static float dip2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }
}
