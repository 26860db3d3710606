/*
 * Drives the app's screens and services under Robolectric the way Android would. open() sets up
 * the shared test state (the station server, an inline AsyncTask executor, media info, mounted
 * storage, the AudioService binding) and builds the first screen. Each action then ends in
 * settle(), which keeps handing started services their intents, pushing screens the app started
 * and running the main looper until everything stays quiet. Screens under the top one wait in
 * below, so back() can return to them. The reading methods lay out and walk view trees to turn
 * what is shown into text.
 */
package com.mivorio.dev288282.app335976;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev288282.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: starts a screen, creates the services that it starts
 * or binds and hands them their intents, runs the main looper until the app is quiet, and reads
 * what the screen shows. Used by the start command (Start) and the tests.
 */
public class Host {

    /**
     * The one Application that every shadow call here goes through; services, permissions, started
     * intents and sounds are all read from or set on it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use by service(); open() binds AudioService
     * from this map, settle() starts services from it and close() destroys every entry.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * controller and activity always name the top screen; open, reopen, push and back replace the
     * two together.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    /** The screens under the top one (controller, activity), the first opened first. */
    private final List<ActivityController<? extends Activity>> below = new ArrayList<>();
    /**
     * Raised by one before each onStartCommand, so the first start gets id 1 and every later one a
     * new id.
     */
    private int startId;
    /**
     * How many toasts screen() has already reported, so each call reports only toasts shown since
     * the last one.
     */
    private int toastsRead;
    /**
     * The last request answered; getLastRequestedPermission keeps returning it, so this is how an
     * answered prompt is told from an open one.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The default sound last reported for each RingtoneManager type; screen() reports a type again
     * only when its URI changes.
     */
    private final Map<Integer, Uri> sounds = new HashMap<>();

