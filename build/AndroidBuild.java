/*
 * Prepares an Android app for a plain javac build in stages that must run in order: copy the
 * sources, unpack the AARs and rewrite their resources, link everything once with aapt, then write
 * the library R classes from aapt's symbol table. The main method passes work between stages
 * through fixed folders under targetDir: aar, classes, test-classes, aapt, and
 * generated-sources/app, r and libr. Unpacking must finish before linking because aapt is given
 * the rewritten res folders. Linking must finish before the library R classes because their values
 * come from aapt's R.txt.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run at generate-sources (JDK only):
 * copies src/main/java less the kept-out files, unpacks the AARs that Maven resolved
 * (classes into target/classes, test-only ones into target/test-classes), rewrites the
 * aapt2-era constructs that Debian's aapt rejects, links all resources with aapt and
 * writes the R classes of the app and of each library.
 *
 * Arguments: targetDir appPackage frameworkRes excludes(comma separated)
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String appPackage = args[1];
        String frameworkRes = args[2];
        // With no fourth argument the exclude set is empty; entries are paths relative to
        // src/main/java with forward slashes, and copySources matches them exactly.
        Set<String> excludes = new HashSet<>(Arrays.asList(args.length > 3 ? args[3].split(",") : new String[0]));

        copySources(Paths.get("src/main/java"), target.resolve("generated-sources/app"), excludes);

        List<Path> mainAars = aarList(target.resolve("aars-main.txt"));
        // Copied into a mutable list so removeAll works; an AAR on both lists is then unpacked
        // only once, into target/classes.
        List<Path> testAars = new ArrayList<>(aarList(target.resolve("aars-test.txt")));
        testAars.removeAll(mainAars);
        List<Path> resDirs = new ArrayList<>();
        List<Path> unpacked = new ArrayList<>();
        // Library res folders are gathered in the order of aars-main.txt and are passed after the
        // app's own res as extra -S folders.
        for (Path aar : mainAars) {
            Path dir = unpack(aar, target, target.resolve("classes"));
            unpacked.add(dir);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }
        for (Path aar : testAars) unpack(aar, target, target.resolve("test-classes"));

        // -m with -J writes the app's R.java under package folders, and --auto-add-overlay lets
        // the later -S folders add resources the first one lacks instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Path rDir = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt");
        // Cleared first so that an R class for a package no longer linked does not linger.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        cmd.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("app.ap_").toString(),
                "--output-text-symbols", symbols.toString(), "--min-sdk-version", "21", "--target-sdk-version", "34"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot stall on a full pipe; stderr is
        // merged in and printed only when aapt exits non-zero.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed");
        }

        Map<String, String> values = new HashMap<>();
        // Each R.txt line is "type class name value"; the split limit of 4 keeps a styleable array
        // such as "int[] styleable Foo { 0x1, 0x2 }" whole in parts[3]. The key is class plus
        // name, e.g. "styleable Foo", so writeLibraryR can look up the app-linked value of each
        // library symbol.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], parts[3]);
        }
        Path libR = target.resolve("generated-sources/libr");
        deleteTree(libR);
        for (Path dir : unpacked) writeLibraryR(dir, appPackage, values, libR);
    }

    static List<Path> aarList(Path file) throws IOException {
        // The file holds paths joined by the platform path separator (':' on Unix); a missing or
        // blank file gives an empty list.
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return List.of();
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static void copySources(Path from, Path to, Set<String> excludes) throws IOException {
        // The target is wiped first, so files removed from the source tree do not survive and
        // Files.copy never meets an existing file.
        deleteTree(to);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Separators become '/' so an exclude such as "com/x/Foo.kt" matches on every
                // platform.
                String rel = from.relativize(f).toString().replace(File.separatorChar, '/');
                if (excludes.contains(rel)) continue;
                Path dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest);
            }
        }
    }

    static Path unpack(Path aar, Path target, Path classesDir) throws IOException {
        // For example, "core-1.0.aar" unpacks to target/aar/core-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        Path done = dir.resolve(".done");
        // The marker is written last, so an unpack that was cut short is redone; it is also redone
        // when the classes folder is gone, since the jar must be extracted again.
        if (Files.exists(done) && Files.isDirectory(classesDir)) return dir;
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir);
        Path jar = dir.resolve("classes.jar");
        // Every AAR's classes.jar goes into the same shared folder.
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), classesDir);
        Path res = dir.resolve("res");
        // Resources are rewritten right after unpacking; the early return above skips this for a
        // reused folder, so its files are not rewritten twice.
        if (Files.isDirectory(res)) fixResources(res);
        Files.writeString(done, "");
        return dir;
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entry names are normalized, and any entry that would land outside dest is
                // skipped.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING is needed because several jars extract into one classes folder;
                // copying from the ZipInputStream reads only the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Turns <id name="x"/> or <id name="x"></id> into <item type="id" name="x"/>.
     */
    private static final Pattern ID_ITEM = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches a non-self-closing <attr> that refers to an android: attribute (the lookbehind
     * rejects "/>") together with its body up to the first </attr>, which DOTALL lets span lines;
     * the replacement keeps only the name.
     */
    private static final Pattern ANDROID_ATTR_BODY =
            Pattern.compile("<attr\\b[^>]*?\\bname=\"android:([^\"]+)\"[^>]*?(?<!/)>.*?</attr>", Pattern.DOTALL);
    /**
     * Strips extra attributes such as format from a self-closing android: attr.
     */
    private static final Pattern ANDROID_ATTR_EMPTY = Pattern.compile("<attr\\b[^>]*?\\bname=\"android:([^\"]+)\"[^>]*?/>");
    /**
     * Ids that a layout or another non-values file creates inline; any that no values file
     * declares are written to a values file at the end.
     */
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    private static final Pattern DECLARED_ID = Pattern.compile("<item\\s+type=\"id\"\\s+name=\"([^\"]+)\"");

    /** Rewrites what aapt v1 rejects in an AAR's res folder. */
    static void fixResources(Path res) throws IOException {
        // A TreeSet, so the generated file lists the ids in sorted order and comes out the same on
        // every run.
        Set<String> newIds = new TreeSet<>();
        Set<String> declared = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String dirName = f.getParent().getFileName().toString();
            String text = Files.readString(f);
            // Covers every values folder, including qualified ones such as values-v21.
            if (dirName.startsWith("values")) {
                String fixed = ID_ITEM.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                fixed = ANDROID_ATTR_BODY.matcher(fixed).replaceAll("<attr name=\"android:$1\"/>");
                fixed = ANDROID_ATTR_EMPTY.matcher(fixed).replaceAll("<attr name=\"android:$1\"/>");
                Matcher d = DECLARED_ID.matcher(fixed);
                while (d.find()) declared.add(d.group(1));
                // Only files that changed are written back.
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            } else {
                Matcher m = NEW_ID.matcher(text);
                while (m.find()) newIds.add(m.group(1));
            }
        }
        // Ids that values files already declare are dropped to avoid defining them twice, and when
        // none are left no file is written. For example, a layout with @+id/title and @+id/icon
        // plus a values file declaring icon yields one item, title.
        newIds.removeAll(declared);
        if (newIds.isEmpty()) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : newIds) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        sb.append("</resources>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/zz_build_ids.xml"), sb.toString());
    }

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    static void writeLibraryR(Path dir, String appPackage, Map<String, String> values, Path outRoot) throws IOException {
        Path rTxt = dir.resolve("R.txt");
        Path manifest = dir.resolve("AndroidManifest.xml");
        // Only AARs that carry both R.txt and a manifest get an R class.
        if (!Files.exists(rTxt) || !Files.exists(manifest)) return;
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        // No class is written for the app's own package, because aapt's -J output already holds
        // it.
        if (!m.find() || m.group(1).equals(appPackage)) return;
        String pkg = m.group(1);
        Map<String, List<String>> byType = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            String value = values.get(parts[1] + " " + parts[2]);
            // Symbols missing from the app's link are left out.
            if (value == null) continue;
            String javaType = parts[0].equals("int[]") ? "int[]" : "int";
            // The TreeMap sorts the nested classes by name, and the fields keep their R.txt order;
            // the fields are not final.
            byType.computeIfAbsent(parts[1], k -> new ArrayList<>())
                    .add("        public static " + javaType + " " + parts[2] + " = " + value + ";\n");
        }
        if (byType.isEmpty()) return;
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n");
            for (String field : e.getValue()) sb.append(field);
            sb.append("    }\n");
        }
        sb.append("}\n");
        // For example, package "a.b.c" becomes libr/a/b/c/R.java.
        Path out = outRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every child before its parent, so each folder is empty when it is
            // deleted; a missing folder is a no-op.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
