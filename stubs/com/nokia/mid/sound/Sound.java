// Stand-in for the Nokia UI API's Sound, which no registry serves: the speaker is a device that
// is not rebuilt here, so a clip is kept but plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