    /** Starts the stand-in station server, lets MediaPlayer play anything, and opens the screen. */
    Host open(Class<? extends Activity> screen) throws Exception {
        StationServer.stop(); // left running by a run that failed to open
        StationServer.start();
        // Background work (AsyncTask) runs at once on the caller's thread, so that settle() sees it end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source gets the same media info, 180000 ms long and ready with no preparation
        // delay, so any track the app plays can prepare and run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens bind AudioService alone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // setup() takes the screen through create, start, resume and making it visible; settle()
        // then runs the work those steps posted before open returns.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** Closes the screen, as the back key does, and opens a new one of the same class. */
    void reopen() throws InterruptedException {
        // The class is read before the old screen is destroyed, because the new screen is built
        // from it.
        Class<? extends Activity> screen = activity.getClass();
        // The old screen is fully destroyed first, so the new instance starts only from what the
        // app saved, not from the old one's fields.
        controller.pause().stop().destroy();
        settle();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    /** Opens a screen of the app that the top one started, over it, as Android does. */
    private void push(Intent intent) throws ClassNotFoundException {
        // Follows Android's order: the top screen pauses, the new one is created with the intent
        // (so getIntent() sees its extras) and resumed, and only then does the old one stop.
        ActivityController<? extends Activity> under = controller;
        under.pause();
        below.add(under);
        // settle() calls this only for intents whose component is in the app's package, so the
        // class name can be loaded here.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        under.stop();
    }

    /** The back key: the top screen closes and the one before it comes back. */
    void back() throws InterruptedException {
        // The first screen has nothing under it, so back() on it is refused rather than leaving no
        // screen.
        if (below.isEmpty()) throw new IllegalStateException("no screen before " + activity.getLocalClassName());
        activity.onBackPressed();
        // A screen that handles the key without finishing stays on top and the stack is left as it
        // is.
        if (activity.isFinishing()) {
            // Order: the top screen pauses, the one below restarts and resumes, and the closed one
            // stops and is destroyed last.
            ActivityController<? extends Activity> closed = controller.pause();
            controller = below.remove(below.size() - 1);
            activity = controller.get();
            controller.restart().resume();
            closed.stop().destroy();
        }
        settle();
    }

    /** Shows page N of the screen's pager, as a swipe does. */
    void page(int position) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        settle();
    }

    /**
     * which is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE; with no
     * showing dialog, dialog() returns null and this throws.
     */
    void dialogButton(int which) throws InterruptedException {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Answers the open permission prompt as the system's does: grants or refuses what the screen asked for, and tells it. */
    void answerPermissions(boolean allow) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails when the screen asked for nothing, or when the last request was already answered
        // by an earlier call.
        if (request == null || request == answered) throw new IllegalStateException("no permission prompt is open");
        answered = request;
        String[] names = request.requestedPermissions;
        if (allow) shadowOf(app).grantPermissions(names); else shadowOf(app).denyPermissions(names);
        // One result per requested name, all the same: every name is granted or every name
        // refused.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The prompt's answer comes back as its activity's result, which Activity hands to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        settle();
    }

    /**
     * The server stops before the services are destroyed; the map is not cleared, so a Host is not
     * meant to be used after this.
     */
    void close() {
        StationServer.stop();
        for (Service service : services.values()) service.onDestroy();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs until nothing is left to do: main looper tasks, started services, background work. */
    void settle() throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        // quietSince is reset whenever a round finds work; the loop returns once 200 ms pass with
        // none, or gives up silently after 15 s. With nothing pending it returns after about
        // eleven 20 ms sleeps.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            Intent started;
            // All started services are drained before the screens and the looper, since each
            // intent may post more work.
            while ((started = shadowApp.getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Service service = service(type);
                    // onHandleIntent is protected, so it is called by reflection; the service's
                    // own worker thread is never used.
                    if (service instanceof IntentService) {
                        // The intent is handled here and now, as the service's worker would.
                        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                                ReflectionHelpers.ClassParameter.from(Intent.class, started));
                    } else {
                        service.onStartCommand(started, 0, ++startId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Only the head of the queue is peeked, so intents for other apps (a share has an
            // action and no app component) stay queued for screen() and the tests to read.
            Intent next = shadowApp.peekNextStartedActivity();
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                busy = true;
                try {
                    push(shadowApp.getNextStartedActivity());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // idle() runs every task due now on the app's clock; tasks posted for later wait for
            // waitFor().
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 200) {
                return;
            } else {
                // The short sleep lets those threads run before the next check.
                Thread.sleep(20);
            }
        }
    }

    /** Lets the given seconds of the app's clock pass, as the player and the screen's timers see it. */
    void waitFor(int seconds) throws InterruptedException {
        // idleFor moves the main looper's clock forward and runs the tasks due in that span;
        // waitFor(3) moves it three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        settle();
    }

    RecyclerView list() {
        // Each call measures the list 1080 pixels wide and up to 20000 high, then lays it out;
        // without a layout the list binds no rows and findViewHolderForAdapterPosition finds none.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // Null when the position has no bound row, which makes rowText return an empty string and
        // tapRow throw.
        return holder == null ? null : holder.itemView;
    }

    /** The row's texts, joined with " / ". */
    String rowText(int position) {
        return String.join(" / ", texts(row(position)));
    }

    void tapRow(int position) throws InterruptedException {
        row(position).performClick();
        settle();
    }

    void tap(int viewId) throws InterruptedException {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Drags the seek bar (it counts milliseconds) to the given seconds, as a finger does; a disabled one ignores it. */
    void seek(int seconds) throws InterruptedException {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Returning here leaves the bar and the player as they were.
        if (!bar.isEnabled()) return;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress alone reports the change with fromUser false; the explicit call with true is
        // what the screen sees as a drag. seek(42) sets 42000.
        bar.setProgress(seconds * 1000);
        listener.onProgressChanged(bar, bar.getProgress(), true);
        listener.onStopTrackingTouch(bar);
        settle();
    }

    void menu(int itemId) throws InterruptedException {
        // The shadow looks the item up in the screen's options menu and passes it to the screen,
        // as a tap on it would.
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    /** Opens the row's context menu and picks the entry with that title. */
    void contextMenu(int position, String title) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's createContextMenu fills the builder through the screen's context menu
        // callback, so the entries are those the screen builds for that row.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the CharSequence title by its characters; the first entry
            // with that title is picked.
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no context menu entry " + title);
    }

    /** The texts of a view tree, in order, visible ones only. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view drops its whole subtree; the walk is depth first, a parent before
        // its children.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so a blank label adds no empty part to a joined string.
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    String nowPlaying() {
        TextView title = activity.findViewById(R.id.track_title);
        TextView time = activity.findViewById(R.id.time_current);
        // A missing view gives an empty side, as in "Station Jingle | 0:02".
        return (title == null ? "" : title.getText()) + " | " + (time == null ? "" : time.getText());
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; once it is dismissed this is null even if an older
        // one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The showing dialog's texts, one a line. */
    String dialogText() {
        // Throws when no dialog is showing, since dialog() is null.
        return String.join("\n", texts(dialog().getWindow().getDecorView()));
    }

    /** The pager's current page: its texts, then the text that its web view loaded, tags left out. */
    static String pageText(ViewPager pager) {
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.content));
        // Data loaded with a base URL is parsed as HTML and trimmed to plain text; failing that,
        // the last URL loaded is used.
        String loaded = web.getLastLoadDataWithBaseURL() != null
                ? Html.fromHtml(web.getLastLoadDataWithBaseURL().data, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                : web.getLastLoadedUrl();
        return String.join(" / ", texts(page)) + " / " + loaded;
    }

    /** What the screen shows, as text. */
    String screen() {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getTitle()).append('\n');
        // list() is called only when the screen has a recycler, and a list with no adapter counts
        // as zero rows.
        RecyclerView list = activity.findViewById(R.id.recycler) == null ? null : list();
        int count = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Each row is scrolled to before it is read, so a row past the laid-out height gets a
            // bound holder.
            list.scrollToPosition(i);
            out.append("row ").append(i).append(": ").append(rowText(i)).append('\n');
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            out.append("page ").append(pager.getCurrentItem()).append(": ").append(pageText(pager)).append('\n');
        }
        View play = activity.findViewById(R.id.play);
        if (play != null) { // the player controls, where the screen has them
            out.append("now playing: ").append(nowPlaying()).append('\n');
            // Only the play button is checked: visible means "play", any other visibility means
            // "pause".
            out.append("controls: ").append(play.getVisibility() == View.VISIBLE ? "play" : "pause").append('\n');
        }
        // If several toasts were shown since the last call, only the newest one's text is
        // reported.
        if (ShadowToast.shownToastCount() > toastsRead) {
            toastsRead = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog: ").append(String.join(" / ", texts(dialog.getWindow().getDecorView()))).append('\n');
        }
        Intent next;
        // This empties the started-activity queue, so each started intent is reported once and
        // none is left for a later read.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An action is shown when the intent has one; otherwise the component's short class
            // name.
            out.append("started: ").append(next.getAction() != null ? next.getAction() : next.getComponent().getShortClassName());
            if (next.getStringExtra(Intent.EXTRA_TEXT) != null) out.append(" \"").append(next.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            out.append('\n');
        }
        String[] soundNames = {"ringtone", "notification sound", "alarm sound"};
        int[] soundTypes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < soundTypes.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, soundTypes[i]);
            // put returns the previous URI for the type, so a sound is reported the first time it
            // is seen and again only when it changes.
            if (sound != null && !sound.equals(sounds.put(soundTypes[i], sound))) {
                out.append(soundNames[i]).append(": ").append(sound).append('\n');
            }
        }
        return out.toString();
    }
}
