/*
 * Plays a sequence of frame textures that may still be growing, picking the frame for the current
 * time from cumulative per-frame delays. addFrame appends to three parallel lists, and
 * setFullyDecoded switches from holding at the decoded edge to looping. getCurrentFrameIndex
 * decides whether to play (fullscreen match, config, hover or click toggle) at most about every 5
 * ms, then maps elapsed milliseconds to an index. When playback outruns decoding it freezes on the
 * last frame until another 1500 ms of frames arrive.
 */
package krw.mods.chimage.client.texture;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ImageFullScreenScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class AnimatedChimageTexture implements IChimageTexture {

    /**
     * Index i in frames, spoilerFrames and delays describes the same frame. Copy-on-write lists
     * let addFrame append while the delay scan is iterating.
     */
    private final List<ResourceLocation> frames = new CopyOnWriteArrayList<>();
    private final List<ResourceLocation> spoilerFrames = new CopyOnWriteArrayList<>();
    private final List<Integer> delays = new CopyOnWriteArrayList<>();
    private int totalDuration = 0; 
    private volatile boolean isFullyDecoded = false; 
    private volatile boolean isWaitingForNextFrame = false;
    private volatile boolean isBuffering = false;
    private volatile boolean hasHitBufferAtLeastOnce = false;
    private int bufferedTimeT = 0; // Stores time saved during a buffer pause
    /**
     * Counts each time playback reached the decoded edge before decoding finished.
     */
    private int stutterCount = 0;
    /**
     * While playing, elapsed time is now minus playStartTime; while paused it is
     * pausedElapsedTime, which is only ever set to 0 here.
     */
    private long playStartTime = 0;
    private long pausedElapsedTime = 0;
    private boolean wasPlaying = false;
    private boolean isPlayingClickToggle = false;
    private UUID imageId;
    /**
     * These two fields throttle play-state checks. Hover seen on any call inside the window counts
     * at the next check.
     */
    private long lastEvalTime = 0;
    private boolean evaluatedHoverState = false;

    public AnimatedChimageTexture(UUID imageId) {
        this.imageId = imageId;
        this.playStartTime = System.currentTimeMillis();
    }

    public void addFrame(ResourceLocation frame, ResourceLocation spoilerFrame, int delay) {
        this.frames.add(frame);
        this.spoilerFrames.add(spoilerFrame);
        this.delays.add(delay);
        this.totalDuration += delay;
    }

    public void setFullyDecoded() { this.isFullyDecoded = true; }
    public boolean isWaitingForNextFrame() { return isWaitingForNextFrame; }
    public boolean hasHitBufferAtLeastOnce() { return hasHitBufferAtLeastOnce; }
    public int getStutterCount() { return stutterCount; }
    public boolean isFullyDecoded() { return isFullyDecoded; }

    private int getCurrentFrameIndex(boolean isHovered) {
        long currentTime = System.currentTimeMillis();

        // Evaluates at most once per 5 ms window, so repeated calls from normal and spoiler
        // lookups share one decision.
        if (currentTime - lastEvalTime > 5) {
            boolean isFullscreen = false;
            if (Minecraft.m_91087_().f_91080_ instanceof ImageFullScreenScreen fs) {
                if (fs.imageId.equals(this.imageId)) {
                    isFullscreen = true;
                }
            }

            boolean shouldPlay = isFullscreen || ClientConfig.autoplayGifs || 
                    (ClientConfig.playGifsOnHover && evaluatedHoverState) || isPlayingClickToggle;

            if (shouldPlay && !wasPlaying) {
                // pausedElapsedTime is 0 after any pause, so resuming always starts again from
                // frame 0.
                this.playStartTime = currentTime - this.pausedElapsedTime;
                this.wasPlaying = true;
            } else if (!shouldPlay && wasPlaying) {
                this.pausedElapsedTime = 0; // Always reset to start on pause
                this.wasPlaying = false;
            }
            this.evaluatedHoverState = false;
            this.lastEvalTime = currentTime;
        }

        // Hover is recorded after the check, so it counts toward the next evaluation rather than
        // this one.
        if (isHovered) {
            this.evaluatedHoverState = true;
        }

        long t = wasPlaying ? (currentTime - playStartTime) : this.pausedElapsedTime;
        // The last frame is the fallback when t lies past every cumulative delay. It is 0 for an
        // empty list.
        int currentFrame = frames.size() - 1;
        if (currentFrame < 0) currentFrame = 0;

        if (totalDuration > 0) {
            if (isFullyDecoded) {
                // Fully decoded clips loop: with a total of 1000 ms, t=2350 maps to 350.
                t = t % totalDuration;
                isWaitingForNextFrame = false;
                isBuffering = false;
            } else {
                // Check if we hit the edge of the local loop
                if (t >= totalDuration && !isBuffering) {
                    isBuffering = true;
                    stutterCount++;
                    // Freezing just below the total keeps the scan landing on the last decoded
                    // frame.
                    bufferedTimeT = totalDuration - 1; // Freeze at the last frame
                    if (bufferedTimeT < 0) bufferedTimeT = 0; 
                }

                if (isBuffering) {
                    // Have we buffered 1500ms past the last frame we have?
                    if (totalDuration - bufferedTimeT >= 1500) {
                        isBuffering = false;
                        hasHitBufferAtLeastOnce = true; 
                        
                        // Recalibrate time to resume smoothly
                        t = bufferedTimeT;
                        playStartTime = currentTime - t;
                    } else {
                        // Continue freezing
                        t = bufferedTimeT;
                        playStartTime = currentTime - t;
                    }
                }
                
                // Clamp to the last decoded frame while not buffering
                if (!isBuffering && t >= totalDuration) {
                    t = totalDuration - 1;
                }

                isWaitingForNextFrame = isBuffering;
            }

            // Linear scan over cumulative delays: delays [100,200,300] with t=250 give sums 100
            // and 300, so frame 1.
            long sum = 0;
            for (int i = 0; i < delays.size(); i++) {
                sum += delays.get(i);
                if (t < sum) {
                    currentFrame = i;
                    break;
                }
            }
        } else {
            // A zero total, from no frames or all-zero delays, reports waiting and returns the
            // fallback index.
            isWaitingForNextFrame = true;
        }

        return currentFrame;
    }

    @Override
    public ResourceLocation getCurrentFrame(boolean isHovered) {
        if (frames.isEmpty()) return null;
        return frames.get(getCurrentFrameIndex(isHovered));
    }

    @Override
    public ResourceLocation getCurrentSpoilerFrame(boolean isHovered) {
        // addFrame fills both lists together, so this path is taken only when there are no frames
        // and the result is null.
        if (spoilerFrames.isEmpty()) return getCurrentFrame(isHovered);
        return spoilerFrames.get(getCurrentFrameIndex(isHovered));
    }

    @Override
    public void togglePlayback() {
        // The flipped value is read at the next play-state check, not immediately.
        this.isPlayingClickToggle = !this.isPlayingClickToggle;
    }

    public void setPlaying(boolean playing) {
        this.isPlayingClickToggle = playing;
    }

    /**
     * Reports only config and the click toggle; fullscreen playback is not reflected here.
     */
    public boolean isPlaying(boolean isHovered) {
        if (ClientConfig.autoplayGifs) return true;
        if (ClientConfig.playGifsOnHover && isHovered) return true;
        return this.isPlayingClickToggle;
    }

    @Override
    public void release() {
        // A spoiler location also present in frames is skipped, so m_118513_ sees each location
        // once.
        for (ResourceLocation loc : frames) Minecraft.m_91087_().m_91097_().m_118513_(loc);
        for (ResourceLocation loc : spoilerFrames) {
            if (!frames.contains(loc)) Minecraft.m_91087_().m_91097_().m_118513_(loc);
        }
    }
}
