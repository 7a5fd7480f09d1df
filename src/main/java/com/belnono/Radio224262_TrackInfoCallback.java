/*
 * Takes the result of an asset or remote track info lookup and fills the activity's info fields.
 * The item supplies title and description, the result supplies artist, album and year, and the
 * stream section is left empty. It then removes progress dialog 3 and shows dialog 2 scrolled to
 * the top.
 */
package com.belnono;

final class Radio224262_TrackInfoCallback implements TrackInfoCallback
{
    final Radio224262 radio;
    final AudioItem item;

    Radio224262_TrackInfoCallback(Radio224262 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoResult(TrackInfoResult result)
    {
        this.radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so only the
        // item's own title and description appear.
        if (result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
