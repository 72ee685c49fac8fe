/*
 * Broadcast receiver for the daily reminder alarm. On each broadcast it stores ExtraData = Daily
 * and builds a tap target: the home screen if it is alive, otherwise the start screen. It makes
 * sure the notification channel exists on Android 8 and later, then posts one notification. The
 * day's verse from AppHelper.getDailyVerse fills the title and text; when no verse can be had, the
 * channel name stays as the title.
 */
package desterpelo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import biblia.de.estudos.com.explicacoes.R;
import biblia.de.estudos.com.explicacoes.SinagoVestib;
import biblia.de.estudos.com.explicacoes.SplashActivity;
import biblia.de.estudos.com.explicacoes.recebeisaque.AppHelper;

import java.util.ArrayList;

/**
 * The daily reminder (AppHelper.scheduleAlarm): leaves ExtraData = Daily for the home screen and
 * posts a notification with the day's verse that opens the app.
 */
public class ContraFalas extends BroadcastReceiver {

    private static final String CHANNEL = "versiculo_dia";

    @Override
    public void onReceive(Context context, Intent intent) {
        final AppHelper appHelper = AppHelper.INSTANCE;
        final SharedPreferences prefs = appHelper.getPreferences(context);
        // Written before the notification is built, so the flag is already in place whichever
        // screen the tap opens.
        prefs.edit().putString("ExtraData", "Daily").apply();

        // A live home screen is started again, so that its onCreate reads ExtraData.
        final Class<?> screen = prefs.getBoolean("homeActive", false) ? SinagoVestib.class : SplashActivity.class;
        final Intent open = new Intent(context, screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each reminder's
        // target replaces the previous one.
        final PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as it is, so this can run on every
            // broadcast.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.lembrete_canal), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.lembrete_canal))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // When the cached verse is from another day, this draws and caches a new one, which opens
        // the database.
        final ArrayList<String> daily = appHelper.getDailyVerse(context);
        if (daily.size() > 0) {
            // The title is the book name, then chapter:verse from fields 3, 5 and 4; the text is
            // field 1.
            notification.setContentTitle(daily.get(3) + " " + daily.get(5) + ":" + daily.get(4)).setContentText(daily.get(1));
        }
        // With the fixed id 1, a new reminder replaces one that is still showing.
        manager.notify(1, notification.build());
    }
}
