/*
 * Parses one compiled script from a byte stream and answers lookups into it. load reads either
 * from a .rc resource pack chosen from the path or from a classpath resource. It parses a fixed
 * sequence of sections, then loads every listed dependency through ScriptManager.loadScriptSlot.
 * createInstance hands out ApiArgs contexts that start at the parsed start offset, and counts them
 * in refCount. release lowers that count so ScriptManager can free the slot. indexOfCodeBlock and
 * getLabelOffset are linear name searches over the parsed tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ScriptFile {
    /**
     * True selects the resource-pack branch of load; false reads the path directly as a classpath
     * resource.
     */
    private static boolean useRcArchive = true;
    /**
     * Position of this script in ScriptManager.scripts; createInstance copies it into each
     * context.
     */
    public int slotIndex;
    /**
     * Number of live contexts created from this script; ScriptManager frees the slot once release
     * brings it to zero.
     */
    private int refCount = 0;
    public String scriptPath;
    private InputStream inputStream;
    private DataInputStream dataStream;
    public String[] dependencyNames;
    public CachedStringValue[] globalValues;
    /**
     * Name and offset pairs from the label section; getLabelOffset searches them.
     */
    private NpcData[] labelEntries;
    /**
     * Offset read right after the labels; every new context begins here.
     */
    private int startOffset;
    String[] stringTable;
    public CodeBlock[] codeBlocks;
    public String[] exportNames;

    static {
        new Hashtable();
    }

    public final int getRefCount() {
        return this.refCount;
    }

    /**
     * Resets the count to exactly one user; ScriptManager.keepOnlyActor calls this after clearing
     * every other slot.
     */
    public final void markLoaded(int value) {
        this.refCount = 1;
    }

    /**
     * Only decrements; ScriptManager.releaseActor checks for zero afterwards.
     */
    public final void release() {
        --this.refCount;
    }

    /**
     * scriptPath is set before any reading, so a dependency cycle that reaches this path again
     * finds this slot in loadScriptSlot instead of loading it a second time.
     */
    public final void load(String path) {
        if (useRcArchive) {
            String name = path;
            ScriptFile script = this;
            System.out.println(new StringBuffer().append(" obj ").append(name).toString());
            script.scriptPath = name;
            ByteArrayInputStream byteStream = null;

            try {
                int slashIndex;
                String packName;
                // scripts without a folder live in the shared pack, others in the pack named after their folder
                if ((slashIndex = name.indexOf('/', 1)) == -1) {
                    packName = "/ss.rc";
                } else {
                    String[] parts = DataReader.split(name, '/');
                    if (name.startsWith("/map")) {
                        packName = new StringBuffer().append("/").append(parts[1]).append(".rc").toString();
                        // Paths under "/map" drop those first four characters, so the entry is
                        // looked up relative to the folder named in parts[1].
                        name = name.substring(4, name.length());
                    } else {
                        packName = new StringBuffer().append("/").append(parts[0]).append(".rc").toString();
                    }

                    // A first part of "role" overrides the folder rule and uses the shared pack.
                    if (parts[0].equals("role")) {
                        packName = "/ss.rc";
                    }
                }

                ResourcePack pack = null;

                try {
                    System.out.println(new StringBuffer().append(" rcPackName ").append(packName).toString());
                    // A pack that fails to open is ignored; byteStream then stays null and the
                    // not-found branch below runs.
                    pack = ResourcePack.open(packName);
                } catch (Exception ignored) {
                }

                if (pack != null) {
                    System.out.println(name);
                    byte[] data;
                    // A null result means the entry is absent from the pack, which also leads to
                    // the not-found branch.
                    if ((data = pack.getBytes(name)) != null) {
                        System.out.println(new StringBuffer().append("ScriptName:").append(name).toString());
                        System.out.println(data.length);
                        byteStream = new ByteArrayInputStream(data);
                    }

                    // The pack is closed once the entry bytes are fetched; parsing then works only
                    // from the in-memory array.
                    pack.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The null check comes after wrapping, so a missing script logs a message and returns
            // with every table still null.
            script.dataStream = new DataInputStream(byteStream);
            if (byteStream == null) {
                System.out.println(new StringBuffer().append("\u811a\u672c").append(name).append("\u6ca1\u6709\u627e\u5230")
                        .toString());
                return;
            } else {
                try {
                    // Format, with big-endian ints as DataInputStream reads them: dependency count
                    // and UTF names; label count and UTF name plus int offset pairs; start offset;
                    // string count and UTF strings; export count and UTF names; block count, then
                    // per block a UTF name, int offset, chunk count, and per chunk an int length
                    // followed by that many raw bytes.
                    int dependencyCount = script.dataStream.readInt();
                    script.dependencyNames = new String[dependencyCount];

                    for (int i = 0; i < dependencyCount; ++i) {
                        script.dependencyNames[i] = script.dataStream.readUTF();
                    }

                    int labelCount = script.dataStream.readInt();
                    // One CachedStringValue per label, parallel to labelEntries.
                    script.globalValues = new CachedStringValue[labelCount];
                    script.labelEntries = new NpcData[labelCount];

                    for (int i = 0; i < labelCount; ++i) {
                        script.globalValues[i] = new CachedStringValue();
                        // Each label entry holds a reference back to this script.
                        script.labelEntries[i] = new NpcData(script);
                        script.labelEntries[i].name = script.dataStream.readUTF();
                        script.labelEntries[i].index = script.dataStream.readInt();
                    }

                    script.startOffset = script.dataStream.readInt();
                    int stringCount = script.dataStream.readInt();
                    script.stringTable = new String[stringCount];

                    for (int i = 0; i < stringCount; ++i) {
                        script.stringTable[i] = script.dataStream.readUTF();
                    }

                    int exportCount = script.dataStream.readInt();
                    script.exportNames = new String[exportCount];

                    for (int i = 0; i < exportCount; ++i) {
                        script.exportNames[i] = script.dataStream.readUTF();
                    }

                    int blockCount = script.dataStream.readInt();
                    script.codeBlocks = new CodeBlock[blockCount];

                    for (int i = 0; i < blockCount; ++i) {
                        script.codeBlocks[i] = new CodeBlock();
                        script.codeBlocks[i].name = script.dataStream.readUTF();
                        script.codeBlocks[i].offset = script.dataStream.readInt();
                        int chunkCount = script.dataStream.readInt();
                        // Jagged array: each chunk gets its own length, read just before its
                        // bytes.
                        script.codeBlocks[i].chunks = new byte[chunkCount][];

                        for (int chunk = 0; chunk < chunkCount; ++chunk) {
                            int chunkLength = script.dataStream.readInt();
                            script.codeBlocks[i].chunks[chunk] = new byte[chunkLength];

                            for (int b = 0; b < chunkLength; ++b) {
                                script.codeBlocks[i].chunks[chunk][b] = script.dataStream.readByte();
                            }
                        }
                    }

                    byteStream.close();
                    // After parsing, the script lives only in the arrays above; the stream is no
                    // longer needed.
                    script.dataStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Dependencies load only after this file is fully parsed. Names are stored bare,
                // so "util" becomes "/util.s". loadScriptSlot returns the existing slot for a path
                // already loaded, so a shared dependency is parsed once.
                int dependencyTotal = script.dependencyNames.length;

                for (int i = 0; i < dependencyTotal; ++i) {
                    ScriptManager.loadScriptSlot(new StringBuffer().append("/").append(script.dependencyNames[i]).append(".s")
                            .toString());
                }

            }
        } else {
            // Same format as the pack branch, but the path is used unchanged as a classpath
            // resource name.
            this.scriptPath = path;

            try {
                this.inputStream = this.getClass().getResourceAsStream(path);
                this.dataStream = new DataInputStream(this.inputStream);
                // getResourceAsStream gives null for a missing resource; the script then logs and
                // returns with its tables unset.
                if (this.inputStream == null) {
                    Log.log(new StringBuffer().append("\u811a\u672c").append(path).append("\u6ca1\u6709\u627e\u5230").toString());
                    return;
                }

                int dependencyCount = this.dataStream.readInt();
                this.dependencyNames = new String[dependencyCount];

                for (int i = 0; i < dependencyCount; ++i) {
                    this.dependencyNames[i] = this.dataStream.readUTF();
                    // Logs each dependency name as it is read.
                    System.out.println(new StringBuffer().append("eeeeeeeeeeeeeeeeeeeeeee =").append(this.dependencyNames[i])
                            .toString());
                }

                int labelCount = this.dataStream.readInt();
                this.globalValues = new CachedStringValue[labelCount];
                this.labelEntries = new NpcData[labelCount];

                for (int i = 0; i < labelCount; ++i) {
                    this.globalValues[i] = new CachedStringValue();
                    this.labelEntries[i] = new NpcData(this);
                    this.labelEntries[i].name = this.dataStream.readUTF();
                    this.labelEntries[i].index = this.dataStream.readInt();
                }

                this.startOffset = this.dataStream.readInt();
                int stringCount = this.dataStream.readInt();
                this.stringTable = new String[stringCount];

                for (int i = 0; i < stringCount; ++i) {
                    this.stringTable[i] = this.dataStream.readUTF();
                }

                int exportCount = this.dataStream.readInt();
                this.exportNames = new String[exportCount];

                for (int i = 0; i < exportCount; ++i) {
                    this.exportNames[i] = this.dataStream.readUTF();
                }

                int blockCount = this.dataStream.readInt();
                this.codeBlocks = new CodeBlock[blockCount];

                for (int i = 0; i < blockCount; ++i) {
                    this.codeBlocks[i] = new CodeBlock();
                    this.codeBlocks[i].name = this.dataStream.readUTF();
                    this.codeBlocks[i].offset = this.dataStream.readInt();
                    int chunkCount = this.dataStream.readInt();
                    this.codeBlocks[i].chunks = new byte[chunkCount][];

                    for (int chunk = 0; chunk < chunkCount; ++chunk) {
                        int chunkLength = this.dataStream.readInt();
                        this.codeBlocks[i].chunks[chunk] = new byte[chunkLength];

                        for (int b = 0; b < chunkLength; ++b) {
                            this.codeBlocks[i].chunks[chunk][b] = this.dataStream.readByte();
                        }
                    }
                }

                this.inputStream.close();
                this.dataStream = null;
                this.inputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Dependencies load after parsing, exactly as in the pack branch.
            int dependencyTotal = this.dependencyNames.length;

            for (int i = 0; i < dependencyTotal; ++i) {
                ScriptManager.loadScriptSlot(new StringBuffer().append("/").append(this.dependencyNames[i]).append(".s")
                        .toString());
            }

        }
    }

    /**
     * Each call adds one to refCount, which ScriptManager.releaseActor later lowers. The context
     * is reset and then given the start offset read by load, so it begins where the script's code
     * starts.
     */
    public final ApiArgs createInstance(ApiListener listener) {
        ++this.refCount;
        ApiArgs instance = new ApiArgs(listener);
        instance.slotIndex = this.slotIndex;
        instance.reset();
        instance.startOffset = this.startOffset;
        return instance;
    }

    /**
     * Returns the first block with an equal name, or -1; codeBlocks must have been parsed by load.
     */
    public final int indexOfCodeBlock(String name) {
        int count = this.codeBlocks.length;

        for (int i = 0; i < count; ++i) {
            if (this.codeBlocks[i].name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the label's stored offset, not its position in the table. With labels ("main", 0)
     * and ("end", 40), "end" gives 40, and an unknown name gives -1.
     */
    public final int getLabelOffset(String name) {
        int count = this.labelEntries.length;

        for (int i = 0; i < count; ++i) {
            if (this.labelEntries[i].name.equals(name)) {
                return this.labelEntries[i].index;
            }
        }

        return -1;
    }
}
