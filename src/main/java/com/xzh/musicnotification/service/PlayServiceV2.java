package com.xzh.musicnotification.service;

import app.receiver.ActionReceiver;

public class PlayServiceV2 {

    /**
     * Receives what ActionReceiver routes: system broadcasts and the notification's button actions.
     */
    public interface PlayServiceListener extends ActionReceiver.Callback {
        void onScreenOff();

        void onHeadsetPlugged(int state);

        void onBluetoothConnectionChanged(int state);

        /**
         * action is the tapped button's label, such as "Next"; the module prefixes it with
         * musicNotification.
         */
        void onMediaAction(String action);
    }
}
