// The Android resource step of the Maven build (no Gradle here), run as `java build/AndroidRes.java`:
// 1. unpacks the AARs listed in target/aapt/aars.txt: classes into target/classes, res for aapt;
// 2. rewrites what Debian's aapt v1 (API 29 framework) rejects: -vNN folders above 29, <id>, <macro>,
//    <dimen>N%</dimen>, <aapt:attr>, android: attrs the framework lacks, res/navigation (-> xml + alias);
// 3. pins every resource the committed R.java files name to its committed id (values/public.xml);
// 4. runs aapt (target/aapt/resources.ap_, R.txt) and fails where a committed R value differs;
// 5. writes the libraries' R classes and the view binding classes of the app's layouts;
// 6. writes com/android/tools/test_config.properties, so Robolectric loads the compiled table.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs as one pass in main, and the static fields below carry state between steps: fwApi and
 * fwPublic are filled from the framework before any rewriting, macros before any folder is
 * sanitized, and unknownStyleableAttrs while folders are sanitized, for later use in ids.xml.
 */
public class AndroidRes {
    static final String PKG = "app.welnoro.android", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path target = Paths.get("target").toAbsolutePath(), work = target.resolve("aar"), aaptDir = target.resolve("aapt");
    /**
     * The framework's versionCode, used as the highest -vNN folder qualifier kept; it falls back
     * to 29 when the badging output has no versionCode.
     */
    static int fwApi;
    /**
     * Maps a resource type such as "attr" to the names the framework marks public; references to
     * android: names outside it are dropped or renamed.
     */
    static Map<String, Set<String>> fwPublic = new HashMap<>();
    /**
     * Macro name to its text, gathered from every AAR's values folders before any folder is
     * rewritten.
     */
    static Map<String, String> macros = new HashMap<>();
    /**
     * android: attrs that some declare-styleable uses but the framework lacks, mapped to their
     * format or "". A TreeMap keeps the generated ids.xml in a stable order.
     */
    static Map<String, String> unknownStyleableAttrs = new TreeMap<>();

