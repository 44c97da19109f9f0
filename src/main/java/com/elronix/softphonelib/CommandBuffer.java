package com.elronix.softphonelib;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The commands the activity sends to the engine: a bounded queue of frames, written on the UI
 * thread and read by the engine's worker thread.
 */
public class CommandBuffer {
    public static final int SIZE = 64;

    private final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(SIZE);

    /** Queues the remaining bytes of the buffer as one frame; false when the queue is full. */
    public boolean writeCommand(ByteBuffer command) {
        byte[] frame = new byte[command.remaining()];
        command.get(frame);
        return frames.offer(frame);
    }

    /** The next frame, waiting up to timeoutMs for one; null when none came. */
    public byte[] readCommand(long timeoutMs) throws InterruptedException {
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
