/*
 * Receives a ShoutcastInfoTask's outcome for one item. Results go to showTrackInfo. Error codes -1
 * and -3 store the URL in lastBadHtml, so the next info request for that URL skips the lookup;
 * other codes are ignored.
 */
package com.belnono;

final class Radio224262_ShoutcastInfoCallback implements ShoutcastInfoTask.ShoutcastInfoCallback
{
    final Radio224262 radio;
    final AudioItem item;

    Radio224262_ShoutcastInfoCallback(Radio224262 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String reportedUrl, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                radio.lastBadHtml = reportedUrl;
                break;
            }
        }
    }
}
