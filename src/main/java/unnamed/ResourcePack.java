/*
 * Reads named byte blobs out of one packed classpath resource. open checks a 16-byte header, loads
 * the index of hash, offset, size and flag for each entry, and leaves the stream just past the
 * index. getBytes finds an entry by name hash and moves through that one stream, tracking
 * streamPos from the data start; it rewinds or reopens only when the entry lies behind. When
 * readFromPack is false, the name is loaded as its own classpath resource instead.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourcePack {
  /**
   * Both flags are static, so one failed reset turns reset off for every pack.
   */
  private static boolean readFromPack;
  private static boolean resetSupported;
  private int entryCount;
  private int[] hashes;
  private int[] offsets;
  private int[] sizes;
  private int[] flags;
  private String resourcePath;
  private InputStream stream;
  private int streamPos;

  private ResourcePack() {
    }

  public static ResourcePack open(String path)
    throws IOException {
    // Paths shorter than two characters and missing resources give null instead of an exception.
    if ((path == null) || (path.length() < 2)) return null;
    InputStream stream = null;

    if ((stream = path.getClass().getResourceAsStream(path)) == null) {
      return null;
    }
    try {
      int b1 = stream.read();
      int b2 = stream.read();
      int magic;
      if ((b1 | b2) < 0)
        throw new EOFException();
      // Header: two bytes that must form 21059, a flag byte that must be 1, a format byte whose
      // bit 7 selects little-endian and whose low 4 bits must be 1, two skipped ints, and the
      // entry count, 16 bytes in all.
      magic = b1 << 8 | b2;
      int flags = readByte(stream);

      int formatByte = readByte(stream);

      int isLittleEndian = (formatByte & 0x80) >> 7;

      int type = formatByte & 0xF;

      readInt(stream, isLittleEndian);

      readInt(stream, isLittleEndian);

      int entryCount = readInt(stream, isLittleEndian);

      // Header is fully read before validation, so a bad header still consumes 16 bytes before
      // the stream is closed and null returned.
      if (magic != 21059) {
        stream.close();
        return null;
      }
      if (type != 1) {
        stream.close();
        return null;
      }
      if (flags != 1) {
        stream.close();
        return null;
      }
      // The index holds all hashes first, then offset, size and flag for each entry: 16 bytes per
      // entry.
      int[] hashes = new int[entryCount];
      int[] offsets = new int[entryCount];
      int[] sizes = new int[entryCount];
      int[] flags2 = new int[entryCount];
      int i;
      for (i = 0; i < entryCount; i++) {
        int val = readInt(stream, isLittleEndian);
        hashes[i] = val;
      }
      for (i = 0; i < entryCount; i++) {
        int off = readInt(stream, isLittleEndian);
        offsets[i] = off;

        int size = readInt(stream, isLittleEndian);
        sizes[i] = size;

        int flag = readInt(stream, isLittleEndian);
        flags2[i] = flag;
      }
      ResourcePack pack = new ResourcePack();
      pack.entryCount = entryCount;
      pack.hashes = hashes;
      pack.offsets = offsets;
      pack.sizes = sizes;
      pack.flags = flags2;
      pack.resourcePath = path;
      pack.stream = stream;
      // streamPos 0 stands for the byte just after the index, so entry offsets count from there.
      pack.streamPos = 0;
      return pack;
    }
    catch (Exception e) {
      stream.close();
      throw e;
    }
  }

  /**
   * A second call returns early, since resourcePath is already null.
   */
  public final void close()
    throws IOException
  {
    if (resourcePath == null) {
      return;
    }
    hashes = null;
    offsets = null;
    sizes = null;
    flags = null;
    resourcePath = null;
    streamPos = 0;
    if (stream != null) stream.close();
    stream = null;
  }

  public final byte[] getBytes(String name)
    throws IOException
  {
    return readEntry(name, readFromPack);
  }

  private byte[] readEntry(String name, boolean cache)
    throws IOException
  {
    if (cache)
    {
      String entryName = name.toUpperCase();

      int hash = entryName.hashCode();

      // open addressing with linear probing
      int start = (hash & 0x7FFFFFFF) % entryCount;
      int probe = start;
      int entryIndex;
      while (true) {
        // Entries are matched by hash alone. For example, with entryCount 8 and a masked hash of
        // 13, probing starts at slot 5, then tries 6, 7, 0 and so on, and gives -1 on returning to
        // 5.
        if (hashes[probe] != hash) {
          probe = (probe + 1) % entryCount;
          if (hashes[probe] == hash) {
            entryIndex = probe;
            break;
          }
          if (probe == start) {
            entryIndex = -1;
            break;
          }
        } else {
          entryIndex = probe; break;
        }
      }
      int off = entryIndex;

      if (off == -1) {
        return null;
      }
      int entryOffset = offsets[off];
      int entrySize = sizes[off];

      // cnt is how far ahead of the current position the entry starts, and a forward move only
      // skips.
      int cnt = entryOffset - streamPos;
      if (cnt < 0) {
        // seeking backwards: rewind or reopen, then skip the header and index
        try
        {
          if ((resourcePath != null) && (stream != null)) {
            if (resetSupported)
              try {
                stream.reset();
              } catch (IOException ioe) {
                resetSupported = false;
                stream.close();
                stream = resourcePath.getClass().getResourceAsStream(resourcePath);

                if (stream == null)
                  throw new IOException();
              }
            else {
              stream.close();
              stream = null;

              stream = resourcePath.getClass().getResourceAsStream(resourcePath);

              if (stream == null)
                throw new IOException();
            }

            // Skipping the header and index (16 bytes plus 16 per entry, e.g. 176 for 10 entries)
            // returns the stream to data position 0.
            skip(stream, 16 + (entryCount << 4));
            streamPos = 0;
          }

          skip(stream, entryOffset);

          streamPos = entryOffset;
        }
        catch (Exception e) {
          // the stream could not be put back: the entry cannot be read
          e.printStackTrace();
          return null;
        }
      } else {
        streamPos += cnt;
        skip(stream, cnt);
      }
      byte[] buffer = new byte[entrySize];

      streamPos += entrySize;
      // Reads until the entry is whole; a stream that ends first gives null, yet streamPos has
      // already moved past the entry.
      int got = 0;
      int n;
      while (got < entrySize && (n = stream.read(buffer, got, entrySize - got)) > 0) {
        got += n;
      }
      if (got != entrySize)
      {
        return null;
      }
      return buffer;
    }
    // Direct path: the buffer is sized by available() and filled by a single read.
    InputStream in = name.getClass().getResourceAsStream(name);

    if (in == null) {
      return null;
    }
    byte[] buffer = new byte[in.available()];

    in.read(buffer, 0, buffer.length);
    in.close();
    return buffer;
  }

  // skip may pass fewer bytes than asked, as inflating streams do, so it is repeated; a stream
  // that passes none is read a byte at a time.
  private static void skip(InputStream in, long count)
    throws IOException
  {
    while (count > 0) {
      long skipped = in.skip(count);
      if (skipped <= 0) {
        readByte(in);
        skipped = 1;
      }
      count -= skipped;
    }
  }

  private static int readByte(InputStream in)
    throws IOException
  {
    int i1 = in.read();
    if (i1 < 0) {
      throw new EOFException();
    }
    return i1;
  }

  /**
   * Example: bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian; any byte
   * past the end of the stream throws EOFException.
   */
  private static int readInt(InputStream in, int isLittleEndian)
    throws IOException
  {
    int byte1 = in.read();
    int byte2 = in.read();
    int byte3 = in.read();
    int byte4 = in.read();
    if ((byte1 | byte2 | byte3 | byte4) < 0)
      throw new EOFException();
    if (isLittleEndian == 0) {
      return (byte1 & 0xFF) << 24 | (byte2 & 0xFF) << 16 | (byte3 & 0xFF) << 8 | byte4 & 0xFF;
    }

    return byte1 & 0xFF | (byte2 & 0xFF) << 8 | (byte3 & 0xFF) << 16 | (byte4 & 0xFF) << 24;
  }

  static
  {
    readFromPack = true;
    resetSupported = true;
    new Hashtable();
  }
}
