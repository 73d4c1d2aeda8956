package unnamed;

/**
 * One named function of a script: offset is its local-slot count, each chunk one instruction.
 */
public final class CodeBlock {
    public String name;
    public int offset;
    /**
     * One byte array per instruction; the array's length is the function's instruction count.
     */
    public byte[][] chunks;
}
