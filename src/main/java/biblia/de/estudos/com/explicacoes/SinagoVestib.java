/*
 * Runs the home screen: a grid of book names, loaded through a CursorLoader from one of three
 * content URIs and switched by three tabs or by horizontal swipes, plus an action-bar menu and an
 * exit dialog. selectTab sets currentTab and queues a delayed scroll. Restarting loader 112 then
 * makes onCreateLoader query currentTab, and onLoadFinished swaps the new cursor into the adapter.
 * Saved preferences carry state across launches: the last tab and book, the night mode, the font
 * size and a pending ExtraData action that onResume turns into navigation. Launches marked Splash
 * or IntroActivity also count runs, and the count decides when the alarm is scheduled and when the
 * tool and rate dialogs appear.
 */
package biblia.de.estudos.com.explicacoes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import biblia.de.estudos.com.explicacoes.magnifimeiodia.AjuntaEntrego;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ChamadEntrara;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ExpirEnsinav;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.LivraraAguia;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ObservaHomem;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ProcedeRecear;
import biblia.de.estudos.com.explicacoes.recebeisaque.AguardEscanda;
import biblia.de.estudos.com.explicacoes.recebeisaque.AmareMalda;

import java.util.ArrayList;

import adapter.BookCursorAdapter;
import gesture.SwipeTouchListener;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the loader callbacks itself, so this same instance is passed to initLoader and to
 * every restartLoader call.
 */
