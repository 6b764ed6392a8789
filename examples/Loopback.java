import app.channel.mux.PriorityMultiplexer;
import app.core.channel.chunk.ProtocolException;
import app.core.protocol.transport.ChunkHandler;
import app.core.protocol.transport.reliable.RecordReader;

import java.io.ByteArrayOutputStream;

/**
 * Plays the caller's part: two multiplexers, A and B, each carry a reliable stream on
 * channel 1; A sends the first argument, B the second, and each prints what it received.
 * <p>
 * Run after the build: java -cp target/classes examples/Loopback.java "text A sends" "text B sends"
 */
public class Loopback {
    /**
     * The application's end of a stream: sends its text, collects what arrives.
     */
    static class Text implements ChunkHandler {
        private byte[] out;
        private int sent;
        private int expected;
        private ByteArrayOutputStream received = new ByteArrayOutputStream();

        Text(String out, String expected) {
            this.out = out.getBytes();
            this.expected = expected.getBytes().length;
        }

        public byte[] nextChunk(int max) {
            // Takes at most max bytes and no more than are left, so once all is sent it returns an
            // empty array.
            byte[] data = new byte[Math.min(max, out.length - sent)];
            System.arraycopy(out, sent, data, 0, data.length);
            sent += data.length;
            return data;
        }

        public boolean isReady() {
            // Ready only when the whole text is sent and exactly as many bytes have arrived as the
            // other side's text holds.
            return sent == out.length && received.size() == expected;
        }

        public void accept(byte[] data) {
            received.write(data, 0, data.length);
        }
    }

    /**
     * Hands what one side sends to the other while that one is not done, a byte at a time,
     * so that no frame reaches a channel that a frame before it in the same read has ended.
     */
    static void pass(PriorityMultiplexer from, PriorityMultiplexer to) throws ProtocolException {
        byte[] data = from.readBytes(64);
        for (int i = 0; i < data.length && !to.isDone(); i++) {
            to.feed(new byte[] {data[i]});
        }
    }

    public static void main(String[] args) throws ProtocolException {
        // A expects what B sends and the reverse, so the program needs two arguments.
        Text textA = new Text(args[0], args[1]);
        Text textB = new Text(args[1], args[0]);
        PriorityMultiplexer a = new PriorityMultiplexer();
        PriorityMultiplexer b = new PriorityMultiplexer();
        // Both sides must use the same channel byte, since frames are routed by it.
        a.attach(new RecordReader(textA), 5, Byte.valueOf((byte) 1));
        b.attach(new RecordReader(textB), 5, Byte.valueOf((byte) 1));

        // Each turn moves at most 64 bytes each way, and the loop repeats until both multiplexers
        // are done.
        while (!a.isDone() || !b.isDone()) {
            pass(a, b);
            pass(b, a);
        }

        System.out.println("A received: " + textA.received.toString());
        System.out.println("B received: " + textB.received.toString());
    }
}
