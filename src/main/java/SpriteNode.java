/*
 * Keeps one drawable node that is positioned in 24.8 fixed point relative to a chain of parent
 * nodes, and holds its animation state against a SpriteSheet. A game loop calls advanceFrame to
 * step the frame counters and then paint or paintScaled to draw. Both paint methods add up the
 * offsets of every ancestor, pick one of three SpriteSheet draw calls and may store the resulting
 * screen point in GameScreen for the current state. renderBuffer and renderBufferAtOrigin ask the
 * sheet for a four-int result in a buffer that is reused on every call.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {

    // Position in 24.8 fixed-point (upper 24 bits = integer, lower 8 = subpixel)
    int originX;
    // Position Y in 24.8 fixed-point
    int originY;
    /**
     * Bit set passed to every SpriteSheet draw and rect call; this class itself tests bits 0x40,
     * 0x80 and 0x100.
     */
    int flags;
    /**
     * Pushed to the sheet through setLayer right before each draw.
     */
    int layer;

    SpriteSheet sheet;
    // Current animation index (-1 for static frame)
    int  animIndex;
    // Current frame index within animation
    int  frameIndex;
    // Frame delay counter
    int  frameTick;
    // Four-int result buffer filled by renderBuffer / renderBufferAtOrigin
    int[] buffer;

    /**
     * Both paint methods add the origins of every ancestor, so the parent chain must end in null
     * for their loops to finish.
     */
    SpriteNode parent;
    SpriteNode next;
    SpriteNode prev;

    int spareM;
    int spareN;

    SpriteNode() {
    }

    /**
     * Takes whole pixels and shifts them into 24.8: x = 10 stores 2560. The animation fields stay
     * 0, so a new node draws frame 0 of animation 0 through drawAnimationFrame.
     */
    SpriteNode(SpriteSheet sprite, int x, int y, SpriteNode parent) {
        originX = x << 8;
        originY = y << 8;
        layer = 0;
        this.sheet = sprite;
        this.buffer = new int[4];
        this.parent = parent;
    }

    /**
     * Resets only when the index changes, so calling this every tick with the same value does not
     * restart the animation.
     */
    final void setAnimation(int anim) {
        if (anim != animIndex) {
            animIndex  = anim;
            frameIndex = 0;
            frameTick  = 0;
        }
    }

    /**
     * For 4 frames with delay 3, this is true only at frameIndex 3 with frameTick 2, which is the
     * last tick before advanceFrame wraps to frame 0. A zero delay needs only the last frame.
     */
    final boolean isAnimationEnd() {
        if (frameIndex != sheet.getFrameCount(animIndex) - 1) {
            return false;
        }
        int delay;
        if ((delay = sheet.getFrameDelay(animIndex, frameIndex)) != 0) {
            if (frameTick != delay - 1) {
                return false;
            }
        }
        return true;
    }

    final void paintScaled(Graphics g) {
        if (sheet == null) {
            return;
        }
        // 0x100: hidden in scaled paint
        if ((flags & 0x100) != 0) {
            return;
        }

        int absX = originX;
        int absY = originY;
        SpriteNode n = parent;
        while (n != null) {
            absX += n.originX;
            absY += n.originY;
            n = n.parent;
        }

        // Example: absX = 10240 (40 px) maps to 40 * 22 / 16 = 55.
        int px = toScreenX(absX) + 0;
        int py = toScreenY(absY) + 0;

        // Set on every paint so the sheet draws with this node's layer and not with the last one
        // set.
        sheet.setLayer(layer);

        // The sign of frameTick picks the mode. If it is non-negative, this node's own frame is
        // drawn. If it is negative and animIndex is at least 0, the sheet plays the animation
        // itself. Otherwise frameIndex alone picks a static frame. If all three are negative,
        // nothing is drawn.
        if (frameTick >= 0) {
            sheet.drawAnimationFrame(g, animIndex, frameIndex, px, py, flags, 0, 0);
        } else if (animIndex >= 0) {
            sheet.drawAnimation(g, animIndex, px, py, flags);
        } else if (frameIndex >= 0) {
            sheet.drawFrame(g, frameIndex, px, py, flags, 0, 0);
        }

        // Record the screen position of the sprite tracked in the current state
        switch (GameScreen.activeStateCode) {
            case 13:
                if (sheet == GameScreen.sprites2[12]) {
                    GameScreen.trackedX = px;
                    GameScreen.trackedY = py;
                }
                break;
            case 16:
                if (frameIndex == 0 && sheet == GameScreen.sprites2[28]) {
                    GameScreen.trackedX = px;
                    GameScreen.trackedY = py;
                    return;
                }
                break;
            case 18:
                if (frameIndex == 0 && sheet == GameScreen.sprites2[27]) {
                    GameScreen.trackedX = px;
                    GameScreen.trackedY = py;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works like paintScaled, but it does not check flag 0x100 and it drops only the subpixel
     * bits. A child at 2560 under a parent at 512 draws at 3072 >> 8 = 12.
     */
    final void paint(Graphics g) {
        if (sheet == null) {
            return;
        }

        int absX = originX;
        int absY = originY;
        SpriteNode n = parent;
        while (n != null) {
            absX += n.originX;
            absY += n.originY;
            n = n.parent;
        }

        int px = (absX >> 8) + 0;
        int py = (absY >> 8) + 0;

        sheet.setLayer(layer);

        if (frameTick >= 0) {
            sheet.drawAnimationFrame(g, animIndex, frameIndex, px, py, flags, 0, 0);
        } else if (animIndex >= 0) {
            sheet.drawAnimation(g, animIndex, px, py, flags);
        } else if (frameIndex >= 0) {
            sheet.drawFrame(g, frameIndex, px, py, flags, 0, 0);
        }

        // Record the screen position of the sprite tracked in the current state
        switch (GameScreen.activeStateCode) {
            case 1:
                if (sheet == GameScreen.sprites2[2]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 5:
                if (sheet == GameScreen.sprites2[20]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 7:
                if (sheet == GameScreen.sprites2[22]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 9:
                if (sheet == GameScreen.sprites2[24]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 11:
                if (sheet == GameScreen.sprites2[18]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py;
                }
                break;
            case 13:
                if (sheet == GameScreen.sprites2[12]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 15:
                if (sheet == GameScreen.sprites2[26]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 17:
                if (sheet == GameScreen.sprites2[28]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            case 19:
                if (sheet == GameScreen.sprites2[27]) {
                    GameScreen.trackedX = px; GameScreen.trackedY = py; return;
                }
                break;
            default:
                break;
        }
    }

    final void advanceFrame() {
        if (sheet == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        // 0x80: animation frozen
        if ((flags & 0x80) != 0) {
            return;
        }
        // while the flag is set, only sprites marked 0x40 keep animating
        if (GameScreen.needsRedraw2) {
            if ((flags & 0x40) == 0) {
                return;
            }
        }
        // With delay 3, frameTick goes 1, 2 and then reaches 3, which resets it and moves to the
        // next frame, so each frame lasts delay calls. A delay of 0 holds the frame indefinitely.
        int frameDelay = sheet.getFrameDelay(animIndex, frameIndex);
        if (frameDelay == 0) {
            return;
        }
        frameTick++;
        if (frameDelay > frameTick) {
            return;
        }
        // advance to next frame
        frameTick = 0;
        frameIndex++;
        // Wraps to frame 0, so animations loop; isAnimationEnd is how callers detect the last
        // frame.
        if (frameIndex >= sheet.getFrameCount(animIndex)) {
            frameIndex = 0;
        }
    }

    /**
     * Passes the raw 24.8 origin without adding parent offsets, unlike paint. It returns the same
     * array on each call, so the values are overwritten by the next call to either render method.
     */
    final int[] renderBuffer() {
        // The no-argument constructor leaves buffer null, so it is allocated here on first use.
        if (buffer == null) {
            buffer = new int[4];
        }
        if (sheet != null) {
            if (frameTick >= 0) {
                sheet.getAnimationFrameRect(buffer, animIndex, frameIndex, originX, originY, flags, 0, 0);
            } else if (animIndex >= 0) {
                sheet.getAnimationRect(buffer, animIndex, originX, originY, flags);
            } else if (frameIndex >= 0) {
                sheet.getFrameRect(buffer, frameIndex, originX, originY, flags, 0, 0);
            }
        }
        return buffer;
    }

    // Same as renderBuffer but at origin (0,0) (no position applied)
    final int[] renderBufferAtOrigin() {
        if (buffer == null) {
            buffer = new int[4];
        }
        if (sheet != null) {
            if (frameTick >= 0) {
                sheet.getAnimationFrameRect(buffer, animIndex, frameIndex, 0, 0, flags, 0, 0);
            } else if (animIndex >= 0) {
                sheet.getAnimationRect(buffer, animIndex, 0, 0, flags);
            } else if (frameIndex >= 0) {
                sheet.getFrameRect(buffer, frameIndex, 0, 0, flags, 0, 0);
            }
        }
        return buffer;
    }

    /**
     * Drops the subpixel bits first and then scales by 22/16 with truncating division: 100 px
     * gives 2200 / 16 = 137.
     */
    static final int toScreenX(int px) {
        return (px >> 8) * 22 / 16;
    }

    static final int toScreenY(int py) {
        return (py >> 8) * 22 / 16;
    }
}
