// Stand-in for the uni-app host SDK's page instance: the context the page runs in, and the global
// events sent back to it, printed one a line.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println(eventName + " " + params);
    }
}
