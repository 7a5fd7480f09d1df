package com.belnono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/**
 * A station screen run as the app runs it: opened from the launcher, the station stand-in on port 8000, AudioService bound.
 * open(screenClassName) -> activity; pump() hands started intents to AudioService/IntentServices;
 * row, menuItem, waitFor, shown, trackInfoText, elapse, close.
 */
public class ScreenHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer station;
    public final AudioService audio;
    public ActivityController<? extends Activity> controller;

    public ScreenHarness() throws Exception {
        station = StationServer.start(8000);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** Picks the screen in the launcher's list and builds the activity from the intent it starts. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(String screenClassName) throws Exception {
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        String[] screens = app.getResources().getStringArray(R.array.station_screen_classes);
        ListView list = launcher.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(Arrays.asList(screens).indexOf(screenClassName));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        pump();
        return (T) controller.get();
    }

    /** Runs the main looper, then each started service intent as its service would, until none is left. */
    public List<Intent> pump() throws Exception {
        List<Intent> handled = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            handled.add(intent);
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(intent, 0, handled.size());
            } else if (IntentService.class.isAssignableFrom(service)) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class)).create().get(), intent);
            }
        }
        return handled;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads posts to it), at most 20 s. */
    public void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The row view at the position, laid out in the screen's R.id.recycler. */
    public View row(int position) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item with that title in the context menu a long press on the view opens, or null. */
    public MenuItem menuItem(View view, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** Whether the view with that id in the open screen is VISIBLE. */
    public boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With the station's maximum set to maxListeners and one listener connected to the mount, selects Track info
     * in the row's context menu, waits for the dialog's R.id.shoutcast_text and returns its text.
     */
    public String trackInfoText(int row, String mount, int maxListeners) throws Exception {
        station.setMaxListeners(maxListeners);
        try (InputStream listener = new URL("http://127.0.0.1:8000/" + mount).openStream()) {
            listener.read();
            controller.get().onContextItemSelected(menuItem(row(row), R.string.audio_context_menu_track_info));
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
    }

    /** Lets ms of main-looper time pass, running what falls due (the blinking time's steps). */
    public void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void close() {
        station.stop();
    }
}
