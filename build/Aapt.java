/*
 * Prepares Android library dependencies and app resources for a Maven build. main unpacks each AAR
 * under target/aars/main, then target/aars/test, spreads its jars into the matching class folder
 * and, for main only, collects its res folder and manifest package. One aapt run then links the
 * app's resources and the collected ones into resources.ap_, R.txt and generated R sources.
 * checkIds then fails the build if R.txt moved any id that the committed R.java names.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
 * copied to target/aars/{main,test}, puts their classes on the class folders, links the app's and
 * the libraries' resources with Debian's aapt, and checks that the committed R.java keeps its ids.
 * Usage: java build/Aapt.java <target dir> <framework-res.apk>
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String framework = args[1];
        // Holds the AAR file names unpacked for main; a test AAR with the same name is skipped, so
        // its classes land only in target/classes.
        Set<String> mainNames = new HashSet<>();
        List<Path> resDirs = new ArrayList<>();
        // Discovery order matters: resDirs becomes the -S list, and the first package becomes
        // --custom-package while the rest become --extra-packages.
        List<String> packages = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
                // Sorted by path so the -S order and the custom package are the same on every run.
                for (Path aar : sorted(aars)) {
                    String name = aar.getFileName().toString();
                    if (scope.equals("test") && mainNames.contains(name)) continue;
                    if (scope.equals("main")) mainNames.add(name);
                    Path out = target.resolve("aars").resolve("unpacked").resolve(name.replace(".aar", ""));
                    unzip(aar, out);
                    for (Path jar : jars(out)) unzip(jar, classes);
                    Path res = out.resolve("res");
                    if (scope.equals("main") && Files.isDirectory(res)) {
                        fixIds(res);
                        resDirs.add(res);
                        String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
                        // A manifest without a package adds nothing, and a package already listed
                        // is not added twice.
                        if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
                    }
                }
            }
        }
        Path aaptOut = target.resolve("aapt");
        Path gen = target.resolve("generated-sources").resolve("aapt");
        Files.createDirectories(aaptOut);
        Files.createDirectories(gen);
        // -m writes R sources into package folders under -J, --auto-add-overlay lets library res
        // folders add new resources rather than only override, and -0 arsc keeps resources.arsc
        // uncompressed in the output.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-0", "arsc", "-M", "src/main/AndroidManifest.xml", "-I", framework, "-S", "src/main/res"));
        // Library res folders follow src/main/res, and aapt takes the first -S folder that defines
        // a resource, so the app's own values win.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // R.txt from --output-text-symbols lands in target/aapt, where checkIds reads it after
        // linking.
        cmd.addAll(Arrays.asList("-A", "src/main/assets", "-F", aaptOut.resolve("resources.ap_").toString(),
                "--output-text-symbols", aaptOut.toString(), "-J", gen.toString(),
                "--custom-package", packages.get(0)));
        // Other library packages get R classes with the same ids, joined with ':' as in "a.b:c.d".
        if (packages.size() > 1) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages.subList(1, packages.size())));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // This R.java path and the src/main paths above are relative, so the step must run from
        // the project directory.
        checkIds(Paths.get("src/main/java/com/garnevo/cniu/R.java"), aaptOut.resolve("R.txt"));
    }

    static List<Path> sorted(DirectoryStream<Path> s) {
        List<Path> l = new ArrayList<>();
        s.forEach(l::add);
        Collections.sort(l);
        return l;
    }

    static List<Path> jars(Path out) throws IOException {
        List<Path> l = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) l.add(out.resolve("classes.jar"));
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) { l.addAll(sorted(s)); }
        }
        return l;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = into.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target folder are skipped, as is
                // each jar's MANIFEST.MF, so unpacking several jars into one class folder writes
                // no manifest there.
                if (!f.startsWith(into) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 rejects <id name="x"/> in values files; it takes <item type="id" name="x"/>. */
    static void fixIds(Path res) throws IOException {
        // Matches only the self-closing form with a single name attribute, e.g. <id name="title"
        // /> becomes <item type="id" name="title"/>; other id forms are left as they are.
        Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) {
                try (DirectoryStream<Path> xs = Files.newDirectoryStream(d, "*.xml")) {
                    for (Path x : xs) {
                        String s = new String(Files.readAllBytes(x), "UTF-8");
                        String t = id.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        // A file is written only when a tag changed, so a second run over the same
                        // unpacked folder writes nothing.
                        if (!t.equals(s)) Files.write(x, t.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
        return m.find() ? m.group(1) : null;
    }

    /** Every resource that the committed R.java names and the build links keeps R.java's id. */
    static void checkIds(Path rJava, Path rTxt) throws IOException {
        Map<String, String> linked = new HashMap<>();
        // R.txt lines look like "int id title 0x7f0a0001" and give the key "id.title"; lines
        // starting with int[] have another first field and are skipped.
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ");
            if (f.length == 4 && f[0].equals("int")) linked.put(f[1] + "." + f[2], f[3]);
        }
        List<String> bad = new ArrayList<>();
        String type = null;
        // R.java is read line by line, and each "class X {" line sets the type that the following
        // int fields belong to.
        Pattern cls = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher m = field.matcher(line);
            if (!m.find()) continue;
            String got = linked.get(type + "." + m.group(1));
            // The decimal literal becomes lowercase eight-digit hex so it can be compared as text,
            // e.g. 2131361793 becomes 0x7f0a0001.
            String want = String.format("0x%08x", Long.parseLong(m.group(2)));
            // Resources that no job uses are not shipped; each one that exists keeps its id.
            if (got != null && !want.equals(got)) bad.add(type + "." + m.group(1) + " R.java " + want + " aapt " + got);
        }
        if (!bad.isEmpty()) throw new IllegalStateException("resource ids differ from R.java:\n" + String.join("\n", bad));
    }
}
