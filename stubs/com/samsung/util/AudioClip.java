package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for a phone vendor's sound clip API, which no package registry serves. It hands the
 * clip's bytes to the MIDP media API (javax.microedition.media) that the host serves. Like the
 * phone API, it fails silently: a clip that cannot be played stays quiet and the game goes on.
 */
public final class AudioClip {

    private final byte[] data;
    private final String contentType;
    private Player player;

    /** Keeps length bytes of data from offset; type is the vendor's 1 (MMF), 2 (MP3) or 3 (MIDI). */
    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        this.contentType = (type == 2) ? "audio/mpeg" : (type == 1) ? "application/vnd.smaf" : "audio/midi";
    }

    /** Plays from the start loops times (255: endlessly) at volume 0..5. */
    public void play(int loops, int volume) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
            if (player == null) {
                return;
            }
            player.realize();
            player.setLoopCount(loops == 255 ? -1 : Math.max(loops, 1));
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(Math.max(0, Math.min(volume, 5)) * 20);
            }
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    /** Stops the clip; play starts it again from the beginning. */
    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** Holds the clip where it is. */
    public void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    /** Goes on from where pause held the clip. */
    public void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Throwable e) {
            }
        }
    }
}
