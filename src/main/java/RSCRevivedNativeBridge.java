import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class RSCRevivedNativeBridge {
  private static final String DEFAULT_MANIFEST_URL =
      "https://updates.example/downloads/client/Newest/desktop-native.json";
  private static final String APP_DIRECTORY = ".rscrevived" + File.separator + "native-client";
  private static final String EXE_RELATIVE = "RSCRevived/RSCRevived.exe";
  private static final long MAX_MANIFEST_BYTES = 64L * 1024L;
  private static final long MAX_PACKAGE_BYTES = 512L * 1024L * 1024L;
  private static final long MAX_EXTRACTED_BYTES = 1024L * 1024L * 1024L;
  private static final long MAX_ENTRY_BYTES = 512L * 1024L * 1024L;
  private static final int MAX_ZIP_ENTRIES = 20_000;
  private static final Pattern SAFE_VERSION = Pattern.compile("[A-Za-z0-9._-]{1,64}");
  private static final Pattern SHA256 = Pattern.compile("[A-Fa-f0-9]{64}");
  private static final String[] APPROVED_HOSTS = {"updates.example", "www.updates.example"};

  private final JFrame frame;
  private final JLabel status;
  private final JProgressBar progress;

  private RSCRevivedNativeBridge(boolean showUi) {
    if (!showUi) {
      frame = null;
      status = null;
      progress = null;
      return;
    }
    frame = new JFrame("RSCRevived");
    try (InputStream icon =
        RSCRevivedNativeBridge.class.getResourceAsStream("/assets/rscrevived-full-logo.png")) {
      if (icon != null) {
        frame.setIconImage(ImageIO.read(icon));
      }
    } catch (IOException ignored) {
      // The visual logo is optional; the update must remain usable without it.
    }
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    JPanel content = new JPanel(new BorderLayout(12, 12));
    content.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));
    JLabel title = new JLabel("RSCRevived", JLabel.CENTER);
    title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD, 18f));
    status = new JLabel("Checking the verified client package...", JLabel.CENTER);
    progress = new JProgressBar(0, 100);
    progress.setIndeterminate(true);
    content.add(title, BorderLayout.NORTH);
    content.add(status, BorderLayout.CENTER);
    content.add(progress, BorderLayout.SOUTH);
    frame.setContentPane(content);
    frame.setPreferredSize(new Dimension(480, 150));
    frame.pack();
    frame.setLocationRelativeTo(null);
  }

  public static void main(String[] args) {
    boolean installOnly = hasArgument(args, "--install-only");
    boolean showUi = !installOnly && !hasArgument(args, "--no-ui");
    RSCRevivedNativeBridge bridge = new RSCRevivedNativeBridge(showUi);
    if (bridge.frame != null) {
      bridge.frame.setVisible(true);
    }
    Thread worker = new Thread(
        () -> {
          try {
            bridge.execute(!installOnly);
            bridge.closeUi();
          } catch (Throwable throwable) {
            bridge.fail(throwable);
            if (!showUi) {
              System.err.println("RSCRevived native transition failed: " + safeMessage(throwable));
              System.exit(2);
            }
          }
        },
        "RSCRevived-native-transition");
    worker.setDaemon(false);
    worker.start();
  }

  private void execute(boolean launch) throws Exception {
    File appHome = configuredAppHome();
    ensurePrivateDirectory(appHome);
    File lockFile = new File(appHome, "transition.lock");
    FileOutputStream lockStream = new FileOutputStream(lockFile, true);
    FileChannel channel = lockStream.getChannel();
    FileLock lock = null;
    try {
      lock = channel.tryLock();
      if (lock == null) {
        throw new IOException("Another RSCRevived update is already running.");
      }
      updateStatus("Reading the signed release information...", 5, false);
      Release release = readRelease(System.getProperty(
          "rscrevived.nativeBridge.manifest", DEFAULT_MANIFEST_URL));
      File versionDirectory = ensureInstalled(appHome, release);
      if (launch) {
        updateStatus("Opening RSCRevived...", 100, false);
        launchWithRollback(appHome, release.version, versionDirectory);
      }
    } finally {
      if (lock != null) {
        try {
          lock.release();
        } catch (IOException ignored) {
        }
      }
      try {
        channel.close();
      } catch (IOException ignored) {
      }
      try {
        lockStream.close();
      } catch (IOException ignored) {
      }
    }
  }

  private File ensureInstalled(File appHome, Release release) throws Exception {
    File versions = new File(appHome, "versions");
    File downloads = new File(appHome, "downloads");
    ensurePrivateDirectory(versions);
    ensurePrivateDirectory(downloads);
    File versionDirectory = safeChild(versions, release.version);
    File versionExecutable = safeChild(versionDirectory, EXE_RELATIVE);
    File versionHash = new File(versionDirectory, ".rscrevived-package.sha256");
    if (versionExecutable.isFile()
        && release.sha256.equalsIgnoreCase(readSmallText(versionHash))) {
      activate(appHome, release.version);
      cleanupAfterActivation(appHome);
      return versionDirectory;
    }

    updateStatus("Downloading the verified native client...", 12, true);
    File temporaryArchive = safeChild(downloads, "client-" + release.version + ".zip.part");
    File archive = safeChild(downloads, "client-" + release.version + ".zip");
    deleteFileQuietly(temporaryArchive);
    downloadVerified(release, temporaryArchive);
    atomicReplace(temporaryArchive, archive);

    updateStatus("Installing the verified client...", 72, true);
    File staging = safeChild(versions, ".install-" + release.version + "-" + Long.toHexString(
        System.nanoTime()));
    ensureAbsent(staging);
    ensurePrivateDirectory(staging);
    extractSafely(archive, staging);
    File stagedExecutable = safeChild(staging, EXE_RELATIVE);
    if (!stagedExecutable.isFile() || stagedExecutable.length() <= 0L) {
      throw new IOException("The package did not contain RSCRevived.");
    }
    stagedExecutable.setExecutable(true, true);
    writeTextAtomic(new File(staging, ".rscrevived-package.sha256"), release.sha256);
    if (versionDirectory.exists()) {
      deleteOwnedTree(versions, versionDirectory);
    }
    atomicMoveDirectory(staging, versionDirectory);
    activate(appHome, release.version);
    cleanupAfterActivation(appHome);
    return versionDirectory;
  }

  private void launchWithRollback(File appHome, String newVersion, File newVersionDirectory)
      throws Exception {
    String oldVersion = readSmallText(new File(appHome, "previous.version"));
    try {
      Process process = launchVersion(newVersionDirectory);
      // A client that has already exited after the grace period counts as a failed start.
      Thread.sleep(2_500L);
      try {
        int exitCode = process.exitValue();
        throw new IOException("The native client exited during startup (code " + exitCode + ").");
      } catch (IllegalThreadStateException stillRunning) {
        return;
      }
    } catch (Throwable error) {
      if (oldVersion.length() > 0 && !oldVersion.equals(newVersion)
          && SAFE_VERSION.matcher(oldVersion).matches()) {
        File oldDirectory = safeChild(new File(appHome, "versions"), oldVersion);
        if (safeChild(oldDirectory, EXE_RELATIVE).isFile()) {
          writeTextAtomic(new File(appHome, "current.version"), oldVersion);
          launchVersion(oldDirectory);
          return;
        }
      }
      if (error instanceof Exception) {
        throw (Exception) error;
      }
      throw new IOException("Unable to start the native client.", error);
    }
  }

  private static Process launchVersion(File versionDirectory) throws Exception {
    File executable = safeChild(versionDirectory, EXE_RELATIVE);
    if (!executable.isFile()) {
      throw new IOException("RSCRevived.exe is missing.");
    }
    ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath());
    builder.directory(executable.getParentFile());
    return builder.start();
  }

  private static void activate(File appHome, String version) throws Exception {
    File currentFile = new File(appHome, "current.version");
    String oldVersion = readSmallText(currentFile);
    if (oldVersion.length() > 0 && !oldVersion.equals(version)
        && SAFE_VERSION.matcher(oldVersion).matches()) {
      writeTextAtomic(new File(appHome, "previous.version"), oldVersion);
    }
    writeTextAtomic(currentFile, version);
  }

  private static void cleanupAfterActivation(File appHome) {
    try {
      String current = readSmallText(new File(appHome, "current.version"));
      String previous = readSmallText(new File(appHome, "previous.version"));
      cleanupNativeDownloads(new File(appHome, "downloads"));
      cleanupNativeVersions(new File(appHome, "versions"), current, previous);
    } catch (Throwable ignored) {
      // Cleanup is best-effort; failures are ignored.
    }
  }

  private static void cleanupNativeDownloads(File downloads) throws Exception {
    if (!downloads.isDirectory()) {
      return;
    }
    File[] children = downloads.listFiles();
    if (children == null) {
      return;
    }
    Pattern nativeDownload = Pattern.compile("client-[A-Za-z0-9._-]{1,64}\\.zip(?:\\.part)?");
    for (File child : children) {
      if (child != null && child.isFile() && isDirectChild(downloads, child)
          && nativeDownload.matcher(child.getName()).matches()) {
        deleteFileQuietly(child);
      }
    }
  }

  private static void cleanupNativeVersions(File versions, String current, String previous)
      throws Exception {
    if (!versions.isDirectory()) {
      return;
    }
    File[] children = versions.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child == null || !child.isDirectory() || !isDirectChild(versions, child)) {
        continue;
      }
      String name = child.getName();
      if (name.equals(current) || name.equals(previous)) {
        continue;
      }
      boolean transientInstall = name.startsWith(".install-");
      boolean ownedPackage =
          SAFE_VERSION.matcher(name).matches()
              && new File(child, ".rscrevived-package.sha256").isFile();
      if (!transientInstall && !ownedPackage) {
        continue;
      }
      try {
        deleteOwnedTree(versions, child);
      } catch (Throwable ignored) {
        // Old-version cleanup is best-effort.
      }
    }
  }

  private static boolean isDirectChild(File parent, File child) throws IOException {
    parent = parent.getCanonicalFile();
    File actualParent = child.getCanonicalFile().getParentFile();
    return actualParent != null && parent.equals(actualParent);
  }

  private static void deleteOwnedTree(File root, File target) throws Exception {
    root = root.getCanonicalFile();
    File canonicalTarget = target.getCanonicalFile();
    if (!canonicalTarget.getPath().startsWith(root.getPath() + File.separator)) {
      throw new SecurityException("Cleanup target escaped native storage.");
    }
    if (Files.isSymbolicLink(target.toPath())) {
      Files.deleteIfExists(target.toPath());
      return;
    }
    File[] children = canonicalTarget.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteOwnedTree(root, child);
      }
    }
    Files.deleteIfExists(canonicalTarget.toPath());
  }

  private static Release readRelease(String manifestUrl) throws Exception {
    validateLocation(manifestUrl, true);
    byte[] bytes = readLocation(manifestUrl, MAX_MANIFEST_BYTES);
    String json = new String(bytes, "UTF-8");
    Release release = new Release();
    release.version = jsonStringOrNumber(json, "versionCode");
    if (release.version.length() == 0) {
      release.version = jsonString(json, "versionName");
    }
    release.url = jsonString(json, "downloadUrl");
    release.sha256 = jsonString(json, "sha256").toUpperCase(Locale.US);
    release.size = jsonLong(json, "fileSize");
    if (!SAFE_VERSION.matcher(release.version).matches()) {
      throw new IOException("Invalid native release version.");
    }
    if (!SHA256.matcher(release.sha256).matches()) {
      throw new IOException("Invalid native release SHA-256.");
    }
    if (release.size <= 0L || release.size > MAX_PACKAGE_BYTES) {
      throw new IOException("Invalid native package size.");
    }
    validateLocation(release.url, false);
    return release;
  }

  private static void downloadVerified(Release release, File destination) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[64 * 1024];
    long total = 0L;
    try (InputStream source = openLocation(release.url);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
      int count;
      while ((count = source.read(buffer)) != -1) {
        total += count;
        if (total > release.size || total > MAX_PACKAGE_BYTES) {
          throw new IOException("Native package exceeded its declared size.");
        }
        digest.update(buffer, 0, count);
        output.write(buffer, 0, count);
      }
      output.flush();
    }
    if (total != release.size) {
      deleteFileQuietly(destination);
      throw new IOException("Native package size did not match the release manifest.");
    }
    String actual = hex(digest.digest());
    if (!constantTimeEquals(actual, release.sha256)) {
      deleteFileQuietly(destination);
      throw new SecurityException("Native package SHA-256 verification failed.");
    }
  }

  private static void extractSafely(File archive, File destination) throws Exception {
    String parentPath = destination.getCanonicalPath() + File.separator;
    long total = 0L;
    int entries = 0;
    byte[] buffer = new byte[64 * 1024];
    try (ZipInputStream zip =
             new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (++entries > MAX_ZIP_ENTRIES) {
          throw new IOException("Native package contained too many files.");
        }
        String name = entry.getName().replace('\\', '/');
        if (name.length() == 0 || name.startsWith("/") || name.indexOf('\u0000') >= 0
            || name.indexOf(':') >= 0 || name.equals("..") || name.startsWith("../")
            || name.contains("/../")) {
          throw new SecurityException("Unsafe native package path.");
        }
        File output = new File(destination, name).getCanonicalFile();
        if (!output.getPath().startsWith(parentPath)) {
          throw new SecurityException("Native package escaped its install directory.");
        }
        if (entry.isDirectory() || name.endsWith("/")) {
          ensurePrivateDirectory(output);
          continue;
        }
        ensurePrivateDirectory(output.getParentFile());
        long entryTotal = 0L;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
          int count;
          while ((count = zip.read(buffer)) != -1) {
            entryTotal += count;
            total += count;
            if (entryTotal > MAX_ENTRY_BYTES || total > MAX_EXTRACTED_BYTES) {
              throw new IOException("Native package exceeded extraction limits.");
            }
            out.write(buffer, 0, count);
          }
        }
      }
    }
  }

  private static byte[] readLocation(String location, long limit) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    long total = 0L;
    try (InputStream source = openLocation(location)) {
      int count;
      while ((count = source.read(buffer)) != -1) {
        total += count;
        if (total > limit) {
          throw new IOException("Release information exceeded the safe size limit.");
        }
        out.write(buffer, 0, count);
      }
    }
    return out.toByteArray();
  }

  private static InputStream openLocation(String location) throws Exception {
    URI uri = new URI(location);
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      if (!allowLocalFiles()) {
        throw new SecurityException("Local update sources are disabled.");
      }
      return new BufferedInputStream(new FileInputStream(new File(uri)));
    }
    URL url = uri.toURL();
    String initialHost = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
    for (int redirects = 0; redirects <= 3; redirects++) {
      validateLocation(url.toString(), false);
      String currentHost = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
      if (!initialHost.equals(currentHost)) {
        throw new SecurityException("Cross-host HTTPS redirects are not allowed.");
      }
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(60_000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "RSCRevived-Native-Bridge/1");
      int code = connection.getResponseCode();
      if (code >= 300 && code < 400) {
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        if (redirect == null || redirect.length() == 0) {
          throw new IOException("Update redirect was incomplete.");
        }
        URL redirectUrl = new URL(url, redirect);
        validateLocation(redirectUrl.toString(), false);
        currentHost = redirectUrl.getHost() == null ? "" : redirectUrl.getHost().toLowerCase(Locale.US);
        if (!initialHost.equals(currentHost)) {
          throw new SecurityException("Cross-host HTTPS redirects are not allowed.");
        }
        url = redirectUrl;
        continue;
      }
      if (code != HttpURLConnection.HTTP_OK) {
        connection.disconnect();
        throw new IOException("Update server returned HTTP " + code + ".");
      }
      if (connection.getContentLengthLong() > MAX_PACKAGE_BYTES) {
        connection.disconnect();
        throw new IOException("Update response exceeded the safe size limit.");
      }
      return new DisconnectingInputStream(connection);
    }
    throw new IOException("Too many update redirects.");
  }

  private static void validateLocation(String location, boolean manifest) throws Exception {
    URI uri = new URI(location);
    if ("file".equalsIgnoreCase(uri.getScheme()) && allowLocalFiles()) {
      return;
    }
    if (!"https".equalsIgnoreCase(uri.getScheme())) {
      throw new SecurityException("Updates require HTTPS.");
    }
    String host = uri.getHost();
    boolean trusted = false;
    if (host != null) {
      for (String candidate : APPROVED_HOSTS) {
        if (candidate.equalsIgnoreCase(host)) {
          trusted = true;
          break;
        }
      }
    }
    if (!trusted) {
      throw new SecurityException("Update host is not approved.");
    }
    if (uri.getUserInfo() != null || uri.getPort() != -1) {
      throw new SecurityException("Unsafe update URL.");
    }
    if (manifest && uri.getFragment() != null) {
      throw new SecurityException("Unsafe manifest URL.");
    }
  }

  private static boolean allowLocalFiles() {
    return Boolean.parseBoolean(System.getProperty("rscrevived.nativeBridge.allowFile", "false"));
  }

  private static File configuredAppHome() throws Exception {
    String override = System.getProperty("rscrevived.nativeBridge.appHome", "").trim();
    File home = override.length() == 0
        ? new File(System.getProperty("user.home", "."), APP_DIRECTORY)
        : new File(override);
    File canonicalHome = home.getCanonicalFile();
    File profilesHome =
        new File(System.getProperty("user.home", "."), ".rscrevived" + File.separator + "profiles")
            .getCanonicalFile();
    if (canonicalHome.equals(profilesHome)
        || canonicalHome.getPath().startsWith(profilesHome.getPath() + File.separator)
        || profilesHome.getPath().startsWith(canonicalHome.getPath() + File.separator)) {
      throw new SecurityException("Native client storage cannot overlap saved profiles.");
    }
    return canonicalHome;
  }

  private static File safeChild(File parent, String child) throws Exception {
    File canonicalParent = parent.getCanonicalFile();
    File value = new File(canonicalParent, child).getCanonicalFile();
    if (!value.getPath().startsWith(canonicalParent.getPath() + File.separator)) {
      throw new SecurityException("Unsafe native client path.");
    }
    return value;
  }

  private static void ensurePrivateDirectory(File directory) throws IOException {
    if (directory.isDirectory()
        || (!directory.exists() && directory.mkdirs())) {
      return;
    }
    throw new IOException("Unable to create native client directory: " + directory.getAbsolutePath());
  }

  private static void ensureAbsent(File target) throws IOException {
    if (target.exists()) {
      throw new IOException("A stale native installation is already present.");
    }
  }

  private static void atomicReplace(File source, File target) throws IOException {
    try {
      Files.move(
          source.toPath(), target.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ignored) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void atomicMoveDirectory(File source, File target) throws IOException {
    try {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException ignored) {
      Files.move(source.toPath(), target.toPath());
    }
  }

  private static void writeTextAtomic(File target, String value) throws Exception {
    File parent = target.getCanonicalFile().getParentFile();
    ensurePrivateDirectory(parent);
    File temporary = new File(parent, target.getName() + ".part");
    try (FileOutputStream out = new FileOutputStream(temporary)) {
      out.write((value + "\n").getBytes("UTF-8"));
      out.flush();
      out.getFD().sync();
    }
    atomicReplace(temporary, target);
  }

  private static String readSmallText(File file) {
    if (!file.isFile() || file.length() > 4096L) {
      return "";
    }
    try {
      byte[] bytes = Files.readAllBytes(file.toPath());
      return new String(bytes, "UTF-8").trim();
    } catch (Exception ignored) {
      return "";
    }
  }

  private static String jsonString(String json, String field) {
    Matcher matcher = Pattern.compile(
        "\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"")
        .matcher(json);
    if (!matcher.find()) {
      return "";
    }
    return unescapeJson(matcher.group(1));
  }

  private static String jsonStringOrNumber(String json, String field) {
    String value = jsonString(json, field);
    if (value.length() > 0) {
      return value;
    }
    Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*(\\d+)")
        .matcher(json);
    return matcher.find() ? matcher.group(1) : "";
  }

  private static long jsonLong(String json, String field) {
    Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*(\\d+)")
        .matcher(json);
    if (!matcher.find()) {
      return -1L;
    }
    try {
      return Long.parseLong(matcher.group(1));
    } catch (NumberFormatException ignored) {
      return -1L;
    }
  }

  private static String unescapeJson(String value) {
    return value.replace("\\/", "/").replace("\\\\", "\\").replace("\\\"", "\"");
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      builder.append(String.format(Locale.US, "%02X", value & 0xFF));
    }
    return builder.toString();
  }

  private static boolean constantTimeEquals(String expected, String actual) {
    if (expected == null || actual == null || expected.length() != actual.length()) {
      return false;
    }
    int difference = 0;
    for (int i = 0; i < expected.length(); i++) {
      difference |= expected.charAt(i) ^ actual.charAt(i);
    }
    return difference == 0;
  }

  private static boolean hasArgument(String[] args, String expected) {
    if (args == null) {
      return false;
    }
    for (String value : args) {
      if (expected.equals(value)) {
        return true;
      }
    }
    return false;
  }

  private static String safeMessage(Throwable throwable) {
    String message = throwable == null ? "Unknown error" : throwable.getMessage();
    if (message == null || message.trim().isEmpty()) {
      message = throwable.getClass().getSimpleName();
    }
    return message.replace('\r', ' ').replace('\n', ' ');
  }

  private void updateStatus(String text, int value, boolean indeterminate) {
    if (frame == null) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      status.setText(text);
      progress.setIndeterminate(indeterminate);
      if (!indeterminate) {
        progress.setValue(value);
      }
    });
  }

  private void closeUi() {
    if (frame == null) {
      return;
    }
    SwingUtilities.invokeLater(frame::dispose);
  }

  private void fail(final Throwable throwable) {
    if (frame == null) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      status.setText("Update failed safely: " + safeMessage(throwable));
      progress.setIndeterminate(false);
      progress.setValue(0);
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    });
  }

  private static void deleteFileQuietly(File file) {
    if (file != null && file.isFile()) {
      try {
        Files.delete(file.toPath());
      } catch (IOException ignored) {
        // Deletion is best-effort.
      }
    }
  }

  private static final class Release {
    String version;
    String url;
    String sha256;
    long size;
  }

  private static final class DisconnectingInputStream extends InputStream {
    private final HttpURLConnection connection;
    private final InputStream input;

    DisconnectingInputStream(HttpURLConnection connection) throws IOException {
      this.connection = connection;
      this.input = new BufferedInputStream(connection.getInputStream());
    }

    @Override
    public int read() throws IOException {
      return input.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      return input.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
      try {
        input.close();
      } finally {
        connection.disconnect();
      }
    }
  }
}
