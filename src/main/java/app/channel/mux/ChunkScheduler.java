package app.channel.mux;

import app.core.channel.chunk.ChunkHandler;
import app.core.channel.chunk.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages a set of logical channels (each identified by a byte) that use the
 * chunk protocol simultaneously.
 * <p>
 * Each logical channel has a byte labeling it, and a ChunkHandler bound to it. A scheduler has way of
 * adding and removing logical channels at will (using register())
 * <p>
 * The scheduler also has a simple way of delivering bytestreams bound for a specific logical channel (using deliver());
 * it can be used by a reader  thread.
 * <p>
 * And finally, a method for generating a stream of chunks in a round robin way: your application's writer will call the pullBytes() method
 * and write whatever comes back; the scheduler polls each channel in turn.
 * <p>
 * To close down, you should call finishAll() and then you can query isDone();
 *
 * @see ChunkHandler
 */
public class ChunkScheduler {
    /**
     * Handlers known to the scheduler. Maps Byte -> ChunkHandler
     */
    private Hashtable handlers;
    /**
     * Order to poll handlers in
     */
    private Vector order;
    /**
     * Flag to see if all streams were ok (closed sucessfully)
     * <p>
     * Initialized to true. Whenever a handler reports that it is done, its isOk() result
     * is folded into this flag and the handler is unregistered.
     */
    private boolean allComplete;

    /**
     * Writes the pulled data of each channel into the output stream
     */
    private ChunkWriter writer;


    public ChunkScheduler(ChunkWriter writer) {
        this.writer = writer;
        order = new Vector();
        handlers = new Hashtable();
        allComplete = true;
    }

    /**
     * Adds a listener for the specified logical channel.
     */
    public synchronized void register(ChunkHandler ch, byte connNumber) {
        Byte b = new Byte(connNumber);
        order.addElement(b);
        handlers.put(b, ch);
    }

    /**
     * Removes the listener bound to the specified logical channel.
     *
     * @return the removed handler, or null if none was bound
     */
    public synchronized ChunkHandler unregister(byte connNumber) {
        Byte b = new Byte(connNumber);
        ChunkHandler ch = (ChunkHandler) handlers.remove(b);
        if (ch != null) {
            order.removeElement(b);
        }
        return ch;
    }


    /**
     * Causes the specified bytes to be delivered to the handler that bound to the indicated
     * logical channel. Would typically be called by some sort of reader process.
     *
     * @throws ProtocolException if no handler is bound to the indicated logical channel.
     */
    public synchronized void deliver(byte connNumber, byte data[]) throws ProtocolException {
        ChunkHandler ch = (ChunkHandler) handlers.get(new Byte(connNumber));
        if (ch == null) {
            throw new ProtocolException("" + connNumber);
        }

        ch.accept(data);

        if (ch.isDone()) {
            allComplete = allComplete && ch.isOk();
            unregister(connNumber);
        }
    }

    /**
     * Hands an empty block to every handler and unregisters those that are done afterwards.
     */
    public synchronized void finishAll() throws ProtocolException {
        for (int i = 0; i < order.size(); i++) {
            Byte b = (Byte) order.elementAt(i);
            ChunkHandler ch = (ChunkHandler) handlers.get(b);
            ch.accept(new byte[0]);
            if (ch.isDone()) {
                allComplete = allComplete && ch.isOk();
                unregister(b.byteValue());
                i--;
            }
        }
    }


    /**
     * Produces up to lim bytes of data pulled from the registered channels, polling them
     * round robin and passing each piece through the writer.
     *
     * @param lim maximum number of bytes wanted
     * @return the produced bytes
     */
    public synchronized byte[] pullBytes(int lim) throws ProtocolException {
        if (lim == 0) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(lim);
        int total = Integer.MAX_VALUE;  // total data produced
        // max we'd like each listener to produce
        double share = Math.ceil(((double) lim) / order.size());
        while (total > 0 && baos.size() < lim) {
            total = 0;
            // amount requested from each listener, kept between 8 and 64
            int pullSize = Math.min(64, (int) Math.min(lim - baos.size(), share));
            pullSize = Math.max(8, pullSize);
            for (int i = 0; i < order.size() && baos.size() < lim; i++) {
                // remove first, and re-append it (we poll round robin)
                Byte b = (Byte) order.elementAt(0);
                order.removeElementAt(0);
                order.addElement(b);
                // get next listener
                ChunkHandler ch = (ChunkHandler) handlers.get(b);
                byte data[] = ch.pull(pullSize);
                int lth = data.length;
                if (lth > 0) {
                    total += lth;
                    try {
                        writer.write(data, b.byteValue(), baos);
                    } catch (IOException ioe) {
                        throw new ProtocolException("" + ioe.getMessage(), ioe);
                    }
                }
                if (ch.isDone()) {
                    allComplete = allComplete && ch.isOk();
                    unregister(b.byteValue());
                }
            }
        }

        return baos.toByteArray();
    }


    /**
     * Says if no logical channels are pending and all finished channels were ok.
     */
    public boolean isDone() {
        return this.isEmpty() && allComplete;
    }

    /**
     * Says if the scheduler contains no pending logical channels.
     */
    public boolean isEmpty() {
        return handlers.size() == 0;
    }

}
