/*
 * Shared helper singleton that every screen and the reminder receiver reach through INSTANCE. Most
 * of its state lives in the one BiblePreferences store: ad removal, the cached daily verse, rating
 * answers and the app-active and home-active flags. A value written in one place is therefore seen
 * by every other reader of that store. It also schedules repeating alarms, asks the ad network for
 * ads, and opens store and feature links.
 */
package biblia.de.estudos.com.explicacoes.recebeisaque;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import biblia.de.estudos.com.explicacoes.PorquMesmos;
import biblia.de.estudos.com.explicacoes.R;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.LivraraAguia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import ads.AdNetwork;
import w1.BibleDatabaseHelper;

public class AppHelper {

    public static final AppHelper INSTANCE = new AppHelper();

    public SharedPreferences getPreferences(Context context) {
        // MODE_MULTI_PROCESS asks Android to reload the file when another process of the app has
        // changed it.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * The bundled texts are stored plain, so nothing is decoded: the text is handed on as it is.
     */
    public String decodeText(String text, String key) {
        // The key is not used.
        return text;
    }

    /**
     * A note's date as saveNote stores it (yyyy-MM-dd HH:mm:ss), shown as dd/MM/yyyy HH:mm. Text in
     * another form is handed on as it is.
     */
    public String formatDate(String date) {
        try {
            final Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
            // Seconds are dropped in the shown form. parse reads from the start of the text and
            // ignores anything after a match, so a stored date with trailing characters still
            // formats.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    public String getDefaultVerseTime() {
        return "8:00";
    }

    public boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, and so does having no active
        // network.
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // No ad is asked for once the remove-ads product is bought (ObservaHomem).
    public void loadInterstitial(Context context) {
        if (!getPreferences(context).getBoolean("adsRemoved", false))
            AdNetwork.load(context, "interstitial", filled -> PorquMesmos.interstitialReady = filled);
    }

    /**
     * Same rule as loadInterstitial, for the rewarded ad and its own flag.
     */
    public void loadRewarded(Context context) {
        if (!getPreferences(context).getBoolean("adsRemoved", false))
            AdNetwork.load(context, "rewarded", filled -> PorquMesmos.rewardedReady = filled);
    }

    public void setupWindow(Context context, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.gcedroQuare));
    }

    public void animateView(View view, int duration) {
        // Fades the view from fully transparent to opaque over duration milliseconds.
        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
    }

