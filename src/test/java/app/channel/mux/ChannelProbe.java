package app.channel.mux;

import app.core.channel.chunk.ChunkHandler;

import java.io.ByteArrayOutputStream;

/**
 * A channel end for the tests: hands out the same block on every pull and keeps what it receives.
 */
class ChannelProbe implements ChunkHandler {
    byte block[];
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    boolean done;
    boolean ok = true;

    ChannelProbe(byte block[]) {
        this.block = block;
    }

    public void accept(byte data[]) {
        received.write(data, 0, data.length);
    }

    public byte[] pull(int max) {
        // Ignores max and returns the same array every time, even when it is longer than max or
        // the probe is done.
        return block;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isOk() {
        return ok;
    }
}
