/*
 * Keeps a service running that listens for local device broadcasts. It posts a system notification
 * when a device loses its link or finishes a treatment while another app is in the foreground.
 * startDaemon launches the service with a foreground start on Android 8.0 and later, and onCreate
 * then creates the notification channel and calls startForeground to satisfy that start. Both
 * event notifications share one id, so a newer one replaces the older, and tapping either opens
 * MainActivity. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.rentara.itens.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rentara.itens.R;
import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.device.ItensDevice;
import com.etsmart.util.AppTaskUtils;

public class DaemonService extends Service {

    /**
     * The class's simple name, used as the channel id. The channel is created in onCreate, and
     * every notification built here is tagged with this id.
     */
    public static final String CHANNEL_ID = DaemonService.class.getSimpleName();

    /**
     * Assigned in onCreate; both show methods dereference it, so they cannot run before onCreate.
     */
    protected NotificationManager notificationManager;

    protected BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ItensDevice.BROADCAST_CONN_NOTIFY)) {
                // Missing extras fall back to -1. hasDevice(deviceIdx) is checked before
                // getDevice, so a missing index never reaches the lookup.
                int connState = intent.getIntExtra(ItensDevice.EXTRA_CONN_NOTIFY, -1);
                int deviceIdx = intent.getIntExtra(ItensDevice.EXTRA_DEVICE_INDEX, -1);
                // All three conditions must hold: the state must be exactly -5, another app must
                // be in the foreground, and the index must name a known device.
                if (connState == -5 &&
                        AppTaskUtils.isOtherAppInForeground(DaemonService.this) &&
                        ItensDevice.hasDevice(deviceIdx)) {
                    DaemonService.this.showLinkLostNotification(ItensDevice.getDevice(deviceIdx));
                }
            } else if (action.equals(ItensDevice.BROADCAST_TREAT_STATE)) {
                // A missing treat state falls back to 0, which never matches the value 2 tested
                // below.
                int treatState = intent.getIntExtra(ItensDevice.EXTRA_TREAT_STATE, 0);
                int deviceIdx = intent.getIntExtra(ItensDevice.EXTRA_DEVICE_INDEX, -1);
                if (treatState == 2 &&
                        AppTaskUtils.isOtherAppInForeground(DaemonService.this) &&
                        ItensDevice.hasDevice(deviceIdx)) {
                    DaemonService.this.showTreatFinishNotification(ItensDevice.getDevice(deviceIdx));
                }
            }
        }
    };

    //region Intent filter and start

    protected static IntentFilter buildFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ItensDevice.BROADCAST_CONN_NOTIFY);
        intentFilter.addAction(ItensDevice.BROADCAST_TREAT_STATE);
        return intentFilter;
    }

    /**
     * Android 8.0 and later require startForegroundService for a start from the background, and
     * the service must then call startForeground, which onCreate does on those versions.
     */
    public static void startDaemon(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    //endregion

//region Notification

    public void showLinkLostNotification(ItensDevice itensDevice) {
        String title = this.getString(R.string.app_name);
        // With a device, the title is formatted from its index and display name; with null, it
        // stays the app name.
        if (itensDevice != null)
            title = this.getString(R.string.notify_device_title, itensDevice.getIndex(), itensDevice.getDisplayName());
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(getString(R.string.notify_link_lost_message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        Intent mainIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes both notification types share one
        // PendingIntent. FLAG_IMMUTABLE keeps whoever fires it from altering the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        // Id 0 is shared with the treatment notification, so each post replaces whatever the other
        // one left.
        notificationManager.notify(0, builder.build());

    }

    public void showTreatFinishNotification(ItensDevice itensDevice) {
        String title = this.getString(R.string.app_name);
        if (itensDevice != null)
            title = this.getString(R.string.notify_device_title, itensDevice.getIndex(), itensDevice.getDisplayName());
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(getString(R.string.notify_treat_finish_message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        // Same id 0 as the link-lost notification, so only the latest of the two stays visible.
        notificationManager.notify(0, builder.build());

    }

//endregion

//region Override methods

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        LocalBroadcastManager.getInstance(DaemonService.this).registerReceiver(connectionReceiver, buildFilter());

        // A local used only for channel setup below; the field assigned above is the one the
        // notification methods use.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "iTENS", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID).build();

            // Foreground id 1 differs from the id 0 used by event notifications, so those posts
            // never replace the ongoing foreground notification.
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps Service's default restart behaviour; the starting intent carries nothing that is
        // read.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(DaemonService.this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

//endregion
}
