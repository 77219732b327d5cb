// Stand-in for the bridge's update server, which can't be had here. Started from the project root as
// `java stubs/UpdateServer.java <client folder> <version>`, it zips the client folder and serves, over
// HTTPS on port 443 with the self-signed key store stubs/updates.p12, the release manifest at the
// bridge's default manifest path and the zip at the download path that manifest names.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private static final char[] PASSWORD = "changeit".toCharArray();

  public static void main(String[] args) throws Exception {
    Path folder = Path.of(args[0]);
    String version = args[1];
    byte[] zip = zip(folder);
    String zipPath = "/downloads/client/client-" + version + ".zip";
    String manifest = "{\"versionCode\": \"" + version + "\", \"downloadUrl\": \"https://updates.example"
        + zipPath + "\", \"sha256\": \""
        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip))
        + "\", \"fileSize\": " + zip.length + "}";
    Map<String, byte[]> files = Map.of(
        "/downloads/client/Newest/desktop-native.json", manifest.getBytes(StandardCharsets.UTF_8),
        zipPath, zip);

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of("stubs", "updates.p12"))) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
    System.out.println("Serving version " + version + " of " + folder + " on https://updates.example/");
  }

  private static byte[] zip(Path folder) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes);
        var paths = Files.walk(folder)) {
      for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
        zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
        Files.copy(file, zip);
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }
}
