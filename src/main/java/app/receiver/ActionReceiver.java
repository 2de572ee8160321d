/*
 * Turns system and notification broadcasts into calls on a PlayServiceListener: screen off, wired
 * headset plug state, Bluetooth headset connection state, and any other intent as a media action
 * named by its "extra" string.
 */
package app.receiver;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xzh.musicnotification.service.PlayServiceV2.PlayServiceListener;

public class ActionReceiver extends BroadcastReceiver {
    /**
     * Empty marker type; onReceive casts the listener to PlayServiceListener, so the object passed
     * in must implement that.
     */
    public interface Callback {

    }

    public final Callback listener;

    public ActionReceiver(final Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Plug and Bluetooth states default to 0 when the extra is missing, and the media
            // action string may be null when "extra" is absent.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                ((PlayServiceListener) listener).onScreenOff();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                ((PlayServiceListener) listener).onHeadsetPlugged(intent.getIntExtra("state", 0));
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                ((PlayServiceListener) listener).onBluetoothConnectionChanged(
                        intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0));
            } else {
                ((PlayServiceListener) listener).onMediaAction(intent.getStringExtra("extra"));
            }
        } catch (Exception e) {
            ((PlayServiceListener) listener).onMediaAction("");
        }
    }
}
