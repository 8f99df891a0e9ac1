// Stand-in for the Audio360 spatial audio engine (com.cybera.audio360), which no registry here
// serves. It mixes nothing: it keeps its settings, whether it runs and the listener rotation.
package com.cybera.audio360;

import android.content.Context;

public class AudioEngine {
    public final EngineInitSettings settings;
    public final Context context;
    public boolean running;
    public float yaw;
    public float pitch;
    public float roll;

    private AudioEngine(EngineInitSettings settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    public static AudioEngine create(EngineInitSettings settings, Context context) {
        return new AudioEngine(settings, context);
    }

    public SpatDecoderQueue createSpatDecoderQueue() {
        return new SpatDecoderQueue();
    }

    public void start() {
        running = true;
    }

    public void suspend() {
        running = false;
    }

    public void setListenerRotation(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
