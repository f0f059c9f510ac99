/*
 * Reads SOURCE_DIR/pages.txt line by line, turns each command into a resource page, then writes
 * the page banks, the font files and glu.png to OUTPUT_DIR. Images, sprite tables and animation
 * sets are only recorded in static maps while lines are read, because later lines edit them;
 * strings, levels and sounds are packed at once. After the last line, main converts the recorded
 * objects, Font.write adds its page, and writeBanks groups every page by bank. Every page passes
 * through page(), which records its bytes and kind and refuses a repeated id.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: packs the plain sources in src/main/resources-src into the files the game reads:
 * the page banks /RP1, /RP2, ... (page id = bank * 1024 + index), /font_1.gtf.png, /font_1.gtf.be
 * and /glu.png. Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {
    /**
     * The SOURCE_DIR argument; file names in strings and level commands are resolved against it.
     */
    static File source;
    /**
     * Finished pages by id. It is a TreeMap, so ids come out ascending, which writeBanks relies on
     * to find each bank's highest index.
     */
    static final Map<Integer, byte[]> pages = new TreeMap<>();
    /**
     * Kind byte of each page id: 1 image, 2 sprite table, 3 animation set, 4 strings, 5 level, 6
     * sound, as passed to page().
     */
    static final Map<Integer, Integer> kinds = new TreeMap<>();
    /**
     * Sprite tables, animation sets and images stay editable here until pages.txt is fully read,
     * because later sprite, anim and frame lines change them.
     */
    static final Map<Integer, SpriteTable> tables = new TreeMap<>();
    static final Map<Integer, AnimSet> anims = new TreeMap<>();
    /**
     * Each image is {width, height, RGB}, with a fourth element only for tileimage, which makes
     * png leave the first 15 columns clear.
     */
    static final Map<Integer, int[]> images = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Lines are trimmed, then blank lines and lines starting with '#' are skipped; the rest
        // are split on runs of whitespace.
        for (String line : Files.readAllLines(new File(source, "pages.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                try {
                    command(line.split("\\s+"));
                } catch (RuntimeException e) {
                    // Any parse or lookup failure, such as a bad number or a sprite line before
                    // its sprites line, is rethrown with the offending line so the build names it.
                    throw new IOException("pages.txt: " + line + ": " + e, e);
                }
            }
        }
        // Conversion waits until every command has run, so SpriteTable.bytes can check regions
        // against images from anywhere in the file.
        for (Map.Entry<Integer, int[]> e : images.entrySet()) {
            int[] im = e.getValue();
            page(e.getKey(), 1, png(im[0], im[1], im[2], im.length > 3 ? 15 : 0));
        }
        for (Map.Entry<Integer, SpriteTable> e : tables.entrySet()) {
            page(e.getKey(), 2, e.getValue().bytes(e.getKey()));
        }
        for (Map.Entry<Integer, AnimSet> e : anims.entrySet()) {
            page(e.getKey(), 3, e.getValue().bytes());
        }
        // Font.write adds page 1028 through page(), so it must run before writeBanks, and a
        // pages.txt command with id 1028 makes it fail as given twice.
        Font.write(out);
        writeBanks(out);
        // A 176x220 opaque image of one colour, written beside the banks rather than into them.
        Files.write(new File(out, "glu.png").toPath(), png(176, 220, 0x203040, 0));
    }

    static void command(String[] w) throws IOException {
        // Every command takes its id as the second word, so a one-word line fails here before the
        // switch.
        int id = Integer.parseInt(w[1]);
        switch (w[0]) {
            case "image": // image ID W H RRGGBB: a blank placeholder of one colour
                images.put(id, new int[] {num(w[2]), num(w[3]), Integer.parseInt(w[4], 16)});
                break;
            case "tileimage": // tileimage ID RRGGBB: two 15x15 tiles, an empty one and one of the colour
                images.put(id, new int[] {30, 15, Integer.parseInt(w[2], 16), 1});
                break;
            case "sprites": // sprites ID IMAGE COUNT W H ANCHOR: COUNT regions of WxH, one under another
                // The anchor defaults to c; the SpriteTable constructor shows how l, r, t and b
                // place the offset.
                tables.put(id, new SpriteTable(num(w[2]), num(w[3]), num(w[4]), num(w[5]), w.length > 6 ? w[6] : "c"));
                break;
            case "sprite": // sprite ID INDEX W H X Y: one region of its own size and offset
                // Edits an existing table, so the sprites line for this id must come earlier, and
                // INDEX must be below its COUNT.
                tables.get(id).set(num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]));
                break;
            case "anims": // anims ID COUNT key=value...: COUNT animations, animation i shows frame i
                anims.put(id, new AnimSet(num(w[2]), w));
                break;
            case "anim": // anim ID FIRST[-LAST] loops=N FRAME:MS[:DX:DY]...: the steps of animations
                // Applies the same step list to each animation in the range, so 2-4 sets
                // animations 2, 3 and 4.
                for (int i : range(w[2])) {
                    anims.get(id).anim(i, w);
                }
                break;
            case "frame": // frame ID FIRST[-LAST] part=S:X:Y:T... box=TYPE:X:Y:W:H...
                for (int i : range(w[2])) {
                    anims.get(id).frame(i, w);
                }
                break;
            case "copy": // copy ID FROM: an animation set like another
                // Stores the same AnimSet object under both ids, so anim or frame lines for either
                // id after this change both pages.
                anims.put(id, anims.get(num(w[2])));
                break;
            case "strings": // strings ID FILE: one string a line, "index<TAB>text"
                // Strings, levels and sounds are packed immediately, so their files are read while
                // pages.txt is being processed.
                page(id, 4, Texts.pack(new File(source, w[2])));
                break;
            case "level": // level ID FILE
                page(id, 5, Level.pack(new File(source, w[2])));
                break;
            case "sound": // sound ID NOTE... : a MIDI tune
                page(id, 6, Midi.pack(w));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /**
     * Parses FIRST or FIRST-LAST into every index from FIRST to LAST inclusive: 5 gives {5}, 3-5
     * gives {3, 4, 5}.
     */
    static int[] range(String s) {
        String[] r = s.split("-");
        int first = num(r[0]);
        int last = r.length > 1 ? num(r[1]) : first;
        int[] all = new int[last - first + 1];
        for (int i = 0; i < all.length; i++) {
            all[i] = first + i;
        }
        return all;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void page(int id, int kind, byte[] data) {
        // Ids from images, tables, animation sets, strings, levels, sounds and the font page share
        // this one namespace, and a second page for an id is refused.
        if (pages.put(id, data) != null) {
            throw new IllegalArgumentException("page " + id + " given twice");
        }
        kinds.put(id, kind);
    }

    /** A placeholder image of one colour; its first `clear` columns are left transparent. */
    static byte[] png(int w, int h, int rgb, int clear) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            // Columns before clear keep the image's initial transparent pixels; tileimage passes
            // 15, leaving its first 15x15 tile empty and filling the second.
            for (int x = clear; x < w; x++) {
                // Alpha is forced to 0xFF, so the colour is opaque whatever the high byte of rgb.
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A bank: flags, page count, page sizes (4 bytes each), page kinds, data length, data. */
    static void writeBanks(File out) throws IOException {
        TreeMap<Integer, List<Integer>> banks = new TreeMap<>();
        for (int id : pages.keySet()) {
            // A page's bank is id >> 10, that is id / 1024, so page 1028 goes to bank 1 at index
            // 4.
            banks.computeIfAbsent(id >> 10, b -> new ArrayList<>()).add(id);
        }
        for (Map.Entry<Integer, List<Integer>> bank : banks.entrySet()) {
            List<Integer> ids = bank.getValue();
            // Ids arrive ascending, so the last one has the bank's highest index and the bank
            // covers 0 up to it; pages 1024 and 1028 alone give count 5.
            int count = (ids.get(ids.size() - 1) & 0x3FF) + 1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] sizes = new int[count];
            byte[] types = new byte[count];
            for (int i = 0; i < count; i++) {
                byte[] page = pages.get((bank.getKey() << 10) + i);
                // Indices with no page keep size 0 and kind 0 and add no data, and pages sit back
                // to back in index order, so a page's offset is the sum of the sizes before it.
                if (page != null) {
                    sizes[i] = page.length;
                    types[i] = (byte) (int) kinds.get((bank.getKey() << 10) + i);
                    data.write(page);
                }
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(file);
            // The flag byte is always 1 and the count is two bytes wide; the file is named RP plus
            // the bank number, so bank 1 becomes RP1.
            s.write(1);
            s.writeChar(count);
            for (int size : sizes) {
                s.writeInt(size);
            }
            s.write(types);
            s.writeInt(data.size());
            data.writeTo(s);
            Files.write(new File(out, "RP" + bank.getKey()).toPath(), file.toByteArray());
        }
    }

    /** A sprite table page, read by SpriteFontCanvas.loadSpritesWithPatch: all ten values two bytes wide. */
    static class SpriteTable {
        /**
         * Id of the image the regions are cut from, written as the table's first two bytes.
         */
        final int image;
        /**
         * One row of ten values per sprite: x and y offset, region x and y, width, height, two
         * zeros, width again, and zero.
         */
        final int[][] values;

        SpriteTable(int image, int count, int w, int h, String anchor) {
            this.image = image;
            this.values = new int[count][10];
            for (int i = 0; i < count; i++) {
                // The offset puts the anchor point on the sprite: l puts the left edge there, r
                // the right edge (-w), otherwise it is centred (-w/2); t, b and neither work the
                // same vertically. A 16x24 sprite with c gets x -8, y -12.
                int x = anchor.contains("l") ? 0 : anchor.contains("r") ? -w : -w / 2;
                int y = anchor.contains("t") ? 0 : anchor.contains("b") ? -h : -h / 2;
                // Region i starts at y = i*h in the image's left column, so COUNT regions stack
                // downward and need an image at least COUNT*h tall.
                this.values[i] = new int[] {x, y, 0, i * h, w, h, 0, 0, w, 0};
            }
        }

        /**
         * Sets size and offset but keeps the region position i*h from the constructor; value 8
         * follows the new width.
         */
        void set(int i, int w, int h, int x, int y) {
            this.values[i][0] = x;
            this.values[i][1] = y;
            this.values[i][4] = w;
            this.values[i][5] = h;
            this.values[i][8] = w;
        }

        byte[] bytes(int id) throws IOException {
            int[] im = images.get(this.image);
            for (int[] v : this.values) {
                // Only images made by image or tileimage are checked; for any other image id im is
                // null. With 4 regions of height 16 on a 16x48 image, the last spans y 48 to 64
                // and fails.
                if (im != null && (v[2] + v[4] > im[0] || v[3] + v[5] > im[1])) {
                    throw new IllegalArgumentException("sprite table " + id + " overruns image " + this.image);
                }
            }
            return table(this.image, this.values);
        }

        static byte[] table(int image, int[][] values) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            s.writeChar(image);
            s.write(0);
            // Byte length of what follows this short: the two chars (4 bytes) plus 10 two-byte
            // values, 20 bytes, per sprite.
            s.writeShort(values.length * 20 + 4);
            s.writeChar(0);
            s.writeChar(values.length);
            // Values are written column by column: value 0 of every sprite, then value 1 of every
            // sprite, and so on; writeShort keeps the low 16 bits, so negative offsets are stored
            // in two's complement.
            for (int l = 0; l < 10; l++) {
                for (int[] v : values) {
                    s.writeShort(v[l]);
                }
            }
            return bytes.toByteArray();
        }
    }

    /** An animation set page, read by SpriteFontCanvas.addPage. */
    static class AnimSet {
        final int[][] steps; // per animation: loops, then frame, ms, dx, dy for each step
        final List<int[]> parts = new ArrayList<>(); // per frame: sprite, x, y, transform ...
        final List<int[]> boxes = new ArrayList<>(); // per frame: x, y, w, h, type ...
        /**
         * Boxes from box= on the anims line, five values each in boxOf's order; every frame
         * without its own box= shares this one array.
         */
        final int[] defaultBoxes;

        AnimSet(int count, String[] w) {
            // Defaults for keys not given: loops -1, 100 ms per step, as many frames as
            // animations, sprite f for frame f, and no fixed frame.
            int loops = -1;
            int ms = 100;
            int frames = count;
            int sprites = -1;
            int show = -1;
            List<Integer> box = new ArrayList<>();
            for (int i = 3; i < w.length; i++) {
                String[] kv = w[i].split("=");
                switch (kv[0]) {
                    case "loops": loops = num(kv[1]); break;
                    case "ms": ms = num(kv[1]); break;
                    case "frames": frames = num(kv[1]); break;
                    case "sprites": sprites = num(kv[1]); break;
                    case "show": show = num(kv[1]); break;
                    case "box": for (String v : boxOf(kv[1])) { box.add(num(v)); } break;
                    default: throw new IllegalArgumentException(w[i]);
                }
            }
            this.defaultBoxes = box.stream().mapToInt(Integer::intValue).toArray();
            this.steps = new int[count][];
            for (int i = 0; i < count; i++) {
                // Each animation gets one step: frame show if given, else i mod frames, with no
                // movement. With COUNT 3 and frames=2, animations 0, 1 and 2 show frames 0, 1 and
                // 0.
                this.steps[i] = new int[] {loops, show >= 0 ? show : i % frames, ms, 0, 0};
            }
            for (int f = 0; f < frames; f++) {
                // Each default frame has one part at 0,0 with transform 0; sprites=N makes frame f
                // use sprite f mod N.
                this.parts.add(new int[] {sprites > 0 ? f % sprites : f, 0, 0, 0});
                this.boxes.add(this.defaultBoxes);
            }
        }

        /**
         * Turns TYPE:X:Y:W:H into X, Y, W, H, TYPE, the order the boxes lists hold.
         */
        static String[] boxOf(String v) {
            String[] b = v.split(":");
            return new String[] {b[1], b[2], b[3], b[4], b[0]};
        }

        /**
         * Replaces the animation's steps entirely. Element 0 is the loop count, -1 unless loops=
         * appears anywhere on the line; four values follow per FRAME:MS[:DX:DY] token, with DX and
         * DY defaulting to 0. index must be below COUNT.
         */
        void anim(int index, String[] w) {
            List<Integer> s = new ArrayList<>();
            s.add(-1);
            for (int i = 3; i < w.length; i++) {
                if (w[i].startsWith("loops=")) {
                    s.set(0, num(w[i].substring(6)));
                } else {
                    String[] p = w[i].split(":");
                    s.add(num(p[0]));
                    s.add(num(p[1]));
                    s.add(p.length > 2 ? num(p[2]) : 0);
                    s.add(p.length > 3 ? num(p[3]) : 0);
                }
            }
            this.steps[index] = s.stream().mapToInt(Integer::intValue).toArray();
        }

        /**
         * Replaces one frame's parts, but its boxes only when box= is given, so a frame line
         * without box= keeps the earlier boxes.
         */
        void frame(int index, String[] w) {
            List<Integer> p = new ArrayList<>();
            List<Integer> b = new ArrayList<>();
            for (int i = 3; i < w.length; i++) {
                String[] kv = w[i].split("=");
                if (kv[0].equals("part")) {
                    for (String v : kv[1].split(":")) {
                        p.add(num(v));
                    }
                    // Pads after each part= token to a multiple of four. part=3:4:5 reads as
                    // sprite 3 at 4,5 with transform 0, and part=1:2:3:4:5 gives two parts, the
                    // second being sprite 5 at 0,0.
                    while (p.size() % 4 != 0) {
                        p.add(0);
                    }
                } else if (kv[0].equals("box")) {
                    for (String v : boxOf(kv[1])) {
                        b.add(num(v));
                    }
                } else {
                    throw new IllegalArgumentException(w[i]);
                }
            }
            // Indices past the current frames grow the lists with empty frames carrying the
            // default boxes, so frame numbers beyond frames= are accepted.
            while (this.parts.size() <= index) {
                this.parts.add(new int[0]);
                this.boxes.add(this.defaultBoxes);
            }
            this.parts.set(index, p.stream().mapToInt(Integer::intValue).toArray());
            if (!b.isEmpty()) {
                this.boxes.set(index, b.stream().mapToInt(Integer::intValue).toArray());
            }
        }

        /**
         * Writes Compact numbers, each table column by column: the animation count, step counts
         * and loop counts, then all steps, then frames with their parts, then boxes, then the
         * duration table.
         */
        byte[] bytes() throws IOException {
            Compact s = new Compact();
            s.write(0);
            s.writeChar(this.steps.length);
            int total = 0;
            for (int[] a : this.steps) {
                // Each step holds four values after the leading loop count, so (length - 1) / 4 is
                // the step count.
                s.unsigned((a.length - 1) / 4);
                total += (a.length - 1) / 4;
            }
            for (int[] a : this.steps) {
                s.signed(a[0]);
            }
            // steps: duration index (one duration table entry per distinct ms), then frame, dx, dy
            List<Integer> durations = new ArrayList<>();
            List<int[]> all = new ArrayList<>();
            for (int[] a : this.steps) {
                int x = 0;
                int y = 0;
                // dx and dy add up within each animation, so each step stores its position from
                // the animation's start: deltas 2 then 3 are stored as 2 and 5.
                for (int i = 1; i < a.length; i += 4) {
                    // Durations are indexed in order of first appearance across all animations; ms
                    // 100, 80, 100 gives the table {100, 80} and indices 0, 1, 0.
                    if (!durations.contains(a[i + 1])) {
                        durations.add(a[i + 1]);
                    }
                    x += a[i + 2];
                    y += a[i + 3];
                    all.add(new int[] {a[i], durations.indexOf(a[i + 1]), x, y});
                }
            }
            if (durations.size() > 63) {
                throw new IllegalArgumentException("too many durations");
            }
            for (int[] st : all) {
                s.unsigned(st[1]);
            }
            // Step frames are written unsigned, then x and y signed, each as a whole column.
            packed(s, all, 0, 2, 3);
            s.writeChar(this.parts.size());
            List<int[]> flat = new ArrayList<>();
            for (int[] p : this.parts) {
                s.unsigned(p.length / 4);
                for (int i = 0; i < p.length; i += 4) {
                    flat.add(new int[] {p[i], p[i + 1], p[i + 2], p[i + 3]});
                }
            }
            // Packs the low two bits of four transforms per byte, first transform in the top bits,
            // and fills a short last group with zeros. Transforms 1, 2, 3, 0 give 0b01101100, 108.
            for (int i = 0; i < flat.size(); i += 4) {
                int b = 0;
                for (int k = 0; k < 4; k++) {
                    b |= (i + k < flat.size() ? flat.get(i + k)[3] & 3 : 0) << (6 - 2 * k);
                }
                s.unsigned(b);
            }
            // Then each part's sprite unsigned, and its x and y signed.
            packed(s, flat, 0, 1, 2);
            List<int[]> boxList = new ArrayList<>();
            for (int[] b : this.boxes) {
                s.unsigned(b.length / 5);
                for (int i = 0; i < b.length; i += 5) {
                    boxList.add(new int[] {b[i], b[i + 1], b[i + 2], b[i + 3], b[i + 4]});
                }
            }
            // Box columns: x and y signed, then width, height and type unsigned.
            for (int[] b : boxList) {
                s.signed(b[0]);
            }
            for (int[] b : boxList) {
                s.signed(b[1]);
            }
            for (int[] b : boxList) {
                s.unsigned(b[2]);
            }
            for (int[] b : boxList) {
                s.unsigned(b[3]);
            }
            for (int[] b : boxList) {
                s.unsigned(b[4]);
            }
            // The duration table closes the page and is indexed by the step duration indices
            // written earlier.
            s.writeChar(durations.size());
            for (int d : durations) {
                s.unsigned(d);
            }
            return s.bytes.toByteArray();
        }

        /**
         * Writes column a unsigned and columns b and c signed, one full column over all rows at a
         * time.
         */
        static void packed(Compact s, List<int[]> rows, int a, int b, int c) throws IOException {
            for (int[] r : rows) {
                s.unsigned(r[a]);
            }
            for (int[] r : rows) {
                s.signed(r[b]);
            }
            for (int[] r : rows) {
                s.signed(r[c]);
            }
        }
    }

    /** The compact numbers of SpriteFontCanvas.readCompactUnsigned and readCompactSigned. */
    static class Compact extends DataOutputStream {
        /**
         * The buffer behind the stream, kept so the finished bytes can be read out.
         */
        final ByteArrayOutputStream bytes;

        Compact() {
            this(new ByteArrayOutputStream());
        }

        private Compact(ByteArrayOutputStream bytes) {
            super(bytes);
            this.bytes = bytes;
        }

        /**
         * Values below 255 take one byte; larger ones take the marker 255 then two bytes, so 300
         * is FF 01 2C. writeChar keeps only the low 16 bits.
         */
        void unsigned(int v) throws IOException {
            if (v < 255) {
                write(v);
            } else {
                write(255);
                writeChar(v);
            }
        }

        /**
         * Values from -127 to 127 take one byte. Any other value, -128 included since that byte is
         * the marker, takes 0x80 then a two-byte short, so -200 is 80 FF 38.
         */
        void signed(int v) throws IOException {
            if (v > -128 && v < 128) {
                write(v);
            } else {
                write(-128);
                writeShort(v);
            }
        }
    }

    /** A strings page, read by SpriteFontCanvas.loadStrings: count, then each string's length and bytes. */
    static class Texts {
        static byte[] pack(File file) throws IOException {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // tab > 0 requires an index before the tab, and lines starting with '#' are
                // skipped. A literal backslash-n in the text becomes a newline, and a repeated
                // index keeps the later text.
                if (tab > 0 && !line.startsWith("#")) {
                    texts.put(num(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            // Entries run from 0 to the highest index, and missing indices are written as empty
            // strings; a file with no entries makes lastKey throw, which main reports with the
            // pages.txt line.
            int count = texts.lastKey() + 1;
            s.writeShort(count);
            for (int i = 0; i < count; i++) {
                byte[] text = texts.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
                // Lengths count UTF-8 bytes, not characters.
                s.writeShort(text.length);
                s.write(text);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * The font: a 5x8 pixel face (columns, low bit on top) drawn white into /font_1.gtf.png,
     * its metrics in /font_1.gtf.be (SpriteFontCanvas.loadFont), and the glyph table page 1028
     * whose advances SpriteFontCanvas.measureString reads.
     */
    static class Font {
        /**
         * Glyph i of FACE is character FIRST + i, so the face begins at '!' and space has no
         * glyph.
         */
        static final int FIRST = 33;
        static final String FACE =
              "00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649562050 0008070300 001c224100 "
            + "0041221c00 2a1c7f1c2a 08083e0808 0080703000 0808080808 0000606000 2010080402 3e5149453e "
            + "00427f4000 7249494946 2141494d33 1814127f10 2745454539 3c4a494931 4121110907 3649494936 "
            + "464949291e 0000140000 0040340000 0008142241 1414141414 0041221408 0201590906 3e415d594e "
            + "7c1211127c 7f49494936 3e41414122 7f4141413e 7f49494941 7f09090901 3e41415173 7f0808087f "
            + "00417f4100 2040413f01 7f08142241 7f40404040 7f021c027f 7f0408107f 3e4141413e 7f09090906 "
            + "3e4151215e 7f09192946 2649494932 03017f0103 3f4040403f 1f2040201f 3f4038403f 6314081463 "
            + "0304780403 61594d4543 007f414141 0204081020 004141417f 0402010204 4040404040 0003070800 "
            + "2054547840 7f28444438 3844444428 384444287f 3854545418 00087e0902 18a4a49c78 7f08040478 "
            + "00447d4000 2040403d00 7f10284400 00417f4000 7c04780478 7c08040478 3844444438 fc18242418 "
            + "18242418fc 7c08040408 4854545424 04043f4424 3c4040207c 1c2040201c 3c4030403c 4428102844 "
            + "4c9090907c 4464544c44 0008364100 0000770000 0041360800 0201020402";

        static void write(File out) throws IOException {
            String[] glyphs = FACE.split(" ");
            // Each glyph gets a 7-pixel-wide cell at x = i*7 in one 8-pixel-high strip, with its
            // five columns drawn from the left and the two right columns blank.
            BufferedImage image = new BufferedImage(glyphs.length * 7, 8, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            // Metrics header: six zero bytes, bytes 1 and 0, the glyph count and a zero short; the
            // character list follows via writeUTF.
            s.write(new byte[6]);
            s.write(1);
            s.write(0);
            s.writeShort(glyphs.length);
            s.writeShort(0);
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < glyphs.length; i++) {
                chars.append((char) (FIRST + i));
                for (int x = 0; x < 5; x++) {
                    // Two hex digits per column, and bit y lights row y, so 05 lights rows 0 and
                    // 2.
                    int column = Integer.parseInt(glyphs[i].substring(2 * x, 2 * x + 2), 16);
                    for (int y = 0; y < 8; y++) {
                        if ((column >> y & 1) != 0) {
                            image.setRGB(i * 7 + x, y, 0xFFFFFFFF);
                        }
                    }
                }
            }
            s.writeUTF(chars.toString());
            for (int i = 0; i < glyphs.length; i++) {
                // Per glyph: its cell's x and y, then 7 and 8 matching the cell size in the PNG,
                // two zero bytes, 6, and a zero byte.
                s.writeShort(i * 7);
                s.writeShort(0);
                s.write(7);
                s.write(8);
                s.write(0);
                s.write(0);
                s.write(6);
                s.write(0);
            }
            s.writeUTF("");
            Files.write(new File(out, "font_1.gtf.be").toPath(), bytes.toByteArray());
            ImageIO.write(image, "png", new File(out, "font_1.gtf.png"));
            // page 1028: space and every glyph, sorted; each entry's x and y carry its code's distance
            // from the entry before; entries 0, 1, 2 and 3 carry line height, baseline, default advance
            // and the 255 that tells SpriteFontCanvas.setGlyphs to decode the codes
            int[][] values = new int[glyphs.length + 1][10];
            int previous = 0;
            for (int i = 0; i < values.length; i++) {
                // Entry 0 is space, then the glyph characters in order, so codes ascend and each
                // difference is positive: space (32) gives x 0, y 32, and '!' gives x 0, y 1.
                int code = i == 0 ? ' ' : FIRST + i - 1;
                // Value 8 is 3 for space and 6 for each glyph.
                values[i] = new int[] {(code - previous) >> 8, (code - previous) & 0xFF, 0, 0, 0, 0, 0, 0, i == 0 ? 3 : 6, 0};
                previous = code;
            }
            values[0][9] = 10;
            values[1][9] = 8;
            values[2][9] = 6;
            values[3][9] = 255;
            // Stored as a kind 2 sprite table page against image 0, through page(), so it lands in
            // bank 1 at index 4.
            page(1028, 2, SpriteTable.table(0, values));
        }
    }

    /** A MIDI tune (format 0): NOTE is a name and octave with its length in eighths, as C4:2; R:2 rests. */
    static class Midi {
        static byte[] pack(String[] w) throws IOException {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Delta 0 followed by a program change to program 0 on channel 0, before any note.
            track.write(new byte[] {0, (byte) 0xC0, 0});
            int rest = 0;
            for (int i = 2; i < w.length; i++) {
                String[] n = w[i].split(":");
                // An eighth is 48 ticks against the 96 ticks per quarter set in the header, so
                // C4:2 lasts 96 ticks.
                int ticks = num(n[1]) * 48;
                // Rests add up and become the delta before the next note-on, or before
                // end-of-track for a trailing rest.
                if (n[0].equals("R")) {
                    rest += ticks;
                    continue;
                }
                // The octave is the last character, and the letter's position in the 12-slot
                // string is the semitone: C4 gives 12*5+0 = 60, A4 gives 60+9 = 69, and a '#'
                // after the letter adds one, so C#4 is 61.
                int key = 12 * (n[0].charAt(n[0].length() - 1) - '0' + 1) + "C D EF G A B".indexOf(n[0].charAt(0))
                    + (n[0].indexOf('#') > 0 ? 1 : 0);
                delta(track, rest);
                // Note-on at velocity 100, then note-off after the note's length with velocity 0.
                track.write(new byte[] {(byte) 0x90, (byte) key, 100});
                delta(track, ticks);
                track.write(new byte[] {(byte) 0x80, (byte) key, 0});
                rest = 0;
            }
            delta(track, rest);
            track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            // Standard MIDI header: length 6, format 0, one track, 96 ticks per quarter note.
            s.writeBytes("MThd");
            s.writeInt(6);
            s.writeShort(0);
            s.writeShort(1);
            s.writeShort(96);
            s.writeBytes("MTrk");
            s.writeInt(track.size());
            track.writeTo(s);
            return bytes.toByteArray();
        }

        /**
         * Writes v as a MIDI variable-length number: higher 7-bit groups first with the top bit
         * set, the last group without it, so 200 becomes 0x81 0x48.
         */
        static void delta(ByteArrayOutputStream out, int v) {
            if (v >= 128) {
                delta7(out, v >> 7);
            }
            out.write(v & 0x7F);
        }

        static void delta7(ByteArrayOutputStream out, int v) {
            if (v >= 128) {
                delta7(out, v >> 7);
            }
            out.write(0x80 | (v & 0x7F));
        }
    }

    /**
     * A level page in GameScreen.loadLevel's format: a bit stream, least significant bits first.
     * The map's '#' cells are drawn with the codebook's second tile, the solid tile type.
     */
    static class Level {
        /**
         * Bit widths of each object's values after its x and y, by group type; pack rejects
         * objects whose value count differs, and writes type 9 separately.
         */
        static final Map<Integer, int[]> FIELDS = new TreeMap<>();

        static {
            // Types 14 to 16 share one 44-value layout: the widths in head, then 32 one-bit
            // values, then a closing 3-bit value.
            int[] unit = new int[44];
            int[] head = {3, 10, 1, 16, 10, 10, 1, 10, 10, 4, 4};
            System.arraycopy(head, 0, unit, 0, head.length);
            java.util.Arrays.fill(unit, head.length, 43, 1);
            unit[43] = 3;
            int[][] table = {{0}, {4, 3, 16}, {5, 10, 10, 10, 10}, {6, 1, 1}, {10, 3, 1, 1, 10}, {11, 10, 3, 10, 10},
                {13, 10}, {20, 5}, {21, 10}, {22, 1}, {23, 1}, {25, 3}, {27, 1, 10, 10, 10, 10}, {28, 6, 3}, {29, 7, 3},
                {30, 7, 3}, {31, 7, 3}, {32, 2, 3}, {33, 6, 3}, {35}, {36}, {39, 2}, {42, 1}, {43, 10, 10, 10}, {44, 6, 1, 10}, {47, 4}};
            for (int[] t : table) {
                FIELDS.put(t[0], java.util.Arrays.copyOfRange(t, 1, t.length));
            }
            for (int type = 14; type <= 16; type++) {
                FIELDS.put(type, unit);
            }
            // Type 17: one 10-bit value, then 15 triples of 10, 10 and 1 bits, 46 values in all.
            int[] zone = new int[46];
            zone[0] = 10;
            for (int k = 0; k < 15; k++) {
                zone[1 + 3 * k] = 10;
                zone[2 + 3 * k] = 10;
                zone[3 + 3 * k] = 1;
            }
            FIELDS.put(17, zone);
        }

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * bits gathers the current byte low bit first, and used counts how many of its bits are
         * filled.
         */
        int bits;
        int used;

        /**
         * Writes the low width bits of value, least significant first. A full byte is flushed only
         * when the next bit arrives, so the last byte stays in bits until pack writes it.
         */
        void put(int value, int width) {
            for (int i = 0; i < width; i++) {
                if (this.used == 8) {
                    this.bytes.write(this.bits);
                    this.bits = 0;
                    this.used = 0;
                }
                // Putting 5 in 3 bits and then 1 in 1 bit fills bits 0 to 3 with 1, 0, 1, 1,
                // giving the byte 0x0D.
                this.bits |= (value >> i & 1) << this.used++;
            }
        }

        /**
         * Bits needed for values 0 to n-1: 1 for n=2, 2 for n=3 or 4, 3 for n=5, and 0 for n of 1
         * or less. The shift binds looser than the subtraction, so the loop tests (n - 1) >> i.
         */
        static int bitsFor(int n) {
            int i = -1;
            while (n - 1 >> ++i > 0) {
            }
            return i;
        }

        static byte[] pack(File file) throws IOException {
            Map<String, String> header = new TreeMap<>();
            List<String> map = new ArrayList<>();
            List<int[]> codebook = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            List<List<int[]>> groups = new ArrayList<>();
            boolean inMap = false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                // '#' starts a comment only outside the map, where inside it marks a wall cell.
                if (t.isEmpty() || t.startsWith("#") && !inMap) {
                    continue;
                }
                String[] w = t.split("\\s+");
                // Between map and end, every non-blank line is a map row, stored trimmed.
                if (inMap) {
                    if (t.equals("end")) {
                        inMap = false;
                    } else {
                        map.add(t);
                    }
                } else if (w[0].equals("map")) {
                    inMap = true;
                } else if (w[0].equals("group")) {
                    types.add(num(w[1]));
                    groups.add(new ArrayList<>());
                } else if (w[0].equals("tiles")) {
                    for (int i = 1; i < w.length; i++) {
                        codebook.add(new int[] {num(w[i])});
                    }
                } else if (groups.isEmpty()) {
                    header.put(w[0], w[1]);
                } else {
                    int[] values = new int[w.length];
                    for (int i = 0; i < w.length; i++) {
                        values[i] = num(w[i]);
                    }
                    groups.get(groups.size() - 1).add(values);
                }
            }
            // Columns come from the first row, so the map must not be empty and no row may be
            // shorter than the first.
            int cols = map.get(0).length();
            int rows = map.size();
            Level s = new Level();
            // Header keys briefing, facing, lowKind, highKind, music, flags, weapon and image must
            // all be present, each packed into the width shown; flags is a comma list with one bit
            // each.
            s.put(0, 1);
            s.put(0, 10);
            s.put(num(header.get("briefing")), 10);
            s.put(num(header.get("facing")), 1);
            s.put(num(header.get("lowKind")), 3);
            s.put(num(header.get("highKind")), 3);
            s.put(num(header.get("music")), 1);
            for (String f : header.get("flags").split(",")) {
                s.put(num(f), 1);
            }
            s.put(num(header.get("weapon")), 3);
            s.put(0, 1);
            // Codebook: its size, a fixed 4, then each tile value in 4 bits.
            s.put(codebook.size(), 16);
            s.put(4, 4);
            for (int[] tile : codebook) {
                s.put(tile[0], 4);
            }
            s.put(cols, 16);
            s.put(rows, 16);
            for (String row : map) {
                for (int x = 0; x < cols; x++) {
                    // Each cell is codebook index 1 for '#' and 0 otherwise, in just enough bits
                    // for the codebook: 3 tiles take 2 bits, and 1 tile takes none.
                    s.put(row.charAt(x) == '#' ? 1 : 0, bitsFor(codebook.size()));
                }
            }
            s.put(num(header.get("image")), 8);
            for (int i = 0; i < codebook.size(); i++) {
                // One bit per codebook entry, set only for entry 1, the solid tile.
                s.put(i == 1 ? 1 : 0, 1);
            }
            s.put(groups.size(), 10);
            // Object positions are y * width + x in a space of 15 units per map cell; for a 20x10
            // map, width is 300, the largest position is 45000, and positionBits is 16.
            int width = cols * 15;
            int positionBits = bitsFor(width * rows * 15 + 1);
            for (int g = 0; g < groups.size(); g++) {
                int type = types.get(g);
                List<int[]> objects = groups.get(g);
                // Objects are sorted by position so that every gap written is non-negative; the
                // first gap is the whole position, so positions 30 and 345 are written as 30 and
                // 315.
                objects.sort((a, b) -> Integer.compare(a[1] * width + a[0], b[1] * width + b[0]));
                s.put(type, 10);
                s.put(objects.size(), 16);
                int at = 0;
                for (int[] o : objects) {
                    s.put(o[1] * width + o[0] - at, positionBits);
                    at = o[1] * width + o[0];
                }
                int[] fields = FIELDS.get(type);
                if (type == 9) {
                    // the scripts: 40 player actions, then 40 unit actions, whatever the group's count
                    int[] script = objects.isEmpty() ? new int[2] : objects.get(0);
                    for (int i = 0; i < 80; i++) {
                        s.put(i + 2 < script.length ? script[i + 2] : 0, 10);
                    }
                    continue;
                }
                if (fields == null) {
                    throw new IllegalArgumentException(file + ": unknown group " + type);
                }
                for (int[] o : objects) {
                    // Each object needs exactly one value per field width after its x and y.
                    if (o.length - 2 != fields.length) {
                        throw new IllegalArgumentException(file + ": group " + type + " takes " + fields.length + " values");
                    }
                    for (int i = 0; i < fields.length; i++) {
                        s.put(o[i + 2], fields[i]);
                    }
                }
            }
            // Flushes the last, possibly partial byte, whose unused high bits are zero.
            s.bytes.write(s.bits);
            return s.bytes.toByteArray();
        }
    }
}
