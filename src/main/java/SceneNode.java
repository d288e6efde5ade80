/*
 * Builds a tree of sprite nodes. Each node keeps a fixed-point offset with 8 fractional bits,
 * relative to its parent chain. paint and paintScaled add up the offsets along that chain to get a
 * screen position. They then draw from the shared SpriteSet in one of three ways: a timed frame of
 * a sequence, a whole sequence, or a single frame. advance steps the timed animation, and
 * renderPixels and renderOrigin put bounds into a reusable four-int buffer.
 */
import javax.microedition.lcdui.Graphics;

final class SceneNode {
    /**
     * Fixed-point offset relative to the parent, in 256ths of a pixel.
     */
    int offsetX;
    int offsetY;
    /**
     * Passed to every SpriteSet call. Bit 0x100 hides the node in paintScaled, 0x80 freezes
     * animation, and 0x40 keeps animating while GameCanvas.dialogOpen is set.
     */
    int flags;
    int mode;
    SpriteSet frames;
    int sequence;
    int frame;
    /**
     * Ticks spent on the current frame. A negative value turns off timed animation and makes
     * drawing fall back to the whole sequence or a single frame.
     */
    int frameTick;
    int[] pixelBuffer;
    SceneNode parent;
    SceneNode sibling;
    SceneNode child;
    int tag;
    int index;

    SceneNode() {
    }

    /**
     * Pixel coordinates are shifted into fixed point, so 10 becomes 2560.
     */
    SceneNode(final SpriteSet frames, final int n, final int n2, final SceneNode parent) {
        this.offsetX = n << 8;
        this.offsetY = n2 << 8;
        this.mode = 0;
        this.frames = frames;
        this.pixelBuffer = new int[4];
        this.parent = parent;
    }

    final void setSequence(final int sequence) {
        // Frame and tick reset only when the sequence changes, so calling this again with the same
        // sequence does not restart the animation.
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.frameTick = 0;
        }
    }

    /**
     * True on the last frame once its final tick is reached, or at once if that frame's duration
     * is 0. With a last duration of 4, that is frame count - 1 at tick 3.
     */
    final boolean isAnimationEnd() {
        if (this.frame != this.frames.getFrameCount(this.sequence) - 1) {
            return false;
        }
        final int a;
        if ((a = this.frames.getFrameDuration(this.sequence, this.frame)) != 0 && this.frameTick != a - 1) {
            return false;
        }
        return true;
    }

    final void paintScaled(final Graphics graphics) {
        if (this.frames == null) {
            return;
        }
        if ((this.flags & 0x100) != 0x0) {
            return;
        }
        int n = this.offsetX;
        int n2 = this.offsetY;
        for (SceneNode parent = this.parent; parent != null; parent = parent.parent) {
            n += parent.offsetX;
            n2 += parent.offsetY;
        }
        // Absolute fixed-point position is turned into scaled pixels, for example 2560 → 10 → 6.
        final int n3 = 0 + scaleX(n);
        final int n4 = 0 + scaleY(n2);
        this.frames.setPalette(this.mode);
        // A non-negative frameTick picks a timed frame, otherwise a non-negative sequence is drawn
        // whole, otherwise a non-negative frame is drawn alone.
        if (this.frameTick >= 0) {
            this.frames.drawSequenceFrame(graphics, this.sequence, this.frame, n3, n4, this.flags, 0, 0);
        }
        else if (this.sequence >= 0) {
            this.frames.drawSequence(graphics, this.sequence, n3, n4, this.flags);
        }
        else if (this.frame >= 0) {
            this.frames.drawFrame(graphics, this.frame, n3, n4, this.flags, 0, 0);
        }
    }

    final void paint(final Graphics graphics) {
        if (this.frames == null) {
            return;
        }
        int n = this.offsetX;
        int n2 = this.offsetY;
        for (SceneNode parent = this.parent; parent != null; parent = parent.parent) {
            n += parent.offsetX;
            n2 += parent.offsetY;
        }
        // Drops the 8 fractional bits with no scaling.
        final int n3 = 0 + (n >> 8);
        final int n4 = 0 + (n2 >> 8);
        this.frames.setPalette(this.mode);
        if (this.frameTick >= 0) {
            this.frames.drawSequenceFrame(graphics, this.sequence, this.frame, n3, n4, this.flags, 0, 0);
        }
        else if (this.sequence >= 0) {
            this.frames.drawSequence(graphics, this.sequence, n3, n4, this.flags);
        }
        else if (this.frame >= 0) {
            this.frames.drawFrame(graphics, this.frame, n3, n4, this.flags, 0, 0);
        }
    }

    final void advance() {
        if (this.frames == null) {
            return;
        }
        if (this.frameTick < 0) {
            return;
        }
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        if (GameCanvas.dialogOpen && (this.flags & 0x40) == 0x0) {
            return;
        }
        final int a;
        // A zero duration holds the frame indefinitely. With a duration of 3 the frame advances on
        // the third call and wraps to 0 after the last frame.
        if ((a = this.frames.getFrameDuration(this.sequence, this.frame)) == 0) {
            return;
        }
        ++this.frameTick;
        if (a > this.frameTick) {
            return;
        }
        this.frameTick = 0;
        ++this.frame;
        if (this.frame >= this.frames.getFrameCount(this.sequence)) {
            this.frame = 0;
        }
    }

    /**
     * Uses the node's own offset without its parents. The returned array is the shared buffer,
     * which the next call overwrites, and it is left unchanged when frames is null.
     */
    final int[] renderPixels() {
        if (this.pixelBuffer == null) {
            this.pixelBuffer = new int[4];
        }
        if (this.frames != null) {
            if (this.frameTick >= 0) {
                this.frames.getSequenceFrameBounds(this.pixelBuffer, this.sequence, this.frame, this.offsetX, this.offsetY, this.flags, 0, 0);
            }
            else if (this.sequence >= 0) {
                this.frames.getSequenceBounds(this.pixelBuffer, this.sequence, this.offsetX, this.offsetY, this.flags);
            }
            else if (this.frame >= 0) {
                this.frames.getFrameBounds(this.pixelBuffer, this.frame, this.offsetX, this.offsetY, this.flags, 0, 0);
            }
        }
        return this.pixelBuffer;
    }

    /**
     * Same as renderPixels but measured at 0, 0, so the result is relative to the node itself.
     */
    final int[] renderOrigin() {
        if (this.pixelBuffer == null) {
            this.pixelBuffer = new int[4];
        }
        if (this.frames != null) {
            if (this.frameTick >= 0) {
                this.frames.getSequenceFrameBounds(this.pixelBuffer, this.sequence, this.frame, 0, 0, this.flags, 0, 0);
            }
            else if (this.sequence >= 0) {
                this.frames.getSequenceBounds(this.pixelBuffer, this.sequence, 0, 0, this.flags);
            }
            else if (this.frame >= 0) {
                this.frames.getFrameBounds(this.pixelBuffer, this.frame, 0, 0, this.flags, 0, 0);
            }
        }
        return this.pixelBuffer;
    }

    static final int scaleX(final int n) {
        // Truncates to whole pixels first, then multiplies by 11/16 with integer division.
        return (n >> 8) * 11 / 16;
    }

    static final int scaleY(final int n) {
        return (n >> 8) * 11 / 16;
    }
}
