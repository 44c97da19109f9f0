// Build helper for a Maven-only Android build (no Gradle, no Android SDK).
// Run by exec-maven-plugin as:  java tools/AndroidPrep.java key=value ...   (JDK 11+ source launcher)
//
// What it does:
//  1. unpacks every AAR named in the lists written by dependency:build-classpath (-DincludeTypes=aar)
//  2. merges classes.jar + libs/*.jar of the main AARs into one class folder, of the test-only AARs into another
//  3. copies each main AAR's res/ folder and rewrites what Debian's aapt (v1) cannot read:
//       <id name="x"/>  ->  <item type="id" name="x"/>
//       framework attrs newer than framework-res.apk (API 29), e.g. android:lStar, are dropped from their
//       <declare-styleable> and re-inserted afterwards into the generated R.java with the id from android-all
//  4. runs aapt: R.java for the manifest package + every library package that has resources + extra packages,
//     and the compiled resources (.ap_) Robolectric loads in its default binary-resources mode
//  5. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every step keeps its output under out and is skipped or made stable when nothing changed, so a
 * repeat build does little work and leaves unchanged files untouched.
 */
public class AndroidPrep {
    /**
     * Filled once by main from key=value arguments and read by both opt methods; a key given twice
     * keeps its last value.
     */
    static final Map<String, String> opt = new LinkedHashMap<>();

