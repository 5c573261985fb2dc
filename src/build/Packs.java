// Turns the packs' text sources (src/main/packs/N.txt, pack number N) into the files the game reads, /game.0 ...,
// and writes the JAD beside the jar (--jad jar class version). Run by the build with `java Packs.java`.
//
// A source line is: index type arguments. Blank lines and lines from # are skipped. The types:
//   text    the rest of the line (in "" to keep spaces) int   n
//   ints    n n ...                                  shorts  n n ...
//   font    face style size spacing colour           image   width height cellWidth cellHeight colour  (a blank)
//   node    x y w h visible type item action child ...
//   counter running rate length                      property id relative v0 v1 v2 v3
//   frame   x y w h visible atlas frame flags        picture x y w h visible image flags
//   sound   (a placeholder: the shortest WAV clip, one silent sample)
//   colour  x y w h visible colour                   label   x y w h visible text font align lines wrap
// A text may have lines of its own in the other languages kept, after it: index es|fr|de|it the text. They are
// written with it, apart by a 0 byte (English, Spanish, French, German, Italian), and the game takes the one of the
// language in force; a text with none is the same in every language.
// A reference names a resource of the same pack by its index, one of another pack as pack:index (atlas and
// image only), none as -; it must be defined on an earlier line. Colours are rrggbb in hex. Flags: 1 tiled
// (a label: wrapped), 2 mirrored. Align: 0 left, 1 centre, 2 right.
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Packs {
    static final int PACKS = 79, PART = 8192;
    static final List<String> LANGUAGES = List.of("es", "fr", "de", "it");
    static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("text", 1), Map.entry("int", 2), Map.entry("ints", 3),
        Map.entry("shorts", 4), Map.entry("font", 5), Map.entry("node", 6), Map.entry("counter", 7), Map.entry("property", 8), Map.entry("sound", 9),
        Map.entry("frame", 10), Map.entry("picture", 11), Map.entry("colour", 12), Map.entry("label", 13), Map.entry("image", -21));

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--jad")) {
            Path jar = Paths.get(args[1]);
            Files.write(jar.resolveSibling("skater.jad"), ("MIDlet-1: Skater,," + args[2] + "\nMIDlet-Jar-Size: " + Files.size(jar)
                + "\nMIDlet-Jar-URL: " + jar.getFileName() + "\nMIDlet-Name: Skater\nMIDlet-Vendor: Skater\nMIDlet-Version: " + args[3]
                + "\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n").getBytes("ISO-8859-1"));
            return;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        int[] at = new int[PACKS];
        Arrays.fill(at, -1);
        out.writeShort(PACKS);
        for (int i = 0; i < PACKS; i++) out.writeInt(0);
        for (int n = 0; n < PACKS; n++) {
            Path source = Paths.get(args[0], n + ".txt");
            if (!Files.exists(source)) continue;
            at[n] = out.size();
            try { pack(Files.readAllLines(source), out); }
            catch (RuntimeException e) { throw new IllegalArgumentException(source + ": " + e.getMessage(), e); }
        }
        byte[] data = all.toByteArray();
        for (int n = 0; n < PACKS; n++)
            for (int b = 0; b < 4; b++) data[2 + 4 * n + b] = (byte) (at[n] >> 24 - 8 * b);
        int part = data.length > PART ? PART : 0;
        Files.createDirectories(Paths.get(args[1]));
        for (int i = 0; i * PART < data.length || i == 0; i++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            if (i == 0) new DataOutputStream(file).writeInt(part);
            if (i == 0) new DataOutputStream(file).writeInt(data.length);
            file.write(data, i * PART, part == 0 ? data.length : Math.min(PART, data.length - i * PART));
            Files.write(Paths.get(args[1], "game." + i), file.toByteArray());
            if (part == 0) break;
        }
    }

    static void pack(List<String> lines, DataOutputStream out) throws IOException {
        List<String[]> entries = new ArrayList<>();
        Map<String, String> translations = new HashMap<>();
        for (String line : lines)
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                String[] e = line.trim().split("\\s+", 3);
                if (LANGUAGES.contains(e[1])) translations.put(e[0] + " " + e[1], e.length > 2 ? e[2] : "");
                else entries.add(e);
            }
        out.writeShort(entries.stream().mapToInt(e -> Integer.parseInt(e[0]) + 1).max().orElse(0));
        out.writeShort(entries.size());
        Set<Integer> defined = new HashSet<>();
        for (String[] e : entries) {
            int index = Integer.parseInt(e[0]);
            String type = e[1], rest = e.length > 2 ? e[2] : "";
            String[] a = rest.split("\\s+");
            out.writeShort(index);
            out.writeByte(TYPES.get(type));
            int i = 0;
            if (Set.of("node", "frame", "picture", "colour", "label").contains(type)) {
                for (; i < 4; i++) out.writeShort(Integer.parseInt(a[i]));
                out.writeByte(Integer.parseInt(a[i++]));
            }
            switch (type) {
                case "text":
                    String all = unquote(rest);
                    if (LANGUAGES.stream().anyMatch(language -> translations.containsKey(e[0] + " " + language)))
                        for (String language : LANGUAGES) all += "\0" + unquote(translations.getOrDefault(e[0] + " " + language, rest));
                    byte[] text = all.getBytes("ISO-8859-1");
                    out.writeShort(text.length);
                    out.write(text);
                    break;
                case "int": out.writeInt(Integer.parseInt(a[0])); break;
                case "sound":
                    ByteArrayOutputStream wav = new ByteArrayOutputStream();
                    DataOutputStream w = new DataOutputStream(wav);
                    w.writeBytes("RIFF");
                    w.writeInt(Integer.reverseBytes(37));
                    w.writeBytes("WAVEfmt ");
                    for (int v : new int[] {16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16, 0x61746164, 1}) w.writeInt(Integer.reverseBytes(v));
                    w.writeByte(128);
                    out.writeShort(wav.size());
                    out.write(wav.toByteArray());
                    break;
                case "ints": case "shorts":
                    out.writeShort(a.length);
                    for (String v : a) if (type.equals("ints")) out.writeInt(Integer.parseInt(v)); else out.writeShort(Integer.parseInt(v));
                    break;
                case "font":
                    for (; i < 4; i++) out.writeByte(Integer.parseInt(a[i]));
                    out.writeShort(colour(a[4]));
                    break;
                case "image":
                    for (; i < 4; i++) out.writeShort(Integer.parseInt(a[i]));
                    out.writeShort(colour(a[4]));
                    break;
                case "node":
                    out.writeByte(Integer.parseInt(a[i++]));
                    out.writeShort(Integer.parseInt(a[i++]));
                    out.writeShort(Integer.parseInt(a[i++]));
                    out.writeShort(a.length - i);
                    while (i < a.length) ref(a[i++], false, defined, out);
                    break;
                case "counter":
                    out.writeByte(Integer.parseInt(a[0]));
                    out.writeInt(Integer.parseInt(a[1]));
                    out.writeInt(Integer.parseInt(a[2]));
                    break;
                case "property":
                    out.writeByte(Integer.parseInt(a[0]));
                    out.writeByte(Integer.parseInt(a[1]));
                    for (i = 2; i < 6; i++) out.writeInt(Integer.parseInt(a[i]));
                    break;
                case "frame":
                    ref(a[i++], true, defined, out);
                    out.writeShort(Integer.parseInt(a[i++]));
                    out.writeByte(Integer.parseInt(a[i]));
                    break;
                case "picture":
                    ref(a[i++], true, defined, out);
                    out.writeByte(Integer.parseInt(a[i]));
                    break;
                case "colour": out.writeShort(colour(a[i])); break;
                case "label":
                    ref(a[i++], false, defined, out);
                    ref(a[i++], false, defined, out);
                    out.writeByte(Integer.parseInt(a[i++]));
                    out.writeShort(Integer.parseInt(a[i++]));
                    out.writeByte(Integer.parseInt(a[i]));
                    break;
            }
            defined.add(index);
        }
    }

    static void ref(String r, boolean external, Set<Integer> defined, DataOutputStream out) throws IOException {
        String[] p = r.equals("-") ? new String[] {"-1"} : r.split(":");
        if (p.length == 1 && !p[0].equals("-1") && !defined.contains(Integer.parseInt(p[0])))
            throw new IllegalArgumentException("resource " + r + " is used before it is defined");
        if (external) out.writeShort(p.length == 2 ? Integer.parseInt(p[0]) : -1);
        out.writeShort(Integer.parseInt(p[p.length - 1]));
    }

    static String unquote(String text) {
        return text.matches("\".*\"") ? text.substring(1, text.length() - 1) : text;
    }

    static int colour(String hex) {
        int c = Integer.parseInt(hex, 16);
        return (c >> 8 & 0xf800) | (c >> 5 & 0x7e0) | (c >> 3 & 0x1f);
    }
}
