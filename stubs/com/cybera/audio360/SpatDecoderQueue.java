// Stand-in for Audio360's SpatDecoderQueue, which no registry here serves: the queue a sink feeds
// to the engine; it holds nothing here.
package com.cybera.audio360;

public class SpatDecoderQueue {
}
