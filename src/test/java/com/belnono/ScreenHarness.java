package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/**
 * A station screen run as the app runs it: opened from the launcher, the station stand-in on port 8000, AudioService bound.
 * open(screenClassName) -> activity; pump() hands started intents to AudioService/IntentServices;
 * row, adapter, menuItem, waitFor, shown, trackInfoText, refresh, leaveAndComeBack, modeIndicatorsCycle,
 * menuModesSurviveLeavingAndComingBack, elapse, close.
 */
public class ScreenHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer station;
    public final AudioService audio;
    public ActivityController<? extends Activity> controller;

    public ScreenHarness() throws Exception {
        // The screens' station URIs use port 8000. close() stops this server so the next harness
        // can bind the same port.
        station = StationServer.start(8000);
        // Every source reports a duration of 3600000 ms (one hour) and no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // A single AudioService instance. pump() calls its onStartCommand itself instead of
        // starting another instance.
        audio = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioService gets this instance's binder, so the screen and the harness see
        // the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** Picks the screen in the launcher's list and builds the activity from the intent it starts. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(String screenClassName) throws Exception {
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        String[] screens = app.getResources().getStringArray(R.array.station_screen_classes);
        ListView list = launcher.findViewById(android.R.id.list);
        // The position is the class name's index in station_screen_classes. A name missing from it
        // gives -1.
        shadowOf(list).performItemClick(Arrays.asList(screens).indexOf(screenClassName));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Built from the launcher's own intent, so whatever the launcher puts in it reaches the
        // screen.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Service intents started during setup are handled before the test begins.
        pump();
        return (T) controller.get();
    }

    /** Runs the main looper, then each started service intent as its service would, until none is left. */
    public List<Intent> pump() throws Exception {
        List<Intent> handled = new ArrayList<>();
        idle();
        // Looping until nothing is left: a handled intent may post work or start more services, so
        // the looper is idled after each.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            handled.add(intent);
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                // The startId is the count handled so far, 1 for the first.
                audio.onStartCommand(intent, 0, handled.size());
            } else if (IntentService.class.isAssignableFrom(service)) {
                // onHandleIntent is protected, hence the reflection. getDeclaredMethod finds it
                // only if the service class declares it itself.
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // Each intent gets a freshly created service instance. Intents for other services
                // are recorded but not run.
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
        // Wall-clock polling every 20 ms. The condition is checked before each idle, so one
        // already true returns without idling.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The row view at the position, laid out in the screen's R.id.recycler. */
    public View row(int position) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Without a measure and layout there are no view holders. Positions below 800 px get none
        // and fail with a NullPointerException.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The open screen's list adapter. */
    public TrackListAdapter adapter() {
        return (TrackListAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    /** The item with that title in the context menu a long press on the view opens, or null. */
    public MenuItem menuItem(View view, int titleRes) {
        // Builds the menu a long press would show. Titles are CharSequences, hence contentEquals.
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
        // The open stream, once read from, keeps one listener on the mount until the dialog has
        // its text. The try closes it afterwards.
        try (InputStream listener = new URL("http://127.0.0.1:8000/" + mount).openStream()) {
            listener.read();
            controller.get().onContextItemSelected(menuItem(row(row), R.string.audio_context_menu_track_info));
            // The text arrives from work on another thread, so the looper must be run until the
            // view exists.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
    }

    /** The action of the open screen's playlist manager, e.g. com.belnono.Radio224258.PlaylistManager.action.SAVE. */
    private String managerAction(String name) {
        return "com.belnono." + controller.get().getClass().getSimpleName() + ".PlaylistManager.action." + name;
    }

    /**
     * Refresh in the options menu: the progress shows while the screen's manager expands the list, then collapses.
     * Returns the new first row.
     */
    public AudioItem refresh() throws Exception {
        AudioItem before = adapter().getItem(0);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // While expanding, the refresh item's view is a progress bar. Once the expansion is
        // handled it is gone.
        assertTrue(controller.get().findViewById(R.id.refresh) instanceof ProgressBar);
        // The first intent handed on must be this screen's own manager's EXPAND.
        assertEquals(managerAction("EXPAND"), pump().get(0).getAction());
        assertNull(controller.get().findViewById(R.id.refresh));
        AudioItem first = adapter().getItem(0);
        // A new first item object shows the list was rebuilt, not edited.
        assertNotSame(before, first);
        return first;
    }

    /**
     * Plays the row, leaves the screen and comes back: the screen's manager saves the list, then loads it, and the
     * service keeps playing that row of the loaded list. Returns the loaded row.
     */
    public AudioItem leaveAndComeBack(int row) throws Exception {
        row(row).performClick();
        pump();
        AudioItem before = adapter().getItem(row);
        // Pause and stop make the manager save. Restart and resume make it load.
        controller.pause().stop();
        assertEquals(managerAction("SAVE"), pump().get(0).getAction());

        controller.restart().resume();
        assertEquals(managerAction("LOAD"), pump().get(0).getAction());
        AudioItem loaded = adapter().getItem(row);
        // The loaded row is a new object, and the service must hold that very object at the same
        // index.
        assertNotSame(before, loaded);
        assertSame(loaded, audio.getPlaylist().getItem(row));
        assertEquals(row, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying() && shown(R.id.pause));
        return loaded;
    }

    /** Hands the screen's onClick a view with that id, as a tap on such a view would, and returns the toast it shows. */
    private String tap(int id) {
        // Only the id matters to onClick. The activity must implement View.OnClickListener, or the
        // cast throws.
        View view = new View(controller.get());
        view.setId(id);
        ((View.OnClickListener) controller.get()).onClick(view);
        idle();
        // If the tap shows no toast, this is the previous toast or null.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The repeat indicator cycles through one track, all tracks and off; the shuffle indicator turns shuffle on, then off. */
    public void modeIndicatorsCycle() {
        // Relies on repeat starting off: the taps give one track, then all tracks, then off again.
        for (int text : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            assertEquals(app.getString(text), tap(R.id.indicator_repeat));
        }
        // Relies on shuffle starting off.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), tap(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), tap(R.id.indicator_shuffle));
    }

    /** Repeat all and shuffle, chosen in the options menu, stay on the list that is loaded on coming back. */
    public void menuModesSurviveLeavingAndComingBack(int row) throws Exception {
        // Set through the options menu, not the indicators, before the list is saved.
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        leaveAndComeBack(row);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
    }

    /** Lets ms of main-looper time pass, running what falls due (the blinking time's steps). */
    public void elapse(long ms) {
        // Advances the looper clock by ms and runs the steps that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void close() {
        station.stop();
    }
}
