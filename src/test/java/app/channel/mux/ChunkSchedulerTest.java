/*
 * Tests ChunkScheduler through a writer that emits the bare channel byte and then the data, so
 * pulled output can be checked byte for byte. The cases cover round-robin pulling, delivery to the
 * handler bound to a channel, removal of done handlers and how their outcome feeds isDone(), and
 * registering and unregistering channels while another thread keeps pulling.
 */
package app.channel.mux;

import app.core.channel.chunk.ProtocolException;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChunkSchedulerTest {
    /**
     * No framing is added, so each pull appears in the output as exactly one channel byte followed
     * by the handler's block.
     */
    private ChunkScheduler scheduler = new ChunkScheduler((data, channel, out) -> {
        out.write(channel);
        out.write(data);
    });

    @Test
    public void pullsRegisteredHandlersRoundRobinThroughTheWriter() throws ProtocolException {
        scheduler.register(new ChannelProbe(new byte[] {10}), (byte) 1);
        scheduler.register(new ChannelProbe(new byte[] {20}), (byte) 2);

        // Each probe hands out one byte, so each turn adds two bytes; a pull of 8 bytes takes two
        // full rounds: 1,10,2,20 and again 1,10,2,20.
        assertArrayEquals(new byte[] {1, 10, 2, 20, 1, 10, 2, 20}, scheduler.pullBytes(8));
    }

    @Test
    public void deliversToTheBoundHandlerAndRefusesAnUnboundChannel() throws ProtocolException {
        ChannelProbe probe = new ChannelProbe(new byte[0]);
        scheduler.register(probe, (byte) 1);

        scheduler.deliver((byte) 1, new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8}, probe.received.toByteArray());
        try {
            // Channel 2 has no handler, so this delivery must raise ProtocolException; reaching
            // fail() means it did not.
            scheduler.deliver((byte) 2, new byte[] {9});
            fail();
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void doneHandlersAreUnregisteredAndTheirOutcomeFoldsIntoIsDone() throws ProtocolException {
        ChannelProbe good = new ChannelProbe(new byte[0]);
        scheduler.register(good, (byte) 1);
        good.done = true;
        // An empty delivery is enough for the scheduler to see that the handler is done and drop
        // it; since it ended with ok true, isDone() stays true.
        scheduler.deliver((byte) 1, new byte[0]);
        assertTrue(scheduler.isEmpty());
        assertTrue(scheduler.isDone());

        ChannelProbe bad = new ChannelProbe(new byte[] {3});
        scheduler.register(bad, (byte) 2);
        bad.done = true;
        bad.ok = false;
        // Here the done handler is dropped during a pull instead of a delivery, and because it
        // ended with ok false, isDone() turns false even though no handler is left.
        scheduler.pullBytes(8);
        assertTrue(scheduler.isEmpty());
        assertFalse(scheduler.isDone());
    }

    @Test
    public void finishAllUnregistersEveryDoneHandler() throws ProtocolException {
        for (byte channel = 1; channel <= 2; channel++) {
            ChannelProbe probe = new ChannelProbe(new byte[0]);
            probe.done = true;
            scheduler.register(probe, channel);
        }
        // Neither probe ever had a pull or a delivery, so only finishAll() can be what removes
        // them.
        scheduler.finishAll();
        assertTrue(scheduler.isEmpty());
    }

    @Test
    public void channelsComeAndGoWhileAnotherThreadPulls() throws Exception {
        // Channel 100 stays registered throughout, so the pulling thread always has a handler to
        // serve while the others come and go.
        scheduler.register(new ChannelProbe(new byte[] {1}), (byte) 100);
        // A one-element array lets the lambda hand its failure back to the main thread, which
        // reads it again after join().
        Throwable failure[] = new Throwable[1];
        Thread writer = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    scheduler.pullBytes(64);
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        writer.start();
        // Channels 0 to 7 are registered and removed at once, racing the pulls, for up to 20000
        // rounds; the loop ends early once the writer has failed.
        for (int round = 0; round < 20000 && failure[0] == null; round++) {
            scheduler.register(new ChannelProbe(new byte[] {2}), (byte) (round % 8));
            scheduler.unregister((byte) (round % 8));
        }
        // The interrupt ends the writer's loop through Thread.interrupted(); join() waits for the
        // thread before its failure is checked.
        writer.interrupt();
        writer.join();
        assertNull(failure[0]);
    }
}
