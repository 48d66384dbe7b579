/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device, so this keeps the data and the gain and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
    }
}
