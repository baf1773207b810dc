package fi.almedex.android.if2droid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two outside servers of the dynamic DNS job, which this machine cannot reach.
 * On 127.0.0.1 port 80, the public address page (ipcheck.example) shows the caller's address; on
 * port 443 (HTTPS), the no-ip update service (dynupdate.no-ip.com) prints and keeps each update it
 * gets at /nic/update and answers with the address. The JVM's hosts file (stubs/hosts) points both
 * names at 127.0.0.1, and its certificate is the one that the build makes with keytool, which the
 * test JVM trusts (javax.net.ssl.trustStore).
 */
public class DynDnsServer {

    private final List<String> updates = new CopyOnWriteArrayList<String>();
    private HttpServer page;
    private HttpsServer updater;

    public void start() throws Exception {
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        page.createContext("/", exchange -> answer(exchange,
                "<html>Current IP Address: " + exchange.getRemoteAddress().getAddress().getHostAddress() + "</html>"));
        page.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        updater = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        updater.setHttpsConfigurator(new HttpsConfigurator(ssl));
        updater.createContext("/nic/update", this::update);
        updater.start();
    }

    private void update(HttpExchange exchange) throws IOException {
        String hostname = "";
        String address = "";
        for (String field : exchange.getRequestURI().getQuery().split("&")) {
            String[] pair = field.split("=", 2);
            if (pair[0].equals("hostname")) {
                hostname = pair[1];
            } else if (pair[0].equals("myip")) {
                address = pair[1];
            }
        }
        String login = exchange.getRequestHeaders().getFirst("Authorization").substring("Basic ".length());
        String user = new String(Base64.getDecoder().decode(login), StandardCharsets.UTF_8).split(":", 2)[0];
        String update = "hostname=" + hostname + " myip=" + address + " user=" + user;
        System.out.println("DynDNS update: " + update);
        updates.add(update);
        answer(exchange, "good " + address);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Each update received so far: "hostname=H myip=A user=U".
     */
    public List<String> updates() {
        return updates;
    }

    public void stop() {
        if (page != null) {
            page.stop(0);
        }
        if (updater != null) {
            updater.stop(0);
        }
    }
}
