/*
 * Posted to the activity's handler when an asset's file descriptor cannot be opened. It removes
 * progress dialog 3, clears the pending lookup and fills the info fields from the item alone, with
 * empty artist, album, year and stream sections. It then shows dialog 2 from the top.
 */
package com.belnono;

final class Radio224262_AssetInfoFallback implements Runnable
{
    final Radio224262 radio;
    final AudioItem item;

    Radio224262_AssetInfoFallback(Radio224262 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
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
