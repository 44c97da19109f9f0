/*
 * Stand-in for the provisioning server that a pairing code is sent to: an HTTPS server on
 * loopback answering ?provcode=CODE with the account of that code in pbx-data.txt ("provision"
 * records), as JSON with serverUrl, regName and regPin, or 404 for an unknown code. The run maps
 * the app's provisioning host names to loopback (a hosts file given to the JVM) and trusts this
 * server's certificate (a trust store given to the JVM); the app's URL code is unchanged.
 */
package pbx;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvisioningStandIn implements Closeable {
    private final HttpsServer server;

    public ProvisioningStandIn(File dataFile, File keyStore, char[] password, int port) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("provision"))
                accounts.put(f[1], "{\"serverUrl\":\"" + f[2] + "\",\"regName\":\"" + f[3] + "\",\"regPin\":\"" + f[4] + "\"}");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The port may still be held for a moment by a run that is ending.
        HttpsServer created = null;
        for (int tries = 0; created == null; tries++) {
            try {
                created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
            } catch (java.net.BindException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
        server = created;
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("provcode=") ? query.substring(9) : "";
            String body = accounts.get(code);
            int status = body != null ? 200 : 404;
            if (body == null) body = "{\"error\":\"unknown code\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
    }
}
