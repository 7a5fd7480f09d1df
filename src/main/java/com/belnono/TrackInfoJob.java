package com.belnono;

/**
 * A running track-info lookup. The activities keep one so that they can stop it when the progress
 * dialog is cancelled or the screen goes away; a cancelled lookup calls no callback.
 */
public interface TrackInfoJob {
    /**
     * This matches AsyncTask.cancel exactly, so an AsyncTask subclass such as ShoutcastInfoTask
     * satisfies it without extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
