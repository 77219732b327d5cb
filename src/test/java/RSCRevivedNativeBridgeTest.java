/*
 * Runs the bridge as a separate JVM whose system properties point its app home, manifest URL and
 * file-URL permission into a JUnit temporary folder, then checks its exit code, output and the
 * files left under that home. Each release is a zip holding a shell-script client that appends its
 * working directory to a marker file and then sleeps or exits with 3. The manifest is JSON naming
 * the zip's file URI, SHA-256 and size. starts() reads the marker to learn which version folders
 * the clients ran from, in order. One test calls main in this JVM to watch its window, and one
 * starts stubs/UpdateServer.java so the bridge's default manifest URL is used.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the bridge as its users do, against manifests and packages written to a temporary folder. */
class RSCRevivedNativeBridgeTest {
  /**
   * Path of the executable inside each package, which the tests expect installed under
   * versions/<version>/.
   */
  private static final String CLIENT = "RSCRevived/RSCRevived.exe";
  /**
   * Child processes use the same Java installation that runs the tests.
   */
  private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

  /**
   * Holds user.home, the app home, zips, manifests and the marker, so tests share no files.
   */
  @TempDir Path dir;

  /**
   * Exit code and the merged stdout and stderr of one bridge process.
   */
  private record Run(int code, String output) {}

  @Test
  void installOnlyInstallsWithoutStartingTheClient() throws Exception {
    assertEquals(0, run(release("1", true), "--install-only").code);
    assertTrue(Files.isExecutable(home().resolve("versions/1/" + CLIENT)));
    assertEquals("1", read(home().resolve("current.version")));
    // The hash recorded beside the installed version must equal the zip's own hash, and
    // equalsIgnoreCase leaves the letter case of that hex open.
    assertTrue(sha256(dir.resolve("client-1.zip"))
        .equalsIgnoreCase(read(home().resolve("versions/1/.rscrevived-package.sha256"))));
    // The downloads folder must be empty afterwards, so the fetched package is not left behind.
    try (var downloads = Files.list(home().resolve("downloads"))) {
      assertEquals(0, downloads.count());
    }
    // No marker means the client script never ran.
    assertFalse(Files.exists(marker()));
  }

  @Test
  void noUiInstallsAndStartsTheClient() throws Exception {
    assertEquals(0, run(release("1", true), "--no-ui").code);
    assertEquals(List.of(started("1")), starts(1));
  }

  @Test
  void aClientThatDiesDuringStartUpFallsBackToThePreviousVersion() throws Exception {
    assertEquals(0, run(release("1", true), "--no-ui").code);
    // Version 2's client exits with 3 right after writing the marker, yet the bridge must still
    // exit 0.
    Run second = run(release("2", false), "--no-ui");
    assertEquals(0, second.code, second.output);
    // The marker must show 1, then the failing 2, then 1 started again, and current.version goes
    // back to 1.
    assertEquals(List.of(started("1"), started("2"), started("1")), starts(3));
    assertEquals("1", read(home().resolve("current.version")));
  }

  @Test
  void anInstalledVersionIsReusedAndOldVersionsAreCleanedUp() throws Exception {
    String first = release("1", true);
    assertEquals(0, run(first, "--install-only").code);
    // With the zip gone, the file URL in the manifest points nowhere, so this run only succeeds by
    // reusing the installed version 1.
    Files.delete(dir.resolve("client-1.zip"));
    assertEquals(0, run(first, "--no-ui").code);
    assertEquals(List.of(started("1")), starts(1));

    assertEquals(0, run(release("2", true), "--install-only").code);
    assertEquals(0, run(release("3", true), "--install-only").code);
    // After versions 2 and 3 are installed, version 1's folder must be gone while 2 and 3 remain.
    assertFalse(Files.exists(home().resolve("versions/1")));
    assertTrue(Files.isDirectory(home().resolve("versions/2")));
    assertTrue(Files.isDirectory(home().resolve("versions/3")));
  }

