package com.belnono;

/**
 * Fallback after an asset could not be opened: shows the info dialog with title and description
 * only.
 */
final class Radio224262$17 implements java.lang.Runnable
{
    final com.belnono.Radio224262 radio;
    final com.belnono.AudioItem item;

    Radio224262$17(com.belnono.Radio224262 arg1, com.belnono.AudioItem arg2)
    {
        this.radio = arg1;
        this.item = arg2;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
