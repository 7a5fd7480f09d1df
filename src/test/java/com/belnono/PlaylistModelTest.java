/*
 * Checks that an AudioItem survives a Parcel round trip and how Playlist moves at its ends under
 * each repeat mode and playback order, including one-item and empty lists. list(n) is also the
 * fixture that PlaylistManagerTest uses.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /** A list of n remote files (nothing to fetch), each with all its fields set. */
    static Playlist list(int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // The titles array is passed as both the titles and the descriptions.
        Playlist p = new Playlist.PlaylistExpander("list", "List").expand(files, titles, titles, types).build();
        for (int i = 0; i < n; i++) {
            p.getItem(i).artist = "Artist";
            p.getItem(i).album = "Album";
            p.getItem(i).year = "1999";
        }
        return p;
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = list(1).getItem(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to the start before reading back what was just written.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(back.isSameAs(item) && back.isDownloadable());
        assertEquals(item.description + item.artist + item.album + item.year,
                back.description + back.artist + back.album + back.year);
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = list(3);
            p.repeatMode = mode;
            // Only ALL_TRACKS wraps: previous from index 0 goes to 2, and advance from 2 goes to 2
            // - 2 = 0; every other mode stays at 0 and then at 2.
            int first = mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0;
            p.previous();
            assertEquals(mode.name(), first, p.getCurrentIndex());
            p.setCurrentIndex(2);
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 2 - first, p.getCurrentIndex());

            p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
            // Twenty alternating advance and previous calls in shuffle must each land on a valid
            // index different from the one before.
            for (int i = 0; i < 20; i++) {
                int before = p.getCurrentIndex();
                if (i % 2 == 0) p.advance(Playlist.AdvanceReason.MANUAL); else p.previous();
                assertTrue(p.isValidIndex(p.getCurrentIndex()));
                assertNotEquals(before, p.getCurrentIndex());
            }

            Playlist one = list(1), empty = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).build();
            for (Playlist q : new Playlist[] {one, empty}) {
                q.repeatMode = mode;
                for (Playlist.PlaybackOrder order : Playlist.PlaybackOrder.values()) {
                    q.playbackOrder = order;
                    q.advance(Playlist.AdvanceReason.MANUAL);
                    q.previous();
                    // The index is expected to settle at size - 1: 0 for the one-item list and -1
                    // for the empty one.
                    assertEquals(q.size() - 1, q.getCurrentIndex());
                }
            }
        }
    }
}