    /**
     * One unpacked AAR: pkg comes from its manifest and stays null without one; res is set only
     * when the AAR has res/ entries.
     */
    static class Lib { String pkg; Path dir, res; }

    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get("src/main/AndroidManifest.xml"), appRes = Paths.get("src/main/res");
        Path classes = target.resolve("classes"), gen = target.resolve("generated-sources/aapt"), apk = aaptDir.resolve("resources.ap_");
        Path testConfig = target.resolve("test-classes/com/android/tools/test_config.properties");
        List<Path> committedR;
        // Every file named R.java under src/main/java counts as committed. They are sorted so the
        // stamp hash is the same from run to run.
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) { committedR = s.filter(p -> p.endsWith("R.java")).sorted().collect(Collectors.toList()); }
        List<Path> aars = new ArrayList<>();
        // aars.txt holds one line of paths joined by the platform path separator; blank pieces are
        // skipped.
        for (String s : Files.readString(aaptDir.resolve("aars.txt")).trim().split(File.pathSeparator)) if (!s.isBlank()) aars.add(Paths.get(s.trim()));

        // up to date?
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The stamp covers this script, the AAR paths (not their bytes), the committed R files,
        // and the name and bytes of every app resource and the manifest.
        md.update(Files.readAllBytes(Paths.get("build/AndroidRes.java")));
        for (Path p : aars) md.update(p.toString().getBytes());
        for (Path p : committedR) md.update(Files.readAllBytes(p));
        for (Path root : List.of(appRes, manifest))
            try (Stream<Path> s = Files.walk(root)) { for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) { md.update(p.toString().getBytes()); md.update(Files.readAllBytes(p)); } }
        String stamp = HexFormat.of().formatHex(md.digest());
        Path stampFile = aaptDir.resolve("stamp");
        // A matching stamp alone is not enough: the test config and the extracted androidx classes
        // must also still exist, so a cleaned target rebuilds.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(testConfig) && Files.exists(classes.resolve("androidx"))) {
            System.out.println("[android-res] up to date");
            return;
        }

        // framework: API level and public names
        Matcher vm = Pattern.compile("versionCode='(\\d+)'").matcher(run("aapt", "dump", "badging", FRAMEWORK));
        fwApi = vm.find() ? Integer.parseInt(vm.group(1)) : 29;
        // Each spec line of the dump gives type, name and hex flags. Only names with the
        // 0x40000000 public bit set go into fwPublic.
        Matcher sm = Pattern.compile("spec resource 0x01\\w+ android:(\\w+)/([\\w.]+): flags=0x(\\w+)").matcher(run("aapt", "dump", "resources", FRAMEWORK));
        while (sm.find())
            if ((Long.parseLong(sm.group(3), 16) & 0x40000000L) != 0) fwPublic.computeIfAbsent(sm.group(1), k -> new HashSet<>()).add(sm.group(2));

        // unpack the AARs
        deleteTree(work);
        Files.createDirectories(classes);
        List<Lib> libs = new ArrayList<>();
        int idx = 0;
        for (Path aar : aars) {
            Lib lib = new Lib();
            // The two-digit index keeps the AARs in list order and keeps two AARs with the same
            // file name apart, e.g. "03-core.aar".
            lib.dir = work.resolve(String.format("%02d-%s", idx++, aar.getFileName()));
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (pm.find()) lib.pkg = pm.group(1);
                    } else if (n.startsWith("res/") || n.equals("R.txt")) {
                        // res/ entries go under res-raw, so the rewritten copy can be built in res
                        // beside it. R.txt is copied to the library folder for the library R step.
                        Path out = lib.dir.resolve(n.startsWith("res/") ? "res-raw/" + n.substring(4) : n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = z.getInputStream(e)) { Files.copy(in, out); }
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // Class jars, including any under libs/, are unpacked straight into
                        // target/classes; a later jar overwrites same-named entries.
                        try (InputStream in = z.getInputStream(e)) { extractJar(in, classes); }
                    }
                }
            }
            // lib.res is only the planned output path here; sanitizeResDir creates it later.
            if (Files.isDirectory(lib.dir.resolve("res-raw"))) lib.res = lib.dir.resolve("res");
            libs.add(lib);
        }
        // Macros from all AARs are gathered before any folder is rewritten, so a macro used in one
        // AAR but defined in another still expands, whatever the list order.
        for (Lib lib : libs) if (lib.res != null) collectMacros(lib.dir.resolve("res-raw"));
        for (Lib lib : libs) if (lib.res != null) sanitizeResDir(lib.dir.resolve("res-raw"), lib.res);
        List<Path> resDirs = new ArrayList<>();
        Path appResOut = aaptDir.resolve("app-res");
        deleteTree(appResOut);
        // The app's own res goes through the same rewriting and becomes the first -S folder.
        sanitizeResDir(appRes, appResOut);
        resDirs.add(appResOut);
        for (Lib lib : libs) if (lib.res != null && Files.isDirectory(lib.res)) resDirs.add(lib.res);

        // ids pinned from the committed R files
        Map<String, Long> committed = new TreeMap<>();
        Map<String, Path> committedPkg = new LinkedHashMap<>();
        for (Path r : committedR) {
            String src = Files.readString(r);
            Matcher pm = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(src);
            if (!pm.find()) continue;
            // Java package to committed R file; these packages are later left out of the generated
            // library R classes.
            committedPkg.put(pm.group(1), r);
            // Only scalar fields are pinned. Styleable arrays (long[]) are left to aapt and
            // checked afterwards.
            for (var f : parseR(src).entrySet()) if (f.getValue() instanceof Long) committed.put(f.getKey(), (Long) f.getValue());
        }
        Set<String> defined = new HashSet<>(), plusIds = new TreeSet<>();
        for (Path d : resDirs) collectDefinitions(d, defined, plusIds);
        // Matches the attr/android_x declarations that are added to ids.xml further down.
        for (String n : unknownStyleableAttrs.keySet()) defined.add("attr/android_" + n);
        StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
        // aapt v1 rejects a reference to an id before its @+id: declare them all up front
        for (String n : plusIds) if (defined.add("id/" + n)) ids.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Map<String, String> byJavaName = new HashMap<>();
        // Committed keys use Java field names, so each defined name is indexed by its field form:
        // "style/Theme.App" is filed under "style/Theme_App" with the value "Theme.App".
        for (String d : defined) byJavaName.put(d.replaceAll("[.\\-:]", "_"), d.substring(d.indexOf('/') + 1));
        Map<String, Integer> typeIds = new TreeMap<>();
        Set<String> pinnedTypes = new HashSet<>();
        for (var e : committed.entrySet()) {
            // A committed key splits into its type and, through byJavaName, the real resource
            // name; a name with no resource found in the res folders gives null.
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = byJavaName.get(e.getKey());
            // The type id is bits 16 to 23 of the committed id: 0x7f0a0012 gives 0x0a. It is
            // recorded even when the name is not found.
            typeIds.put(type, (int) ((e.getValue() >> 16) & 0xff));
            if (name == null) continue;
            pinnedTypes.add(type);
            // Every committed field that maps to a defined resource is pinned to exactly its
            // committed id.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, e.getValue()));
        }
        // aapt v1 aborts unless type 0x01 is attr: every type gets a fixed type id
        Map<String, TreeSet<String>> definedByType = new TreeMap<>();
        for (String d : defined) definedByType.computeIfAbsent(d.substring(0, d.indexOf('/')), k -> new TreeSet<>()).add(d.substring(d.indexOf('/') + 1));
        Set<Integer> usedTypeIds = new HashSet<>(typeIds.values());
        for (var e : definedByType.entrySet()) {
            String t = e.getKey();
            // Types with at least one pinned entry already have their type id fixed by that entry.
            if (pinnedTypes.contains(t)) continue;
            int tid;
            // Choice of type id: a type id taken from the committed ids if there is one; else 1
            // for attr when 1 is free; else the lowest free id from 2 up.
            if (typeIds.containsKey(t)) tid = typeIds.get(t);
            else if (t.equals("attr") && !usedTypeIds.contains(1)) tid = 1;
            else { tid = 2; while (usedTypeIds.contains(tid)) tid++; }
            usedTypeIds.add(tid);
            // Only committed ids count as taken here, since ids chosen in this loop sit in type
            // slots of their own.
            Set<Long> taken = new HashSet<>(committed.values());
            // Starts at entry 0 of the type, e.g. tid 3 gives 0x7f030000, and steps past committed
            // ids. Pinning one name, the first in sorted order, is enough to fix the type's id.
            long id = 0x7f000000L | ((long) tid << 16);
            while (taken.contains(id)) id++;
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, e.getValue().first(), id));
        }
        Path pinned = aaptDir.resolve("pinned-res/values");
        Files.createDirectories(pinned);
        // public.xml goes in a values folder of its own, which is passed to aapt as one more
        // resource folder.
        Files.writeString(pinned.resolve("public.xml"), pub.append("</resources>\n").toString());
        for (var e : unknownStyleableAttrs.entrySet())
            ids.append("  <attr name=\"android_").append(e.getKey()).append("\"").append(e.getValue().isEmpty() ? "" : " format=\"" + e.getValue() + "\"").append("/>\n");
        Files.writeString(pinned.resolve("ids.xml"), ids.append("</resources>\n").toString());

        // aapt
        Path rTmp = aaptDir.resolve("r");
        deleteTree(rTmp);
        Files.createDirectories(rTmp);
        // --auto-add-overlay lets the later -S folders add resources that the earlier ones do not
        // define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "--min-sdk-version", "24", "--target-sdk-version", "34", "-M", manifest.toAbsolutePath().toString(), "-I", FRAMEWORK));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        // The pinned folder comes last. -J puts aapt's own R.java in a scratch folder, and
        // --output-text-symbols writes R.txt into aaptDir, which is read back on the next line.
        cmd.addAll(List.of("-S", pinned.getParent().toString(), "-F", apk.toString(), "-J", rTmp.toString(), "--output-text-symbols", aaptDir.toString()));
        run(cmd.toArray(new String[0]));
        // Keys are "type/name" in field form, values Long or long[], in the same shape parseR
        // returns.
        Map<String, Object> table = parseRTxt(Files.readAllLines(aaptDir.resolve("R.txt")));

        // the committed R files must agree with the table
        List<String> bad = new ArrayList<>();
        for (var e : committedPkg.entrySet())
            for (var f : parseR(Files.readString(e.getValue())).entrySet()) {
                Object gv = table.get(f.getKey());
                // Only fields in both maps are compared; deepEquals compares styleable arrays
                // element by element. A committed field aapt did not produce is not reported.
                if (gv != null && !Objects.deepEquals(gv, f.getValue())) bad.add(e.getKey() + ".R." + f.getKey() + ": committed " + fmt(f.getValue()) + ", aapt " + fmt(gv));
            }
        if (!bad.isEmpty()) {
            bad.forEach(x -> System.out.println("[android-res] MISMATCH " + x));
            // Throws before the stamp is written, so the next run redoes every step.
            throw new IllegalStateException(bad.size() + " committed R values differ from aapt's resource table");
        }

        // library R classes: each AAR's own symbols, with aapt's values
        deleteTree(gen);
        Map<String, LinkedHashSet<String>> libSymbols = new TreeMap<>();
        for (Lib lib : libs) {
            Path rtxt = lib.dir.resolve("R.txt");
            // Skipped: AARs without a manifest package, packages that have a committed R, and AARs
            // without R.txt.
            if (lib.pkg == null || committedPkg.containsKey(lib.pkg) || !Files.exists(rtxt)) continue;
            // AARs that share a package merge into one symbol set. The LinkedHashSet drops
            // duplicates and keeps first-seen order.
            libSymbols.computeIfAbsent(lib.pkg, x -> new LinkedHashSet<>()).addAll(parseRTxt(Files.readAllLines(rtxt)).keySet());
        }
        for (var e : libSymbols.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String k : e.getValue()) {
                String type = k.substring(0, k.indexOf('/')), name = k.substring(k.indexOf('/') + 1);
                // The library lists the names; the values come from aapt's table of the whole
                // build, not from the library's own R.txt.
                Object v = table.get(k);
                // Value text: arrays become "{ 0x..., ... }". A name missing from the table
                // becomes "{}" for a styleable without "_" (the array itself), else 0. Styleable
                // indexes print in decimal ("styleable/Foo_bar" 1 gives "1"), all other values in
                // hex.
                String val = v instanceof long[] ? Arrays.stream((long[]) v).mapToObj(x -> String.format("0x%08x", x)).collect(Collectors.joining(", ", "{ ", " }"))
                        : v == null ? (type.equals("styleable") && !name.contains("_") ? "{}" : "0") : String.format(type.equals("styleable") ? "%d" : "0x%08x", (Long) v);
                types.computeIfAbsent(type, x -> new StringBuilder())
                        .append("    public static int").append(val.startsWith("{") ? "[] " : " ").append(name).append(" = ").append(val).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var c : types.entrySet()) src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
            // One R.java per library package, with a nested class per type, in a TreeMap order.
            writeJava(gen, e.getKey(), "R", src.append("}\n").toString());
        }

        // view bindings, as the Android build makes them: a field per view with an id, typed as its tag
        try (Stream<Path> s = Files.list(appRes.resolve("layout"))) {
            for (Path f : s.sorted().collect(Collectors.toList())) {
                // "activity_main.xml" becomes "_activity_main", camel makes that "ActivityMain",
                // and the class is ActivityMainBinding.
                String cls = camel("_" + f.getFileName().toString().replace(".xml", "")) + "Binding";
                Element root = parse(f).getDocumentElement();
                StringBuilder fields = new StringBuilder(), init = new StringBuilder();
                List<Element> all = new ArrayList<>();
                // collect lists the root and every element below it in document order, so fields
                // follow layout order.
                collect(root, all);
                for (Element v : all) {
                    String id = v.getAttribute("android:id");
                    // Only views that declare their id with @+id/ get a field; references to an
                    // @id/ defined elsewhere are skipped.
                    if (!id.startsWith("@+id/")) continue;
                    // "@+id/save_button" becomes the field saveButton, typed from the view's tag.
                    String name = camel(id.substring(5)), type = viewType(v.getTagName());
                    fields.append("  public final ").append(type).append(" ").append(name).append(";\n");
                    // The constructor looks each view up by its R.id and casts it to the tag's
                    // type.
                    init.append("    this.").append(name).append(" = (").append(type).append(") root.findViewById(R.id.").append(id.substring(5)).append(");\n");
                }
                String rootType = viewType(root.getTagName());
                // The root view's type is taken from the layout's top tag, and bind casts the view
                // it is given to that type.
                writeJava(gen, PKG + ".databinding", cls, "package " + PKG + ".databinding;\n\nimport " + PKG + ".R;\n\n"
                        + "public final class " + cls + " implements androidx.viewbinding.ViewBinding {\n  private final " + rootType + " rootView;\n" + fields
                        + "  private " + cls + "(" + rootType + " root) {\n    this.rootView = root;\n" + init + "  }\n"
                        + "  @Override public " + rootType + " getRoot() { return rootView; }\n"
                        + "  public static " + cls + " inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n"
                        + "  public static " + cls + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {\n"
                        + "    return bind(inflater.inflate(R.layout." + f.getFileName().toString().replace(".xml", "") + ", parent, attach));\n  }\n"
                        + "  public static " + cls + " bind(android.view.View root) { return new " + cls + "((" + rootType + ") root); }\n}\n");
            }
        }

        Files.createDirectories(testConfig.getParent());
        Files.createDirectories(aaptDir.resolve("assets"));
        // These keys point the test runtime at the compiled resource table, the manifest, an empty
        // assets folder and the app package.
        Files.writeString(testConfig, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest.toAbsolutePath()
                + "\nandroid_merged_assets=" + aaptDir.resolve("assets") + "\nandroid_custom_package=" + PKG + "\n");
        // The stamp is written last, after every step has succeeded.
        Files.writeString(stampFile, stamp);
        System.out.println("[android-res] " + libs.size() + " AARs, committed R files match aapt's table");
    }

    static void collect(Element e, List<Element> out) { out.add(e); for (Element c : children(e)) collect(c, out); }
    /**
     * Each "_" plus the following word character becomes that character in upper case:
     * "_save_button" gives "SaveButton".
     */
    static String camel(String s) { Matcher m = Pattern.compile("_(\\w)").matcher(s); return m.replaceAll(r -> r.group(1).toUpperCase()); }
    static String viewType(String tag) {
        // A tag with a dot is already a full class name and stays as it is.
        if (tag.contains(".")) return tag;
        // View, ViewStub, SurfaceView and TextureView map to android.view, WebView to
        // android.webkit, and every other bare tag to android.widget.
        return (Set.of("View", "ViewStub", "SurfaceView", "TextureView").contains(tag) ? "android.view." : tag.equals("WebView") ? "android.webkit." : "android.widget.") + tag;
    }
    static void writeJava(Path gen, String pkg, String cls, String src) throws IOException {
        Path to = gen.resolve(pkg.replace('.', '/')).resolve(cls + ".java");
        Files.createDirectories(to.getParent());
        Files.writeString(to, src);
    }

    static void extractJar(InputStream jar, Path out) throws IOException {
        ZipInputStream jin = new ZipInputStream(jar);
        for (ZipEntry je; (je = jin.getNextEntry()) != null; ) {
            String jn = je.getName();
            // Skips the jar manifest, signature files and module-info.class.
            if (je.isDirectory() || jn.equals("META-INF/MANIFEST.MF") || jn.matches("META-INF/.*\\.(SF|RSA|DSA)|.*module-info.class")) continue;
            Path o = out.resolve(jn);
            Files.createDirectories(o.getParent());
            Files.write(o, jin.readAllBytes());
        }
    }

    static String fmt(Object o) { return o instanceof long[] ? Arrays.toString((long[]) o) : "0x" + Long.toHexString((Long) o); }

    /** R.txt lines: "int attr foo 0x7f030000", "int[] styleable Foo { 0x.., 0x.. }", "int styleable Foo_bar 1" */
    static Map<String, Object> parseRTxt(List<String> lines) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String l : lines) {
            // The split stops at four parts, so an array line keeps its whole brace list in p[3].
            // Shorter lines are skipped.
            String[] p = l.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) {
                String inner = p[3].replaceAll("[{}]", "").trim();
                // Long.decode reads both "0x7f030000" and decimal indexes. "{ }" gives an empty
                // array.
                out.put(p[1] + "/" + p[2], inner.isEmpty() ? new long[0] : Arrays.stream(inner.split(",")).map(String::trim).mapToLong(Long::decode).toArray());
            } else out.put(p[1] + "/" + p[2], Long.decode(p[3].trim()));
        }
        return out;
    }

    /** A committed R.java: "type/name" -> Long or long[] */
    static Map<String, Object> parseR(String src) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Each "class X {" header is found, and a class body runs from the end of its header to
        // the next header or to the end of the text. The outer class R is skipped.
        Matcher cm = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(src);
        List<Integer> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (cm.find()) { starts.add(cm.end()); names.add(cm.group(1)); }
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals("R")) continue;
            String body = src.substring(starts.get(i), i + 1 < names.size() ? starts.get(i + 1) : src.length()), type = names.get(i);
            // Scalar fields in hex or decimal become "type/field"; the int[] pattern below catches
            // the array fields.
            Matcher fm = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(body);
            while (fm.find()) out.put(type + "/" + fm.group(1), Long.decode(fm.group(2)));
            Matcher am = Pattern.compile("int\\s*\\[\\s*\\]\\s*(\\w+)\\s*=\\s*\\{([^}]*)\\}").matcher(body);
            while (am.find())
                out.put(type + "/" + am.group(1), Arrays.stream(am.group(2).split(",")).map(String::trim).filter(x -> !x.isEmpty()).mapToLong(Long::decode).toArray());
        }
        return out;
    }

    /** Every resource the res folder defines ("type/name") and every @+id it declares. */
    static void collectDefinitions(Path res, Set<String> defined, Set<String> plusIds) throws Exception {
        Pattern plus = Pattern.compile("@\\+id/([\\w.]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the folder name before its first "-", so
                // "drawable-hdpi/ic_back.9.png" defines "drawable/ic_back": everything from the
                // first dot is cut.
                String type = f.getParent().getFileName().toString().split("-")[0], fn = f.getFileName().toString();
                // Every XML file, values included, is scanned for @+id/ anywhere in its text.
                if (fn.endsWith(".xml")) { Matcher m = plus.matcher(Files.readString(f)); while (m.find()) plusIds.add(m.group(1)); }
                if (!type.equals("values")) { defined.add(type + "/" + fn.replaceAll("\\..*$", "")); continue; }
                for (Element e : children(parse(f).getDocumentElement())) {
                    String tag = e.getTagName(), name = e.getAttribute("name");
                    if (name.isEmpty()) continue;
                    switch (tag) {
                        case "item": if (!e.getAttribute("type").isEmpty()) defined.add(e.getAttribute("type") + "/" + name); break;
                        // An attr named android:x refers to the framework and defines nothing new.
                        case "attr": if (!name.startsWith("android:")) defined.add("attr/" + name); break;
                        case "declare-styleable":
                            for (Element a : children(e)) if (a.getTagName().equals("attr") && !a.getAttribute("name").startsWith("android:")) defined.add("attr/" + a.getAttribute("name"));
                            break;
                        case "string-array": case "integer-array": case "array": defined.add("array/" + name); break;
                        case "eat-comment": case "public": break;
                        default: defined.add(tag + "/" + name);
                    }
                }
            }
        }
    }

    // ---------- rewriting for aapt v1 ----------
    static void collectMacros(Path raw) throws Exception {
        try (Stream<Path> s = Files.walk(raw)) {
            // Only XML files directly in folders whose names start with "values" are read; a quick
            // text check skips files without "<macro".
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList()))
                if (Files.readString(f).contains("<macro"))
                    for (Element e : children(parse(f).getDocumentElement())) if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
        }
    }

    static void sanitizeResDir(Path raw, Path out) throws Exception {
        Files.createDirectories(out);
        List<Path> dirs;
        try (Stream<Path> s = Files.list(raw)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path d : dirs) {
            String dn = d.getFileName().toString();
            Matcher api = Pattern.compile("-v(\\d+)(?:-|$)").matcher(dn);
            // Drops whole folders above the framework's API: with fwApi 29, "values-v31" and
            // "values-night-v31" are skipped.
            if (api.find() && Integer.parseInt(api.group(1)) > fwApi) continue;
            // no navigation type in aapt v1: the graph goes to xml/NAME__navigation, aliased as navigation/NAME
            boolean nav = dn.startsWith("navigation");
            // The qualifier is kept with its dash, so "navigation-land" goes to "xml-land".
            String qual = dn.contains("-") ? dn.substring(dn.indexOf('-')) : "";
            Path od = out.resolve(nav ? "xml" + qual : dn);
            Files.createDirectories(od);
            List<Path> files;
            try (Stream<Path> s = Files.list(d)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
            StringBuilder aliases = new StringBuilder();
            for (Path f : files) {
                String fn = f.getFileName().toString();
                if (nav) {
                    String n = fn.replaceAll("\\.xml$", "");
                    fn = n + "__navigation.xml";
                    // The alias makes @navigation/NAME resolve to the renamed xml file.
                    aliases.append("  <item type=\"navigation\" name=\"").append(n).append("\">@xml/").append(n).append("__navigation</item>\n");
                }
                Path of = od.resolve(fn);
                if (!fn.endsWith(".xml")) { Files.copy(f, of, StandardCopyOption.REPLACE_EXISTING); continue; }
                Document doc = parse(f);
                // A file is rewritten only when its fix method reports a change; otherwise it is
                // copied byte for byte.
                if (dn.startsWith("values") ? fixValues(doc) : fixXmlFile(doc, od, fn.replaceAll("\\.xml$", ""))) write(doc, of);
                else Files.copy(f, of, StandardCopyOption.REPLACE_EXISTING);
            }
            if (aliases.length() > 0) {
                Path vd = out.resolve("values" + qual);
                Files.createDirectories(vd);
                // Aliases go in a values folder with the same qualifier as the navigation folder.
                Files.writeString(vd.resolve("navigation_aliases.xml"), "<resources>\n" + aliases + "</resources>\n");
            }
        }
    }

    static final Pattern FW_REF = Pattern.compile("^\\s*([@?])android:(?:(\\w+)/)?([\\w.]+)\\s*$");
    /** true if v names a framework resource that the API 29 framework does not make public */
    static boolean unknownFwRef(String v) {
        Matcher m = FW_REF.matcher(v);
        if (!m.matches()) return false;
        // Without a type, "?" means attr; an "@android:" reference without a type gives null and
        // counts as known.
        String type = m.group(2) != null ? m.group(2) : (m.group(1).equals("?") ? "attr" : null);
        return type != null && !fwPublic.getOrDefault(type, Set.of()).contains(m.group(3));
    }
    static boolean fwAttrKnown(String n) { return fwPublic.getOrDefault("attr", Set.of()).contains(n); }

    static String expandMacros(String v) {
        // Follows chains of macros, at most 10 steps, and stops at the first value that is not a
        // known "@macro/" name.
        for (int i = 0; i < 10 && v.trim().startsWith("@macro/") && macros.containsKey(v.trim().substring(7)); i++) v = macros.get(v.trim().substring(7));
        return v;
    }

    static boolean fixValues(Document doc) {
        boolean changed = false;
        Element root = doc.getDocumentElement();
        // children returns a new list, so replacing or removing elements of the root during the
        // loop does not disturb it.
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                // <id name="x"/> becomes <item type="id" name="x"/>.
                case "id": {
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    root.replaceChild(item, e);
                    changed = true;
                    break;
                }
                case "dimen":
                    // "50%" or "-10%p" turns into an item of type dimen with format fraction;
                    // other dimens stay as they are.
                    if (e.getTextContent().trim().matches("-?[0-9.]+%p?")) {
                        Element item = doc.createElement("item");
                        item.setAttribute("type", "dimen");
                        item.setAttribute("name", e.getAttribute("name"));
                        item.setAttribute("format", "fraction");
                        item.setTextContent(e.getTextContent().trim());
                        root.replaceChild(item, e);
                        changed = true;
                    }
                    break;
                // These tags are removed outright.
                case "macro": case "overlayable": case "public": case "staging-public-group": case "staging-public-group-final":
                    root.removeChild(e);
                    changed = true;
                    break;
                case "declare-styleable":
                    for (Element a : children(e)) {
                        String n = a.getAttribute("name");
                        if (!a.getTagName().equals("attr") || !n.startsWith("android:")) continue;
                        String fa = n.substring(8);
                        // An android: attr inside a styleable loses its format and children. For
                        // an attr the framework lacks, the first non-empty format seen is kept for
                        // ids.xml.
                        if (a.hasAttribute("format") || a.hasChildNodes()) {
                            String fmt = a.getAttribute("format");
                            a.removeAttribute("format");
                            while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                            if (!fwAttrKnown(fa)) unknownStyleableAttrs.merge(fa, fmt, (x, y) -> x.isEmpty() ? y : x);
                            changed = true;
                        }
                        // Renamed to android_x, which the top-level attr in ids.xml then declares.
                        if (!fwAttrKnown(fa)) {
                            // a local attr of the same field name keeps R.styleable.Foo_android_x valid
                            a.setAttribute("name", "android_" + fa);
                            unknownStyleableAttrs.putIfAbsent(fa, "");
                            changed = true;
                        }
                    }
                    break;
                case "style":
                    for (Element it : children(e)) {
                        // Item values are expanded first, so a macro that resolves to an unknown
                        // framework reference is then removed too.
                        String n = it.getAttribute("name"), val = it.getTextContent(), ex = expandMacros(val);
                        if (!ex.equals(val)) { it.setTextContent(ex); val = ex; changed = true; }
                        if ((n.startsWith("android:") && !fwAttrKnown(n.substring(8))) || unknownFwRef(val)) { e.removeChild(it); changed = true; }
                    }
                    // An unknown framework parent is cleared to "" rather than removing the style.
                    if (unknownFwRef(e.getAttribute("parent"))) { e.setAttribute("parent", ""); changed = true; }
                    break;
                default:
                    // Only elements whose sole child is text are checked as a whole value; arrays
                    // and plurals only get their items expanded.
                    if (e.getChildNodes().getLength() == 1 && e.getFirstChild() instanceof Text) {
                        String val = e.getTextContent(), ex = expandMacros(val);
                        if (!ex.equals(val)) { e.setTextContent(ex); val = ex; changed = true; }
                        if (unknownFwRef(val)) { root.removeChild(e); changed = true; }
                    }
                    for (Element it : children(e)) {
                        String val = it.getTextContent(), ex = expandMacros(val);
                        if (!ex.equals(val)) { it.setTextContent(ex); changed = true; }
                    }
            }
        }
        return changed;
    }

    static boolean fixXmlFile(Document doc, Path outDir, String baseName) throws Exception {
        boolean changed = false;
        int counter = 0;
        Element root = doc.getDocumentElement();
        Deque<Element> stack = new ArrayDeque<>(List.of(root));
        List<Element> inline = new ArrayList<>();
        while (!stack.isEmpty()) {
            Element e = stack.pop();
            // aapt:attr elements are set aside without visiting their contents; they are handled
            // after the walk.
            if (e.getTagName().equals("aapt:attr")) { inline.add(e); continue; }
            NamedNodeMap at = e.getAttributes();
            // The loop runs backwards because removing an attribute from the live map shifts the
            // indexes after it.
            for (int i = at.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) at.item(i);
                String n = a.getName(), v = a.getValue(), ex = expandMacros(v);
                if (!ex.equals(v)) { a.setValue(ex); v = ex; changed = true; }
                // Drops android: attributes the framework lacks and any attribute whose value is
                // an unknown framework reference.
                if ((n.startsWith("android:") && !fwAttrKnown(n.substring(8))) || unknownFwRef(v)) { e.removeAttributeNode(a); changed = true; }
            }
            for (Element c : children(e)) stack.push(c);
        }
        // <aapt:attr name="android:x"><child/></aapt:attr> -> a file of its own, referenced by the attribute
        for (Element ia : inline) {
            // An aapt:attr with no element child is just removed.
            Element child = children(ia).stream().findFirst().orElse(null);
            Element parent = (Element) ia.getParentNode();
            parent.removeChild(ia);
            changed = true;
            if (child == null) continue;
            // Names count up within one call: "ic_anim__0", "ic_anim__1".
            String resName = baseName + "__" + counter++;
            Document nd = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) nd.importNode(child, true);
            NamedNodeMap ra = root.getAttributes();
            for (int i = 0; i < ra.getLength(); i++) {
                Attr a = (Attr) ra.item(i);
                // Namespace declarations from the root are copied over so the prefixes still
                // resolve in the new file. dbf is left at its default, so they are plain
                // attributes.
                if (a.getName().startsWith("xmlns:") && !copy.hasAttribute(a.getName())) copy.setAttribute(a.getName(), a.getValue());
            }
            nd.appendChild(copy);
            // The extracted file goes through the same fixes; a nested aapt:attr becomes e.g.
            // "ic_anim__0__0".
            fixXmlFile(nd, outDir, resName);
            write(nd, outDir.resolve(resName + ".xml"));
            // The reference type comes from the output folder name: in "drawable-v24" it is
            // "@drawable/ic_anim__0".
            parent.setAttribute(ia.getAttribute("name"), "@" + outDir.getFileName().toString().split("-")[0] + "/" + resName);
        }
        return changed;
    }

    // ---------- helpers ----------
    static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    /**
     * dbf is used at its default settings, so names such as "android:id" and "aapt:attr" are read
     * as plain strings.
     */
    static Document parse(Path f) throws Exception { return dbf.newDocumentBuilder().parse(f.toFile()); }
    static void write(Document doc, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
    }
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }
    static String run(String... cmd) throws Exception {
        // Stderr is merged into stdout and fully read before waitFor, so the whole output is there
        // to print on failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.out.println(out);
            throw new IllegalStateException(String.join(" ", cmd).substring(0, 40) + "... failed");
        }
        return out;
    }
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order deletes children before their parent folders.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
    }
}
