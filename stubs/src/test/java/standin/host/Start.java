// The host that plays the phone: ./start's main; starts the stand-ins, runs AppHost (the phone) in this JVM, stops them after.
package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.broker.Broker;
import standin.cloud.CloudDevice;
import standin.cloud.CloudServer;
import standin.device.Devices;

/**
 * {@code ./start [--seed] [--log] [--activity NAME] [--screens DIR] [--settle MS] [--radios A,B]
 * [--block EMAIL_OR_NAME] [ACTIONS_FILE]}: the broker (mosquitto, in target/standin/broker), the cloud on a free port
 * (MQTT data from the broker; with --seed an account and one device of each model; --block blocks
 * that account), the devices
 * on MQTT, then the phone (AppHost under Robolectric) with actions from ACTIONS_FILE or standard
 * input. The stand-ins stop when the phone's session ends, and on Ctrl-C.
 */
public final class Start {

    static final String SEED_NAME = "parent";
    static final String SEED_EMAIL = "parent@example.com";
    static final String SEED_PASSWORD = "Nursery1";

    private Start() {
    }

    private static Broker broker;
    private static CloudServer cloud;
    private static Devices devices;
    private static final AtomicBoolean stopped = new AtomicBoolean();

    public static void main(String[] args) throws Exception {
        boolean seed = false;
        boolean log = false;
        String actions = "-";
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--seed":
                    seed = true;
                    break;
                case "--log":
                    log = true;
                    break;
                case "--activity":
                    System.setProperty("host.activity", value(args, ++i, a));
                    break;
                case "--screens":
                    System.setProperty("host.screens", value(args, ++i, a));
                    break;
                case "--settle":
                    System.setProperty("host.settleMs", value(args, ++i, a));
                    break;
                case "--radios":
                    System.setProperty("host.radios", value(args, ++i, a));
                    break;
                case "--block":
                    System.setProperty("start.block", value(args, ++i, a));
                    break;
                case "-h":
                case "--help":
                    System.out.println("usage: ./start [--seed] [--log] [--activity NAME] [--screens DIR] [--settle MS]"
                            + " [--radios A,B] [--block EMAIL_OR_NAME] [ACTIONS_FILE]");
                    return;
                default:
                    if (a.startsWith("--")) {
                        System.err.println("start: unknown option " + a);
                        System.exit(2);
                    }
                    actions = a;
            }
        }
        if (!"-".equals(actions) && !new File(actions).isFile()) {
            System.err.println("start: no actions file " + actions);
            System.exit(2);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Start::stopAll, "start-stop"));

        try {
            broker = Broker.start(new File("target/standin/broker-" + Broker.HOST));
            say("broker: mqtt on " + Broker.HOST + ":" + broker.port() + " (TLS, client certificates)");
            cloud = CloudServer.start(0);
            cloud.setMqtt(Broker.HOST, broker.caCrt(), broker.clientCrt(), broker.clientKey());
            say("cloud: " + cloud.baseUrl());
            if (seed) {
                cloud.registerAccount(SEED_NAME, SEED_EMAIL, SEED_PASSWORD);
                List<CloudDevice> added = cloud.seedDevices(SEED_EMAIL);
                say("seeded account " + SEED_EMAIL + " / " + SEED_PASSWORD + " (name " + SEED_NAME + ") with "
                        + added.size() + " devices:");
                for (CloudDevice d : added) {
                    say("   " + d.getRegistrationId() + "  " + d.getName());
                    if (d.getRegistrationId().startsWith("060010")) {
                        // the child Mia in slot P1 of the in-ear thermometer, as another phone of the account made her
                        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(cloud.baseUrl()
                                + "/v1/profile?api_key=" + cloud.apiKey(SEED_EMAIL)).openConnection(java.net.Proxy.NO_PROXY);
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.getOutputStream().write(("{\"name\":\"Mia\",\"dob\":\"2025-03-01\",\"gender\":\"female\",\"profile_settings\":"
                                + "{\"device_id\":\"" + d.getId() + "\",\"device_profile_id\":\"0\"}}").getBytes("UTF-8"));
                        say("   child profile Mia in P1 of " + d.getName() + ": HTTP " + c.getResponseCode());
                    }
                }
            }
            if (System.getProperty("start.block") != null) {
                cloud.blockAccount(System.getProperty("start.block"));
                say("blocked account " + System.getProperty("start.block"));
            }
            devices = Devices.start(cloud, Broker.HOST, broker.port(), broker.caCrt(), broker.clientCrt(), broker.clientKey());
            say("devices: playing the cloud's MQTT devices");
        } catch (Exception e) {
            System.err.println("start: a stand-in did not start: " + e);
            stopAll();
            System.exit(1);
        }

        System.setProperty("host.url", cloud.baseUrl());
        System.setProperty("host.actions", actions);
        if (System.getProperty("host.screens") == null) {
            System.setProperty("host.screens", "target/screens");
        }
        String logcat = log ? "stderr" : "target/start-logcat.txt";
        System.setProperty("robolectric.logging", logcat);
        say("phone: screens saved in " + System.getProperty("host.screens")
                + (log ? ", logcat on standard error" : ", logcat in " + logcat));

        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.err.println("start: the phone stopped: " + f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        stopAll();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            System.err.println("start: " + option + " needs a value");
            System.exit(2);
        }
        return args[i];
    }

    private static void say(String s) {
        System.out.println("(start) " + s);
        System.out.flush();
    }

    static void stopAll() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        if (devices != null) {
            try {
                devices.stop();
            } catch (Throwable t) {
                System.err.println("start: devices: " + t);
            }
        }
        if (cloud != null) {
            try {
                cloud.stop();
            } catch (Throwable t) {
                System.err.println("start: cloud: " + t);
            }
        }
        if (broker != null) {
            try {
                broker.stop();
            } catch (Throwable t) {
                System.err.println("start: broker: " + t);
            }
        }
    }
}
