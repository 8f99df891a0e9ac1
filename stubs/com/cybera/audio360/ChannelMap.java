// Stand-in for Audio360's ChannelMap, which no registry here serves: the spatial layouts that the
// catalogue's audio_format names (ambiX and TBE).
package com.cybera.audio360;

public enum ChannelMap {
    AMBIX_4,
    AMBIX_9,
    TBE_8,
    TBE_8_2
}
