// Stand-in for ExoPlayer 2.6's ExoPlayerFactory, which no registry here serves: makes a player
// with the renderers that the factory gives.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {
    public static ExoPlayer newSimpleInstance(RenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        ExoPlayer player = new ExoPlayer();
        player.renderers = renderersFactory.createRenderers(player.handler, null, null, null, null);
        return player;
    }
}
