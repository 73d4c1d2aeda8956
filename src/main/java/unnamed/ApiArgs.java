/*
 * Executes compiled script code for one actor as a stack machine. Each code block is a list of
 * byte chunks: the first byte is an opcode and the rest are big-endian operands, stepped by a
 * per-frame program counter. Calls open frames of locals in fixed arrays; API calls hand the
 * pushed values to the listener or to a named module through ScriptManager, which reads them with
 * readInt, readString or readBoolean and leaves an answer in result. The generation counter and
 * the actor-table check let run see that a call restarted or released this instance, so the loop
 * never pops a stack that was cleared under it.
 */
package unnamed;

/**
 * One script instance: the interpreter. runLabel runs at once until the script pauses or ends;
 * setRunning only sets a flag, and updateAll goes on with a resumed script. API arguments are
 * taken last-pushed first; taking past them gives 0, "" or false. Results wait in a register.
 */
public final class ApiArgs {
    /** While true (a camera path runs) no script advances. */
    public static volatile boolean cameraPathActive;
    /**
     * Shared boxed values for true/false and for missing values, so comparisons and empty reads
     * allocate nothing.
     */
    private static final Integer ZERO = new Integer(0);
    private static final Integer ONE = new Integer(1);
    /**
     * Call depth limit; enter throws once 32 frames are open.
     */
    private static final int MAX_FRAMES = 32;
    public int slotIndex;
    public int startOffset;
    private int actorIndex;
    private ApiListener listener;
    private ScriptFile file;
    /**
     * Operand stack; push doubles it when full, so 32 is only the starting size.
     */
    private Object[] stack = new Object[32];
    private int sp;
    /**
     * Stack index where the current API call's arguments start; the read methods never pop below
     * it, so a listener reading more values than were passed gets defaults instead of the caller's
     * operands.
     */
    private int argBase;
    private ScriptFile[] frameFiles = new ScriptFile[MAX_FRAMES];
    private CodeBlock[] frameBlocks = new CodeBlock[MAX_FRAMES];
    private int[] framePcs = new int[MAX_FRAMES];
    private int[] frameBases = new int[MAX_FRAMES];
    /**
     * Locals of each open frame, nulled when the frame ends.
     */
    private Object[][] frameLocals = new Object[MAX_FRAMES][];
    private int depth;
    /**
     * Written by the return methods during an API call and pushed by op 0x31; it is reset to null
     * before each call, so a call that returns nothing yields 0.
     */
    private volatile Object result;
    private volatile boolean running;
    /**
     * True while run is on the call stack; runLabel and update check it so a start from inside the
     * loop never begins a second loop.
     */
    private boolean executing;
    /**
     * Bumped by reset and runLabel so an API call can tell that it restarted this instance.
     */
    private int generation;

    public ApiArgs(ApiListener listener) {
        this.listener = listener;
    }

    /** Drops any run and takes the script of slotIndex as this instance's own. */
    public final void reset() {
        this.file = ScriptManager.scripts[this.slotIndex];
        ++this.generation;
        this.clear();
        this.running = false;
    }

    public final void setActorIndex(int index) {
        this.actorIndex = index;
    }

    public final int getActorIndex() {
        return this.actorIndex;
    }

    public final void setScriptSlot(int slot) {
        this.slotIndex = slot;
    }

    public final int getScriptSlot() {
        return this.slotIndex;
    }

