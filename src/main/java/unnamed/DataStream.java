package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * A save stream over one record store. open(name, 1) reads the store's bytes (false when the
 * store does not exist); open(name, 6) (any mode but 1) creates the store, empties it and collects
 * what is written, which close() stores as one record. Values are big-endian, as in
 * DataOutputStream: int 4 bytes, short 2, byte 1, boolean 1, UTF = 2-byte length + modified UTF-8.
 */
public final class DataStream {
    private RecordStore store;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public DataStream() {
    }

    public boolean open(String name, int mode) {
        // Closing first means a write left open from an earlier call is stored in its own store
        // before this one opens.
        close();
        try {
            if (mode == 1) {
                store = RecordStore.openRecordStore(name, false);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                // Record ids start at 1. Every record is joined in id order into one stream, and
                // ids of deleted records are skipped.
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        byte[] record = store.getRecord(id);
                        if (record != null) {
                            all.write(record, 0, record.length);
                        }
                    } catch (javax.microedition.rms.InvalidRecordIDException e) {
                        // a deleted record
                    }
                }
                in = new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
            } else {
                store = RecordStore.openRecordStore(name, true);
                // Every old record is removed, so after close the store holds just the one record
                // of this write.
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        store.deleteRecord(id);
                    } catch (javax.microedition.rms.InvalidRecordIDException e) {
                        // already gone
                    }
                }
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
            }
            return true;
        } catch (Exception e) {
            // On failure nothing stays open. out is set only after the last call that can throw,
            // so this close adds no record.
            close();
            return false;
        }
    }

    /**
     * Stores what was written (write mode) and closes the store; harmless when nothing is open.
     */
    public void close() {
        try {
            // Only write mode has out, so read mode stores nothing. A write with nothing written
            // still adds an empty record.
            if (out != null && store != null) {
                out.flush();
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fields are cleared so a second close does nothing. A read or write after close
        // throws NullPointerException.
        store = null;
        in = null;
        out = null;
        bytes = null;
    }

    public static void deleteStore(String name) {
        // Any failure, a missing store included, is ignored.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // no such store
        }
    }

    public int readInt() throws IOException {
        // The read methods need an open(name, 1) before them, and the write methods a write-mode
        // open; otherwise in or out is null.
        return in.readInt();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }

    public void readBytes(byte[] data) throws IOException {
        // Throws EOFException when fewer than data.length bytes remain.
        in.readFully(data);
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeShort(int value) throws IOException {
        // Only the low 16 bits are written.
        out.writeShort(value);
    }

    public void writeByte(int value) throws IOException {
        out.writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void writeUTF(String value) throws IOException {
        out.writeUTF(value);
    }

    public void writeBytes(byte[] data) throws IOException {
        out.write(data, 0, data.length);
    }
}
