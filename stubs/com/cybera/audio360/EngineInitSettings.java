// Stand-in for Audio360's EngineInitSettings, which no registry here serves: keeps the audio and
// memory settings that an engine is created with.
package com.cybera.audio360;

public class EngineInitSettings {
    public static class AudioSettings {
        public float sampleRate;

        public void setSampleRate(float sampleRate) {
            this.sampleRate = sampleRate;
        }
    }

    public static class MemorySettings {
        public int spatQueueSizePerChannel;

        public void setSpatQueueSizePerChannel(int size) {
            this.spatQueueSizePerChannel = size;
        }
    }

    public final AudioSettings audioSettings = new AudioSettings();
    public final MemorySettings memorySettings = new MemorySettings();

    public AudioSettings getAudioSettings() {
        return audioSettings;
    }

    public MemorySettings getMemorySettings() {
        return memorySettings;
    }
}
