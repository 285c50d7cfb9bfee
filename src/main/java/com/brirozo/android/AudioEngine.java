/*
 * Plays WAV assets on four channels, driven by flat integer triples passed to handle. Each triple
 * is command, channel and value: 0 plays sound number value, 1 stops one channel (or all when
 * channel is negative), and 2 sets a volume percentage. Channel 0 loops sounds from bgm, channel 1
 * uses se, and channels 2 and 3 use voice and share one volume slot. Starting a sound first stops
 * and releases whatever that channel held.
 */
package com.brirozo.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

final class AudioEngine {
    private final AssetManager assets;
    private final MediaPlayer[] players = new MediaPlayer[4];
    private final float[] volume = { 0.8f, 0.8f, 0.8f, 0.8f };

    AudioEngine(AssetManager assets) {
        this.assets = assets;
    }

    void handle(int[] events) {
        // Only whole triples are read; with 7 ints, i = 0 and 3 are handled and the lone trailing
        // int is ignored.
        for (int i = 0; i + 2 < events.length; i += 3) {
            int command = events[i];
            int channel = events[i + 1];
            int value = events[i + 2];
            if (command == 0)
                play(channel, value);
            else if (command == 1) {
                if (channel < 0)
                    stopAll();
                else
                    stop(channel);
            } else if (command == 2 && channel >= 0 && channel < players.length) {
                // The percentage is clamped to a 0..1 gain: 40 gives 0.4, 150 gives 1.0 and -5
                // gives 0.0.
                volume[Math.min(channel, 2)] = Math.max(0.0f, Math.min(1.0f, value / 100.0f));
                // Every playing channel is updated, as channels 2 and 3 share one volume.
                for (int c = 0; c < players.length; c++)
                    if (players[c] != null)
                        players[c].setVolume(volume[Math.min(c, 2)], volume[Math.min(c, 2)]);
            }
        }
    }

    private void play(int channel, int soundNo) {
        if (channel < 0 || channel >= players.length)
            return;
        stop(channel);
        String directory = channel == 0 ? "bgm" : channel == 1 ? "se" : "voice";
        try {
            AssetFileDescriptor afd = assets.openFd("sound/" + directory + "/" + soundNo + ".wav");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(channel == 0);
            player.setVolume(volume[Math.min(channel, 2)], volume[Math.min(channel, 2)]);
            player.setOnCompletionListener(mp -> {
                if (!mp.isLooping()) {
                    mp.release();
                    // The slot is cleared only if it still holds this player, so a newer sound
                    // started on the channel isn't dropped.
                    if (players[channel] == mp)
                        players[channel] = null;
                }
            });
            player.prepare();
            player.start();
            players[channel] = player;
        } catch (IOException ignored) {
        }
    }

    private void stop(int channel) {
        if (channel < 0 || channel >= players.length || players[channel] == null)
            return;
        try {
            players[channel].stop();
        } catch (IllegalStateException ignored) {
        }
        players[channel].release();
        players[channel] = null;
    }

    void stopAll() {
        for (int i = 0; i < players.length; i++)
            stop(i);
    }
}
