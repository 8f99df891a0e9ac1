// Stand-in for ExoPlayer 2.6's Renderer, which no registry here serves: a track renderer, which takes messages from the player.
package com.google.android.exoplayer2;

public interface Renderer {
    /** Takes a message sent through ExoPlayer.blockingSendMessages. */
    void handleMessage(int messageType, Object message);
}