  @Test
  void theWindowShowsAFailureAndClosesOnceTheClientHasStarted() throws Exception {
    // main runs inside this JVM here, so its settings are system properties, cleared in finally so
    // they do not reach later tests.
    System.setProperty("rscrevived.nativeBridge.appHome", home().toString());
    System.setProperty("rscrevived.nativeBridge.allowFile", "true");
    System.setProperty("rscrevived.nativeBridge.manifest", dir.resolve("missing.json").toUri().toString());
    try {
      Frame failed = startWindow();
      waitUntil(() -> shows(failed, "Update failed safely: "));
      assertTrue(failed.isShowing());
      // Disposing the failed window keeps startWindow from returning it again, as it takes the
      // first displayable frame.
      failed.dispose();

      System.setProperty("rscrevived.nativeBridge.manifest", release("1", true));
      Frame good = startWindow();
      // A window that is no longer displayable has closed, which must happen once the client has
      // started.
      waitUntil(() -> !good.isDisplayable());
      assertEquals(List.of(started("1")), starts(1));
    } finally {
      System.clearProperty("rscrevived.nativeBridge.appHome");
      System.clearProperty("rscrevived.nativeBridge.allowFile");
      System.clearProperty("rscrevived.nativeBridge.manifest");
    }
  }

  @Test
  void theDefaultStartInstallsThroughTheUpdateServer() throws Exception {
    Path served = dir.resolve("served");
    Files.createDirectories(served.resolve("RSCRevived"));
    Files.writeString(served.resolve(CLIENT), client(true));
    // The server zips the served folder as version 7 and listens on loopback port 443.
    Process server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", served.toString(), "7")
        .redirectErrorStream(true).start();
    try {
      // Reading its first output line waits until the server is listening before the bridge is
      // started.
      new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
      // With no manifest setting the bridge uses its default URL; jdk.net.hosts.file has the child
      // resolve host names from stubs/hosts, and the trust store is the key store the server
      // loads.
      Run run = run(null, "--no-ui", "-Djdk.net.hosts.file=stubs/hosts",
          "-Djavax.net.ssl.trustStore=stubs/updates.p12", "-Djavax.net.ssl.trustStorePassword=changeit");
      assertEquals(0, run.code, run.output);
      assertEquals(List.of(started("7")), starts(1));
    } finally {
      // Waiting for the server to exit keeps it from outliving the test.
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  void refusalsFailWithTheirOwnMessageAndActivateNothing() throws Exception {
    Path zip = zip("client-1.zip", Map.of(CLIENT, client(true)));
    String good = manifest("1", zip, 0, null);
    // Sixty-four zeros are a hash of the right length that cannot match the zip.
    refuses("Native package SHA-256 verification failed.", manifest("1", zip, 0, "0".repeat(64)));
    // An extra size of 1 makes the declared size one byte larger than the zip.
    refuses("Native package size did not match the release manifest.", manifest("1", zip, 1, null));
    // Settings follow the defaults in the command, so this later allowFile=false overrides
    // allowFile=true.
    refuses("Updates require HTTPS.", good, "-Drscrevived.nativeBridge.allowFile=false");
    refuses("Updates require HTTPS.", "http://updates.example/desktop-native.json");
    refuses("Update host is not approved.", "https://elsewhere.example/desktop-native.json");
    // The entry "../escaped" would land outside the version folder.
    refuses("Unsafe native package path.",
        manifest("1", zip("escape.zip", Map.of(CLIENT, client(true), "../escaped", "x")), 0, null));
    refuses("The package did not contain RSCRevived.",
        manifest("1", zip("empty.zip", Map.of("readme.txt", "x")), 0, null));
    // user.home is the temp folder, so this app home lies inside the saved profiles folder.
    refuses("Native client storage cannot overlap saved profiles.", good,
        "-Drscrevived.nativeBridge.appHome=" + dir.resolve(".rscrevived/profiles/native"));
    Files.createDirectories(home());
    // An OS file lock on transition.lock held by this JVM makes the child see another update
    // running, and it is released when the try block ends.
    try (FileChannel lock = FileChannel.open(home().resolve("transition.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        var held = lock.lock()) {
      refuses("Another RSCRevived update is already running.", good);
    }
  }

  /**
   * Every refusal must exit with 2, print its message and create neither current.version nor
   * versions/1; these checks accumulate over the calls in one test.
   */
  private void refuses(String message, String manifest, String... settings) throws Exception {
    Run run = run(manifest, "--no-ui", settings);
    assertEquals(2, run.code, run.output);
    assertTrue(run.output.contains("RSCRevived native transition failed: " + message), run.output);
    assertFalse(Files.exists(home().resolve("current.version")));
    assertFalse(Files.exists(home().resolve("versions/1")));
  }

  /**
   * The flag goes after the main class as a program argument. Output goes to a log file rather
   * than a pipe so the child cannot block on a full pipe while the test waits.
   */
  private Run run(String manifest, String flag, String... settings) throws Exception {
    List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + dir,
        "-Drscrevived.nativeBridge.appHome=" + home(), "-Drscrevived.nativeBridge.allowFile=true"));
    if (manifest != null) {
      command.add("-Drscrevived.nativeBridge.manifest=" + manifest);
    }
    command.addAll(Arrays.asList(settings));
    command.addAll(List.of("-cp", "target/classes", "RSCRevivedNativeBridge", flag));
    Path log = Files.createTempFile(dir, "bridge", ".log");
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // Fails the test if the bridge is still running after 60 seconds, before exitValue could
    // throw.
    assertTrue(process.waitFor(60, SECONDS));
    return new Run(process.exitValue(), Files.readString(log));
  }

  private static Frame startWindow() {
    RSCRevivedNativeBridge.main(new String[0]);
    return Arrays.stream(Frame.getFrames()).filter(Frame::isDisplayable).findFirst().orElseThrow();
  }

  /**
   * Searches labels depth first; a JLabel is itself a Container, so a label that does not match is
   * searched too.
   */
  private static boolean shows(Container container, String prefix) {
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel label && label.getText().startsWith(prefix)
          || child instanceof Container inner && shows(inner, prefix)) {
        return true;
      }
    }
    return false;
  }

  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times, 100 ms apart, about 20 seconds, then asserts once more so an unmet
    // condition fails.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** A manifest and package of a client that records where it started, then lives or exits at once. */
  private String release(String version, boolean lives) throws Exception {
    return manifest(version, zip("client-" + version + ".zip", Map.of(CLIENT, client(lives))), 0, null);
  }

