/*
 * Unpacks library archives and builds one aapt command in three stages: test AARs are unpacked
 * without gathering resources, main AARs are unpacked while their res folders and manifest
 * packages are gathered into two lists, and those lists are then appended to the aapt command.
 * explode does the per-archive work. It uses unzip for the AAR itself, its classes.jar and its
 * libs jars, and fixShortIds to rewrite library value files before aapt reads them. Both explode
 * calls run before the manifest check, so classes are unpacked even when no R classes are made.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: explodes the AAR libraries copied under
 * target/aars (their classes into target/classes or target/test-classes) and runs Debian's aapt
 * over the app's resources and every library's, making R classes and the resource file
 * Robolectric loads. Arguments: project dir, build dir, framework-res.apk.
 */
public class AndroidResources {
    /**
     * Only the first package attribute found in a library manifest counts, since explode calls
     * find() once.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches only a self-closing tag whose sole attribute is name, so an id tag carrying other
     * attributes is left alone.
     */
    private static final Pattern SHORT_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Null lists make explode unpack classes only, so test libraries add no resources or
        // packages to aapt.
        explode(target.resolve("aars/test"), target.resolve("aar-exploded/test"), target.resolve("test-classes"), null, null);
        explode(target.resolve("aars/main"), target.resolve("aar-exploded/main"), target.resolve("classes"), resDirs, packages);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Without an app manifest no R classes or resources.ap_ are made, though library classes
        // were already unpacked.
        if (!Files.exists(manifest)) return;
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString()));
        }
        cmd.addAll(Arrays.asList("-I", args[2], "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // aapt takes the first match from left to right among -S folders, so the app's own res,
        // placed first, wins over any library resource of the same name.
        for (Path res : resDirs) cmd.addAll(Arrays.asList("-S", res.toString()));
        // Writes an R class for each library package as well, so library code finds its own R; two
        // packages a.b and c.d give "a.b:c.d".
        if (!packages.isEmpty()) cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build here instead of leaving stale or missing R classes.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void explode(Path aars, Path exploded, Path classes, List<Path> resDirs,
                                List<String> packages) throws IOException {
        // A missing aars folder is not an error: nothing is unpacked.
        if (!Files.isDirectory(aars)) return;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path f : ds) files.add(f);
        }
        // Sorting fixes the order of resDirs, packages and class overwrites, whatever order the
        // directory listing gives.
        Collections.sort(files);
        for (Path aar : files) {
            // The folder is the file name minus its .aar suffix, e.g. foo-1.0.aar unpacks into
            // foo-1.0.
            Path dir = exploded.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            // Entries under jni/ are skipped; the jars below pass false because they hold no such
            // folder to skip.
            unzip(aar, dir, true);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unzip(jar, classes, false);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path lib : ds) unzip(lib, classes, false);
                }
            }
            Path res = dir.resolve("res");
            // For test AARs (resDirs null) work ends after the classes are copied.
            if (resDirs == null || !Files.isDirectory(res)) continue;
            fixShortIds(res);
            resDirs.add(res);
            // An AAR with res but no root AndroidManifest.xml makes this read throw, stopping the
            // build.
            String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8);
            Matcher m = PACKAGE.matcher(manifest);
            // A package shared by several AARs is listed once.
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }
    }

    /** aapt v1 does not know the aapt2 shorthand {@code <id name="x"/>}. */
    private static void fixShortIds(Path res) throws IOException {
        // Only top-level values folders such as values or values-v21 are scanned.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res, "values*")) {
            for (Path values : ds) {
                try (DirectoryStream<Path> xs = Files.newDirectoryStream(values, "*.xml")) {
                    for (Path x : xs) {
                        String s = new String(Files.readAllBytes(x), StandardCharsets.UTF_8);
                        // For example <id name="title"/> becomes <item type="id" name="title"/>.
                        String fixed = SHORT_ID.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        // Files with no match are not rewritten.
                        if (!fixed.equals(s)) Files.write(x, fixed.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    private static void unzip(Path zip, Path to, boolean skipJni) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because parents are created per file below.
                if (e.isDirectory() || (skipJni && e.getName().startsWith("jni/"))) continue;
                Path out = to.resolve(e.getName()).normalize();
                // An entry name such as ../x resolves outside the target after normalize and is
                // skipped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Copying reads only the current entry from the stream; a later jar's entry
                // replaces an earlier file of the same name.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
