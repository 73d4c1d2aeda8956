/*
 * Walks each root directory given after the output directory, in sorted file order, and sends
 * every file down one of two paths. A script is assembled to bytecode by Assembler and held in
 * memory under the pack and key that packOf picks. Any other file is converted by convert (a map
 * text goes through writeMap) or copied as is to the same relative path under the output
 * directory. Only after all roots are read does main write each pack with writePack, so scripts
 * from every root can share one pack. Assembler keeps per-function state between line calls, and
 * endFunc must close each function before the next one starts and before the output is built.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Build tool (not game code): java tools/ContentBuilder.java OUT_DIR ROOT...
 * Every "*.s" text file under a root is a script: it is assembled (format: ScriptFile.load) and packed
 * into the .rc pack that ScriptFile.load opens for its path (format: ResourcePack). Any other file is
 * converted by the writer for its extension (see convert) or copied. The language: README.md.
 */
public class ContentBuilder {
    /**
     * args[0] is the output directory and every later argument a root; an argument that is not a
     * directory is skipped without a message.
     */
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        Map<String, Map<String, byte[]>> packs = new TreeMap<>();
        for (int r = 1; r < args.length; r++) {
            Path root = Paths.get(args[r]);
            if (!Files.isDirectory(root)) continue;
            List<Path> files = new ArrayList<>();
            // Sorting fixes the order in which files are handled, so each run packs and copies
            // them the same way.
            try (var walk = Files.walk(root)) { walk.filter(Files::isRegularFile).sorted().forEach(files::add); }
            for (Path f : files) {
                // The path under its root with '/' separators and a leading '/': root content and
                // file content/map/town/a.s give /map/town/a.s. The same path from a later root
                // replaces the earlier script or output file.
                String path = "/" + root.relativize(f).toString().replace(File.separatorChar, '/');
                if (path.endsWith(".s")) {
                    byte[] code;
                    try {
                        // Errors raised while reading a line carry its 1-based number, so the
                        // printed message reads FILE:LINE: TEXT before the build stops with exit
                        // code 1.
                        code = new Assembler(path).assemble(Files.readAllLines(f, StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        System.err.println(f + ":" + e.getMessage());
                        System.exit(1);
                        return;
                    }
                    String[] pack = packOf(path);
                    packs.computeIfAbsent(pack[0], k -> new TreeMap<>()).put(pack[1], code);
                } else {
                    Path dest = out.resolve(path.substring(1));
                    Files.createDirectories(dest.getParent());
                    // The text after the last dot; with no dot, lastIndexOf gives -1, the whole
                    // path becomes the extension, and the file is copied.
                    String ext = path.substring(path.lastIndexOf('.') + 1);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // A conversion writes into a memory buffer first, so a writer that throws
                    // leaves no partial output file, though its directory is already made.
                    try (BufferedReader in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        if (convert(ext, in, new DataOutputStream(bytes))) Files.write(dest, bytes.toByteArray());
                        else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // Packs and their entries sit in TreeMaps, so they come out sorted by name; a pack named
        // /ss.rc lands at OUT_DIR/ss.rc.
        for (var e : packs.entrySet()) {
            Path dest = out.resolve(e.getKey().substring(1));
            Files.createDirectories(dest.getParent());
            Files.write(dest, writePack(e.getKey(), e.getValue()));
        }
    }

    /** Writers of other text content, by file extension; false = none (the file is copied). */
    static boolean convert(String ext, BufferedReader in, DataOutputStream out) throws IOException {
        // Only the extension m has a writer, and the match is case-sensitive, so a .M file is
        // copied.
        switch (ext) {
            case "m": writeMap(in, out); return true;
            default: return false;
        }
    }

    /**
     * A map as TileMap.loadMap reads it (ints little-endian, strings as writeUTF). Text lines, in this order:
     * "size W H"; "tileset NAME" (any number); two layer slots, each "layer X Y COLUMNS ROWS" followed by ROWS
     * lines of COLUMNS tile numbers, or "nolayer" (missing slots at the end are empty);
     * "trigger X Y W H MASK TEXT" (TileMap.triggers.spawnEntity); "object A B C PATH" (MenuEntry.readList).
     */
    static void writeMap(BufferedReader in, DataOutputStream out) throws IOException {
        // Blank lines and lines starting with # are dropped; each kept line splits on runs of
        // spaces and commas, so 1,2, 3 gives the tokens 1 2 3.
        List<String[]> lines = new ArrayList<>();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line.split("[\\s,]+", 0));
        }
        Iterator<String[]> it = lines.iterator();
        // The first kept line is taken as the size line whatever its first word is. An empty map
        // text fails here with NoSuchElementException.
        String[] size = it.next();
        le(out, Integer.parseInt(size[1]), 4);
        le(out, Integer.parseInt(size[2]), 4);
        List<List<String[]>> parts = new ArrayList<>();
        for (int k = 0; k < 4; k++) parts.add(new ArrayList<>());
        // The lists follow the order tileset, layer, trigger, object, matching indexOf below, so
        // kinds may be mixed in the text. The layer list also takes row lines and nolayer nulls,
        // holding each slot as a header followed by its rows, or as a null.
        List<String[]> layers = parts.get(1);
        while (it.hasNext()) {
            String[] l = it.next();
            if (l[0].equals("nolayer")) { layers.add(null); continue; }
            int kind = Arrays.asList("tileset", "layer", "trigger", "object").indexOf(l[0]);
            if (kind < 0) throw new IllegalArgumentException("map line: " + String.join(" ", l));
            parts.get(kind).add(l);
            // The ROWS lines right after a layer line are taken raw as its rows, without a kind
            // lookup.
            if (kind == 1) for (int r = Integer.parseInt(l[4]); r > 0; r--) layers.add(it.next());
        }
        le(out, parts.get(0).size(), 4);
        for (String[] l : parts.get(0)) out.writeUTF(l[1]);
        // A null slot writes flag byte 0. A header writes flag 1, then X Y COLUMNS ROWS, then each
        // row number, all as 4-byte ints. So layer 0 0 3 2 with rows 1 2 3 and 4 5 6 gives one
        // byte plus ten ints.
        int slots = 0;
        for (int i = 0; i < layers.size(); slots++) {
            String[] l = layers.get(i++);
            out.write(l == null ? 0 : 1);
            if (l == null) continue;
            for (int k = 1; k <= 4; k++) le(out, Integer.parseInt(l[k]), 4);
            for (int r = Integer.parseInt(l[4]); r > 0; r--) for (String t : layers.get(i++)) le(out, Integer.parseInt(t), 4);
        }
        // A third slot is refused; each missing slot up to two is written as a 0 flag byte.
        if (slots > 2) throw new IllegalArgumentException("a map has two layer slots");
        for (; slots < 2; slots++) out.write(0);
        le(out, parts.get(2).size(), 4);
        for (String[] l : parts.get(2)) {
            // X and Y go out as single bytes, and write keeps only the low 8 bits, so 300 becomes
            // 44.
            out.write(Integer.parseInt(l[1]));
            out.write(Integer.parseInt(l[2]));
            le(out, Integer.parseInt(l[3]), 4);
            le(out, Integer.parseInt(l[4]), 4);
            // TEXT is every token from the seventh on, rejoined with single spaces, so its commas
            // and runs of spaces are not kept; MASK follows it as 2 bytes.
            out.writeUTF(String.join(" ", Arrays.copyOfRange(l, 6, l.length)));
            le(out, Integer.parseInt(l[5]), 2);
        }
        le(out, parts.get(3).size(), 4);
        for (String[] l : parts.get(3)) {
            for (int k = 1; k <= 3; k++) le(out, Integer.parseInt(l[k]), 4);
            out.writeUTF(String.join(" ", Arrays.copyOfRange(l, 4, l.length)));
        }
    }

    /**
     * Byte i is v shifted right by 8*i, and write keeps its low 8 bits, so le(out, 0x01020304, 4)
     * writes 04 03 02 01.
     */
    static void le(DataOutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }

    /** The pack and the key inside it, as ScriptFile.load finds a script path. */
    static String[] packOf(String name) {
        // A path with no second slash, such as /intro.s, and any path under /role go into /ss.rc,
        // keyed by the full path.
        if (name.indexOf('/', 1) == -1) return new String[] {"/ss.rc", name};
        String[] parts = Arrays.stream(name.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        if (parts[0].equals("role")) return new String[] {"/ss.rc", name};
        if (name.startsWith("/map")) {
            // The folder after /map names the pack, and the key drops /map, so /map/town/a.s goes
            // into /town.rc as /town/a.s. The names /mapx/a.s and /map/a.s are refused.
            if (!parts[0].equals("map") || parts.length < 3) throw new IllegalArgumentException("map script outside /map/<map>/: " + name);
            return new String[] {"/" + parts[1] + ".rc", name.substring(4)};
        }
        // Any other top folder names the pack and the full path is the key, so /ui/menu.s goes
        // into /ui.rc.
        return new String[] {"/" + parts[0] + ".rc", name};
    }

    /** Header "RC", flags 1, type 1 (big-endian), two unused ints, N; N hashes; N (offset, size, 0); data. */
    static byte[] writePack(String packName, Map<String, byte[]> entries) throws IOException {
        int n = entries.size();
        int[] hashes = new int[n], offsets = new int[n], sizes = new int[n];
        boolean[] used = new boolean[n];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Entries are told apart by hash alone, so two keys whose upper-cased names hash alike
        // stop the build.
        Set<Integer> seen = new HashSet<>();
        for (var e : entries.entrySet()) {
            int h = e.getKey().toUpperCase(Locale.ROOT).hashCode();
            if (!seen.add(h)) throw new IllegalStateException(packName + ": name hash clash at " + e.getKey());
            // Open addressing with exactly n slots for n entries, so every slot is filled and
            // probing always finds a free one. With n = 3 and first slots 1, 1, 2, the entries
            // land in 1, 2 and 0.
            int slot = (h & 0x7FFFFFFF) % n;
            while (used[slot]) slot = (slot + 1) % n;
            used[slot] = true;
            hashes[slot] = h;
            // Offsets count from the start of the data block, which is filled in sorted key order,
            // not slot order.
            offsets[slot] = data.size();
            sizes[slot] = e.getValue().length;
            data.write(e.getValue());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0x52, 0x43, 1, 1});
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(n);
        // Hashes and the (offset, size, 0) triples are both in slot order, so entry i of one
        // matches entry i of the other.
        for (int h : hashes) out.writeInt(h);
        for (int i = 0; i < n; i++) { out.writeInt(offsets[i]); out.writeInt(sizes[i]); out.writeInt(0); }
        data.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * One script text to one script file. Opcodes: ApiArgs.run. Lines: uses, global, [export] func NAME(ARGS),
     * NAME = EXPR, API calls, call FUNC(...) / call DEP:FUNC(...), if EXPR / else / end, return [EXPR], stop.
     */
    static class Assembler {
        /**
         * expr takes only codes from 0x18 up as comparisons; the lower codes are the arithmetic
         * operators that add and mul handle.
         */
        static final Map<String, Integer> BINOPS = Map.ofEntries(Map.entry("+", 0x10), Map.entry("-", 0x11),
                Map.entry("*", 0x12), Map.entry("/", 0x13), Map.entry("%", 0x14), Map.entry("==", 0x18),
                Map.entry("!=", 0x19), Map.entry("<", 0x1A), Map.entry("<=", 0x1B), Map.entry(">", 0x1C), Map.entry(">=", 0x1D));
        final String path;
        final List<String> deps = new ArrayList<>(), globals = new ArrayList<>(), strings = new ArrayList<>(), exports = new ArrayList<>();
        /**
         * Filled before any line is parsed, so a call can name a function defined later; a name's
         * index here is the operand of a local call.
         */
        final List<String> funcNames = new ArrayList<>();
        final List<Object[]> funcs = new ArrayList<>(); // name, locals count, chunks
        // the function being assembled
        List<byte[]> code;
        /**
         * locals gives each parameter and assigned name a slot in order of first appearance;
         * labels gives a generated label the instruction index it marks.
         */
        Map<String, Integer> locals, labels;
        List<Object[]> fixups; // chunk index, label
        Deque<String[]> blocks; // kind, label
        int nextLabel;
        // the line being parsed
        List<String> toks;
        int pos;

        Assembler(String path) { this.path = path; }

        byte[] assemble(List<String> lines) {
            for (String line : lines) {
                // This first pass splits only on spaces and '(' to find function names, so func
                // foo(a) yields func, foo, a).
                String[] w = strip(line).trim().split("[\\s(]+");
                int at = w[0].equals("export") ? 1 : 0;
                if (w.length > at + 1 && w[at].equals("func")) funcNames.add(w[at + 1]);
            }
            for (int i = 0; i < lines.size(); i++) {
                try {
                    line(strip(lines.get(i)).trim());
                } catch (RuntimeException e) {
                    throw new RuntimeException((i + 1) + ": " + e.getMessage(), e);
                }
            }
            endFunc();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                writeList(out, deps);
                out.writeInt(globals.size());
                for (int i = 0; i < globals.size(); i++) { out.writeUTF(globals.get(i)); out.writeInt(i); }
                out.writeInt(0); // start offset
                writeList(out, strings);
                writeList(out, exports);
                out.writeInt(funcs.size());
                for (Object[] f : funcs) {
                    out.writeUTF((String) f[0]);
                    out.writeInt((Integer) f[1]);
                    @SuppressWarnings("unchecked") List<byte[]> chunks = (List<byte[]>) f[2];
                    out.writeInt(chunks.size());
                    // Each instruction is written as its byte length then its bytes; jump targets
                    // count instructions, not bytes.
                    for (byte[] c : chunks) { out.writeInt(c.length); out.write(c); }
                }
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        static void writeList(DataOutputStream out, List<String> list) throws IOException {
            out.writeInt(list.size());
            for (String s : list) out.writeUTF(s);
        }

        /** Drops a # or // comment outside string literals. */
        static String strip(String line) {
            // quoted flips on each unescaped double quote, and a backslash inside quotes skips the
            // next character. So say("a#b") # hi becomes say("a#b") followed by a space.
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && quoted) i++;
                else if (c == '"') quoted = !quoted;
                else if (!quoted && (c == '#' || line.startsWith("//", i))) return line.substring(0, i);
            }
            return line;
        }

        void line(String line) {
            if (line.isEmpty()) return;
            toks = tokenize(line);
            pos = 0;
            String first = toks.get(0);
            // uses and global take the raw text after the keyword, split on commas and trimmed; a
            // global is known only to lines after its declaration.
            if (first.equals("uses") || first.equals("global")) {
                for (String s : line.substring(first.length()).split(",")) {
                    if (s.isBlank()) continue;
                    (first.equals("uses") ? deps : globals).add(s.trim());
                }
                return;
            }
            if (first.equals("export") || first.equals("func")) {
                endFunc();
                // After export, toks[1] must be func and toks[2] is the exported name, which is
                // recorded before expect and ident check it.
                if (first.equals("export")) { pos++; exports.add(toks.get(pos + 1)); }
                expect("func");
                String name = ident();
                code = new ArrayList<>();
                locals = new HashMap<>();
                labels = new HashMap<>();
                fixups = new ArrayList<>();
                blocks = new ArrayDeque<>();
                funcs.add(new Object[] {name, 0, code});
                if (accept("(") && !accept(")")) {
                    do { locals.put(ident(), locals.size()); } while (accept(","));
                    expect(")");
                }
                done();
                return;
            }
            if (code == null) throw new RuntimeException("statement outside func");
            pos = 1;
            switch (first) {
                // For the lines if x, a = 1, else, a = 2, end, the instructions are: 0 load x; 1
                // jump 0x21 to #0; 2-3 a = 1; 4 jump 0x20 to #1; 5-6 a = 2. Label #0 marks 5 and
                // #1 marks 7.
                case "if" -> {
                    expr();
                    String skip = "#" + nextLabel++;
                    jump(0x21, skip);
                    blocks.push(new String[] {"if", skip});
                }
                case "else" -> {
                    String[] b = blocks.peek();
                    if (b == null || !b[0].equals("if")) throw new RuntimeException("else without if");
                    String end = "#" + nextLabel++;
                    jump(0x20, end);
                    // The if's skip label is placed after the new jump, so that jump ends the then
                    // branch. The block becomes else, so a second else is refused.
                    labels.put(b[1], code.size());
                    b[0] = "else";
                    b[1] = end;
                }
                case "end" -> {
                    String[] b = blocks.poll();
                    if (b == null) throw new RuntimeException("end without if");
                    labels.put(b[1], code.size());
                }
                case "return" -> {
                    if (pos < toks.size()) expr(); else pushInt(0);
                    emit(0x3A);
                }
                case "stop" -> emit(0x3B);
                default -> {
                    if (toks.size() > 1 && toks.get(1).equals("=")) {
                        pos = 2;
                        expr();
                        store(first);
                    } else {
                        pos = 0;
                        boolean isFunc = toks.get(0).equals("call");
                        if (!call(false)) throw new RuntimeException("not a statement: " + line);
                        // A call statement is followed by 0x07; an API call used as a statement
                        // gets neither 0x07 nor the 0x31 that using it as a value adds.
                        if (isFunc) emit(0x07);
                    }
                }
            }
            done();
        }

        void endFunc() {
            if (code == null) return;
            // An if or else still open at the next func, or at the end of the file, is an error.
            if (!blocks.isEmpty()) throw new RuntimeException("missing end in func " + funcs.get(funcs.size() - 1)[0]);
            // Each jump's two zero operand bytes are replaced by the target instruction index,
            // high byte first, so a target of 300 gives 0x01 0x2C.
            for (Object[] f : fixups) {
                Integer target = labels.get(f[1]);
                if (target == null) throw new RuntimeException("no label " + f[1]);
                byte[] c = code.get((Integer) f[0]);
                c[1] = (byte) (target >> 8);
                c[2] = (byte) (int) target;
            }
            funcs.get(funcs.size() - 1)[1] = locals.size();
            code = null;
        }

        // expressions
        void expr() {
            add();
            // Only one comparison is allowed: in a < b < c the second < stays unread and done
            // reports it.
            Integer op = pos < toks.size() ? BINOPS.get(toks.get(pos)) : null;
            if (op != null && op >= 0x18) { pos++; add(); emit(op); }
        }

        void add() {
            mul();
            // + and - loop left to right, so a - b - c compiles as (a - b) - c; *, / and % bind
            // tighter through mul.
            while (pos < toks.size() && (toks.get(pos).equals("+") || toks.get(pos).equals("-"))) { int op = BINOPS.get(toks.get(pos++)); mul(); emit(op); }
        }

        void mul() {
            unary();
            while (pos < toks.size() && "*/%".contains(toks.get(pos)) && toks.get(pos).length() == 1) { int op = BINOPS.get(toks.get(pos++)); unary(); emit(op); }
        }

        void unary() {
            if (accept("-")) { unary(); emit(0x1F); }
            else if (accept("!")) { unary(); emit(0x1E); }
            else primary();
        }

        void primary() {
            String t = peek();
            if (t.startsWith("\"")) { pos++; emit(0x02, u16(str(t.substring(1)))); }
            else if (Character.isDigit(t.charAt(0))) { pos++; pushInt(Integer.parseInt(t)); }
            else if (accept("true")) pushInt(1);
            else if (accept("false")) pushInt(0);
            else if (accept("result")) emit(0x31);
            else if (accept("(")) { expr(); expect(")"); }
            else if (!call(true)) {
                // A plain name resolves to a local first and a global second, so a local hides a
                // global of the same name.
                String name = ident();
                if (locals.containsKey(name)) emit(0x03, u16(locals.get(name)));
                else if (globals.contains(name)) emit(0x05, u16(globals.indexOf(name)));
                else throw new RuntimeException("unknown variable " + name);
            }
        }

        /** An API call or a `call` of a script function at pos; false if there is none. */
        boolean call(boolean value) {
            if (accept("call")) {
                // call a/b:f(...) names f in dependency a/b, which must match a uses entry
                // exactly; call f(...) uses f's index in funcNames.
                String dep = null, name = ident();
                while (accept("/")) name += "/" + ident();
                if (accept(":")) { dep = name; name = ident(); }
                int argc = args();
                if (dep == null) {
                    int index = funcNames.indexOf(name);
                    if (index < 0) throw new RuntimeException("no func " + name);
                    emit(0x38, u16(index), new byte[] {(byte) argc});
                } else {
                    if (!deps.contains(dep)) throw new RuntimeException("not in uses: " + dep);
                    emit(0x39, u16(str(dep)), u16(str(name)), new byte[] {(byte) argc});
                }
                return true;
            }
            String module = null;
            // Looks ahead for mod.name( as an API call with a module; name( is one without a
            // module, and anything else is not a call.
            if (pos + 3 < toks.size() && toks.get(pos + 1).equals(".") && toks.get(pos + 3).equals("(")) { module = ident(); pos++; }
            else if (pos + 1 >= toks.size() || !toks.get(pos + 1).equals("(")) return false;
            String name = ident();
            int argc = args();
            // A missing module is written as 0xFFFF in place of a string index.
            emit(0x30, new byte[] {(byte) argc}, u16(module == null ? 0xFFFF : str(module)), u16(str(name)));
            if (value) emit(0x31);
            return true;
        }

        int args() {
            expect("(");
            int argc = 0;
            if (!accept(")")) {
                do { expr(); argc++; } while (accept(","));
                expect(")");
            }
            if (argc > 255) throw new RuntimeException("too many args");
            return argc;
        }

        void store(String name) {
            // A name that is not a local but is a global stores to the global; otherwise it
            // becomes or stays a local, so assigning to a parameter never touches a global.
            if (!locals.containsKey(name) && globals.contains(name)) { emit(0x06, u16(globals.indexOf(name))); return; }
            if (!name.matches("[A-Za-z_]\\w*")) throw new RuntimeException("bad name " + name);
            locals.putIfAbsent(name, locals.size());
            emit(0x04, u16(locals.get(name)));
        }

        // emitting
        void pushInt(int v) { emit(0x01, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}); }

        void jump(int op, String label) {
            // Records this jump's instruction index; endFunc patches in the target once the label
            // is placed.
            fixups.add(new Object[] {code.size(), label});
            emit(op, u16(0));
        }

        void emit(int op, byte[]... operands) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            c.write(op);
            for (byte[] b : operands) c.writeBytes(b);
            code.add(c.toByteArray());
        }

        static byte[] u16(int v) {
            if (v > 0xFFFF) throw new RuntimeException("too large: " + v);
            return new byte[] {(byte) (v >> 8), (byte) v};
        }

        int str(String s) {
            int i = strings.indexOf(s);
            if (i < 0) { i = strings.size(); strings.add(s); }
            return i;
        }

        // tokens: names, numbers, "strings" (kept with the leading quote, unescaped), operators
        static List<String> tokenize(String line) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < line.length(); ) {
                char c = line.charAt(i);
                if (Character.isWhitespace(c)) { i++; continue; }
                int j = i + 1;
                if (c == '"') {
                    StringBuilder s = new StringBuilder("\"");
                    for (; j < line.length() && line.charAt(j) != '"'; j++) {
                        char d = line.charAt(j);
                        // Inside quotes, a backslash takes the next character as is, except that n
                        // becomes a newline, so \" does not end the token.
                        if (d == '\\' && j + 1 < line.length()) { d = line.charAt(++j); if (d == 'n') d = '\n'; }
                        s.append(d);
                    }
                    if (j >= line.length()) throw new RuntimeException("unclosed string");
                    out.add(s.toString());
                    i = j + 1;
                    continue;
                }
                // Runs of letters, digits and _ form one token, so 12ab is a single token that
                // then fails as a number.
                if (Character.isLetterOrDigit(c) || c == '_') {
                    while (j < line.length() && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '_')) j++;
                } else if (j < line.length() && line.charAt(j) == '=' && "=!<>".indexOf(c) >= 0) {
                    // Only ==, !=, <= and >= are two-character tokens; every other symbol is one
                    // character, so x>=10 gives x, >=, 10.
                    j++;
                }
                out.add(line.substring(i, j));
                i = j;
            }
            return out;
        }

        String peek() {
            if (pos >= toks.size()) throw new RuntimeException("unexpected end of line");
            return toks.get(pos);
        }

        boolean accept(String t) {
            if (pos < toks.size() && toks.get(pos).equals(t)) { pos++; return true; }
            return false;
        }

        void expect(String t) {
            if (!accept(t)) throw new RuntimeException("expected " + t + (pos < toks.size() ? " at " + toks.get(pos) : " at end"));
        }

        String ident() {
            String t = peek();
            if (!t.matches("[A-Za-z_]\\w*")) throw new RuntimeException("expected a name at " + t);
            pos++;
            return t;
        }

        void done() {
            // Each line must use all its tokens, and any leftover is reported by its first token.
            if (pos < toks.size()) throw new RuntimeException("unexpected " + toks.get(pos));
        }
    }
}
