// Stand-in for the uni-app host SDK's resource helper: a colour string parsed, else the default.
package io.dcloud.feature.uniapp.utils;

import android.graphics.Color;

public class UniResourceUtils {

    public static int getColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }
}
