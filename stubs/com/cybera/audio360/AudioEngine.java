// Stand-in for the Audio360 spatial audio engine (com.cybera.audio360), which no registry here
// serves. It mixes nothing: it keeps its settings, its live decoder queues, whether it runs or is
// deleted, and the listener rotation.
package com.cybera.audio360;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioEngine {
    public final EngineInitSettings settings;
    public final Context context;
    public final List<SpatDecoderQueue> queues = new ArrayList<>();
    public boolean running;
    public boolean deleted;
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
        SpatDecoderQueue queue = new SpatDecoderQueue();
        queues.add(queue);
        return queue;
    }

    public void destroySpatDecoderQueue(SpatDecoderQueue queue) {
        queues.remove(queue);
    }

    public void delete() {
        running = false;
        deleted = true;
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
