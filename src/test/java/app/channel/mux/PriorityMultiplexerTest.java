/*
 * Tests PriorityMultiplexer in both directions. On output, readBytes() must serve only the
 * highest-priority channel until that channel is done. On input, feed() must decode the peer's
 * chunk stream and route each record by its first byte to the channel attached under that byte,
 * passing over a channel with no handler and refusing one whose handler has ended.
 */
package app.channel.mux;

import app.core.channel.chunk.ProtocolException;
import app.core.channel.chunk.frame.FrameDecoder;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PriorityMultiplexerTest {
    private PriorityMultiplexer mux = new PriorityMultiplexer();

    /**
     * Returns the channels of the frames that the multiplexer gives in one read.
     */
    private String channelsRead() throws ProtocolException {
        // readBytes() output is in the chunk format, so a fresh decoder splits it into records
        // whose first byte is the channel.
        FrameDecoder decoder = new FrameDecoder();
        decoder.push(mux.readBytes(40));
        String channels = "";
        while (decoder.hasFrame()) {
            channels += decoder.nextFrame()[0];
        }
        return channels;
    }

    @Test
    public void servesTheHighestPriorityWithChannelsFirst() throws ProtocolException {
        ChannelProbe high = new ChannelProbe(new byte[] {1, 2, 3});
        mux.attach(new ChannelProbe(new byte[] {4, 5, 6}), 2, new Byte((byte) 1));
        mux.attach(high, 12, new Byte((byte) 2));

        // Each frame is one header byte, one channel byte and three data bytes, 5 bytes in all; 40
        // bytes hold eight frames, all from channel 2 at priority 12.
        assertEquals("22222222", channelsRead());
        high.done = true;
        // This read gives the multiplexer a chance to notice that channel 2 is done; its output is
        // ignored.
        mux.readBytes(40);
        assertEquals("11111111", channelsRead());
    }

    @Test
    public void feedRoutesFramesToTheirChannels() throws ProtocolException, IOException {
        ChannelProbe one = new ChannelProbe(new byte[0]);
        ChannelProbe two = new ChannelProbe(new byte[0]);
        mux.attach(one, 0, new Byte((byte) 1));
        mux.attach(two, 5, new Byte((byte) 2));

        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        MultiplexWriter writer = new MultiplexWriter(mux);
        writer.write(new byte[] {11, 12}, (byte) 1, peer);
        // Channel 9 has no handler, yet this feed must not throw, and its record reaches neither
        // probe.
        writer.write(new byte[] {99}, (byte) 9, peer);
        // The 300 data bytes plus the channel byte make a 301-byte record, sent as a 255-byte
        // chunk and then one of 46, so reassembly across chunks is checked.
        writer.write(new byte[300], (byte) 2, peer);
        mux.feed(peer.toByteArray());

        assertArrayEquals(new byte[] {11, 12}, one.received.toByteArray());
        assertArrayEquals(new byte[300], two.received.toByteArray());

        two.done = true;
        // The empty feed lets the multiplexer see that channel 2 is done; feeding the same stream
        // again must then fail, because it holds a record for channel 2.
        mux.feed(new byte[0]);
        try {
            mux.feed(peer.toByteArray());
            fail();
        } catch (ProtocolException expected) {
        }
    }
}
