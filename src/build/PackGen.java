/*
 * Builds binary resource packs from the text sources in the folder given first. main reads each
 * source through lines. The builders texts, art, menus and levels encode entries with big-endian
 * DataOutputStream writes and file them by pack name and entry number in the shared packs map.
 * main then writes every pack through pack. Call order matters: a later put to the same pack and
 * entry replaces the earlier one. For example, a palette's colours and menus' r1:0 both go through
 * put.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the resource packs (r1, r2, r5, r7, r20, l0_0, l1_0) from the text sources in src/main/packs.
 * Usage: java src/build/PackGen.java src/main/packs target/classes
 * Pack: u32 file length, u32 entry count N, N x u32 absolute entry offsets, entry data.
 */
public class PackGen {
    /**
     * Pack name to entry number to bytes. A pack exists only once put has given it an entry, so
     * pack can rely on lastKey.
     */
    static final Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    /**
     * a[0] is the source folder and a[1] the output folder. A missing texts.txt, art.txt,
     * menus.txt or levels.txt makes readAllLines throw.
     */
    public static void main(String[] a) throws Exception {
        Path src = Paths.get(a[0]), out = Paths.get(a[1]);
        texts(lines(src.resolve("texts.txt")), "l0_0");
        // language entry k (Display.menuStrings) reads pack l<k>_0, written from texts<k>.txt
        for (int k = 1; Files.exists(src.resolve("texts" + k + ".txt")); k++) {
            // Numbering stops at the first missing texts<k>.txt, so a gap in the numbers ends the
            // languages there.
            texts(lines(src.resolve("texts" + k + ".txt")), "l" + k + "_0");
        }
        // art runs before menus and levels, so their r1 entries 0 and 1 win over any art line
        // naming the same entries.
        art(lines(src.resolve("art.txt")));
        menus(lines(src.resolve("menus.txt")));
        put(1, 1, levels(lines(src.resolve("levels.txt"))));
        Files.createDirectories(out);
        // Packs are written in name order, each to a file named only by its pack key.
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            Files.write(out.resolve(p.getKey()), pack(p.getValue()));
        }
    }

    /** Lines without comments ("# ..."); columns after two or more spaces are a remark and dropped. */
    static List<String[]> lines(Path p) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            // Only a '#' in the first column, followed by a space or nothing, marks a comment;
            // "#x" or an indented "# x" is kept as data.
            if (l.startsWith("# ") || l.equals("#") || l.isBlank()) continue;
            // Trimming first keeps leading spaces from making an empty column. For example "rect
            // r2:0 4x4 ff0000  red box" gives {"rect","r2:0","4x4","ff0000"}. Tabs are not
            // separators.
            r.add(l.trim().split(" {2,}")[0].split(" +"));
        }
        return r;
    }

    /** A DataOutputStream over a byte buffer. */
    static class Buf extends DataOutputStream {
        Buf() { super(new ByteArrayOutputStream()); }
        /**
         * Returns everything written so far; out is the stream handed to the DataOutputStream
         * constructor.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void put(String pack, int entry, byte[] data) {
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data);
    }

    static void put(int file, int entry, byte[] data) { put("r" + file, entry, data); }

    static byte[] pack(TreeMap<Integer, byte[]> e) throws IOException {
        // n covers every index up to the highest key, so missing numbers become empty entries.
        // Offsets start after the 8-byte header and the n offsets. For example, entries {0: 3
        // bytes, 2: 5 bytes} give n=3, offsets 20, 23, 23 and a length of 28.
        int n = e.lastKey() + 1, off = 8 + 4 * n, len = off;
        for (byte[] b : e.values()) len += b.length;
        Buf d = new Buf();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        d.writeInt(len);
        d.writeInt(n);
        for (int i = 0; i < n; i++) {
            d.writeInt(off + body.size());
            body.write(e.getOrDefault(i, new byte[0]));
        }
        // The body follows the offset table, so each stored offset is an absolute position in the
        // file.
        body.writeTo(d);
        return d.bytes();
    }

    // ---------------------------------------------------------------- texts (l<k>_0)
    static void texts(List<String[]> ls, String pack) throws IOException {
        TreeMap<Integer, String> t = new TreeMap<>();
        // The first column is the id and the rest are rejoined with single spaces, so runs of
        // spaces collapse. A repeated id keeps its last line.
        for (String[] l : ls) t.put(Integer.parseInt(l[0]), String.join(" ", Arrays.copyOfRange(l, 1, l.length)));
        for (int i = 0; i <= t.lastKey(); i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // writeUTF stores a 2-byte length and modified UTF-8, and fails past 65535 encoded
            // bytes.
            new DataOutputStream(b).writeUTF(t.getOrDefault(i, ""));
            put(pack, i, b.toByteArray());
        }
    }

    // ---------------------------------------------------------------- art
    /** "2:0-631" or "1:3-5,7" -> {file, entry, file, entry, ...} */
    static int[] ids(String s) {
        // A part without '-' is a one-entry range. A descending range such as "5-3" adds nothing.
        String[] fe = s.split(":");
        List<Integer> r = new ArrayList<>();
        for (String part : fe[1].split(",")) {
            String[] ab = part.split("-");
            for (int i = Integer.parseInt(ab[0]); i <= Integer.parseInt(ab[ab.length - 1]); i++) {
                r.add(Integer.parseInt(fe[0]));
                r.add(i);
            }
        }
        return r.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Packs only the first file and entry of the spec as file<<16 | entry; for example "1:185"
     * gives 65721.
     */
    static int id(String s) { int[] i = ids(s); return i[0] << 16 | i[1]; }

    /**
     * Also reads "WxH" sizes once the caller has replaced the x with a comma.
     */
    static int[] pair(String s) { String[] p = s.split(","); return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])}; }

    static void art(List<String[]> ls) throws IOException {
        for (String[] l : ls) {
            // The data built from this line is stored under every file and entry the id spec
            // lists.
            int[] ids = ids(l[1]);
            byte[] data;
            switch (l[0]) {
                case "rect": {
                    // Keyword pairs start at column 4 ("hot x,y", "at x,y"); any other keyword is
                    // skipped, and both points default to 0,0.
                    int[] wh = pair(l[2].replace('x', ',')), hot = {0, 0}, at = {0, 0};
                    for (int i = 4; i + 1 < l.length; i += 2) {
                        if (l[i].equals("hot")) hot = pair(l[i + 1]);
                        if (l[i].equals("at")) at = pair(l[i + 1]);
                    }
                    data = rect(wh[0], wh[1], Integer.parseInt(l[3], 16), hot, at);
                    break;
                }
                case "image": data = image(pair(l[2].replace('x', ',')), l[3].equals("diamond"), Integer.parseInt(l[4], 16)); break;
                case "desc": {
                    Buf d = new Buf();
                    d.writeByte(0);                       // scale 1
                    d.writeInt(id(l[2]));                 // image key
                    d.writeByte(Integer.parseInt(l[3]));  // style
                    data = d.bytes();
                    break;
                }
                // The listed ids get a count of 1 and the palette id. The colours, three bytes per
                // hex column, go to the entry that the palette id names.
                case "palette": {
                    Buf d = new Buf();
                    d.writeInt(1);                        // one palette, then its id
                    d.writeInt(id(l[2]));
                    data = d.bytes();
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    for (int i = 3; i < l.length; i++) rgb(p, Integer.parseInt(l[i], 16));
                    // A later line naming the same entry replaces these colours.
                    put(id(l[2]) >> 16, id(l[2]) & 0xFFFF, p.toByteArray());
                    break;
                }
                case "midi":   // header (format 0, 1 track, 96 ticks) + track: 96-tick rest, end of track
                    // The spaces only group the digits; hex removes them.
                    data = hex("4D546864 00000006 0000 0001 0060 4D54726B 00000004 60FF2F00");
                    break;
                default: throw new IOException("art: " + l[0]);
            }
            for (int i = 0; i < ids.length; i += 2) put(ids[i], ids[i + 1], data);
        }
    }

    /** Plain-format animation, one frame, one fillRect; 16 decoded shorts. */
    static byte[] rect(int w, int h, int colour, int[] hot, int[] at) throws IOException {
        Buf d = new Buf();
        d.writeShort(16);                                    // no flags, 16 shorts
        for (int v : new int[] {hot[0], hot[1], w, h}) d.writeShort(v);   // [0],[1] subtracted by paint
        d.writeByte(1);                                      // instructions
        d.writeByte(0);                                      // boxes
        d.writeByte(1);                                      // op 1 fillRect
        // The top byte and then the low 16 bits, since writeShort keeps only those. So 0x3366cc is
        // stored as 0x33, 0x66cc.
        d.writeByte(colour >> 16);
        d.writeShort(colour);
        for (int v : new int[] {at[0], at[1], w, h}) d.writeShort(v);
        return d.bytes();
    }

    static byte[] image(int[] wh, boolean diamond, int colour) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Layout: width, height, then pixels row by row, each 3 RGB bytes plus an alpha byte only
        // for the diamond shape.
        d.writeShort(wh[0]);
        d.writeShort(wh[1]);
        for (int y = 0; y < wh[1]; y++) {
            for (int x = 0; x < wh[0]; x++) {
                rgb(b, colour);
                if (diamond) {   // inside when |dx|/(w/2) + |dy|/(h/2) <= 1, pixel centres
                    // Both sides are scaled by w*h so no division is needed. For w=4, h=2: pixel
                    // (1,0) gives 2+4=6 <= 8 and is opaque, while (0,0) gives 6+4=10 and is clear.
                    int dx = Math.abs(2 * x + 1 - wh[0]) * wh[1], dy = Math.abs(2 * y + 1 - wh[1]) * wh[0];
                    b.write(dx + dy <= wh[0] * wh[1] ? 255 : 0);
                }
            }
        }
        return b.toByteArray();
    }

    /**
     * ByteArrayOutputStream.write keeps the low 8 bits, so this writes the top, middle and low
     * byte of a 24-bit colour.
     */
    static void rgb(ByteArrayOutputStream b, int c) { b.write(c >> 16); b.write(c >> 8); b.write(c); }

    static byte[] hex(String s) {
        s = s.replace(" ", "");
        // An odd digit count leaves the last digit unread.
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    // ---------------------------------------------------------------- menu graph (r1:0) and items (r20:6)
    static int num(String s) { return s.equals("-") ? -1 : Integer.parseInt(s); }

    /**
     * Lines are taken in order; node makes its element the current one, so left, right, button,
     * label and choice lines must come after a node line. The elements numbered below the node
     * count are the ones given a node header, so normal nodes must hold the lowest numbers.
     */
    static void menus(List<String[]> ls) throws IOException {
        TreeMap<Integer, Integer> jump = new TreeMap<>();
        TreeMap<Integer, ByteArrayOutputStream> bodies = new TreeMap<>();
        Map<Integer, Integer> groups = new HashMap<>();
        Map<Integer, int[]> head = new HashMap<>();      // normal node: orient, mode, align, title, titlealign
        Map<Integer, int[]> soft = new HashMap<>();      // route0, code0, route1, code1
        Map<Integer, Integer> count = new HashMap<>();
        int[] kinds = new int[3];                        // normal, list, pair
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        DataOutputStream it = new DataOutputStream(items);
        List<Integer> links = new ArrayList<>();        // every link code used, checked against J
        int commands = 0, first = 0, node = -1;
        for (String[] l : ls) {
            switch (l[0]) {
                case "command":                          // mode, text, icon, priority
                    // Each command item takes 10 bytes: mode byte, text id, -1, priority byte.
                    it.writeByte(num(l[1])); it.writeInt(num(l[2])); it.writeInt(-1); it.writeByte(num(l[3]));
                    commands++;
                    break;
                case "link": jump.put(num(l[1]), num(l[2])); break;
                // Maps the 44 codes from N to N+43 onto elements 0 to 43.
                case "goto": for (int k = 0; k < 44; k++) jump.put(num(l[1]) + k, k); break;
                case "first": first = num(l[1]); break;
                case "node": {
                    node = num(l[1]);
                    kinds[0]++;
                    int[] h = {0, 3, 3, -1, 1};
                    String[] keys = {"orient", "mode", "align", "title", "titlealign"};
                    for (int i = 2; i + 1 < l.length; i += 2) {
                        // Keyword pairs override the defaults in h; any keyword other than group
                        // or those in keys makes indexOf return -1 and the write fails.
                        if (l[i].equals("group")) groups.put(node, num(l[i + 1]));
                        else h[Arrays.asList(keys).indexOf(l[i])] = num(l[i + 1]);
                    }
                    head.put(node, h);
                    // Both soft keys start with no route (-1) and code 255.
                    soft.put(node, new int[] {-1, 255, -1, 255});
                    count.put(node, 0);
                    bodies.put(node, new ByteArrayOutputStream());
                    break;
                }
                case "list": case "pair": {
                    int e = num(l[1]);
                    kinds[l[0].equals("list") ? 1 : 2]++;
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    // A list body is a count byte and then its link codes; a pair has only the
                    // codes. Column 2 is skipped for both.
                    if (l[0].equals("list")) b.write(l.length - 3);
                    for (int i = 3; i < l.length; i++) { b.write(num(l[i])); links.add(num(l[i])); }
                    bodies.put(e, b);
                    break;
                }
                case "left": case "right": {
                    int s = l[0].equals("left") ? 0 : 2;
                    // left fills slots 0 and 1, right slots 2 and 3: column 1 is the route and the
                    // optional column 3 the code.
                    soft.get(node)[s] = num(l[1]);
                    if (l.length > 3) { soft.get(node)[s + 1] = num(l[3]); links.add(num(l[3])); }
                    break;
                }
                case "button": case "label": case "choice": {
                    DataOutputStream d = new DataOutputStream(bodies.get(node));
                    count.merge(node, 1, Integer::sum);
                    // A label gets type 4, its text and one empty resource, and no follow link.
                    if (l[0].equals("label")) { d.writeByte(4); d.writeInt(num(l[1])); res(d, 1); break; }
                    // For "choice 10 20 21 -> 3", arrow is 4, so two option texts (20, 21) are
                    // written, then link 3.
                    int arrow = Arrays.asList(l).indexOf("->");
                    if (l[0].equals("button")) { d.writeByte(0); d.writeInt(num(l[1])); res(d, 3); }
                    else {
                        d.writeByte(1); d.writeInt(num(l[1])); res(d, 4);
                        d.writeByte(arrow - 2);
                        for (int i = 2; i < arrow; i++) d.writeInt(num(l[i]));
                        res(d, arrow - 2);
                    }
                    d.writeByte(num(l[arrow + 1]));      // follow link, -1 -> 0xFF
                    links.add(num(l[arrow + 1]));
                    break;
                }
                default: throw new IOException("menus: " + l[0]);
            }
        }
        // j is the highest link code plus one; the jump table covers every code up to it.
        int e = kinds[0] + kinds[1] + kinds[2], j = jump.lastKey() + 1;
        // Elements must be numbered exactly 0 to e-1, each node, list and pair once.
        if (bodies.size() != e || bodies.lastKey() != e - 1) throw new IOException("elements must be 0.." + (e - 1));
        for (int k : links) if (k >= j) throw new IOException("link " + k + " is not in the jump table");
        for (int k : jump.values()) if (k >= e) throw new IOException("no element " + k);
        // header: J, jump[J], skipped byte, counts, groups, offsets, first node
        int off = 1 + 2 * j + 1 + 3 + e + 2 * e + 1;
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(g);
        d.writeByte(j);
        for (int i = 0; i < j; i++) d.writeShort(jump.getOrDefault(i, -1));
        d.writeByte(0);
        for (int k : kinds) d.writeByte(k);
        for (int i = 0; i < e; i++) d.writeByte(groups.getOrDefault(i, -1));
        List<byte[]> data = new ArrayList<>();
        for (int i = 0; i < e; i++) {
            byte[] b = bodies.get(i).toByteArray();
            if (i < kinds[0]) {       // node header: count, orientation, align, mode, title, title res, title align, exits
                ByteArrayOutputStream nb = new ByteArrayOutputStream();
                DataOutputStream n = new DataOutputStream(nb);
                int[] h = head.get(i), s = soft.get(i);
                // Stored as count, orient, align, mode, which puts h[2] ahead of h[1].
                n.writeByte(count.get(i)); n.writeByte(h[0]); n.writeByte(h[2]); n.writeByte(h[1]);
                n.writeInt(h[3]); res(n, 1); n.writeByte(h[4]);
                for (int v : s) n.writeByte(v);
                n.write(b);
                b = nb.toByteArray();
            }
            d.writeShort(off);
            off += b.length;
            data.add(b);
        }
        // Offsets are written as shorts, so the whole graph must end below 0x8000.
        if (off >= 0x8000) throw new IOException("graph too large");
        d.writeByte(first);
        for (byte[] b : data) d.write(b);
        put(1, 0, g.toByteArray());
        ByteArrayOutputStream il = new ByteArrayOutputStream();
        // One count byte ahead of the 10-byte items; write keeps only its low 8 bits.
        il.write(commands);
        items.writeTo(il);
        put(20, 6, il.toByteArray());
    }

    /** n resource records, each "no image": id -1, type 0. */
    static void res(DataOutputStream d, int n) throws IOException {
        // Each record takes 5 bytes.
        for (int i = 0; i < n; i++) { d.writeInt(-1); d.writeByte(0); }
    }

    // ---------------------------------------------------------------- levels (r1:1)
    static byte[] levels(List<String[]> ls) throws IOException {
        List<String> order = new ArrayList<>();
        Map<String, byte[]> maps = new HashMap<>();
        for (int i = 0; i < ls.size(); i++) {
            String[] l = ls.get(i);
            // The hour lines name one map per hour in order, so they must come before the first
            // map line.
            if (l[0].equals("hours")) order.addAll(Arrays.asList(l).subList(1, l.length));
            if (!l[0].equals("map")) continue;
            Map<String, Integer> o = new HashMap<>();
            for (int k = 2; k + 1 < l.length; k += 2) o.put(l[k], Integer.parseInt(l[k + 1]));
            List<String> grid = new ArrayList<>();
            Map<Integer, int[]> paths = new HashMap<>();
            // Every line up to the next map line belongs to this map: path lines give routes, and
            // any other line is a grid row.
            while (i + 1 < ls.size() && !ls.get(i + 1)[0].equals("map")) {
                String[] r = ls.get(++i);
                if (r[0].equals("path")) {
                    // For "path 5,3: 6,3 7,3", the unit at cell 5,3 gets the flat route {6,3,7,3},
                    // keyed by y<<8|x as map looks it up.
                    int[] at = pair(r[1].replace(":", ""));
                    int[] p = new int[2 * (r.length - 2)];
                    for (int k = 2; k < r.length; k++) { int[] c = pair(r[k]); p[2 * k - 4] = c[0]; p[2 * k - 3] = c[1]; }
                    paths.put(at[1] << 8 | at[0], p);
                } else grid.add(r[0]);
            }
            // Options such as wall, clock, dir and actordir come from the map line's pairs; map
            // fails if one it reads is missing.
            maps.put(l[1], map(grid, o, paths));
        }
        // unused byte, 24 offsets (each counted from the end of its own 4 bytes), the map blocks
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        Map<String, Integer> at = new HashMap<>();
        // Blocks start after the byte and the 24 offsets, at 97; each distinct map is placed once,
        // in order of first use.
        int pos = 1 + 24 * 4;
        for (String m : order) if (!at.containsKey(m)) { at.put(m, pos); pos += maps.get(m).length; }
        // The 24 hour slots cycle through order. Slot h stores its target minus the end of its own
        // int, so a first map at 97 gives slot 0 the value 92.
        for (int h = 0; h < 24; h++) d.writeInt(at.get(order.get(h % order.size())) - (1 + 4 * (h + 1)));
        // Removing from at writes each map once, in the order its offset was given.
        for (String m : order) if (at.remove(m) != null) d.write(maps.get(m));
        return b.toByteArray();
    }

    static byte[] map(List<String> grid, Map<String, Integer> o, Map<Integer, int[]> paths) throws IOException {
        // The width comes from the first row; every row must be at least that long.
        int w = grid.get(0).length(), h = grid.size(), n = 0, tag = 0, px = 0, py = 0, gx = 0, gy = 0;
        boolean[][] done = new boolean[h][w];
        ByteArrayOutputStream walls = new ByteArrayOutputStream(), units = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = grid.get(y).charAt(x);
                if (c == 'P') { px = x; py = y; }
                if (c == 'G') { gx = x; gy = y; }
                if (c >= '1' && c <= '4') {        // record 3: x, y, tag, group*10, path length, path | dir
                    int[] p = paths.getOrDefault(y << 8 | x, new int[0]);
                    // Digits 1 to 4 give groups 0, 10, 20 and 30; tags count from 1 in scan order.
                    units.write(new byte[] {3, (byte) x, (byte) y, (byte) ++tag, (byte) ((c - '1') * 10), (byte) (p.length / 2)});
                    for (int v : p) units.write(v);
                    // A unit with a route ends with 0; one without takes the actordir option.
                    units.write(p.length > 0 ? 0 : o.get("actordir"));
                    n++;
                }
                if (c == 'c') { units.write(new byte[] {5, (byte) x, (byte) y, 0}); n++; }   // record 5: cover crate, style 0
                if (c != '#' || done[y][x]) continue;
                // wall strip (record 1): the row run if it is 2 or longer, else the column run
                int rw = 0, rh = 0;
                while (x + rw < w && grid.get(y).charAt(x + rw) == '#' && !done[y][x + rw]) rw++;
                // A single '#' with more below becomes a vertical strip. For example, a "###" row
                // becomes one 3x1 record, and done keeps its cells out of later strips.
                if (rw < 2) { rw = 1; while (y + rh < h && grid.get(y + rh).charAt(x) == '#' && !done[y + rh][x]) rh++; }
                else rh = 1;
                for (int yy = y; yy < y + rh; yy++) for (int xx = x; xx < x + rw; xx++) done[yy][xx] = true;
                walls.write(new byte[] {1, (byte) x, (byte) y, (byte) rw, (byte) rh, (byte) (int) o.get("wall"), 0});
                n++;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The record count includes record 0.
        d.writeByte(w); d.writeByte(h); d.writeShort(n + 1);
        // record 0 first (it must create sprite 0): x, y, unused, clock, dir, goal x, goal y
        d.write(new byte[] {0, (byte) px, (byte) py, 0, (byte) (int) o.get("clock"), (byte) (int) o.get("dir"), (byte) gx, (byte) gy});
        // Walls come before units, whatever order the scan met them in.
        walls.writeTo(d);
        units.writeTo(d);
        return b.toByteArray();
    }
}