    public void applyFontScale(Activity activity, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Setting scaledDensity as well as fontScale makes sp sizes follow the new scale at once;
        // scale 1.2 on density 2.0 gives a scaledDensity of 2.4.
        metrics.scaledDensity = scale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Repeats a broadcast to the named receiver class every `count` days (or hours, for another
     * period) from the next time of day "H:mm". The key becomes the intent's action.
     */
    public void scheduleAlarm(int requestCode, String time, Context context, String period, String receiver,
                              int count, String key) {
        // time must be in H:mm form. Anything after a second colon is ignored, and a part that is
        // not a number throws NumberFormatException.
        final String[] hm = time.split(":");
        final Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        start.set(Calendar.SECOND, 0);
        // A time already past today, or equal to now, moves to tomorrow: at 9:30, a time of 8:00
        // first fires at 8:00 the next day.
        if (start.getTimeInMillis() <= System.currentTimeMillis())
            start.add(Calendar.DAY_OF_MONTH, 1);
        // Any period other than "day" counts in hours: count 3 repeats every three days with
        // "day", and every three hours otherwise.
        final long interval = ("day".equals(period) ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_HOUR) * count;
        // The receiver class is set explicitly, so the broadcast goes only to that class in this
        // package, carrying the key as its action.
        final Intent intent = new Intent(key).setClassName(context, receiver);
        // With the same requestCode and an equal intent, the PendingIntent matches an earlier one,
        // so scheduling again replaces that alarm instead of adding a second one.
        final PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), interval, pending);
    }

    /**
     * Today's verse: chapter count of its book, text, book _id, book name, verse, chapter, day
     * stamp and background index. It is drawn from the bless table once a day and kept in the
     * preferences; the list is empty when no verse can be had.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The cache is a single string of fields joined by newlines. An empty store splits into
        // one empty item, so its size is never 8.
        final ArrayList<String> daily = new ArrayList<>(Arrays.asList(prefs.getString("dailyVerse", "").split("\n")));
        // The cached list is reused only when it has all eight fields and its day stamp at index 6
        // equals today in yyyyMMdd. Otherwise a new verse is drawn.
        if (daily.size() == 8 && daily.get(6).equals(today))
            return daily;
        daily.clear();
        final BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        db.acquire();
        // verse number, book _id, chapter, book name, text
        final ArrayList<String> bless = db.getRandomBlessing();
        if (bless.size() == 5) {
            // Index 0 is the chapter count of the drawn verse's book, looked up by the book _id
            // from the blessing.
            daily.add(String.valueOf(db.getChapterCount(Integer.parseInt(bless.get(1)))));
            daily.add(bless.get(4));
            daily.add(bless.get(1));
            daily.add(bless.get(3));
            daily.add(bless.get(0));
            daily.add(bless.get(2));
            daily.add(today);
            // The background index runs from 0 to one less than the BACKGROUNDS length, so
            // LivraraAguia's table bounds it.
            daily.add(String.valueOf(new Random().nextInt(LivraraAguia.BACKGROUNDS.length)));
            // The cache is written only when a verse was found. An empty result is not stored, so
            // the next call tries the database again.
            prefs.edit().putString("dailyVerse", TextUtils.join("\n", daily)).apply();
        }
        db.release();
        return daily;
    }

    /**
     * Either answer stores rateMeNow as 1; the positive answer also opens the store page. The
     * dialog is built on the activity, while the answer is saved through context.
     */
    public Dialog showRateDialog(Context context, Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.avaliar_pergunta)
                .setPositiveButton(R.string.avaliar, (dialog, which) -> {
                    remember(context, "rateMeNow");
                    openRateUs(context);
                })
                .setNegativeButton(R.string.nao, (dialog, which) -> remember(context, "rateMeNow"))
                .show();
    }

    /**
     * The tool argument is not used; confirming stores rateMeTool as 1.
     */
    public Dialog showToolDialog(Context context, String tool) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.ferramentas_dica)
                .setPositiveButton(R.string.entendi, (dialog, which) -> remember(context, "rateMeTool"))
                .show();
    }

    /**
     * Answers are stored as the integer 1 under their key, and no code in this class reads them
     * back.
     */
    private void remember(Context context, String answer) {
        getPreferences(context).edit().putInt(answer, 1).apply();
    }

    public void openRateUs(Context context) {
        // Opens the store page of the running package, found by its package name, through
        // whichever activity handles the link.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }

    // A feature is enabled when its link, the string resource feature_<name>, is not empty.
    public boolean isFeatureEnabled(Context context, String feature) {
        return !featureLink(context, feature).isEmpty();
    }

    public void openFeature(Context context, String feature) {
        // The link is looked up again here, so this is meant for features that isFeatureEnabled
        // reports as enabled.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(featureLink(context, feature))));
    }

    private String featureLink(Context context, String feature) {
        // getIdentifier returns 0 when no string resource feature_<name> exists, which counts as
        // disabled just like an empty string.
        final int id = context.getResources().getIdentifier("feature_" + feature, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    // Cleared by the exit dialog: the app's screens still open then close themselves (shouldFinish).
    public void setAppActive(Context context, boolean active) {
        // apply writes to disk asynchronously, but readers in the same process see the new value
        // at once.
        getPreferences(context).edit().putBoolean("appActive", active).apply();
    }

    public boolean shouldFinish(Activity activity) {
        return !getPreferences(activity).getBoolean("appActive", true);
    }

    // Whether the home screen is alive; the daily reminder opens it directly then (ContraFalas).
    public void setActivityActive(boolean active, Context context) {
        getPreferences(context).edit().putBoolean("homeActive", active).apply();
    }

    // Called by the home screen once it is created: the app is open again.
    public void attachApp(PorquMesmos app) {
        // Both flags are written through the application's context, undoing an earlier exit.
        setAppActive(app, true);
        setActivityActive(true, app);
    }
}
