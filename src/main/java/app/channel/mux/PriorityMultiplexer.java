package app.channel.mux;

import app.core.channel.ByteFifo;
import app.core.channel.chunk.ChunkHandler;
import app.core.channel.chunk.ProtocolException;
import app.core.channel.chunk.frame.FrameDecoder;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages a set of logical channels (identified by 1 byte) that use the
 * chunk protocol simultaneously. Logical channels can be grouped into 11
 * priority levels.
 * <p/>
 * To open a logical channel, call attach() specifying a handler, a Byte identifier, and a priority level (higher integer means higher priority)
 * <p/>
 * Calling feed() with received data causes it to be routed to the correct handler.
 * <p/>
 *
 */
public class PriorityMultiplexer implements Multiplexer {


    /**
     * Map from Byte -> Integer (0-10)
     */
    private Hashtable slotByKey;
    private Vector slots;
    protected ByteFifo buffer;


    private FrameDecoder decoder;

    public PriorityMultiplexer() {
        decoder = new FrameDecoder();
        buffer = new ByteFifo();
        slotByKey = new Hashtable();
        slots = new Vector();
        for (int i = 10; i >= 0; i--) {
            slots.addElement(new ChunkScheduler(new MultiplexWriter(this)));
        }
    }

    /**
     * Attaches a handler to a logical channel. Higher values are higher priorities. Priority is distinguished into 11 levels,
     * so priority < 0 or > 10 is simply truncated at 0 or 10.
     */
    public void attach(ChunkHandler lstn, int prio, Object cId) {
        if (prio > 10) {
            prio = 10;
        } else if (prio < 0) {
            prio = 0;
        }
        ChunkScheduler sched = (ChunkScheduler) slots.elementAt(prio);
        byte bcId = ((Byte) cId).byteValue();
        sched.register(lstn, bcId);
        slotByKey.put(cId, new Integer(prio));
    }

    /**
     * Incoming frames come here; frames are decoded and routed to the scheduler that manages the appropriate logical channel.
     * Afterwards every scheduler is told to finish its channels.
     */
    public synchronized void feed(byte data[]) throws ProtocolException {
        decoder.push(data);
        while (decoder.hasFrame()) {
            data = decoder.nextFrame();
            if (data.length > 0) {
                byte cid = data[0];
                byte[] cData = new byte[data.length - 1];
                System.arraycopy(data, 1, cData, 0, cData.length);
                Integer i = (Integer) slotByKey.get(new Byte(cid));
                if (i != null) {
                    ChunkScheduler cs = (ChunkScheduler) slots.elementAt(i.intValue());
                    cs.deliver(cid, cData);
                }
            } else {
                throw new ProtocolException("");
            }
        }
        for (int i = 10; i >= 0; i--) {
            ChunkScheduler q = (ChunkScheduler) slots.elementAt(i);
            q.finishAll();
        }
    }

    /**
     * Finds the highest priority slot that still has channels; falls back to the lowest slot.
     */
    private ChunkScheduler pickActiveSlot() {
        boolean found = false;
        int i = 10;
        ChunkScheduler ret = null;
        while (!found && i >= 0) {
            ret = (ChunkScheduler) slots.elementAt(i);
            found = (!ret.isEmpty());
            i--;
        }
        return ret;
    }

    protected Vector getSlots() {
        return slots;
    }

    public byte[] readBytes(int lth) throws ProtocolException {
        if (lth == 0) {
            return new byte[0];
        }
        if (buffer.available() < lth) {
            int reqd = lth - buffer.available();
            ChunkScheduler sched = pickActiveSlot();
            byte data[] = sched.pullBytes(reqd);
            buffer.append(data);
        }
        int len = Math.min(lth, buffer.available());
        if (len == 0) {
            return new byte[0];
        }
        byte data[] = new byte[len];
        buffer.read(data);
        return data;
    }

    public boolean isDone() {
        boolean allDone = true;

        for (int i = 10; i >= 0; i--) {
            ChunkScheduler q = (ChunkScheduler) slots.elementAt(i);
            allDone = allDone && q.isDone();
        }

        return allDone;
    }

    public boolean isIdle() {
        boolean allEmpty = true;

        for (int i = 10; i >= 0; i--) {
            ChunkScheduler q = (ChunkScheduler) slots.elementAt(i);
            allEmpty = allEmpty && q.isEmpty();
        }

        return allEmpty;
    }
}