public class SinagoVestib extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the Ref extra from the starting intent. Null or empty values are replaced by this same
     * default, so the equals checks in onCreate never see null.
     */
    private String ref = "nulo";

    // This is the Adapter being used to display the list's data.
    private BookCursorAdapter adapter;

    /**
     * Together with viewIds, maps the cursor column nombre into the text view xjuizeJulgue of each
     * grid cell. Both arrays must keep the same length and order.
     */
    private final String[] columnNames = {"nombre"};

    private BookCursorAdapter.Listener adapterListener;
    private TextView titleView;
    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private GridView gridView;
    private int modType;
    /**
     * Read once in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * Grid position to scroll to, read from preferences in onCreate. Item clicks save a new value
     * to preferences but leave this field unchanged, so the new value only takes effect on the
     * next onCreate.
     */
    private int lastBook;
    private TextView selectedBookView;
    private Editor prefsEditor;
    /**
     * URI the loader queries. It is compared by reference with the URIs held by the AguardEscanda
     * singleton, so it must be assigned from those same fields for turnPage to recognise it.
     */
    private Uri currentTab;
    private AppCompatActivity activity;
    private Dialog exitDialog;
    /**
     * Keeps only the most recently posted scroll so onPause and onDestroy can cancel it. An
     * earlier scroll that is still pending is not tracked.
     */
    private Runnable pendingScroll;
    private Dialog rateDialog;
    private Dialog toolDialog;
    /**
     * Index that closes the first section, parsed in onCreate. selectTab uses it to map lastBook
     * onto the second and third tabs.
     */
    public static int lastOldTestamentBook;
    private final int[] viewIds = {R.id.xjuizeJulgue};
    /**
     * Pending action name read from preferences. onResume starts the matching screen once and then
     * clears it.
     */
    private String extraData;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //Clear the Adapter of it's previous data
        if (adapter != null) {
            // swapCursor, unlike changeCursor, returns the old cursor without closing it, so it is
            // closed here.
            Cursor oldcursor = adapter.swapCursor(null);
            // close the old cursor
            if (oldcursor != null) {
                oldcursor.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Falls back to the whole-list URI when no tab has set one yet.
        if (currentTab == null)
            currentTab = AguardEscanda.getInstance().allBooksUri;

        // No projection, selection or sort order is passed, so the provider's defaults decide the
        // columns and the row order.
        return new CursorLoader(activity, currentTab, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or already closed cursor is ignored, and the adapter keeps its current data.
        if (null != cursor && !cursor.isClosed()) {
            //Swap the new cursor in.
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Cycles through the three tabs as a ring. next goes from the whole list to the second tab,
     * then to the third and back. prev goes the other way. An unknown direction, or a currentTab
     * that matches none of the three URIs, does nothing.
     */
    public void turnPage(String dir) {
        TextView tab;
        switch (dir) {
            case "next":
                if (currentTab == AguardEscanda.getInstance().allBooksUri) tab = secondTab;
                else if (currentTab == AguardEscanda.getInstance().oldTestamentUri) tab = thirdTab;
                else if (currentTab == AguardEscanda.getInstance().newTestamentUri) tab = firstTab;
                else return;
                break;
            case "prev":
                if (currentTab == AguardEscanda.getInstance().allBooksUri) tab = thirdTab;
                else if (currentTab == AguardEscanda.getInstance().oldTestamentUri) tab = firstTab;
                else if (currentTab == AguardEscanda.getInstance().newTestamentUri) tab = secondTab;
                else return;
                break;
            default:
                return;
        }
        // Clicking the tab runs its listener, which saves lastTab, restyles the tabs and restarts
        // the loader, so swipes and taps share one path.
        tab.performClick();
    }

    /**
     * Posts a scroll that runs 500 milliseconds later, once the grid has had time to take its new
     * data. The runnable is kept in pendingScroll so it can be cancelled.
     */
    public void scrollToPositionDelayed(final GridView grid, final int position) {
        if (grid != null) {
            // Realiza la operación después de 500 milisegundos
            grid.postDelayed(pendingScroll = new Runnable() {
                @Override
                public void run() {
                    // Position 0 or below leaves the grid where it is. For position 10, this
                    // selects item 9 and brings item 8 to the top over 120 milliseconds.
                    if (position > 0) {
                        grid.setSelection(position - 1);
                        grid.smoothScrollToPositionFromTop(position - 2, 0, 120);
                    }
                }
            }, 500);
        }
    }

    /**
     * Highlights the chosen tab, resets the other two to white text with no background, points
     * currentTab at the matching URI and scrolls to lastBook mapped into that list. It does not
     * reload: the tab listeners restart loader 112 afterwards, and in onCreate initLoader follows.
     */
    public void selectTab(String tab, GridView gridView) {

        switch (tab) {
            case "itrairmOmitir":
                firstTab.setBackgroundResource(R.drawable.morrere_portant);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(getResources().getColor(R.color.gcedroQuare));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                currentTab = AguardEscanda.getInstance().allBooksUri;
                scrollToPositionDelayed(gridView, lastBook);
                break;
            case "hdiscerAchar":
                secondTab.setBackgroundResource(R.drawable.morrere_portant);
                thirdTab.setBackgroundResource(0);
                firstTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(getResources().getColor(R.color.gcedroQuare));
                currentTab = AguardEscanda.getInstance().oldTestamentUri;
                // When lastBook equals lastOldTestamentBook, it still counts as inside the
                // old-testament list here and scrolls to lastBook. The new-testament tab treats the
                // same value as its position 0.
                if (lastBook > lastOldTestamentBook){
                    scrollToPositionDelayed(gridView, 0);
                } else {
                    scrollToPositionDelayed(gridView, lastBook);
                }
                break;
            case "nalgueFizeres":
                thirdTab.setBackgroundResource(R.drawable.morrere_portant);
                firstTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(getResources().getColor(R.color.gcedroQuare));
                secondTab.setTextColor(Color.WHITE);
                currentTab = AguardEscanda.getInstance().newTestamentUri;
                // A lastBook before the end of the first section is not in this list, so the grid
                // starts at the top.
                if (lastBook < lastOldTestamentBook){
                    scrollToPositionDelayed(gridView, 0);
                } else {
                    // New-testament positions are whole-list positions shifted by
                    // lastOldTestamentBook. For example, with lastOldTestamentBook 39 and lastBook 45
                    // this scrolls to position 6.
                    scrollToPositionDelayed(gridView, lastBook - lastOldTestamentBook);
                }
                break;
            // Any unrecognised saved tab name falls back to the whole-list tab.
            default:
                firstTab.setBackgroundResource(R.drawable.morrere_portant);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(getResources().getColor(R.color.gcedroQuare));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                currentTab = AguardEscanda.getInstance().allBooksUri;
                scrollToPositionDelayed(gridView, lastBook);
                break;
        }
    }

    /**
     * super is never called, so Back only opens this confirmation dialog. The activity stays open
     * until a button ends it.
     */
    @Override
    public void onBackPressed() {
        // A new dialog is built on every press and kept in exitDialog so that onDestroy can
        // dismiss it.
        exitDialog = new Dialog(this, R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);

        LinearLayout dialog_ll;
        LayoutInflater inflater = LayoutInflater.from(this);
        dialog_ll = (LinearLayout) inflater.inflate(R.layout.velhos_acomp, null);

        Button yesButton = dialog_ll.findViewById(R.id.yes);
        Button moreButton = dialog_ll.findViewById(R.id.more);
        Button noButton = dialog_ll.findViewById(R.id.no);
        ImageView closeButton = dialog_ll.findViewById(R.id.cruz_de_salir);

        exitDialog.setContentView(dialog_ll);
        // The dialog is shown only while the activity is not finishing.
        if (activity != null && !activity.isFinishing()){
            exitDialog.show();
        }

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();

                // Marks the app inactive before finishAffinity closes this activity and those
                // below it in the task.
                appHelper.setAppActive(getApplicationContext(), false);

                finishAffinity();
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();

                if (analytics != null)
                    analytics.logEvent(context, "Exit menu", "Button", "More");
                Intent more = new Intent(Intent.ACTION_VIEW);

                // Opens the address held in a string resource with any app that handles VIEW
                // intents, then exits the same way as the yes button.
                more.setData(Uri.parse(getString(R.string.xseguintArran)));
                startActivity(more);

                appHelper.setAppActive(getApplicationContext(), false);

                finishAffinity();
            }
        });

        // Only closes the dialog and leaves the app running.
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (exitDialog != null)
                    exitDialog.dismiss();
            }
        });
    }

    /**
     * Suppresses the lint warning about the grid's custom touch listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diluvio_retrib);
        activity = this;
        // Starts loading an interstitial and a rewarded ad only when the matching ready flag is
        // false and a network is available, passing the application context.
        if (!PorquMesmos.interstitialReady && appHelper.isNetworkAvailable(context))
            appHelper.loadInterstitial(context.getApplicationContext());
        if (!PorquMesmos.rewardedReady && appHelper.isNetworkAvailable(context))
            appHelper.loadRewarded(context.getApplicationContext());

        appHelper.setupWindow(context, getWindow());

        firstTab = findViewById(R.id.itrairmOmitir);
        secondTab = findViewById(R.id.hdiscerAchar);
        thirdTab = findViewById(R.id.nalgueFizeres);

        // lastOldTestamentBook is parsed from a string resource and is static, so every instance
        // shares the last value read. Below 30, the tab bar is hidden and only the grid is shown.
        lastOldTestamentBook = Integer.parseInt(context.getString(R.string.nindignContinu));
        if (lastOldTestamentBook < 30){
            LinearLayout tabsLayout = findViewById(R.id.lfazerFizera);
            tabsLayout.setVisibility(View.GONE);
        }

        // Two stores are used. prefs, from the base class, holds app state. The default shared
        // preferences hold settings such as verTime and the permission flags.
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        PorquMesmos.fontStyle = prefs.getString("mdecertGordu", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        final String lastTab = prefs.getString("lastTab", "itrairmOmitir");
        final int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        final String verseTime = defaultPrefs.getString("verTime", appHelper.getDefaultVerseTime());
        extraData = prefs.getString("ExtraData", "");
        final int rateMeNow = prefs.getInt("rateMeNow", 0);
        final int rateMeTool = prefs.getInt("rateMeTool", 0);

        // The three pref_perm_* flags are refreshed from the real permission states on every
        // onCreate. Below API 23 the overlay flag is false, and canDrawOverlays, which exists only
        // from that level, is never called.
        boolean locationGranted = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean phoneStateGranted = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean overlayPermissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);

        defaultPrefs.edit().putBoolean("pref_perm_location", locationGranted).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", phoneStateGranted).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", overlayPermissionGranted).apply();

        // With readAgain false, defaults from the XML are written only for keys that were never
        // set, so values saved earlier stay.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        prefsEditor = prefs.edit();

        // Applies the saved night mode app-wide. MODE_NIGHT_NO is used when nothing is saved.
        AppCompatDelegate.setDefaultNightMode(modType);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            ref = extras.getString("Ref");
        }
        if (ref == null || ref.isEmpty())
            ref = "nulo";

        if (analytics != null)
            analytics.logScreen(this, "Home");

        // Only these two Ref values increase numRun and can schedule the alarm or show the tool
        // and rate dialogs. Any other launch skips all of it.
        if (ref.equals("Splash") || ref.equals("IntroActivity")) {
            final int newNum = numRun + 1;
            prefs.edit().putInt("numRun", newNum).apply();
            // The alarm is scheduled once, when isAlarm is still 0 and the resource flag is 1;
            // isAlarm is then saved as 1. verTime is split at the colon and rebuilt from integers,
            // so 07:05 is passed on as 7:5.
            if (isAlarm == 0 && getResources().getString(R.string.osgedqDizelh).equals("1")) {
                String[] splitTime = verseTime.split(":");
                int minute = Integer.parseInt(splitTime[1]);
                int hour = Integer.parseInt(splitTime[0]);
                appHelper.scheduleAlarm(1, hour + ":" + minute, context, "day", "desterpelo.ContraFalas",
                    1, "verTime");
                prefs.edit().putInt("isAlarm", 1).apply();
            }

            // With rateMeTool 0, the tool dialog appears on every even run from 2 on: runs 2, 4, 6
            // and so on, never on odd runs.
            if (rateMeTool == 0 && newNum >= 2 && newNum % 2 == 0)
                toolDialog = appHelper.showToolDialog(context, "tool");

            // The rate dialog is offered only on these run counts, and only when a network and
            // analytics are present. Run 9, for example, shows nothing.
            if (rateMeNow == 0 && (newNum == 3 || newNum == 5 || newNum == 7 || newNum == 11 || newNum == 15 || newNum == 19 ||
                    newNum == 23 || newNum == 27 || newNum == 33 || newNum == 39 || newNum == 45)) {
                if (appHelper.isNetworkAvailable(context) && analytics != null) {
                    rateDialog = appHelper.showRateDialog(context, this);
                }
            }
        }

        // Get the support ActionBar and show a custom title view in it
        ActionBar ab = getSupportActionBar();

        // The custom title view is only set up when an action bar exists.
        if (ab != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View titleLayout = inflater.inflate(R.layout.louvar_quere, null);

            titleView = titleLayout.findViewById(R.id.xviereMesma);

            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(titleLayout);
            ab.setDisplayShowCustomEnabled(true);
            ab.setElevation(0);
            titleView.setText(getResources().getString(R.string.sgravidaJsxdg));
        }

        gridView = findViewById(R.id.oindoutoChefe);

        gridView.setTextFilterEnabled(true);

        // At most one book stays checked.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Must run before initLoader, because it sets currentTab, which onCreateLoader reads to
        // pick the URI. It also queues the scroll to lastBook.
        selectTab(lastTab, gridView);

        // Initialize the Loader with id 112 and this activity as callbacks.
        LoaderManager.getInstance(activity).initLoader(112, null, this);

        // The adapter starts with a null cursor and shows rows once onLoadFinished swaps one in.
        // FLAG_REGISTER_CONTENT_OBSERVER makes it listen for changes on its cursor.
        adapter = new BookCursorAdapter(
                context,
                R.layout.parte_disser,
                null,
                columnNames,
                viewIds,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        gridView.setAdapter(adapter);

        // Each tab listener animates the grid, saves its own name as lastTab, restyles the tabs
        // and restarts loader 112 so that onCreateLoader queries the new currentTab.
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                prefsEditor.putString("lastTab", "itrairmOmitir").apply();
                selectTab("itrairmOmitir", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, SinagoVestib.this);
            }
        });

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                prefsEditor.putString("lastTab", "hdiscerAchar").apply();
                selectTab("hdiscerAchar", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, SinagoVestib.this);
            }
        });

        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                prefsEditor.putString("lastTab", "nalgueFizeres").apply();
                selectTab("nalgueFizeres", gridView);
                LoaderManager.getInstance(activity).restartLoader(112, null, SinagoVestib.this);
            }
        });

        // The row id, not the grid position, is cast to int, saved as lastBook and sent as the
        // Book extra. The name is taken from the cell's text view.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                selectedBookView = v.findViewById(R.id.xjuizeJulgue);
                String selectedName = selectedBookView.getText().toString();
                prefsEditor.putInt("lastBook", (int) id);
                prefsEditor.apply();
                v.setSelected(true);
                Intent myIntent = new Intent(SinagoVestib.this, ChamadEntrara.class);
                myIntent.putExtra("Book", (int) id);
                myIntent.putExtra("BookName", selectedName);
                startActivity(myIntent);
            }
        });

        // Tapping the title logs an event and opens the rate dialog only when analytics exists.
        // Otherwise it does nothing.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analytics != null) {
                    analytics.logEvent(context, "Home title", "Click", "Play");
                    rateDialog = appHelper.showRateDialog(context, SinagoVestib.this);
                }
            }
        });

        // Horizontal swipes on the grid move between tabs through turnPage.
        gridView.setOnTouchListener( new SwipeTouchListener (SinagoVestib.this) {
            @Override
            public void onSwipeNext(){
                turnPage("next");
            }

            @Override
            public void onSwipePrevious(){
                turnPage("prev");
            }


        });

        appHelper.attachApp(PorquMesmos.getInstance());
    }

    /**
     * Store and video entries are hidden unless their features are enabled. The night entry gets a
     * different title while night mode is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);
        // Inflate the menu items for use in the action bar
        this.getMenuInflater().inflate(R.menu.reserv_resplan, menu);
        MenuItem night = menu.findItem(R.id.menu_night);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if (!appHelper.isFeatureEnabled(context, "str"))
            store.setVisible(false);
        if (!appHelper.isFeatureEnabled(context, "vid"))
            video.setVisible(false);

        if (modType == AppCompatDelegate.MODE_NIGHT_YES)
            night.setTitle(getResources().getString(R.string.fherdarVista));
        return true;
    }

    /**
     * Releases what can outlive the activity: it detaches the adapter, drops its cursor, dismisses
     * all three dialogs and cancels the pending scroll.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appHelper.setActivityActive(false, this);
        extraData = null;
        if (gridView != null)
            gridView.setAdapter(null);
        // swapCursor leaves the cursor open, because the loader that produced it manages it.
        if (adapter != null)
            adapter.swapCursor(null);
        if (adapterListener != null)
            adapterListener = null;
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog.cancel();
        }
        if (toolDialog != null) {
            toolDialog.dismiss();
            toolDialog.cancel();
        }
        if (gridView != null && pendingScroll != null) {
            gridView.removeCallbacks(pendingScroll);
        }
        // Clears ExtraData in the BiblePreferences file. apply writes asynchronously, so the write
        // may finish after the activity is gone.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("BiblePreferences",Context.MODE_MULTI_PROCESS);
        sp.edit().putString("ExtraData", "").apply();
    }

    /**
     * Each branch either handles the item itself and returns early, or leaves an intent for the
     * single startActivity at the end. Unknown ids return true and do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.menu_fav) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Favorites");
            intent = new Intent(SinagoVestib.this, AjuntaEntrego.class);
        } else if (id == R.id.menu_notes) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Notes");
            intent = new Intent(SinagoVestib.this, ExpirEnsinav.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Marked");
            intent = new Intent(SinagoVestib.this, ProcedeRecear.class);
        } else if (id == R.id.menu_daily) {
            if (analytics != null)
                analytics.logEvent(context, "Chapter menu", "Click", "Daily");
            intent = new Intent(SinagoVestib.this, LivraraAguia.class);
            // Fields come back as strings by index: 0 goes to ChapQuant, 1 to v_text, 2 to b_id, 3
            // to b_name, 4 to v_number, 5 to c_number and 7 to imgBg. Index 6 is not read here. An
            // empty list opens the screen with no extras.
            ArrayList<String> dailyContent = appHelper.getDailyVerse(context);
            if (dailyContent.size() > 0) {
                int quantChap = Integer.parseInt(dailyContent.get(0));
                String vect = dailyContent.get(1);
                int bookId = Integer.parseInt(dailyContent.get(2));
                String bookName = dailyContent.get(3);
                int vectNum = Integer.parseInt(dailyContent.get(4));
                int chapNum = Integer.parseInt(dailyContent.get(5));
                int imgBg = Integer.parseInt(dailyContent.get(7));
                intent.putExtra("ChapQuant", quantChap);
                intent.putExtra("v_text", vect);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", vectNum);
                intent.putExtra("c_number", chapNum);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", imgBg);
                intent.putExtra("from", "daily");
            }
        } else if (id == R.id.menu_random) {
            if (analytics != null)
                analytics.logEvent(context, "Chapter menu", "Click", "Random");
            // No extras are added, so the target screen receives no book or verse.
            intent = new Intent(SinagoVestib.this, LivraraAguia.class);
        } else if (id == R.id.menu_night) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Night");
            // Only MODE_NIGHT_NO switches to night mode. Every other value, including
            // MODE_NIGHT_YES, resets to MODE_NIGHT_NO. The value is saved and the activity is
            // recreated so the new mode is applied.
            if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            }
            prefs.edit().putInt("modType", modType).apply();
            recreate();
            return true;
        } else if (id == R.id.menu_rateus) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Rate Us");
            appHelper.openRateUs(context);
            return true;
        } else if (id == R.id.menu_more) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "More apps");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.xseguintArran)));
        } else if (id == R.id.menu_feedback) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Feedback");
            // Builds an email with the address and subject from resources. message/rfc822 limits
            // the chooser to apps that handle mail.
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    getResources().getString(R.string.boprobVauys)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wclaudiSucedeu) + ": " + getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent, getResources().getString(R.string.windignoGmhar));
        } else if (id == R.id.menu_settings) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Settings");
            intent = new Intent(SinagoVestib.this, AmareMalda.class);
        } else if (id == R.id.menu_ads) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Remove ads");
            // Remove ads opens nothing when either of these two string resources is empty.
            if (getResources().getString(R.string.qenverVisto).equals("")
                    || getResources().getString(R.string.pacordaTorne).equals(""))
                return true;
            intent = new Intent(SinagoVestib.this, ObservaHomem.class);
        } else if (id == R.id.menu_share) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Share app");
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dadianRefug));
            // The share text ends with a store link built from this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.gcomidoFitando)
                    + "\n https://play.google.com/store/apps/details?id="
                    + getApplicationContext().getPackageName()));
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, getResources()
                    .getString(R.string.bajunteTirarl));
        } else if (id == R.id.menu_store) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Store");
            appHelper.openFeature(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null)
                analytics.logEvent(context, "Home menu", "Click", "Video");
            appHelper.openFeature(context, "vid");
            return true;
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the latest queued scroll so it does not run while the activity is paused.
        if (gridView != null && pendingScroll != null) {
            gridView.removeCallbacks(pendingScroll);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes this screen when the helper says so. The same check runs in onStart.
        if (appHelper.shouldFinish(this))
            finish();

        // fontSize is appended as decimal digits: 0 gives 1.0, 2 gives 1.2 and 15 gives 1.15, so
        // 15 scales less than 2 does. Float.parseFloat accepts the trailing f.
        String fontScale = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScale));

        // Runs a pending action once. When a known name yields an intent, the field and the saved
        // value are cleared before it starts. An unknown name leaves both unchanged.
        if (extraData != null && !extraData.equals("")) {
            Intent intent = null;
            switch (extraData) {
                case "Daily":
                    intent = new Intent(context, LivraraAguia.class);
                    ArrayList<String> dailyContent = appHelper.getDailyVerse(context);
                    if (dailyContent.size() > 0) {
                        int quantChap = Integer.parseInt(dailyContent.get(0));
                        String vect = dailyContent.get(1);
                        int bookId = Integer.parseInt(dailyContent.get(2));
                        String bookName = dailyContent.get(3);
                        int vectNum = Integer.parseInt(dailyContent.get(4));
                        int chapNum = Integer.parseInt(dailyContent.get(5));
                        // Index 6 is parsed and its value is dropped; no extra carries it.
                        Integer.parseInt(dailyContent.get(6));
                        int imgBg = Integer.parseInt(dailyContent.get(7));
                        intent.putExtra("ChapQuant", quantChap);
                        intent.putExtra("v_text", vect);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", vectNum);
                        intent.putExtra("c_number", chapNum);
                        intent.putExtra("b_id", bookId);
                        intent.putExtra("imgBg", imgBg);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    intent = new Intent(context, LivraraAguia.class);
                    break;
                case "Notes":
                    intent = new Intent(context, ExpirEnsinav.class);
                    break;
                case "Favorites":
                    intent = new Intent(context, AjuntaEntrego.class);
                    break;
                case "Settings":
                    intent = new Intent(context, AmareMalda.class);
                    break;
            }
            if (intent != null) {
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (appHelper.shouldFinish(this))
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
