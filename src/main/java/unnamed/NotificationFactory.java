/*
 * Returns a Notification.Builder that works on any API level. From Android O it first registers a
 * channel with the given id, name, importance, description, lights and vibration, and binds the
 * builder to that channel. Below O those settings are ignored and a plain builder is returned.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationFactory {

    public static Notification.Builder create(Context context, NotificationManager manager, boolean lights, boolean vibration,
                                              int importance, String channelId, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(lights);
            channel.enableVibration(vibration);
            manager.createNotificationChannel(channel);
            // From O, a builder without a channel id would post notifications under no channel.
            return new Notification.Builder(context, channelId);
        }
        return new Notification.Builder(context);
    }
}