    /**
     * Used for required settings: a missing key stops the build with the argument name in the
     * message.
     */
    static String opt(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    static String opt(String k, String def) { return opt.getOrDefault(k, def); }

    /**
     * Order matters: the fingerprint check and res patching must finish before aapt runs, and aapt
     * must succeed before its R.java files can be patched and synced.
     */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            // The split is at the first '=', so values may contain '='; arguments with no '=' or
            // starting with '=' are ignored.
            if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        Path out = Paths.get(opt("out")).toAbsolutePath();              // e.g. target/android
        Path manifest = Paths.get(opt("manifest")).toAbsolutePath();
        Path appRes = Paths.get(opt("res")).toAbsolutePath();
        Path assets = Paths.get(opt("assets")).toAbsolutePath();
        Path genDir = Paths.get(opt("gen")).toAbsolutePath();           // R.java output (a source root)
        Path testConfigDir = Paths.get(opt("testConfigDir")).toAbsolutePath();
        Path apk = out.resolve("resources.ap_");
        String aapt = opt("aapt", "aapt");
        String frameworkRes = opt("frameworkRes", "/usr/share/android-framework-res/framework-res.apk");
        Path androidJar = Paths.get(opt("androidJar"));

        List<Path> mainAars = readList(Paths.get(opt("mainAars")));
        // This list holds every AAR of the test classpath, main ones included, so the test-only
        // AARs are the difference from the main list.
        List<Path> allAars = readList(Paths.get(opt("testAars")));
        Set<Path> mainSet = new HashSet<>(mainAars);
        List<Path> testOnlyAars = allAars.stream().filter(p -> !mainSet.contains(p)).collect(Collectors.toList());

        Files.createDirectories(out);

        // ---- 1+2+3: unpack, merge classes, copy/patch res (only when the AAR set changed) ----
        Path fixesFile = out.resolve("framework-attr-fixes.txt");   // styleable|attr lines found in earlier runs
        // Fixes found by the aapt retry loop in earlier runs are kept in a file, because on an
        // unchanged run the res copies are already patched and aapt no longer reports them, yet
        // R.java still needs the attrs re-added.
        List<String[]> fixes = readFixes(fixesFile);
        String fingerprint = fingerprint(allAars);
        Path fpFile = out.resolve("aars.fingerprint");
        // Folder names come from the full list only, so every main AAR is looked up through this
        // map as well.
        Map<Path, String> names = uniqueNames(allAars);
        Path aarDir = out.resolve("aar");
        Path resCopies = out.resolve("res");
        // Everything is redone when there is no fingerprint, it differs, or the unpack folder is
        // gone.
        boolean fresh = !Files.exists(fpFile) || !read(fpFile).equals(fingerprint) || !Files.isDirectory(aarDir);
        if (fresh) {
            deleteTree(aarDir);
            deleteTree(resCopies);
            deleteTree(out.resolve("classes-main"));
            deleteTree(out.resolve("classes-test"));
            for (Path aar : allAars) unzip(aar, aarDir.resolve(names.get(aar)), null);
            mergeClasses(mainAars, names, aarDir, out.resolve("classes-main"));
            mergeClasses(testOnlyAars, names, aarDir, out.resolve("classes-test"));
            for (Path aar : mainAars) {
                Path res = aarDir.resolve(names.get(aar)).resolve("res");
                // AARs with no res folder, or one holding no regular file, get no copy and later
                // no -S argument.
                if (Files.isDirectory(res) && hasFiles(res)) copyPatchedRes(res, resCopies.resolve(names.get(aar)));
            }
            // Known fixes are applied to the fresh copies so aapt does not have to fail on them
            // again.
            for (String[] f : fixes) removeStyleableAttr(resCopies, f[0], f[1]);
            // Written last, so a run that fails partway leaves the old or no fingerprint and the
            // next run unpacks again.
            write(fpFile, fingerprint);
        } else {
            // The class folders must exist even when nothing was unpacked, since later build steps
            // expect both.
            Files.createDirectories(out.resolve("classes-main"));
            Files.createDirectories(out.resolve("classes-test"));
        }

        // library packages that need an R class: those whose R.txt is not empty
        TreeSet<String> packages = new TreeSet<>();
        // Only main AARs are scanned; a non-empty R.txt marks a library that defines resources.
        for (Path aar : mainAars) {
            Path dir = aarDir.resolve(names.get(aar));
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        // The list may be separated by colons, commas or whitespace; empty tokens, e.g. from a
        // leading separator, are skipped.
        for (String p : opt("extraPackages", "").split("[:,\\s]+")) if (!p.isEmpty()) packages.add(p);
        String appPackage = manifestPackage(manifest);
        // aapt already writes the R class of the manifest package, so it is kept out of
        // --extra-packages.
        packages.remove(appPackage);

        // ---- 4: aapt ----
        List<Path> resDirs = new ArrayList<>();
        // The app's own res comes first so it wins over every library.
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        for (Path aar : mainAars) {                       // dependency order: first one wins in aapt
            Path r = resCopies.resolve(names.get(aar));
            if (Files.isDirectory(r)) resDirs.add(r);
        }
        Path tmpGen = out.resolve("r-tmp");
        String log = null;
        // Each failed attempt removes at most one unknown framework attr, so up to 20 can be
        // handled in one run; log stays non-null unless aapt succeeds.
        for (int attempt = 0; attempt < 20; attempt++) {
            deleteTree(tmpGen);
            Files.createDirectories(tmpGen);
            // The old .ap_ is removed so a failed attempt cannot leave a stale file that looks
            // current.
            Files.deleteIfExists(apk);
            List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                    "-M", manifest.toString(), "-I", frameworkRes, "-J", tmpGen.toString(), "-F", apk.toString()));
            for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() == 0) { log = null; break; }
            // Only the first reported attr is handled per attempt; the next one shows up on the
            // following run of aapt.
            Matcher m = Pattern.compile("In <declare-styleable> (\\S+), unable to find attribute android:(\\w+)").matcher(log);
            // Any other aapt error is not retried.
            if (!m.find()) break;
            String styleable = m.group(1), attr = m.group(2);
            boolean known = fixes.stream().anyMatch(f -> f[0].equals(styleable) && f[1].equals(attr));
            // Stops when the same pair fails again (removing it did not help) or the attr is in
            // none of the library copies, e.g. it comes from the app's own res.
            if (known || !removeStyleableAttr(resCopies, styleable, attr)) break;   // not in a library: give up
            fixes.add(new String[] {styleable, attr});
            // Saved at once so later runs know the fix even if this run fails afterwards.
            writeFixes(fixesFile, fixes);
            System.out.println("[android-prep] aapt's framework-res lacks android:" + attr
                    + "; dropped it from styleable " + styleable + " and will re-add it to R");
        }
        // A non-null log here means aapt failed with an error the loop cannot handle or 20
        // attempts were used up.
        if (log != null) {
            System.err.println(log);
            throw new IllegalStateException("aapt failed (see above)");
        }

        // re-add dropped framework attrs to the styleables of every generated R.java
        Map<String, Integer> ids = new HashMap<>();
        if (!fixes.isEmpty()) {
            // With a null parent the loader looks up android.R$attr only in the given jar and the
            // bootstrap classes; an attr missing there fails with NoSuchFieldException.
            try (URLClassLoader cl = new URLClassLoader(new URL[] {androidJar.toUri().toURL()}, null)) {
                Class<?> attrClass = cl.loadClass("android.R$attr");
                for (String[] f : fixes) ids.put(f[1], attrClass.getField(f[1]).getInt(null));
            }
        }
        // Every R.java under the temporary folder is patched, one per package; packages without
        // the styleable come back unchanged.
        try (Stream<Path> s = Files.walk(tmpGen)) {
            for (Path rj : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String src = read(rj);
                for (String[] f : fixes) src = addStyleableAttr(src, f[0], "android_" + f[1], ids.get(f[1]));
                write(rj, src);
            }
        }
        // Also deletes R.java files of packages no longer generated.
        int changed = sync(tmpGen, genDir);      // touch only R.java files whose content changed
        deleteTree(tmpGen);

        // ---- 5: Robolectric build-system configuration ----
        Properties tc = new Properties();
        tc.setProperty("android_merged_manifest", manifest.toString());
        tc.setProperty("android_resource_apk", apk.toString());
        tc.setProperty("android_custom_package", appPackage);
        Path tcFile = testConfigDir.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tcFile.getParent());
        StringWriter sw = new StringWriter();
        tc.store(sw, null);
        // Properties.store always starts with a date comment line; removing it keeps the text
        // stable so the comparison below can skip unchanged files.
        String tcText = sw.toString().replaceFirst("(?m)^#[^\\n]*\\n", "");   // drop the date comment
        if (!Files.exists(tcFile) || !read(tcFile).equals(tcText)) write(tcFile, tcText);

        System.out.println("[android-prep] " + allAars.size() + " AARs (" + mainAars.size() + " main)"
                + (fresh ? ", unpacked" : ", unchanged") + "; R for " + appPackage + " + " + packages.size()
                + " packages (" + changed + " files changed); " + apk.getFileName() + " "
                + Files.size(apk) / 1024 + " KiB; " + (System.currentTimeMillis() - t0) + " ms");
    }

    // ---------- R.java patching ----------

    /** Inserts attribute id into int[] styleable and shifts the index constants of that styleable. */
    static String addStyleableAttr(String src, String styleable, String constName, int id) {
        // Matches the declaration in aapt's exact form with single spaces; the body is everything
        // up to the first closing brace.
        Pattern arr = Pattern.compile("(public static final int\\[\\] " + Pattern.quote(styleable) + " = \\{)([^}]*)(\\};)");
        Matcher m = arr.matcher(src);
        // No array for this styleable in this R.java: nothing to change.
        if (!m.find()) return src;
        List<Integer> old = new ArrayList<>();
        // Integer.decode parses the 0x hex literals aapt writes.
        for (String t : m.group(2).split("[,\\s]+")) if (!t.isEmpty()) old.add(Integer.decode(t));
        // Already present, so calling again on patched source changes nothing.
        if (old.contains(id)) return src;
        List<Integer> now = new ArrayList<>(old);
        now.add(id);
        // Sorted as unsigned 32-bit values so ids keep ascending order; the index constants must
        // match positions in this sorted array.
        now.sort(Comparator.comparingLong(i -> i & 0xffffffffL));
        // Example: old {0x01010001, 0x7f010002} plus 0x01010005 sorts to {0x01010001, 0x01010005,
        // 0x7f010002}, so newIdx is 1.
        int newIdx = now.indexOf(id);
        String body = now.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        // The new index constant is placed right after the array declaration.
        String decl = "\n        public static final int " + styleable + "_" + constName + " = " + newIdx + ";";
        // The whole array body is rewritten in one normalized hex list.
        src = src.substring(0, m.start()) + m.group(1) + "\n            " + body + "\n        " + m.group(3) + decl
                + src.substring(m.end());
        // shift constants S_xxx whose owning array is S (longest array-name prefix)
        Set<String> arrays = new HashSet<>();
        // All array names are collected so a constant is credited to its real owner: with arrays
        // Foo and Foo_Bar, Foo_Bar_baz belongs to Foo_Bar and must not be shifted.
        Matcher am = Pattern.compile("public static final int\\[\\] (\\w+) =").matcher(src);
        while (am.find()) arrays.add(am.group(1));
        // Candidate constants are those named styleable_ with a decimal value, which also matches
        // ones of longer arrays sharing the prefix.
        Matcher cm = Pattern.compile("(public static final int (" + Pattern.quote(styleable) + "_\\w+) = )(\\d+);").matcher(src);
        StringBuffer sb = new StringBuffer();
        while (cm.find()) {
            String name = cm.group(2);
            String owner = arrays.stream().filter(a -> name.startsWith(a + "_")).max(Comparator.comparingInt(String::length)).orElse("");
            int v = Integer.parseInt(cm.group(3));
            // In the example above, a constant of value 1 becomes 2 and one of value 0 stays,
            // while the new constant keeps 1.
            if (owner.equals(styleable) && !name.equals(styleable + "_" + constName) && v >= newIdx) v++;
            // quoteReplacement stops '$' or backslashes in the text from being read as group
            // references.
            cm.appendReplacement(sb, Matcher.quoteReplacement(cm.group(1) + v + ";"));
        }
        cm.appendTail(sb);
        return sb.toString();
    }

    // ---------- resources ----------

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    /**
     * Only XML files in values folders (values, values-v21, ...) are rewritten; all other files
     * are copied byte for byte.
     */
    static void copyPatchedRes(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                String dir = f.getParent().getFileName().toString();
                if (dir.startsWith("values") && f.toString().endsWith(".xml")) {
                    String x = read(f);
                    // Covers both the self-closing and the empty-element form, but only when name
                    // is the first attribute after <id.
                    x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    write(dest, x);
                } else {
                    Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Removes <attr name="android:attr"/> from <declare-styleable name="styleable"> in the library res copies. */
    static boolean removeStyleableAttr(Path resCopies, String styleable, String attr) throws IOException {
        // No library copies exist, so no attr can be removed and the caller gives up.
        if (!Files.isDirectory(resCopies)) return false;
        // The lazy match with DOTALL stops at the first closing tag, so only the named styleable
        // block is edited and the same attr in other styleables stays.
        Pattern block = Pattern.compile("<declare-styleable\\s+name=\"" + Pattern.quote(styleable) + "\"\\s*>.*?</declare-styleable>", Pattern.DOTALL);
        // Removes the whole line, indentation and line break included, so no blank line is left.
        Pattern item = Pattern.compile("[ \\t]*<attr\\s+name=\"android:" + Pattern.quote(attr) + "\"\\s*/>[ \\t]*\\r?\\n?");
        boolean any = false;
        try (Stream<Path> s = Files.walk(resCopies)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
                    .collect(Collectors.toList())) {
                String x = read(f);
                Matcher m = block.matcher(x);
                StringBuffer sb = new StringBuffer();
                boolean hit = false;
                while (m.find()) {
                    String b = m.group();
                    String nb = item.matcher(b).replaceAll("");
                    if (!nb.equals(b)) hit = true;
                    m.appendReplacement(sb, Matcher.quoteReplacement(nb));
                }
                m.appendTail(sb);
                // Only files that changed are written; the result is true if any file anywhere was
                // changed.
                if (hit) { write(f, sb.toString()); any = true; }
            }
        }
        return any;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // [^>]*? keeps the match inside the opening manifest tag, so a package attribute on a
        // later element is not taken.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(read(manifest));
        if (!m.find()) throw new IllegalStateException("no package attribute in " + manifest);
        return m.group(1);
    }

    // ---------- classes ----------

    static void mergeClasses(List<Path> aars, Map<Path, String> names, Path aarDir, Path dest) throws IOException {
        // Jars are unpacked in list order, classes.jar before the sorted libs jars, and a later
        // entry of the same name replaces an earlier one.
        Files.createDirectories(dest);
        for (Path aar : aars) {
            Path dir = aarDir.resolve(names.get(aar));
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            // Each jar's MANIFEST.MF is left out so none of them overwrites the others in the
            // merged folder.
            for (Path j : jars) unzip(j, dest, n -> !n.equals("META-INF/MANIFEST.MF"));
        }
    }

    // ---------- small utilities ----------

    static List<Path> readList(Path listFile) throws IOException {
        // A missing list file gives an empty list; entries are split on the platform path
        // separator and only .aar paths are kept, made absolute.
        List<Path> r = new ArrayList<>();
        if (!Files.exists(listFile)) return r;
        for (String s : read(listFile).trim().split(Pattern.quote(File.pathSeparator)))
            if (!s.isBlank() && s.trim().endsWith(".aar")) r.add(Paths.get(s.trim()).toAbsolutePath());
        return r;
    }

    /**
     * Names follow list order: two files both named foo.aar become foo and foo~2, so the same list
     * always gives the same folders.
     */
    static Map<Path, String> uniqueNames(List<Path> aars) {
        Map<Path, String> r = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (Path a : aars) {
            String base = a.getFileName().toString().replaceFirst("\\.aar$", "");
            String n = base;
            for (int i = 2; !used.add(n); i++) n = base + "~" + i;
            r.put(a, n);
        }
        return r;
    }

    static String fingerprint(List<Path> aars) throws IOException {
        // One line per AAR with path, modification time and size; any change, including order,
        // yields a different string.
        StringBuilder sb = new StringBuilder("v1\n");
        for (Path a : aars) sb.append(a).append(' ').append(Files.getLastModifiedTime(a).toMillis()).append(' ').append(Files.size(a)).append('\n');
        return sb.toString();
    }

    static List<String[]> readFixes(Path f) throws IOException {
        List<String[]> r = new ArrayList<>();
        // Lines without '|' are ignored; each kept line yields styleable and attr, the format
        // writeFixes produces.
        if (Files.exists(f)) for (String l : Files.readAllLines(f)) if (l.contains("|")) r.add(l.split("\\|"));
        return r;
    }

    static void writeFixes(Path f, List<String[]> fixes) throws IOException {
        write(f, fixes.stream().map(x -> x[0] + "|" + x[1]).collect(Collectors.joining("\n")) + "\n");
    }

    /**
     * True only if some regular file exists at any depth; a tree of empty folders counts as empty.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Decides by entry name which zip entries unzip extracts; unzip takes a null filter as accept
     * all.
     */
    interface NameFilter { boolean accept(String name); }

    /**
     * Folder entries are skipped; folders are created from each file's parent instead.
     */
    static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
        Files.createDirectories(dest);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.accept(e.getName()))) continue;
                Path f = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path lands outside dest, e.g. "../x", aborts the
                // unpacking.
                if (!f.startsWith(dest)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
                Files.createDirectories(f.getParent());
                // Reads from the zip stream only up to the end of the current entry.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies changed files from src to dest, deletes files in dest that src no longer has. */
    static int sync(Path src, Path dest) throws IOException {
        // The count includes both copied and deleted files.
        int changed = 0;
        Set<Path> seen = new HashSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = src.relativize(f);
                seen.add(rel);
                Path d = dest.resolve(rel.toString());
                // Byte-identical files are skipped so their modification times stay as they were.
                if (Files.exists(d) && Arrays.equals(Files.readAllBytes(d), Files.readAllBytes(f))) continue;
                Files.createDirectories(d.getParent());
                Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
                changed++;
            }
        }
        if (Files.isDirectory(dest)) try (Stream<Path> s = Files.walk(dest)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList()))
                if (!seen.contains(dest.relativize(f))) { Files.delete(f); changed++; }
        }
        return changed;
    }

    /**
     * A missing path is a no-op; otherwise p itself is removed too, files first and each folder
     * after its contents.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    /**
     * Creates missing parent folders and replaces any existing content.
     */
    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.toAbsolutePath().getParent());
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }
}
