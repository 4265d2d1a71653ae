// Build step, run by Maven before compiling (exec-maven-plugin). Maven puts no AAR on a class path: this
// unpacks the AARs that copy-dependencies left in target/aar (the app's) and target/aar-test (the tests'),
// puts their classes into target/classes and target/test-classes, and makes R and the resources apk that
// Robolectric loads with Debian's aapt, from the app's res/ and assets/ and the libraries' res/.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Aapt {

  /**
   * Builds one aapt command and finishes it step by step. The app's own -S comes first, and then
   * unpack appends one -S per library, so with aapt's left-to-right precedence the app's resources
   * win over a library's. --extra-packages is added only after every library has been unpacked, so
   * R is also generated under each library's package.
   */
  public static void main(String[] args) throws Exception {
    Path target = Paths.get("target").toAbsolutePath();
    // -f overwrites existing output, -m writes R.java into package folders under the -J folder,
    // and --auto-add-overlay lets the later -S folders add resources the earlier ones lack.
    List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.apk").toString(),
        "-A", "src/main/assets", "-S", "src/main/res"));
    // Null aapt and packages mean the test AARs only give classes: none of their res reaches aapt.
    unpack(target.resolve("aar-test"), target.resolve("test-classes"), null, null);
    List<String> packages = new ArrayList<>();
    unpack(target.resolve("aar"), target.resolve("classes"), aapt, packages);
    aapt.add("--extra-packages");
    aapt.add(String.join(":", packages));
    Files.createDirectories(target.resolve("generated-sources/r"));
    // inheritIO sends aapt's output to the build log, and a non-zero exit throws, so the build
    // stops before compiling against a missing R.
    if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
      throw new IllegalStateException("aapt failed");
    }
    // Robolectric looks up this resource on the test class path to learn the manifest, the
    // resources apk and the package that R belongs to.
    Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.write(config, Arrays.asList(
        "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath(),
        "android_resource_apk=" + target.resolve("resources.apk"),
        "android_custom_package=cn.tellera.android.communication"));
  }

  /** Unzips each AAR of dir beside it, its jars into classes, and adds its res/ to aapt. */
  private static void unpack(Path dir, Path classes, List<String> aapt, List<String> packages)
      throws IOException {
    // No folder means copy-dependencies left no AARs of that kind, and then nothing is done.
    if (!Files.isDirectory(dir)) {
      return;
    }
    try (Stream<Path> aars = Files.list(dir)) {
      // The stream is looped over through an Iterable so IOException from the body can propagate,
      // which a forEach lambda would not allow.
      for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
        // The folder sits beside the AAR and takes its file name without ".aar", e.g.
        // target/aar/x-1.0.aar unpacks into target/aar/x-1.0.
        Path out = dir.resolve(aar.getFileName().toString().replace(".aar", ""));
        unzip(Files.newInputStream(aar), out);
        try (Stream<Path> jars = Files.walk(out)) {
          for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
            unzip(Files.newInputStream(jar), classes);
          }
        }
        Path res = out.resolve("res");
        if (aapt != null && Files.isDirectory(res)) {
          patchValues(res);
          aapt.add("-S");
          aapt.add(res.toString());
          // The manifest must exist once res does, or readAllBytes throws and the build stops.
          // Only the first package="..." match is taken, and without one the library's resources
          // are still compiled but no R is made for its package.
          String manifest = new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")),
              StandardCharsets.UTF_8);
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
          if (m.find()) {
            packages.add(m.group(1));
          }
        }
      }
    }
  }

  /** What aapt v1 and Debian's framework apk can't read: {@code <id>} items and android:lStar. */
  private static void patchValues(Path res) throws IOException {
    // Only .xml files directly inside a folder whose name starts with values (values, values-v21,
    // ...) are rewritten, in place. A second run changes nothing, since neither pattern still
    // matches after the first.
    try (Stream<Path> files = Files.walk(res)) {
      for (Path xml : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString()
          .startsWith("values") && p.toString().endsWith(".xml"))::iterator) {
        String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        Files.write(xml, text.replace("<id name=", "<item type=\"id\" name=")
            .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
            .getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static void unzip(InputStream in, Path dir) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        // Entries whose normalized path leaves dir, or that are directory entries, are skipped; a
        // file's parent folders are made as needed. Files.copy reads from the ZipInputStream only
        // up to the end of the current entry.
        Path to = dir.resolve(e.getName()).normalize();
        if (!e.isDirectory() && to.startsWith(dir)) {
          Files.createDirectories(to.getParent());
          Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
