// Stand-in for the SDK's config service (the config and flags hosts that NetworkConfigPipeline
// calls). It is not that service: it serves the files of a folder by request path, over HTTPS
// for both host names, behind a loopback CONNECT proxy. Point a JVM at it with the settings
// https.proxyHost=127.0.0.1 and https.proxyPort=<printed port>, and trust the certificate in the
// keystore it writes.
//
// Run: java stubs/ConfigServer.java <served folder> <keystore file>
// Prints "PROXY_PORT=<port>" once ready; stops when its standard input closes.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    static final String HOSTS = "dns:cdn.config-cache.example,dns:cloud.sdk-vendor.example";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        File keystore = new File(args[1]);
        if (!keystore.exists()) {
            createKeystore(keystore);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        https.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body;
            int status;
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            } else {
                body = "not found".getBytes(StandardCharsets.UTF_8);
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
        int httpsPort = https.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, loopback, httpsPort)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        System.out.println("PROXY_PORT=" + proxy.getLocalPort());
        System.out.flush();
        while (System.in.read() != -1) {
            // Runs until the caller closes standard input.
        }
        proxy.close();
        https.stop(0);
        System.exit(0);
    }

    static void createKeystore(File keystore) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD),
                "-dname", "CN=cdn.config-cache.example", "-ext", "SAN=" + HOSTS)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    static SSLContext sslContext(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one CONNECT request and pipes bytes both ways to the HTTPS server. */
    static void tunnel(Socket client, InetAddress loopback, int httpsPort) {
        // The host and port named in the CONNECT line are never read, so every tunnel reaches this
        // loopback HTTPS server whatever target the client asks for, unlike a standard HTTP proxy,
        // which opens the connection to the requested target.
        try (client; Socket server = new Socket(loopback, httpsPort)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b == -1) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread upstream = new Thread(() -> pipe(in, server));
            upstream.start();
            pipe(server.getInputStream(), client);
            upstream.join();
        } catch (IOException | InterruptedException e) {
            // The connection ends with either side.
        }
    }

    static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // The other side closed.
        }
    }
}
