package com.belnono;

/**
 * The default play mode, chosen on the preferences screen (key DEFAULT_PLAY_MODE, which stores the
 * name) and read through PodcastPreferences.getPlayMode: play an item as a stream, or download it
 * first and play the downloaded file.
 */
public enum PlayerMode {
    /**
     * The preference stores the constant's name, so renaming one stops saved values from matching.
     */
    STREAM,
    DOWNLOAD
}