  private String client(boolean lives) {
    // The client's working directory is appended to the marker, which started() expects to be the
    // installed RSCRevived folder.
    return "#!/bin/sh\npwd >> '" + marker() + "'\n" + (lives ? "sleep 5\n" : "exit 3\n");
  }

  private Path zip(String name, Map<String, String> entries) throws Exception {
    Path zip = dir.resolve(name);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        out.write(entry.getValue().getBytes(UTF_8));
      }
    }
    return zip;
  }

  private String manifest(String version, Path zip, long extraSize, String sha256) throws Exception {
    // Calls with the same version rewrite the same manifest file, and versionCode is written as a
    // bare JSON number.
    Path manifest = dir.resolve("manifest-" + version + ".json");
    Files.writeString(manifest, "{\"versionCode\": " + version + ", \"downloadUrl\": \"" + zip.toUri()
        + "\", \"sha256\": \"" + (sha256 == null ? sha256(zip) : sha256)
        + "\", \"fileSize\": " + (Files.size(zip) + extraSize) + "}");
    return manifest.toUri().toString();
  }

  private static String sha256(Path file) throws Exception {
    // HexFormat.of() gives lowercase hex.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
  }

  /**
   * Waits for at least count starts, then returns every line, so any extra start already recorded
   * fails the comparison.
   */
  private List<String> starts(int count) throws Exception {
    waitUntil(() -> lines(marker()).size() >= count);
    return lines(marker());
  }

  private static List<String> lines(Path file) {
    try {
      return Files.readAllLines(file);
    } catch (Exception unreadable) {
      return List.of();
    }
  }

  private String started(String version) {
    // For example, version 2 gives home/versions/2/RSCRevived.
    return home().resolve("versions").resolve(version).resolve("RSCRevived").toString();
  }

  private Path home() {
    return dir.resolve("home");
  }

  private Path marker() {
    return dir.resolve("marker");
  }

  private static String read(Path file) throws Exception {
    // trim drops the trailing newline the bridge may write.
    return Files.readString(file).trim();
  }
}
