package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone maker's sound clip API, which no registry serves: only the members the
 * game calls, handing on to a MIDP media Player that the emulator provides.
 */
public class AudioClip {
    private static final String[] TYPES = { "audio/midi", "audio/midi", "audio/mpeg", "audio/midi" };
    private Player player;

    /**
     * Builds a clip of the given type (1 MMF, 2 MP3, 3 MIDI) from data[offset..offset+length).
     * The emulator plays no MMF, so type 1 data is handed on as MIDI.
     */
    public AudioClip(int type, byte[] data, int offset, int length) throws java.io.IOException {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length),
                    TYPES[type]);
        } catch (javax.microedition.media.MediaException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    /** Plays from the start, loops times (-1 endless), at volume 0..100. */
    public void play(int loops, int volume) {
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) vc.setLevel(volume);
            player.start();
        } catch (Exception e) {}
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public void resume() {
        try {
            player.start();
        } catch (Exception e) {}
    }
}
