/*
 * Unknown data sources get 200 ms, zero-delay info; registered sources keep theirs.
 */
package com.brirozo.android.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media player under Robolectric, which refuses any data source that it
 * has no MediaInfo for. Every data source gets a short one, so that prepare, start, looping,
 * completion and release run as on a device.
 */
@Implements(MediaPlayer.class)
public class ShadowMediaStandIn extends ShadowMediaPlayer {
    private static final int DURATION_MS = 200;

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null)
            addMediaInfo(dataSource, new MediaInfo(DURATION_MS, 0));
        super.doSetDataSource(dataSource);
    }
}
