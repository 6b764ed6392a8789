/*
 * Tests the chunk format end to end: the headers ChunkBuffer writes for short, medium and long
 * records, FrameDecoder rebuilding the same records from pieces of irregular size, and the 255
 * limit on a header.
 */
package app.chunk;

import app.core.channel.chunk.frame.FrameDecoder;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChunkFormatTest {
  private static byte[] record(int length) {
    byte[] rc = new byte[length];
    for (int i = 0; i < length; i++) {
      // The content depends on both index and length, so a misplaced or swapped chunk would change
      // the bytes.
      rc[i] = (byte) (i * 31 + length);
    }
    return rc;
  }

  @Test
  public void recordsAreChunkedAndDecodedWholeFromOddSplits() {
    ChunkBuffer buffer = new ChunkBuffer();
    byte[][] records = {record(5), record(200), record(300)};
    for (int i = 0; i < records.length; i++) {
      buffer.appendData(records[i]);
    }

    byte[][] chunks = buffer.takeChunks();
    // Trace: 5 gives header 5; 200 gives 127 - 200 = -73, which the decoder turns back into 127 +
    // 73 = 200; 300 takes a 0-header chunk of 255 bytes (256 with the header), then header 45.
    assertEquals(4, chunks.length);
    assertEquals(5, chunks[0][0]);
    assertEquals(127 - 200, chunks[1][0]);
    assertEquals(0, chunks[2][0]);
    assertEquals(256, chunks[2].length);
    assertEquals(45, chunks[3][0]);
    assertEquals(0, buffer.takeChunks().length);

    byte[] stream = new byte[0];
    for (int i = 0; i < chunks.length; i++) {
      stream = app.util.ByteUtils.concat(stream, chunks[i]);
    }
    FrameDecoder decoder = new FrameDecoder();
    // The steps run 1, 4, 13, 6, 2, 7, 5, ..., clamped at the end, so pieces break headers and
    // data at many different offsets.
    for (int at = 0, step = 1; at < stream.length; at += step, step = step * 3 % 17 + 1) {
      decoder.push(app.util.ByteUtils.copyRange(stream, at, Math.min(step, stream.length - at)));
    }
    for (int i = 0; i < records.length; i++) {
      assertArrayEquals(records[i], decoder.nextFrame());
    }
    assertFalse(decoder.hasFrame());
  }

  @Test(expected = NumberFormatException.class)
  public void headerRefusesLengthOver255() {
    // A length of 256 does not fit the header, so makeHeader() must raise NumberFormatException.
    new ChunkBuffer().makeHeader(256);
  }
}
