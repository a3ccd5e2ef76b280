// The host that plays the phone, for tests: the stand-ins per test class, a fresh phone (AppHost) per test, driven by ./start's action lines.
package standin.host;

import android.app.Activity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import standin.broker.Broker;
import standin.cloud.CloudServer;
import standin.device.Devices;

/**
 * Base of the job tests. Per test class: the broker (on 127.0.0.1:8883, or the loopback address
 * of -Dstandin.broker.host), the cloud (its MQTT data from the broker, no accounts) and the
 * devices, stopped after the class. Per test: a phone as ./start's, up with {@code url_server}
 * set to the cloud and nothing on screen yet; after the test its screens close and the app's
 * process ends (see {@link ProcessEnd}), so the next test starts from a fresh install.
 * {@link #launch()} taps the launcher; {@link #act(String)} takes one of ./start's action lines.
 * PNGs of the screens are saved only when -Dhost.screens=DIR is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostContextImpl.class, HostJobScheduler.class, HostWifiManager.class})
public abstract class PhoneTest {

    protected static CloudServer cloud;
    protected static Devices devices;
    private static Broker broker;

    private AppHost host;

    @BeforeClass
    public static void standInsUp() throws Exception {
        broker = Broker.start(new File("target/standin/test-broker-" + Broker.HOST));
        cloud = CloudServer.start(0);
        cloud.setMqtt(Broker.HOST, broker.caCrt(), broker.clientCrt(), broker.clientKey());
        devices = Devices.start(cloud, Broker.HOST, broker.port(), broker.caCrt(), broker.clientCrt(), broker.clientKey());
    }

    /** Stops the stand-ins; the radios a test class named (its host.radios) go with them. */
    @AfterClass
    public static void standInsDown() {
        System.clearProperty("host.radios");
        if (devices != null) {
            devices.stop();
            devices = null;
        }
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        if (broker != null) {
            broker.stop();
            broker = null;
        }
    }

    @Before
    public void phoneUp() throws Exception {
        System.setProperty("host.url", cloud.baseUrl());
        if (System.getProperty("host.screens") == null) {
            System.setProperty("host.screens", "none");
        }
        host = new AppHost();
        host.up();
    }

    @After
    public void phoneDown() {
        try {
            host.close();
        } finally {
            ProcessEnd.now();
        }
    }

    /** One action line as ./start takes it; returns what the host printed for it. */
    protected String act(String line) {
        return host.act(line);
    }

    /** The launcher tap: starts the app at its launcher activity (SplashActivity). */
    protected String launch() {
        return host.act("launch");
    }

    /** From the launcher to the dashboard: logs in with an account of password Nursery1 and allows what it asks. */
    protected String logIn(String email) {
        String out = launch() + act("wait 3") + act("click btn_login");
        out += act("type et_loginname " + email) + act("type et_login_password Nursery1");
        return out + act("click btn_login_btn") + act("wait 6") + act("allow");
    }

    /** The activity on top, or null when no screen is open. */
    protected Activity current() {
        return host.current();
    }
}
