import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): unpacks the AAR dependencies, puts their classes on the
 * class path, and runs Debian's aapt over the app's res and the AARs' res to make R.java and the
 * resource apk that Robolectric reads.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            a.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        Path build = Paths.get(a.get("build"));
        Path aarRoot = build.resolve("aar");
        delete(aarRoot);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String kind : new String[] {"mainAars", "testAars"}) {
            Path dir = Paths.get(a.get(kind));
            Path classes = Paths.get(a.get(kind.equals("mainAars") ? "classes" : "testClasses"));
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = aarRoot.resolve(name);
                unzip(aar, out);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                if (Files.isDirectory(out.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(out.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                    }
                }
                for (Path jar : jars) extractClasses(jar, classes);
                // AndroidX resources clash with the support library's: keep their classes only.
                if (name.startsWith("androidx.")) continue;
                Path res = out.resolve("res");
                if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
                Path rtxt = out.resolve("R.txt");
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                    String manifest = new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : s.collect(Collectors.toList())) Files.delete(p);
            }
        }
        Path rOut = Paths.get(a.get("rOut"));
        delete(rOut);
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(Arrays.asList(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", a.get("manifest"), "-I", a.get("frameworkRes"), "-S", a.get("res")));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(Arrays.asList("-J", rOut.toString(), "-F", a.get("apk")));
        Files.write(build.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes("UTF-8"));
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("aapt not found: install aapt and android-framework-res", e);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        copy(p.getInputStream(), log);
        if (p.waitFor() != 0) {
            System.err.println(log);
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
        // The app keeps its own com.belvivan.Manifest class.
        try (Stream<Path> s = Files.walk(rOut)) {
            for (Path f : s.filter(f -> f.getFileName().toString().equals("Manifest.java")).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                try (OutputStream o = Files.newOutputStream(target)) { copy(in, o); }
            }
        }
    }

    static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = classes.resolve(e.getName()).normalize();
                if (!target.startsWith(classes)) continue;
                Files.createDirectories(target.getParent());
                try (OutputStream o = Files.newOutputStream(target)) { copy(in, o); }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
