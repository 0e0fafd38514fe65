/*
 * Keeps the app running as a foreground service. Each start posts a notification that opens
 * MainActivity and asks the system to restart the service if it is killed.
 */
package cn.pritatix.newpoc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/*
*自定义后台保活服务 */
public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command, so repeated starts reuse notification id 1
        // instead of adding new notifications.
        startForegroundNotification();

        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Removes the notification together with the foreground state.
            stopForeground(true);
        }
    }

    private void startForegroundNotification() {
        String CHANNEL_ID = "cn.pritatix.newpoc.N1";
        String CHANNEL_NAME = "N1";

        // Notification channels exist only from Android O, so the channel is created only there;
        // older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification starts MainActivity through this PendingIntent with request
        // code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText("\u667a\u5bf9\u8bb2APP\u540e\u53f0\u6301\u7eed\u8fd0\u884c\u4e2d\u3002")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        startForeground(1, notification);
    }
}
