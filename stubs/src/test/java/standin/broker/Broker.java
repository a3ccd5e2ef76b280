// Stands in for the vendor's MQTT broker: a local mosquitto with a TLS listener on 127.0.0.1:8883 (another loopback address when standin.broker.host says so) that asks for client certificates.
package standin.broker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Makes in a directory a CA, a server certificate for 127.0.0.1/localhost and a client
 * certificate (with the openssl command line), then runs Debian's mosquitto on them. The three
 * client files are what the cloud hands the app: {@code ca.crt}, {@code client.crt} and
 * {@code client.key}, the key a traditional PEM ({@code BEGIN RSA PRIVATE KEY}, Proc-Type and
 * DEK-Info AES-128-CBC) encrypted with the password the app uses, its package name; that is the
 * form BouncyCastle 1.47's PEMReader turns into the KeyPair the app casts to.
 */
public final class Broker {

    public static final int PORT = 8883;
    /** A loopback address (system property standin.broker.host), so that runs side by side each have their own 8883. */
    public static final String HOST = System.getProperty("standin.broker.host", "127.0.0.1");
    /** The app decrypts the client key with its package name (MqttConnection.connect). */
    public static final String KEY_PASSWORD = "com.jalbebex.smartnursery";

    private final File dir;
    private final Process process;

    private Broker(File dir, Process process) {
        this.dir = dir;
        this.process = process;
    }

    public static Broker start(File dir) throws IOException, InterruptedException {
        try {
            new ServerSocket(PORT, 1, InetAddress.getByName(HOST)).close();
        } catch (IOException e) {
            throw new IllegalStateException("port " + PORT + " on " + HOST
                    + " is taken (another broker running?); the stand-in broker needs it", e);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        makeCertificates(dir);

        File conf = new File(dir, "mosquitto.conf");
        Files.write(conf.toPath(), String.join("\n",
                "listener " + PORT + " " + HOST,
                "cafile " + new File(dir, "ca.crt").getAbsolutePath(),
                "certfile " + new File(dir, "server.crt").getAbsolutePath(),
                "keyfile " + new File(dir, "server.key").getAbsolutePath(),
                "require_certificate true",
                "allow_anonymous true",
                "persistence false",
                // run as root mosquitto would drop to user "mosquitto", who cannot read the key
                "user " + System.getProperty("user.name"),
                "log_dest stdout",
                "").getBytes(StandardCharsets.UTF_8));

        File log = new File(dir, "mosquitto.log");
        Process process = new ProcessBuilder(mosquitto(), "-c", conf.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(HOST, PORT), 500);
                break;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw new IllegalStateException("mosquitto did not open " + HOST + ":" + PORT + ": "
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
        // a JVM that ends without stop() must not leave the port taken for the next run
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        return new Broker(dir, process);
    }

    private static String mosquitto() {
        for (String path : new String[]{"/usr/sbin/mosquitto", "/usr/local/sbin/mosquitto"}) {
            if (new File(path).canExecute()) {
                return path;
            }
        }
        return "mosquitto";
    }

    private static void makeCertificates(File dir) throws IOException, InterruptedException {
        String pass = "pass:" + KEY_PASSWORD;
        Files.write(new File(dir, "server.ext").toPath(),
                ("subjectAltName=IP:" + HOST + ",DNS:localhost\nextendedKeyUsage=serverAuth\n")
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "client.ext").toPath(),
                "extendedKeyUsage=clientAuth\n".getBytes(StandardCharsets.UTF_8));
        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt",
                "-days", "3650", "-subj", "/CN=standin-ca",
                "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign");
        openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.csr",
                "-subj", "/CN=" + HOST);
        openssl(dir, "x509", "-req", "-in", "server.csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial", "2",
                "-days", "3650", "-extfile", "server.ext", "-out", "server.crt");
        openssl(dir, "genrsa", "-traditional", "-aes128", "-passout", pass, "-out", "client.key", "2048");
        openssl(dir, "req", "-new", "-key", "client.key", "-passin", pass, "-subj", "/CN=standin-app",
                "-out", "client.csr");
        openssl(dir, "x509", "-req", "-in", "client.csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial", "3",
                "-days", "3650", "-extfile", "client.ext", "-out", "client.crt");
    }

    private static void openssl(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("openssl");
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("openssl " + String.join(" ", args) + " failed: "
                    + new String(out, StandardCharsets.UTF_8));
        }
    }

    public File caCrt() {
        return new File(dir, "ca.crt");
    }

    public File clientCrt() {
        return new File(dir, "client.crt");
    }

    public File clientKey() {
        return new File(dir, "client.key");
    }

    public int port() {
        return PORT;
    }

    public void stop() {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
