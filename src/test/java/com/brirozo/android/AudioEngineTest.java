/*
 * Drives AudioEngine.handle with flat int arrays read as triples of command, channel and value,
 * and checks the MediaPlayers it creates through Robolectric's shadows. These tests expect command
 * 0 to play a sound index on a channel, 1 to stop one channel or every channel for -1, and 2 to
 * set a volume in percent. Channel 0 plays bgm and loops, 1 plays se, and 2 and 3 play voice.
 * recordPlayers is shared with the activity test so both can name each player's sound.
 */
package com.brirozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private static final String[] SOUNDS = {
            "sound/bgm/0.wav", "sound/bgm/1.wav", "sound/se/0.wav", "sound/voice/0.wav" };
    /**
     * Copy-on-write, so a test can read the list while players are added from another thread.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final AudioEngine audio =
            new AudioEngine(RuntimeEnvironment.getApplication().getAssets());

    @Before
    public void recordPlayers() throws IOException {
        recordPlayers(players);
    }

    /** Collects every player made from now on, each with its sound's asset path as data source. */
    static void recordPlayers(List<MediaPlayer> players) throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        Map<Long, String> names = new HashMap<>();
        for (String sound : SOUNDS) {
            try (AssetFileDescriptor afd = assets.openFd(sound)) {
                // Keyed by the asset's start offset, since the transform below receives only a
                // descriptor and an offset, so each of the four assets must start at its own
                // offset.
                names.put(afd.getStartOffset(), sound);
            }
        }
        // Turns a descriptor data source into the asset's path, so getDataSource can be compared
        // with toDataSource(sound); an offset not in the map gives null.
        DataSource.setFileDescriptorTransform((fd, offset) -> names.get(offset));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void assertPlaying(int index, String sound, boolean looping, float volume) {
        ShadowMediaPlayer player = shadowOf(players.get(index));
        assertEquals(DataSource.toDataSource(sound), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(looping, players.get(index).isLooping());
        assertEquals(volume, player.getLeftVolume(), 0.001f);
        assertEquals(volume, player.getRightVolume(), 0.001f);
    }

    @Test
    public void playStartsTheChannelsSoundAndOnlyBgmLoops() {
        // Four triples: play 0 on channels 0, 1, 2 and 3, all at the default volume of 0.8.
        audio.handle(new int[] { 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0 });
        assertEquals(4, players.size());
        assertPlaying(0, "sound/bgm/0.wav", true, 0.8f);
        assertPlaying(1, "sound/se/0.wav", false, 0.8f);
        assertPlaying(2, "sound/voice/0.wav", false, 0.8f);
        assertPlaying(3, "sound/voice/0.wav", false, 0.8f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        for (int i = 1; i < 4; i++)
            assertEquals(State.END, shadowOf(players.get(i)).getState());
    }

    @Test
    public void newSoundReleasesTheOneItReplaces() {
        audio.handle(new int[] { 0, 0, 0 });
        audio.handle(new int[] { 0, 0, 1 });
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertPlaying(1, "sound/bgm/1.wav", true, 0.8f);
    }

    @Test
    public void stopReleasesOneChannelOrEveryChannel() {
        // The last triple, 1 1 0, stops channel 1 only, so the se player is released and the
        // others still play.
        audio.handle(new int[] { 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 1, 1, 0 });
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        assertPlaying(0, "sound/bgm/0.wav", true, 0.8f);
        assertPlaying(3, "sound/voice/0.wav", false, 0.8f);

        audio.handle(new int[] { 1, -1, 0 });
        for (MediaPlayer player : players)
            assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void volumeIsAClampedPercentageAndChannel3SharesChannel2s() {
        // Volumes 40, -20 and 150 give 0.4, 0 and 1; channel 3 gets no volume triple yet plays at
        // 1, like channel 2.
        audio.handle(new int[] { 0, 0, 0, 2, 0, 40, 2, 1, -20, 2, 2, 150,
                0, 1, 0, 0, 2, 0, 0, 3, 0 });
        assertPlaying(0, "sound/bgm/0.wav", true, 0.4f);
        assertPlaying(1, "sound/se/0.wav", false, 0f);
        assertPlaying(2, "sound/voice/0.wav", false, 1f);
        assertPlaying(3, "sound/voice/0.wav", false, 1f);
    }

    @Test
    public void missingSoundBadChannelAndPartialTripleAreIgnored() {
        // The triples ask for sound 9 on channel 1, channels 4 and -1, and a volume on channel 7,
        // then make one valid play of se 0; the last two ints form no triple.
        audio.handle(new int[] { 0, 1, 9, 0, 4, 0, 0, -1, 0, 2, 7, 10, 0, 1, 0, 0, 2 });
        assertEquals(1, players.size());
        assertPlaying(0, "sound/se/0.wav", false, 0.8f);
    }
}
