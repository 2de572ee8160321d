/*
 * Binds notification buttons in a RemoteViews to broadcasts that carry an action string, one
 * PendingIntent per button.
 */
package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationAction {


    public final String action;
    public final int requestCode;
    public final int viewId;

    public NotificationAction(int viewId, int requestCode, String action) {
        this.viewId = viewId;
        this.requestCode = requestCode;
        this.action = action;
    }

    /**
     * Every intent shares the action packageName + ".NOTIFICATION_ACTIONS" and differs only in its
     * "extra" value, which Intent equality ignores, so each button needs a distinct requestCode to
     * get its own PendingIntent. FLAG_IMMUTABLE is used from Android S on, where a mutability flag
     * is required; FLAG_UPDATE_CURRENT otherwise replaces the extras of a matching PendingIntent.
     */
    public static void bindActions(RemoteViews remoteViews, Context context, NotificationAction... actions) {
        for (NotificationAction notificationAction : actions) {
            Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION_ACTIONS");
            intent.putExtra("extra", notificationAction.action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews.setOnClickPendingIntent(notificationAction.viewId,
                        PendingIntent.getBroadcast(context, notificationAction.requestCode, intent, PendingIntent.FLAG_IMMUTABLE));
            } else {
                remoteViews.setOnClickPendingIntent(notificationAction.viewId,
                        PendingIntent.getBroadcast(context, notificationAction.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }
}