    /** Starts the named entry; inside this instance's own run it replaces the run instead. */
    public final void runLabel(String name) {
        ScriptFile script = this.file;
        // A script without code blocks or without the label only logs; any current run goes on
        // untouched.
        int block = script == null || script.codeBlocks == null ? -1 : script.indexOfCodeBlock(name);
        if (block < 0) {
            Log.log("no script entry " + name);
            return;
        }
        ++this.generation;
        this.clear();
        this.enter(script, script.codeBlocks[block], 0);
        this.running = true;
        // When called from an API call inside run, the loop already running picks up the fresh
        // frame on its next turn.
        if (!this.executing) {
            this.run();
        }
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    /** Per-frame tick: goes on with a resumed script. */
    public final void update() {
        // A paused, finished or already executing script waits, and so does every script while a
        // camera path runs.
        if (this.running && this.depth > 0 && !this.executing && !cameraPathActive) {
            this.run();
        }
    }

    public final int readInt() {
        return this.sp > this.argBase ? toInt(this.pop()) : 0;
    }

    public final String readString() {
        return this.sp > this.argBase ? toStr(this.pop()) : "";
    }

    public final boolean readBoolean() {
        // With no argument left this gives false without popping.
        return this.sp > this.argBase && isTrue(this.pop());
    }

    public final void returnInt(int value) {
        this.result = new Integer(value);
    }

    public final void returnBoolean(boolean value) {
        this.result = value ? ONE : ZERO;
    }

    public final void returnString(String value) {
        this.result = value;
    }

    private void clear() {
        while (this.sp > 0) {
            this.stack[--this.sp] = null;
        }
        this.argBase = 0;
        while (this.depth > 0) {
            this.frameLocals[--this.depth] = null;
        }
    }

    /** Pushes a frame whose first locals are the argc values on top of the stack. */
    private void enter(ScriptFile script, CodeBlock block, int argc) {
        if (this.depth == MAX_FRAMES) {
            throw new RuntimeException("script calls too deep");
        }
        // Sized by the block's declared local count, or by the argument count if that is larger.
        Object[] locals = new Object[Math.max(block.offset, argc)];
        // Popping from the top fills the last parameter first, so the first-pushed argument
        // becomes local 0: pushes of 7 then 9 give locals {7, 9}.
        for (int i = argc - 1; i >= 0; --i) {
            locals[i] = this.pop();
        }
        this.frameFiles[this.depth] = script;
        this.frameBlocks[this.depth] = block;
        this.framePcs[this.depth] = 0;
        // The base is taken after the arguments are popped; leave discards every operand above it.
        this.frameBases[this.depth] = this.sp;
        this.frameLocals[this.depth] = locals;
        ++this.depth;
    }

    private void run() {
        this.executing = true;
        try {
            while (this.running && this.depth > 0 && !cameraPathActive) {
                int f = this.depth - 1;
                ScriptFile script = this.frameFiles[f];
                byte[][] chunks = this.frameBlocks[f].chunks;
                // Running off the end of a block acts as a return of 0.
                if (this.framePcs[f] >= chunks.length) {
                    this.push(ZERO);
                    this.leave();
                    continue;
                }
                // Each chunk is one instruction; the pc counts chunks, not bytes, and jumps set it
                // to a chunk index.
                byte[] c = chunks[this.framePcs[f]++];
                int op = c[0];
                if (op == 0x01) {
                    this.push(new Integer(int32(c, 1)));
                } else if (op == 0x02) {
                    this.push(script.stringTable[u16(c, 1)]);
                } else if (op == 0x03) {
                    Object v = this.frameLocals[f][u16(c, 1)];
                    // An unset local reads as 0.
                    this.push(v == null ? ZERO : v);
                } else if (op == 0x04) {
                    this.frameLocals[f][u16(c, 1)] = this.pop();
                } else if (op == 0x05) {
                    CachedStringValue g = script.globalValues[u16(c, 1)];
                    // Mode 2 holds a string, mode 1 a number value, any other mode the int value.
                    this.push(g.mode == 2 ? (Object) toStr(g.stringValue) : new Integer(g.mode == 1 ? g.numberValue : g.intValue));
                } else if (op == 0x06) {
                    CachedStringValue g = script.globalValues[u16(c, 1)];
                    Object v = this.pop();
                    // A string switches the global to mode 2; anything else is stored as an int in
                    // mode 0.
                    if (v instanceof String) {
                        g.stringValue = (String) v;
                        g.mode = 2;
                    } else {
                        g.intValue = toInt(v);
                        g.mode = 0;
                    }
                } else if (op == 0x07) {
                    this.pop();
                } else if (op >= 0x10 && op <= 0x1D) {
                    Object b = this.pop();
                    Object a = this.pop();
                    this.push(binary(op, a, b));
                } else if (op == 0x1E) {
                    // Logical not: a true value gives 0, a false one 1.
                    this.push(isTrue(this.pop()) ? ZERO : ONE);
                } else if (op == 0x1F) {
                    this.push(new Integer(-toInt(this.pop())));
                } else if (op == 0x20) {
                    this.framePcs[f] = u16(c, 1);
                } else if (op == 0x21) {
                    // Taken when the popped value is false, that is 0 or an empty string.
                    if (!isTrue(this.pop())) {
                        this.framePcs[f] = u16(c, 1);
                    }
                } else if (op == 0x30) {
                    // Operands: byte 1 argument count, bytes 2-3 module name index, bytes 4-5 API
                    // name index; module 0xFFFF goes to this instance's own listener.
                    int module = u16(c, 2);
                    String name = script.stringTable[u16(c, 4)];
                    // Remembered so a call that runs runLabel or reset on this instance is
                    // detected afterwards.
                    int started = this.generation;
                    this.argBase = this.sp - (c[1] & 0xFF);
                    this.result = null;
                    if (module == 0xFFFF) {
                        if (this.listener != null) {
                            this.listener.callApi(this, name);
                        }
                    } else {
                        ScriptManager.getInstance().dispatchCallApi(this, script.stringTable[module], name);
                    }
                    // Checked before any further stack use; the finally block still resets
                    // executing.
                    if (ScriptManager.actors[this.actorIndex] != this) {
                        // released during its own call
                        this.clear();
                        this.running = false;
                        return;
                    }
                    // Arguments the listener did not read are dropped; after a restart the stack
                    // already holds the new run's state, so it is left alone.
                    if (started == this.generation) {
                        while (this.sp > this.argBase) {
                            this.pop();
                        }
                    }
                    // Between calls the read methods see no arguments.
                    this.argBase = this.sp;
                } else if (op == 0x31) {
                    Object v = this.result;
                    this.push(v == null ? ZERO : v);
                } else if (op == 0x38) {
                    // Local call: bytes 1-2 block index, byte 3 argument count.
                    this.enter(script, script.codeBlocks[u16(c, 1)], c[3] & 0xFF);
                } else if (op == 0x39) {
                    // Bytes 1-2 dependency script name, bytes 3-4 function name, byte 5 argument
                    // count.
                    String dependency = script.stringTable[u16(c, 1)];
                    String name = script.stringTable[u16(c, 3)];
                    int argc = c[5] & 0xFF;
                    // resolved when used: a dependency slot may have been freed and loaded again
                    int slot = ScriptManager.findScriptSlot(dependency);
                    if (slot < 0) {
                        slot = ScriptManager.loadScriptSlot("/" + dependency + ".s");
                    }
                    ScriptFile other = slot < 0 ? null : ScriptManager.scripts[slot];
                    int block = other == null || other.codeBlocks == null ? -1 : other.indexOfCodeBlock(name);
                    if (block < 0) {
                        Log.log("no script function " + dependency + ":" + name);
                        // A missing function drops its arguments and yields 0, so the caller's
                        // stack stays balanced.
                        this.sp -= argc;
                        this.push(ZERO);
                    } else {
                        this.enter(other, other.codeBlocks[block], argc);
                    }
                } else if (op == 0x3A) {
                    this.leave();
                } else if (op == 0x3B) {
                    // Ends the whole run: with no frames left the loop exits.
                    this.clear();
                } else {
                    // An unknown opcode stops the run with an exception; executing is still reset
                    // by finally.
                    throw new RuntimeException("bad script op " + op);
                }
            }
        } finally {
            this.executing = false;
        }
    }

    /** Returns the value on top of the stack to the calling frame; the last frame ends the run. */
    private void leave() {
        Object v = this.pop();
        int f = --this.depth;
        // Leftover operands of the ending frame are dropped down to its base.
        while (this.sp > this.frameBases[f]) {
            this.pop();
        }
        this.frameLocals[f] = null;
        // Only a calling frame receives the value; the outermost return discards it, and depth 0
        // ends the loop.
        if (this.depth > 0) {
            this.push(v);
        }
    }

    private void push(Object v) {
        if (this.sp == this.stack.length) {
            // Doubles capacity, e.g. 32 to 64 slots.
            Object[] grown = new Object[this.sp * 2];
            System.arraycopy(this.stack, 0, grown, 0, this.sp);
            this.stack = grown;
        }
        this.stack[this.sp++] = v;
    }

    private Object pop() {
        Object v = this.stack[--this.sp];
        this.stack[this.sp] = null;
        return v;
    }

    private static Object binary(int op, Object a, Object b) {
        // Addition with any string operand concatenates, so "hp" and 5 give "hp5"; equality ops
        // with a string compare the text.
        if (op == 0x10 && (a instanceof String || b instanceof String)) {
            return toStr(a) + toStr(b);
        }
        if ((op == 0x18 || op == 0x19) && (a instanceof String || b instanceof String)) {
            return toStr(a).equals(toStr(b)) == (op == 0x18) ? ONE : ZERO;
        }
        int x = toInt(a);
        int y = toInt(b);
        // Division or remainder by 0 throws ArithmeticException; the default case compares with
        // >=, which covers 0x1D.
        switch (op) {
            case 0x10: return new Integer(x + y);
            case 0x11: return new Integer(x - y);
            case 0x12: return new Integer(x * y);
            case 0x13: return new Integer(x / y);
            case 0x14: return new Integer(x % y);
            case 0x18: return x == y ? ONE : ZERO;
            case 0x19: return x != y ? ONE : ZERO;
            case 0x1A: return x < y ? ONE : ZERO;
            case 0x1B: return x <= y ? ONE : ZERO;
            case 0x1C: return x > y ? ONE : ZERO;
            default: return x >= y ? ONE : ZERO;
        }
    }

    private static int toInt(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        // A null or unparseable string reads as 0: "12" gives 12, "12a" gives 0.
        try {
            return Integer.parseInt((String) v);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String toStr(Object v) {
        return v == null ? "" : v.toString();
    }

    private static boolean isTrue(Object v) {
        // Numbers are true when nonzero, strings when non-empty; null is false.
        return v instanceof Integer ? ((Integer) v).intValue() != 0 : v != null && ((String) v).length() > 0;
    }

    private static int u16(byte[] c, int at) {
        // Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258.
        return (c[at] & 0xFF) << 8 | c[at + 1] & 0xFF;
    }

    private static int int32(byte[] c, int at) {
        // Two halves joined: bytes 0x00 0x01 0x00 0x02 give 65538; a first byte of 0x80 or more
        // gives a negative int.
        return u16(c, at) << 16 | u16(c, at + 2);
    }
}
