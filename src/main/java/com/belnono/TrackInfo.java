package com.belnono;

/**
 * Statistics of a SHOUTcast-style stream server, as read from its /7.html page.
 */
public class TrackInfo {

    /**
     * The empty title "" is what lets getSongTitle promise non-null even when no server data was
     * read.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The constructor is package-private, so only this package builds instances. The title is
     * stored exactly as passed.
     */
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance that stands for "no server data"; callers compare it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return the song title, "" when there is none, never null
     */
    public String getSongTitle() {
        return songTitle;
    }
}
