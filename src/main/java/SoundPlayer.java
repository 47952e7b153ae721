/*
 * Combines three parts in one class: a per-instance sprite animator that steps through the frames
 * of a sequence held by an Effect, a static sound system, and a static tile-map renderer. Sound
 * requests from the game are written by enqueue into a fixed ring of five-int commands per
 * channel. The thread started by init polls every 40 ms, and processQueue drains each ring,
 * driving MMAPI Players through the per-channel state arrays. Tile maps need initTileMap, then
 * loadTileMap, then setScroll and paint; paint redraws only newly exposed cells into a wrapping
 * off-screen buffer before blitting it to the screen. All sound and map state is static, so every
 * instance shares it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {

    // INSTANCE VARIABLES

    int x, y;
    /**
     * Draw depth handed to Effect.drawFrame.
     */
    int depth;
    /**
     * Effect whose sequences supply frame ids, counts, durations and drawing; it must be non-null
     * whenever sequence is 0 or more, since the frame methods call it without a check.
     */
    Effect layer;
    /**
     * elapsed counts ticks spent in the current frame; loopsLeft holds the plays still to come
     * after the current one, and any negative value means endless looping.
     */
    private int sequence, frame, elapsed, loopsLeft;
    /**
     * Set when the last play reaches its final frame; update then stops, and setSequence restarts
     * even the same sequence.
     */
    private boolean finished;
    /**
     * When not -1, draw loads it into effect slot 12 through Game before each draw.
     */
    private int pendingEffect;
    /**
     * Multiplier turning the layer's per-frame duration units into update ticks.
     */
    private static int frameTicks = 66;
    /**
     * -1 draws with the layer's current palette; any other value is swapped in for one draw only.
     */
    private int palette;
    /**
     * Methods test sequence < 0, so any negative value behaves like this one.
     */
    private static int noSequence = -1;

    // STATIC VARIABLES
    private static final int channelCount = 1;
    /**
     * Slots per channel ring; each slot is five ints: the command, then four arguments.
     */
    private static final int queueLength = 8;

    /**
     * Divisor used by getVolume to scale a player's level; 100 leaves the level unchanged.
     */
    private static int maxVolume;
    /**
     * Number of sound slots; soundData, soundTypes and cachedPlayers are indexed by slot, 0 to 49.
     */
    private static int playerCount;
    private static boolean enabled;
    /**
     * Encoded bytes per slot, kept only for sounds loaded without preload; startPlayer builds a
     * fresh Player from them each time.
     */
    private static byte[][] soundData;
    private static int[] soundTypes;
    /**
     * Player assigned to each channel, either a slot's cached player or one built from bytes.
     */
    private static Player[] activePlayers;
    private static Player[] cachedPlayers;
    /**
     * channelState per channel: 0 no player, 1 realized and prefetched but stopped, 2 started, 3
     * stopped by command 5 and resumable by command 6.
     */
    private static int[] channelSound, channelPriority, channelState;
    private static int[] channelVolume;
    private static int[] channelLoopCount;

    /**
     * run keeps looping while this is non-null.
     */
    private static Thread thread;
    private static SoundPlayer instance;
    /**
     * One flat array holds all rings: slot s of channel ch starts at (ch * queueLength + s) * 5.
     * queueHead is the oldest slot and queueSize the count of live entries.
     */
    private static int[] queue, queueHead, queueSize;
    /**
     * Marks that processQueue is draining, so a second caller (the polling thread or pauseAll)
     * returns at once instead of running commands at the same time.
     */
    private static volatile boolean processing;
    /**
     * Scratch entry for dequeue: indexes 0 to 4 hold the command, index 5 the queue size before
     * removal.
     */
    private static int[] command;

    private static boolean tileMapReady = false;
    /**
     * Layers 0 and 1 are allocated; loadTileMap, allocateLayer, setFlag and setScroll all address
     * layer 1.
     */
    private static int layerCount = 2;
    /**
     * mapConfig: [0],[1] view width and height in pixels; [2],[5] tile width and height; [3],[6]
     * their shifts; [4],[7] their masks.
     */
    private static int[] mapConfig;
    /**
     * Per layer, 18 ints: [0],[1] enable drawing when both are 1; [2],[3] map columns and rows;
     * [5],[6] map size in pixels; [7],[8] buffer size; [9] to [12] first column, first row, last
     * column and last row already in the buffer; [13],[14] scroll; [15] flag bits; [16],[17] extra
     * offset added to the scroll.
     */
    private static int[][] layerData;
    /**
     * Per layer: [0] holds tile indexes, one byte per cell in row-major order; [1] holds optional
     * flip bits per cell, or null.
     */
    private static byte[][][] tileData;
    /**
     * Off-screen buffer per layer, used as a ring when flag 4 is set; layerGraphics holds its
     * Graphics for drawLayerTiles.
     */
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    /**
     * Effect that draws the tiles of each layer.
     */
    private static Effect[] layerObjects;

    static {
        // Lookup tables that are built but never used
        short[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    }

    // INSTANCE METHODS

    SoundPlayer() {
        reset();
    }

    /**
     * setLayer runs after reset, so the layer is attached to a cleared sprite with no sequence.
     */
    SoundPlayer(Effect tileSet, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        setLayer(tileSet);
    }

    final void reset() {
        this.x = 0;
        this.y = 0;
        this.sequence = noSequence;
        this.frame = 0;
        this.layer = null;
        this.depth = 0;
        this.elapsed = 0;
        this.loopsLeft = 1;
        this.palette = -1;
        // With finished true, the next setSequence takes effect whatever sequence it names.
        this.finished = true;
        this.pendingEffect = -1;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final Effect getLayer() {
        return this.layer;
    }

    final void setLayer(Effect tileSet) {
        this.layer = tileSet;
        // Attaching a layer goes through setSequence, so finished is cleared along with the
        // sequence; isDone still reports true because the sequence is negative.
        if (tileSet != null) {
            setSequence(noSequence, -1);
        } else {
            this.sequence = noSequence;
        }
    }

    /**
     * Loops -1 gives loopsLeft -2, so the sequence repeats until changed; calling again with the
     * running sequence leaves it where it is.
     */
    final void play(int seq) {
        setSequence(seq, -1);
    }

    /**
     * Switching to noSequence first makes the second call see a different sequence, so it restarts
     * from frame 0 even when that sequence was already running; loops 1 gives loopsLeft 0, so it
     * plays once and finishes.
     */
    final void restart(int sequence) {
        setSequence(noSequence, 1);
        setSequence(sequence, 1);
    }

    /**
     * Ignored while the same sequence is still running. loops counts total plays: 3 gives
     * loopsLeft 2, so the frames run three times, while 0 or any negative count loops forever.
     */
    final void setSequence(int seq, int loops) {
        if (this.finished || seq != this.sequence) {
            this.sequence = seq;
            setFrame(0);
            this.loopsLeft = loops - 1;
            this.finished = false;
        }
    }

    final int getSequence() {
        return this.sequence;
    }

    /**
     * Returns -1 without change when no sequence is set. Frames past the end wrap by whole counts,
     * so frame 7 in a 3-frame sequence becomes 1, and elapsed ticks restart from 0.
     */
    final int setFrame(int frame) {
        if (this.sequence < 0) {
            return -1;
        }
        int fc = getFrameCount();
        while (frame >= fc) {
            frame -= fc;
        }
        this.frame = frame;
        this.elapsed = 0;
        return frame;
    }

    final int getFrame() {
        return this.frame;
    }

    /**
     * Tile id of the current frame as the layer reports it, or -1 when there is no layer or no
     * sequence.
     */
    final int getCurrentTile() {
        return ((this.layer != null) && (this.sequence != noSequence)) ? this.layer.getFrameId(this.sequence, this.frame) : -1;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getFrameCount() {
        return this.sequence >= 0 ? this.layer.getFrameCount(this.sequence) : -1;
    }

    /**
     * Ticks the current frame lasts: a layer duration of 2 becomes 132 ticks. A result of 0 makes
     * update stop advancing.
     */
    private int getFrameDuration() {
        return this.sequence >= 0 ? this.layer.getFrameDuration(this.sequence, this.frame) * frameTicks : 0;
    }

    /**
     * No sequence counts as done; an endlessly looping sequence never does; otherwise the result
     * is done once the last play has finished.
     */
    final boolean isDone() {
        return (this.sequence < 0) ? true : (this.loopsLeft < 0) ? false : this.finished;
    }

    final void draw() {
        int oldPal;
        if (this.sequence < 0) {
            return;
        }
        if (this.pendingEffect != -1) {
            Game.resetEffect(12);
            Game.setEffectParam(12, 1, this.pendingEffect);
        }
        // The layer's palette is restored right after drawing, so the override stays local to this
        // sprite.
        if (this.palette != -1) {
            oldPal = this.layer.getPalette();
            this.layer.setPalette(this.palette);
            this.layer.drawFrame(Game.screenGraphics, this.sequence, this.frame, this.x, this.y, this.depth, 0, 0);
            this.layer.setPalette(oldPal);
        } else {
            this.layer.drawFrame(Game.screenGraphics, this.sequence, this.frame, this.x, this.y, this.depth, 0, 0);
        }
        Game.endDraw();
    }

    /**
     * Frames advance at the start of the call and ticks are added only afterwards, so time given
     * in one call moves frames on the next. The loop catches up several frames at once: with
     * duration 132 and elapsed 300, two frames pass and 36 ticks carry over.
     */
    final void update(int ticks) {
        int duration;
        if ((this.finished) || (this.sequence < 0)) {
            return;
        }
        if ((duration = getFrameDuration()) == 0) {
            return;
        }
        while (this.elapsed >= duration) {
            this.elapsed -= duration;
            if (this.frame < (this.layer.getFrameCount(this.sequence) - 1)) {
                this.frame++;
            } else if (this.loopsLeft == 0) {
                this.finished = true;
                break;
            } else {
                // Negative counts stay negative, which gives endless repetition.
                if (this.loopsLeft > 0) {
                    this.loopsLeft--;
                }
                this.frame = 0;
            }
            // Frames may last different times, so the next frame's duration is read before elapsed
            // is tested again.
            if ((duration = getFrameDuration()) == 0) {
                break;
            }
        }
        this.elapsed += ticks;
    }

    // STATIC METHODS
    
    static final Player getActivePlayer() {
        // channelCount is 1, so channel 0 is the only channel; the result is null when nothing is
        // assigned.
        return activePlayers[0];
    }

    /**
     * Maps any index into 0..queueLength-1, a slot of a channel's command queue.
     */
    private final static int wrapIndex(int idx) {
        // For example, -1 becomes 7 and 9 becomes 1.
        while (idx >= queueLength) {
            idx -= queueLength;
        }
        while (idx < 0) {
            idx += queueLength;
        }
        return idx;
    }

    /**
     * Appends a command at the tail of channel ch's ring. It is synchronized on the class, like
     * dequeue and processQueue's guard, so the game thread and the polling thread do not touch the
     * ring at once. Nothing is queued while sound is disabled.
     */
    private static synchronized void enqueue(int ch, int cmd, int a, int b, int c, int d) {
        if (!enabled) {
            return;
        }
        int head = queueHead[ch];
        int size = queueSize[ch];
        int tail = wrapIndex(head + size);
        for (int i = 0; i < size; i++) {
            // Live entries are scanned from newest to oldest.
            int p = (ch * queueLength * 5) + (wrapIndex(tail - i - 1) * 5);
            // An older entry with the same command is cancelled by zeroing its command; for
            // commands 1 and 3 this happens only when its priority field b is at least the new
            // one's. A zeroed entry keeps its slot and is later consumed by processQueue, whose
            // switch has no case 0.
            if (queue[p] == cmd && ((cmd != 3 && cmd != 1) || queue[p + 2] >= b)) {
                queue[p] = 0;
            }
        }
        // Example: head 6 and size 8 give tail 6, the oldest slot, which the new entry overwrites.
        int p2 = (ch * queueLength * 5) + (tail * 5);
        queue[p2] = cmd;
        queue[p2 + 1] = a;
        queue[p2 + 2] = b;
        queue[p2 + 3] = c;
        queue[p2 + 4] = d;
        // In a full queue the new entry has taken the oldest one's slot, so the head moves on.
        if (size == queueLength) {
            queueHead[ch] = wrapIndex(head + 1);
        } else {
            queueSize[ch]++;
        }
    }

    /**
     * Arguments are set to -1 for commands that take none.
     */
    private final static void enqueueCommand(int ch, int cmd) {
        enqueue(ch, cmd, -1, -1, -1, -1);
    }

    /**
     * entry[5] is the size before removal, so a value above 0 means indexes 0 to 4 hold a fresh
     * command; with an empty ring those indexes keep their previous contents.
     */
    private static synchronized void dequeue(int ch, int[] entry) {
        entry[5] = queueSize[ch];
        if (queueSize[ch] > 0) {
            System.arraycopy(queue, (ch * queueLength * 5) + (queueHead[ch] * 5), entry, 0, 5);
            queueHead[ch] = wrapIndex(queueHead[ch] + 1);
            queueSize[ch] = queueSize[ch] - 1;
        }
    }

    /**
     * Until this runs, enabled stays false and most sound methods return early. The polling thread
     * is started last, after the queues it drains exist.
     */
    static void init(int maxPlayers) {
        activePlayers = new Player[channelCount];
        cachedPlayers = new Player[50];
        channelSound = new int[channelCount];
        channelPriority = new int[channelCount];
        channelState = new int[channelCount];
        channelVolume = new int[channelCount];
        channelLoopCount = new int[channelCount];
        queue = new int[channelCount * queueLength * 5];
        queueHead = new int[channelCount];
        queueSize = new int[channelCount];
        command = new int[6];
        // -1 in channelSound marks a channel with no sound.
        for (int i = 0; i < channelCount; i++) {
            channelSound[i] = -1;
            queueHead[i] = 0;
            queueSize[i] = 0;
        }
        playerCount = 50;
        soundData = new byte[playerCount][];
        soundTypes = new int[playerCount];
        maxVolume = 100;
        enabled = true;
        instance = new SoundPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Loads pack entry 0 into slot 0 and builds its player at once.
     */
    static final void loadSound(String path) throws Exception {
        loadSoundAt(path, 0, true);
    }

    /**
     * index is used both as the pack entry read from path and as the slot it is stored in, so it
     * must be below playerCount.
     */
    static void loadSoundAt(String path, int index, boolean preload) throws Exception {
        if (!enabled) {
            return;
        }
        if (index < 0) {
            return;
        }
        Game.openPack(path);
        byte[] data = Game.readPackEntry(index);
        int type = Game.lastEntryType;
        if (enabled) {
            if (data == null || data.length <= 0) {
                return;
            }
            // Whatever the slot held before, its cached player among it, is released first.
            unloadSound(index);
            soundData[index] = data;
            soundTypes[index] = type;
            // With preload, the player is created now and the bytes dropped, so the slot plays
            // only through cachedPlayers; without it, startPlayer creates a new player from
            // soundData on every start.
            if (preload) {
                cachedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), Game.getContentType(soundTypes[index]));
                soundData[index] = null;
            }
        }
    }

    static void unloadSound(int index) {
        if (!enabled) {
            return;
        }
        if (index < 0) {
            return;
        }
        soundData[index] = null;
        if (cachedPlayers != null && cachedPlayers[index] != null) {
            cachedPlayers[index].close();
        }
        cachedPlayers[index] = null;
        for (int i = 0; i < channelCount; i++) {
            int csound = -1;
            if (enabled && channelSound != null) {
                csound = channelSound[i];
            }
            // A channel holding the unloaded sound is marked idle and loses its player reference.
            // A player built from the bytes is closed here, as the cached one was above.
            if (index == csound) {
                if (activePlayers[i] != null) {
                    activePlayers[i].close();
                }
                channelState[i] = 0;
                activePlayers[i] = null;
            }
        }
        Game.freeMemory();
    }

    /**
     * Queues command 3 with volume 100. loops 0 plays endlessly; other values go to setLoopCount.
     * A smaller priority number wins: a sound started with priority 1 blocks a request with
     * priority 2 while it plays, but yields to 1 or 0.
     */
    static void playEffect(int ch, int sound, int loops, int priority) {
        if (sound < 0) {
            return;
        }
        enqueue(ch, 3, sound, priority, 100, loops);
    }

    /**
     * Command 5 stops channel 0 only if it is playing and marks it 3, so command 6 can start the
     * same player again.
     */
    static final void stopMusic() {
        enqueueCommand(0, 5);
    }

    /**
     * Prepares a sound on channel ch without starting it; processQueue's command 3 starts it.
     */
    private static void startPlayer(int ch, int sound, int priority) throws Exception {
        // A playing sound with a smaller priority number keeps the channel.
        if (channelState[ch] == 2 && channelPriority[ch] < priority) {
            return;
        }
        // The same sound already assigned is reused as it is, with no reload.
        if (channelSound[ch] == sound && channelState[ch] != 0) {
            return;
        }
        int oldSound = channelSound[ch];
        stopPlayer(ch);
        // A cached player is shared with its slot, which is why stopPlayer closes only players
        // built from bytes.
        activePlayers[ch] = cachedPlayers[sound];
        if (activePlayers[ch] == null) {
            if (soundData[sound] == null) {
                return;
            }
            activePlayers[ch] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), Game.getContentType(soundTypes[sound]));
        }
        if (activePlayers[ch] == null) {
            return;
        }
        // Set before realize, so that if realize or prefetch fails, stopPlayer still knows a
        // cached player and does not close it.
        channelSound[ch] = sound;
        activePlayers[ch].realize();
        activePlayers[ch].prefetch();
        channelState[ch] = 1;
        // The cached player of the sound just replaced is stopped in case it is still running.
        if (oldSound >= 0 && oldSound < playerCount && getState(oldSound) == Player.STARTED) {
            cachedPlayers[oldSound].stop();
        }
    }

    /**
     * Returns -1 when sound is disabled, for an index outside 0..playerCount-1, or when the slot
     * has no cached player; otherwise the Player state constant.
     */
    private static int getState(int index) {
        if (!enabled) {
            return -1;
        }
        if (index < 0 || index > playerCount - 1) {
            return -1;
        }
        if (cachedPlayers == null || cachedPlayers[index] == null) {
            return -1;
        }
        return cachedPlayers[index].getState();
    }

    static void resetVolume() {
        if (!enabled) {
            return;
        }
        maxVolume = 100;
    }

    static int getVolume() {
        if (!enabled) {
            return 0;
        }
        try {
            if (activePlayers[0] == null) {
                return 0;
            }
            // The product reduces to level * 100 / maxVolume: level 60 reads as 60 with maxVolume
            // 100 and as 120 with maxVolume 50. Any exception, such as from a player without a
            // VolumeControl, yields 0.
            return (((VolumeControl) activePlayers[0].getControl("VolumeControl")).getLevel() * 100 * 100) / (maxVolume * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    static void resume() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * Drains each channel's ring until it is empty, including commands queued while it runs. Only
     * the processing check and set are locked; the commands themselves run outside the lock, so
     * enqueue does not wait on slow player calls.
     */
    private static void processQueue() {
        synchronized (SoundPlayer.class) {
            if (!enabled || processing) {
                return;
            }
            processing = true;
        }
        for (int ch = 0; ch < channelCount; ch++) {
            dequeue(ch, command);
            if (command[5] > 0) {
                // A channel still marked started whose player has stopped, for example after its
                // last loop, drops to 1, so the priority check in startPlayer no longer blocks new
                // sounds.
                if (channelState[ch] == 2) {
                    boolean playing;
                    try {
                        playing = isPlaying(ch);
                    } catch (Exception e) {
                        playing = false;
                    }
                    if (!playing) {
                        channelState[ch] = 1;
                    }
                }
                // Each command's exception is swallowed on its own, so one failing player call
                // does not stop the rest of the queue.
                while (command[5] > 0) {
                    try {
                        switch (command[0]) {
                            case 1:
                                startPlayer(ch, command[1], command[2]);
                                break;
                            case 2:
                                stopPlayer(ch);
                                break;
                            case 3:
                                int sound = command[1];
                                int priority = command[2];
                                int loops = command[4];
                                int volume = command[3];
                                // While the game is paused, play requests are consumed and
                                // dropped.
                                if (!Game.paused) {
                                    startPlayer(ch, sound, priority);
                                    // State 1 shows that startPlayer prepared a player. The state
                                    // stays 2 when a stronger sound blocked the request or the
                                    // same sound is already playing, and then nothing restarts.
                                    if (!Game.paused && (channelState[ch] == 1 && activePlayers[ch] != null)) {
                                        // MMAPI takes -1 for endless looping and rejects 0, so a
                                        // requested 0 is mapped to -1.
                                        if (loops == 0) {
                                            activePlayers[ch].setLoopCount(-1);
                                        } else {
                                            activePlayers[ch].setLoopCount(loops);
                                        }
                                        activePlayers[ch].start();
                                        channelState[ch] = 2;
                                        channelVolume[ch] = volume;
                                        channelLoopCount[ch] = loops;
                                        channelPriority[ch] = priority;
                                        channelSound[ch] = sound;
                                    }
                                }
                                break;
                            // Command 4 stops without releasing, which leaves the player ready for
                            // another start.
                            case 4:
                                if (activePlayers[ch] != null) {
                                    activePlayers[ch].stop();
                                    channelState[ch] = 1;
                                }
                                break;
                            case 5:
                                if (channelState[ch] == 2 && activePlayers[ch] != null) {
                                    activePlayers[ch].stop();
                                    channelState[ch] = 3;
                                }
                                break;
                            case 6:
                                if (channelState[ch] == 3 && activePlayers[ch] != null) {
                                    activePlayers[ch].start();
                                    channelState[ch] = 2;
                                }
                                break;
                        }
                    } catch (Exception e2) {
                    }
                    dequeue(ch, command);
                }
            }
        }
        processing = false;
    }

    /**
     * Runs on the thread made by init, polling the queues every 40 ms for as long as the static
     * thread field is non-null.
     */
    public final void run() {
        while (thread != null) {
            processQueue();
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only for an existing channel whose player reports STARTED.
     */
    protected static boolean isPlaying(int ch) {
        if (!enabled) {
            return false;
        }
        if (ch >= channelCount || activePlayers[ch] == null) {
            return false;
        }
        if (activePlayers[ch].getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    /**
     * Releases the channel's player and marks the channel empty; state and sound are reset even
     * when no player was assigned.
     */
    private static void stopPlayer(int ch) throws Exception {
        int soundIndex;
        if (!enabled) {
            return;
        }
        if (activePlayers[ch] != null) {
            activePlayers[ch].stop();
            activePlayers[ch].deallocate();
            // Players built from bytes are closed; a slot's cached player is only deallocated and
            // kept for the next start.
            if ((soundIndex = channelSound[ch]) < 0 || cachedPlayers[soundIndex] == null) {
                activePlayers[ch].close();
            }
            activePlayers[ch] = null;
            Game.freeMemory();
        }
        channelState[ch] = 0;
        channelSound[ch] = -1;
    }

    /**
     * Queues a stop for every channel. While the game is paused, the queue is drained here on the
     * caller's thread; if the polling thread is draining at that moment, processQueue returns at
     * once and the stop is left to the polling thread.
     */
    static void pauseAll() {
        for (int ch = 0; ch < channelCount; ch++) {
            enqueueCommand(ch, 4);
        }
        if (Game.paused) {
            processQueue();
        }
    }

    /**
     * Sets up both layers for a view of width by height pixels with 16 by 16 tiles, so both masks
     * are 15. loadTileMap and paint do nothing until tileMapReady is set here.
     */
    static void initTileMap(int width, int height) {
        mapConfig = new int[8];
        layerData = new int[layerCount][18];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        tileData = new byte[layerCount][2][];
        layerObjects = new Effect[layerCount];
        mapConfig[3] = 4;
        mapConfig[2] = 1 << mapConfig[3];
        mapConfig[4] = mapConfig[2] - 1;
        mapConfig[6] = 4;
        mapConfig[5] = 1 << mapConfig[6];
        mapConfig[7] = mapConfig[5] - 1;
        mapConfig[0] = width;
        mapConfig[1] = height;
        tileMapReady = true;
    }

    // Flag bits in layerData[layer][15]: 1/2 wrap columns/rows, 4 draw through the
    // off-screen buffer, 8 invert the y axis, 16/32 clamp scrolling in x/y.
    private static final boolean hasFlag(int layer, int flag) {
        return 0 != (layerData[layer][15] & flag);
    }

    /**
     * Only layer 1's flags are changed.
     */
    private static final void setFlag(int flag, boolean set) {
        if (set) {
            layerData[1][15] |= flag;
            return;
        }
        layerData[1][15] &= ~flag;
    }

    /**
     * Sets up layer 1 from two inputs: data, whose first two shorts are the map's columns and
     * rows, and map, the tile bytes in row-major order with 255 for empty cells. Drawing goes
     * through the off-screen buffer, with scrolling clamped in both axes.
     */
    static void loadTileMap(byte[] data, byte[] map, Effect tileSet) {
        if (tileMapReady) {
            allocateLayer(false);
            tileData[1][0] = map;
            tileData[1][1] = null;
            layerData[1][2] = Game.readShort(data, 0);
            layerData[1][3] = Game.readShort(data, 2);
            layerData[1][5] = layerData[1][2] * mapConfig[2];
            layerData[1][6] = layerData[1][3] * mapConfig[5];
            layerObjects[1] = tileSet;
            // The buffer size is the view rounded down to whole tiles plus one tile, plus one more
            // tile if less than a tile of slack remains. Width 176 gives 192; width 170 gives 176,
            // only 6 over, so 192. This holds every cell a view can touch, partly visible edge
            // cells included.
            layerData[1][7] = (mapConfig[0] & ~mapConfig[4]) + 1 * mapConfig[2];
            layerData[1][8] = (mapConfig[1] & ~mapConfig[7]) + 1 * mapConfig[5];
            if (layerData[1][7] - mapConfig[0] < mapConfig[2]) {
                layerData[1][7] = layerData[1][7] + mapConfig[2];
            }
            if (layerData[1][8] - mapConfig[1] < mapConfig[5]) {
                layerData[1][8] = layerData[1][8] + mapConfig[5];
            }
            // A buffer of the right size is kept from an earlier map; a failure to create a new
            // one is swallowed.
            if (layerImages[1][0] == null || layerImages[1][0].getWidth() != layerData[1][7] || layerImages[1][0].getHeight() != layerData[1][8]) {
                try {
                    layerImages[1][0] = Image.createImage(layerData[1][7], layerData[1][8]);
                    layerGraphics[1][0] = layerImages[1][0].getGraphics();
                } catch (Exception e) {
                }
            }
            setFlag(4, true);
            // -1 marks no cells as buffered, so the first paint with a non-negative scroll redraws
            // the whole buffer.
            layerData[1][9] = -1;
            layerData[1][10] = -1;
            layerData[1][11] = -1;
            layerData[1][12] = -1;
            // paint draws a layer only when both [0] and [1] are 1.
            layerData[1][0] = 1;
            layerData[1][1] = 1;
            layerData[1][13] = 0;
            layerData[1][14] = 0;
            layerData[1][16] = 0;
            layerData[1][17] = 0;
            setFlag(1, false);
            setFlag(16, true);
            setFlag(2, false);
            setFlag(32, true);
            setFlag(8, false);
        }
    }

    /**
     * Clears layer 1, buffer image included; paint skips the layer afterwards because [0] and [1]
     * are back to 0.
     */
    static void resetLayers() {
        allocateLayer(true);
    }

    /**
     * Passing false keeps layer 1's buffer image, which loadTileMap then reuses if its size still
     * fits.
     */
    private static void allocateLayer(boolean resetImages) {
        if (!tileMapReady) {
            return;
        }
        layerData[1] = new int[18];
        if (resetImages) {
            layerImages[1] = new Image[1];
            layerGraphics[1] = new Graphics[1];
        }
        tileData[1] = new byte[2][];
        layerObjects[1] = null;
    }

    /**
     * Draws one layer of the map at screen position x, y, or every layer in index order when layer
     * is -1. The scroll used is [13],[14] plus the offsets [16],[17].
     */
    static void paint(Graphics g, int x, int y, int layer) {
        if (!tileMapReady) {
            return;
        }
        int width = mapConfig[0];
        int height = mapConfig[1];
        if (layer == -1) {
            for (int i = 0; i < layerCount; i++) {
                paint(g, x, y, i);
            }
            return;
        }
        int[] ld = layerData[layer];
        if (ld[0] == 1 && ld[1] == 1) {
            int bkgX = ld[13] + ld[16];
            int bkgY = ld[14] + ld[17];
            // Buffered mode keeps a ring of cells already drawn: cell column c sits at (c * 16)
            // mod buffer width, and rows likewise, so scrolling draws only the cells that newly
            // come into view.
            if (hasFlag(layer, 4)) {
                int clipX = 0;
                int clipY = 0;
                int clipWidth = 0;
                int clipHeight = 0;
                if (Game.hasClip(g)) {
                    clipX = Game.getClipX(g);
                    clipY = Game.getClipY(g);
                    clipWidth = Game.getClipWidth(g);
                    clipHeight = Game.getClipHeight(g);
                }
                // tx..dx and ty..dy are the inclusive cell ranges the view touches; [9],[11] and
                // [10],[12] hold the ranges drawn last time.
                int tx = bkgX >> mapConfig[3];
                int ty = bkgY >> mapConfig[6];
                int dx = (bkgX + mapConfig[0]) >> mapConfig[3];
                int dy = (bkgY + mapConfig[1]) >> mapConfig[6];
                int firstCellY = 0;
                int lastCellY = 0;
                // Works out which rows are new. Moving up draws from ty to just above the old
                // first row; moving down draws from just below the old last row to dy; with no
                // overlap, all rows are new. Example: old rows 3..14 and new 4..15 give only row
                // 15.
                if (ld[10] != ty || ld[12] != dy) {
                    if (ld[10] >= ty && ld[12] >= dy) {
                        if (ld[10] > dy) {
                            firstCellY = ty;
                            lastCellY = dy;
                        } else {
                            firstCellY = ty;
                            lastCellY = ld[10] - 1;
                        }
                    } else if (ld[12] < ty) {
                        firstCellY = ty;
                        lastCellY = dy;
                    } else {
                        firstCellY = ld[12] + 1;
                        lastCellY = dy;
                    }
                }
                if (ld[9] != tx || ld[11] != dx) {
                    int firstCellX;
                    int lastCellX;
                    if (ld[9] >= tx && ld[11] >= dx) {
                        if (ld[9] > dx) {
                            firstCellX = tx;
                            lastCellX = dx;
                        } else {
                            firstCellX = tx;
                            lastCellX = ld[9] - 1;
                        }
                    } else if (ld[11] < tx) {
                        firstCellX = tx;
                        lastCellX = dx;
                    } else {
                        firstCellX = ld[11] + 1;
                        lastCellX = dx;
                    }
                    // Counts given to drawLayerTiles are one less than the number of cells. New
                    // columns are drawn only over rows the row pass below leaves alone, so no
                    // corner cell is drawn twice: with rows 4..15 of which 15 is new, rowCount 11
                    // drops to 10 and rows 4..14 are drawn.
                    int rowCount = dy - ty;
                    int firstRow = ty;
                    if (ld[10] != ty || ld[12] != dy) {
                        if (ld[10] >= ty && ld[12] >= dy) {
                            rowCount -= (lastCellY - firstCellY) + 1;
                            firstRow += (lastCellY - firstCellY) + 1;
                        } else {
                            rowCount -= (lastCellY - firstCellY) + 1;
                        }
                    }
                    if (rowCount >= 0) {
                        drawLayerTiles(layerGraphics[layer][0], layer, firstCellX, firstRow, lastCellX - firstCellX, rowCount, 0, 0);
                    }
                    ld[9] = tx;
                    ld[11] = dx;
                }
                // New rows are drawn across the full column range.
                if (ld[10] != ty || ld[12] != dy) {
                    drawLayerTiles(layerGraphics[layer][0], layer, tx, firstCellY, dx - tx, lastCellY - firstCellY, 0, 0);
                    ld[10] = ty;
                    ld[12] = dy;
                }
                // With no target Graphics, only the buffer is brought up to date.
                if (g != null) {
                    // Mask 273 tests bits 1, 16 and 256. With none of them set, the scroll is
                    // pinned to the map and the screen position absorbs the excess; otherwise a
                    // negative scroll is moved into range by whole buffer widths.
                    if (!hasFlag(layer, 273)) {
                        if (bkgX < 0) {
                            x -= bkgX;
                            bkgX = 0;
                        } else if (bkgX > ld[5] - width) {
                            x -= bkgX - (ld[5] - width);
                            bkgX = ld[5] - width;
                        }
                    } else {
                        while (bkgX < 0) {
                            bkgX += ld[7];
                        }
                    }
                    if (!hasFlag(layer, 290)) {
                        if (bkgY < 0) {
                            y -= bkgY;
                            bkgY = 0;
                        } else if (bkgY > ld[6] - height) {
                            y -= bkgY - (ld[6] - height);
                            bkgY = ld[6] - height;
                        }
                    } else {
                        while (bkgY < 0) {
                            bkgY += ld[8];
                        }
                    }
                    // pivotX is where the view's left edge lies in the ring and pivotRightPanSize
                    // is where its right edge lies. A right edge not beyond the left means the
                    // view wraps past the buffer edge and is blitted in two pieces; y works the
                    // same way, giving up to four pieces. Example: buffer 192, view 176, bkgX 100
                    // give pivot 100 and right edge 84, so 92 pixels come from 100..191 and 84
                    // from 0..83.
                    int pivotX = bkgX % ld[7];
                    int pivotY = bkgY % ld[8];
                    int pivotRightPanSize = (bkgX + width) % ld[7];
                    int pivotBottomPanSize = (bkgY + height) % ld[8];
                    Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                    if (pivotRightPanSize > pivotX) {
                        if (pivotBottomPanSize > pivotY) {
                            drawBufferPiece(layer, pivotX, pivotY, width, height, x, y, clipX, clipY, clipWidth, clipHeight);
                        } else {
                            drawBufferPiece(layer, pivotX, pivotY, width, height - pivotBottomPanSize, x, y, clipX, clipY, clipWidth, clipHeight);
                            Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                            drawBufferPiece(layer, pivotX, 0, width, pivotBottomPanSize, x, (height - pivotBottomPanSize) + y, clipX, clipY, clipWidth, clipHeight);
                        }
                    } else if (pivotBottomPanSize > pivotY) {
                        drawBufferPiece(layer, pivotX, pivotY, width - pivotRightPanSize, height, x, y, clipX, clipY, clipWidth, clipHeight);
                        Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawBufferPiece(layer, 0, pivotY, pivotRightPanSize, height, (width - pivotRightPanSize) + x, y, clipX, clipY, clipWidth, clipHeight);
                    } else {
                        drawBufferPiece(layer, pivotX, pivotY, width - pivotRightPanSize, height - pivotBottomPanSize, x, y, clipX, clipY, clipWidth, clipHeight);
                        Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawBufferPiece(layer, pivotX, 0, width - pivotRightPanSize, pivotBottomPanSize, x, (height - pivotBottomPanSize) + y, clipX, clipY, clipWidth, clipHeight);
                        Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawBufferPiece(layer, 0, pivotY, pivotRightPanSize, height - pivotBottomPanSize, (width - pivotRightPanSize) + x, y, clipX, clipY, clipWidth, clipHeight);
                        Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawBufferPiece(layer, 0, 0, pivotRightPanSize, pivotBottomPanSize, (width - pivotRightPanSize) + x, (height - pivotBottomPanSize) + y, clipX, clipY, clipWidth, clipHeight);
                    }
                    Game.setClip(g, clipX, clipY, clipWidth, clipHeight);
                }
            } else if (g != null) {
                // Unbuffered mode draws the visible cells straight to g. columns and rows are
                // rounded up, and drawLayerTiles draws one more than the count, which covers a
                // partial cell at each edge.
                int firstColumn = bkgX >> mapConfig[3];
                int firstRow = bkgY >> mapConfig[6];
                int columns = width >> mapConfig[3];
                if ((columns << mapConfig[3]) < width) {
                    columns++;
                }
                int rows = height >> mapConfig[6];
                if ((rows << mapConfig[6]) < height) {
                    rows++;
                }
                // The offset places the first cell relative to the scroll: bkgX 37 gives column 2,
                // drawn 5 pixels left of x.
                drawLayerTiles(g, layer, firstColumn, firstRow, columns, rows, (firstColumn << mapConfig[3]) - bkgX + x, (firstRow << mapConfig[6]) - bkgY + y);
            }
        }
    }

    private static void drawBufferPiece(int layer, int srcX, int srcY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The piece of the layer buffer is skipped when its screen rectangle misses the clip.
        if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY) {
            Game.drawRegion(layerImages[layer][0], srcX, srcY, width, height, x, y);
        }
    }

    /**
     * Draws cells cellX..cellX+cellWidth by cellY..cellY+cellHeight, inclusive, starting at x, y.
     * Bit 4 turns x, y into positions inside the buffer ring and wraps drawing back to 0 at the
     * buffer edge; bits 1 and 2 wrap cell indexes around the map.
     */
    private static void drawLayerTiles(Graphics g, int layer, int cellX, int cellY, int cellWidth, int cellHeight, int x, int y) {
        boolean pivotIsPan = hasFlag(layer, 4);
        boolean pivotIsRepeatedX = hasFlag(layer, 1);
        boolean pivotIsRepeatedY = hasFlag(layer, 2);
        int mapCols = layerData[layer][2];
        int mapRows = layerData[layer][3];
        int tileWidth = mapConfig[2];
        int tileHeight = mapConfig[5];
        int totalCells = mapCols * mapRows;
        if (pivotIsPan) {
            x = (cellX << mapConfig[3]) % layerData[layer][7] + x;
            y = (cellY << mapConfig[6]) % layerData[layer][8] + y;
            if (x < 0) {
                x += layerData[layer][7];
            }
            if (y < 0) {
                y += layerData[layer][8];
            }
        }
        // Repeating columns are brought into 0..mapCols-1. Otherwise, unless bit 16 is set, the
        // range is cut to the map: a negative start shifts x right by the skipped tiles, and the
        // end is capped at the last column.
        if (pivotIsRepeatedX) {
            while (cellX < 0) {
                cellX += mapCols;
            }
            while (cellX >= mapCols) {
                cellX -= mapCols;
            }
        } else if (!hasFlag(layer, 16)) {
            if (cellX < 0) {
                x -= cellX * tileWidth;
                cellWidth += cellX;
                cellX = 0;
                if (pivotIsPan && x >= layerData[layer][7]) {
                    x = 0;
                }
            }
            if (cellX + cellWidth >= mapCols) {
                cellWidth = (mapCols - cellX) - 1;
            }
            if (cellWidth < 0) {
                return;
            }
        }
        if (pivotIsRepeatedY) {
            while (cellY < 0) {
                cellY += mapRows;
            }
            while (cellY >= mapRows) {
                cellY -= mapRows;
            }
        } else if (!hasFlag(layer, 32)) {
            if (cellY < 0) {
                y -= cellY * tileHeight;
                cellHeight += cellY;
                cellY = 0;
                if (pivotIsPan && y >= layerData[layer][8]) {
                    y = 0;
                }
            }
            if (cellY + cellHeight >= mapRows) {
                cellHeight = (mapRows - cellY) - 1;
            }
            if (cellHeight < 0) {
                return;
            }
        }
        int drawY = y;
        while (cellHeight-- >= 0) {
            int drawX = x;
            int columnsLeft = cellWidth;
            int column = cellX;
            while (columnsLeft-- >= 0) {
                int index = column + (cellY * mapCols);
                int tile;
                // Cells at or past the map's end and cells holding 255 are not drawn. The optional
                // second byte array supplies flip bits, 1 for x and 2 for y.
                if (index < totalCells && (tile = readByte(layer, 0, index)) != 255) {
                    int flipFlags;
                    if (tileData[layer][1] == null) {
                        flipFlags = 0;
                    } else {
                        flipFlags = readByte(layer, 1, index);
                    }
                    if (layerObjects[layer].getFlipMode() == 0) {
                        layerObjects[layer].drawTile(g, tile, drawX, drawY, flipFlags);
                    } else {
                        // flipped tiles are anchored at the opposite edge of their cell
                        int tileX = drawX;
                        int tileY = drawY;
                        if ((flipFlags & 1) != 0) {
                            tileX += tileWidth;
                        }
                        if ((flipFlags & 2) != 0) {
                            tileY += tileHeight;
                        }
                        layerObjects[layer].drawTileTransformed(g, tile, tileX, tileY, flipFlags);
                    }
                }
                drawX += tileWidth;
                // Past the last column, a row ends unless columns repeat, in which case it
                // continues from column 0. Rows behave the same way below, except that running out
                // of rows ends the whole draw.
                if (++column >= mapCols) {
                    if (!pivotIsRepeatedX) {
                        break;
                    }
                    column = 0;
                }
                if (pivotIsPan && drawX >= layerData[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileHeight;
            if (++cellY >= mapRows) {
                if (!pivotIsRepeatedY) {
                    return;
                }
                cellY = 0;
            }
            if (pivotIsPan && drawY >= layerData[layer][8]) {
                drawY = 0;
            }
        }
    }

    /**
     * With bit 8, y is measured from the bottom: a map 320 pixels high seen through a 208-pixel
     * view turns y 0 into 112.
     */
    private static final int flipY(int y) {
        return hasFlag(1, 8) ? (layerData[1][6] - mapConfig[1]) - y : y;
    }

    /**
     * Sets layer 1's scroll in pixels, with y passed through flipY. With bit 16, x is clamped to
     * 0..mapWidth - viewWidth - 1, for example 0..463 for a 640-pixel map and a 176-pixel view;
     * bit 32 clamps the stored y the same way.
     */
    static final void setScroll(int x, int y) {
        layerData[1][13] = x;
        layerData[1][14] = flipY(y);
        if (hasFlag(1, 16)) {
            if (layerData[1][13] < 0) {
                layerData[1][13] = 0;
            } else if (layerData[1][13] + mapConfig[0] >= layerData[1][5]) {
                layerData[1][13] = (layerData[1][5] - mapConfig[0]) - 1;
            }
        }
        if (hasFlag(1, 32)) {
            if (layerData[1][14] < 0) {
                layerData[1][14] = 0;
            } else if (layerData[1][14] + mapConfig[1] >= layerData[1][6]) {
                layerData[1][14] = (layerData[1][6] - mapConfig[1]) - 1;
            }
        }
    }

    static final int getScrollX() {
        return layerData[1][13];
    }

    /**
     * Undoes flipY, so an unclamped y set by setScroll reads back unchanged.
     */
    static final int getScrollY() {
        return hasFlag(1, 8) ? (layerData[1][6] - mapConfig[1]) - layerData[1][14] : layerData[1][14];
    }

    static final int getTileCols() {
        return layerData[1][2];
    }

    static final int getTileRows() {
        return layerData[1][3];
    }

    /**
     * Reads layer 1's cell byte at row flipY(y), column x, as a value from 0 to 255.
     */
    static final int getTileAt(int layer, int x, int y) {
        return readByte(1, 0, (flipY(y) * layerData[1][2]) + x);
    }

    /**
     * Masks the signed byte to 0..255, so a stored 255 compares equal to the empty-cell marker.
     */
    private static int readByte(int layer, int field, int idx) {
        return tileData[layer][field][idx] & 255;
    }
}
