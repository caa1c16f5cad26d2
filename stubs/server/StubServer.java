/*
 * Stand-in for the Rift web server, which can't be had here: a small HTTPS file server on
 * localhost:8443 that serves the files of one folder (downloads/Rift.json and downloads/Rift.apk
 * for the updater). Its certificate, for localhost, is stubs/localhost.p12, which the tests also
 * use as their trust store.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
  public static final int PORT = 8443;

  /** Serves the folder given as the only argument until the process ends. */
  public static void main(String[] args) throws Exception {
    start(Paths.get(args[0]));
  }

  public static HttpsServer start(Path folder) throws Exception {
    char[] password = "rift-stub".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/localhost.p12"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    Path root = folder.toAbsolutePath().normalize();
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
    return server;
  }

  private static void serve(Path root, HttpExchange exchange) throws IOException {
    try {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, Files.size(file));
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(file, out);
      }
    } finally {
      exchange.close();
    }
  }
}
