/*
 * Exercises the sound channel through the sound thread started once for the class. Each test
 * reloads sound 0 from the shipped pack and waits on isPlaying, because requests are only queued
 * and carried out later. Together the tests cover stopping, priority, queuing, lazy building,
 * unloading and pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void startTheSoundThread() {
        TestDevice.init();
        SoundPlayer.init(1);
    }

    @Before
    public void loadTheShippedSound() throws Exception {
        // A test below leaves the flag set, and a paused game drops play requests.
        Game.paused = false;
        SoundPlayer.loadSoundAt("/sfx.pak", 0, true);
    }

    /** Plays sound 0 on channel 0 in a loop and waits until the sound thread has started it. */
    private static Player playForever(int priority) throws InterruptedException {
        SoundPlayer.playEffect(0, 0, 0, priority);
        TestDevice.waitFor(() -> SoundPlayer.isPlaying(0));
        return SoundPlayer.getActivePlayer();
    }

    @Test
    public void playEffectPlaysUntilPauseAllOrStopMusicStopsIt() throws Exception {
        assertEquals(Player.STARTED, playForever(0).getState());
        // pauseAll leaves nothing playing on channel 0.
        SoundPlayer.pauseAll();
        TestDevice.waitFor(() -> !SoundPlayer.isPlaying(0));

        playForever(0);
        // stopMusic keeps the player, stopped in PREFETCHED state, while unloadSound below drops
        // it.
        SoundPlayer.stopMusic();
        TestDevice.waitFor(() -> !SoundPlayer.isPlaying(0));
        assertEquals(Player.PREFETCHED, SoundPlayer.getActivePlayer().getState());
    }

    @Test
    public void aPlayingSoundKeepsItsChannelAgainstALargerPriorityNumber() throws Exception {
        Player player = playForever(0);
        // Sound 1 is not loaded: a request that wins the channel stops sound 0 and leaves it empty.
        SoundPlayer.playEffect(0, 1, 1, 5);
        // The sleep gives the sound thread time to act on the request before the channel is
        // checked.
        Thread.sleep(200);
        assertTrue(SoundPlayer.isPlaying(0));
        assertSame(player, SoundPlayer.getActivePlayer());
        // At priority 0 the request wins, and the channel ends empty because sound 1 was never
        // loaded.
        SoundPlayer.playEffect(0, 1, 1, 0);
        TestDevice.waitFor(() -> SoundPlayer.getActivePlayer() == null);
    }

    @Test
    public void twoRequestsQueuedBetweenPollsAreBothCarriedOut() throws Exception {
        // The sound thread cannot take anything off the queue while this thread holds the lock.
        synchronized (SoundPlayer.class) {
            SoundPlayer.playEffect(0, 0, 0, 0);
            SoundPlayer.playEffect(0, 1, 1, 5);
        }
        TestDevice.waitFor(() -> SoundPlayer.isPlaying(0));
    }

    @Test
    public void aSoundLoadedWithoutPreloadIsBuiltFromItsBytesWhenItStarts() throws Exception {
        // Reloading without preload keeps only the bytes, so the player must be built when play
        // starts.
        SoundPlayer.loadSoundAt("/sfx.pak", 0, false);
        assertEquals(Player.STARTED, playForever(0).getState());
    }

    @Test
    public void unloadingTheSoundOnAChannelLeavesItIdle() throws Exception {
        playForever(0);
        SoundPlayer.unloadSound(0);
        assertNull(SoundPlayer.getActivePlayer());
        assertFalse(SoundPlayer.isPlaying(0));
        assertEquals(0, SoundPlayer.getVolume());
    }

    @Test
    public void aPlayRequestWhileTheGameIsPausedIsDropped() throws Exception {
        Game.paused = true;
        SoundPlayer.playEffect(0, 0, 0, 0);
        Thread.sleep(200);
        Game.paused = false;
        // After unpausing, the sound still does not start, so the paused request was dropped, not
        // deferred.
        Thread.sleep(200);
        assertFalse(SoundPlayer.isPlaying(0));
    }
}
