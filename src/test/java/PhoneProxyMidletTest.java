/*
 * Runs PhoneProxyMidlet end to end: a JDK HttpServer is the origin, MicroEmulator's headless
 * runner starts the MIDlet, and BlueCove's emulator server plus a second JVM running
 * stubs/PcSide.java later act as the Bluetooth peer. The tests run in name order from a_ to i_ and
 * share the static fields, so each one starts from the screen and link state the previous one
 * left. press and select drive the user interface on the display's event thread, and send plays a
 * browser talking to the MIDlet's port 8080. pcLog gathers the peer's printed lines, and tests
 * search it to confirm what the peer received.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

// The MIDlet in MicroEmulator, over BlueCove's emulated radio, with the stubs/ PC stand-in as its peer
// and a local origin server; its jobs run in order, as a user would go through them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneProxyMidletTest {
    /**
     * The MIDlet the emulator created; StartErrorTest also sets it so that press and waitFor work
     * there.
     */
    static PhoneProxyMidlet midlet;
    /**
     * The peer process, which h_peerGoneShowsAlerts kills mid-session and stopAll destroys again.
     */
    static Process pc;
    /**
     * Appended on the reader thread and read on the test thread, hence the synchronized
     * StringBuffer.
     */
    static final StringBuffer pcLog = new StringBuffer();
    /**
     * Parsed from the peer's "ready as" line; b_search expects it as the first device in the list.
     */
    static String pcName;
    static HttpServer origin;
    /**
     * Body of every origin response; at 20000 bytes it spans PcSide's 4096-byte fragments as 4
     * full ones plus 3616 bytes.
     */
    static final byte[] page = new byte[20000];
    /**
     * Written on the HttpServer's thread and read by the test thread, so it is volatile.
     */
    static volatile String posted;

    @BeforeClass
    public static void startAll() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new java.util.Random(1).nextBytes(page);
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and method gets 200 and the page; the request body is read first so that a
        // POST body can be recorded.
        origin.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            if (exchange.getRequestMethod().equals("POST"))
                posted = new String(body);
            // A positive length makes HttpServer send a fixed Content-Length rather than chunked
            // encoding.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        origin.start();

        // Uses an in-memory record store and the system class loader, so the MIDlet class is the
        // one this test sees and the cast below succeeds.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "PhoneProxyMidlet"});
        midlet = (PhoneProxyMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // the phone's radio comes up after the MIDlet's first search has failed
    static void startRadioAndPc() throws Exception {
        // Daemon thread, so the emulator server cannot keep the JVM alive; its exceptions are
        // dropped.
        Thread radio = new Thread(() -> {
            try {
                com.intel.bluetooth.emu.EmuServer.main(new String[0]);
            } catch (Exception e) {
            }
        });
        radio.setDaemon(true);
        radio.start();
        // An accepting port 8090 is taken as the sign that the emulator server is up before the
        // peer tries to use it.
        waitFor(() -> accepts(8090));
        // The peer runs in its own JVM on BlueCove's emulator stack, with a hosts file from stubs
        // and the classpath stored in target/cp.txt, launched straight from its source file.
        pc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbluecove.stack=emulator", "-Djdk.net.hosts.file=stubs/hosts",
                "-cp", new String(Files.readAllBytes(Paths.get("target/cp.txt"))).trim(), "stubs/PcSide.java")
                .redirectErrorStream(true).start();
        // Draining the output also keeps the peer from blocking on a full pipe.
        new Thread(() -> {
            try (InputStream in = pc.getInputStream()) {
                for (int c; (c = in.read()) >= 0; )
                    pcLog.append((char) c);
            } catch (Exception e) {
            }
        }).start();
        // Waits for the newline as well, so a name still being printed is not cut short.
        waitFor(() -> pcLog.indexOf("ready as ") >= 0 && pcLog.indexOf("\n", pcLog.indexOf("ready as ")) > 0);
        // 9 is the length of "ready as ".
        pcName = pcLog.substring(pcLog.indexOf("ready as ") + 9, pcLog.indexOf("\n", pcLog.indexOf("ready as "))).trim();

    }

    @AfterClass
    public static void stopAll() {
        pc.destroy();
        origin.stop(0);
    }

    @Test
    public void a_start() throws Exception {
        // The device list shows up once the MIDlet's first search has ended, before any radio
        // exists.
        waitFor(() -> current() != null && current() == midlet.deviceList);
        startRadioAndPc();
        assertTrue(accepts(8080));
        assertEquals("Znaleziono urządz.", midlet.deviceList.getTitle());
        assertEquals(Arrays.asList("Zakończ", "Odśwież"), labels(midlet.deviceList));
    }

    @Test
    public void b_search() throws Exception {
        // Cancelling straight after a refresh must restore the list title within 5 s; a second
        // search then runs to the end and must list the peer first.
        press(midlet.refreshCommand, midlet.deviceList);
        long cancelled = System.currentTimeMillis();
        press(midlet.cancelCommand, midlet.deviceList);
        waitFor(() -> "Znaleziono urządz.".equals(midlet.deviceList.getTitle()));
        assertTrue(System.currentTimeMillis() - cancelled < 5000);
        press(midlet.refreshCommand, midlet.deviceList);
        assertEquals("Wyszukiwanie", midlet.deviceList.getTitle());
        waitFor(() -> "Znaleziono urządz.".equals(midlet.deviceList.getTitle()));
        assertEquals(pcName, midlet.deviceList.getString(0));
        assertEquals(Arrays.asList("Zakończ", "Odśwież"), labels(midlet.deviceList));
    }

    @Test
    public void c_connect() throws Exception {
        // Without proxy properties the MIDlet's reachability request is expected to fail with an
        // alert; once they point at the MIDlet's own port 8080, the request goes over the link,
        // and the peer logs it as a POST.
        System.clearProperty("http.proxyHost");
        select();
        assertEquals("Połączenie testowe z internetem nie zostało zrealizowane przez PhoneProxy",
                     ((Alert) current()).getString());
        press(midlet.disconnectCommand, midlet.connectForm);

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        select();
        assertSame(midlet.connectForm, current());
        assertEquals(pcName, midlet.connectForm.getTitle());
        assertEquals(Arrays.asList("Rozłącz", "Minimalizuj"), labels(midlet.connectForm));
        assertTrue(pcLog.indexOf("request: POST http://www.reachability.example/test.php") >= 0);
    }

    @Test
    public void d_proxy() throws Exception {
        // Headers vary in length, so only the first 12 bytes and the trailing page-length bytes
        // are compared.
        String url = "http://localhost:" + origin.getAddress().getPort() + "/";
        byte[] response = send("GET " + url + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertEquals("HTTP/1.1 200", new String(response, 0, 12));
        assertArrayEquals(page, Arrays.copyOfRange(response, response.length - page.length, response.length));

        // Content-Length 9 matches the 9 bytes of "name=test", which the origin handler records.
        send("POST " + url + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: 9\r\n\r\nname=test");
        assertEquals("name=test", posted);
    }

    @Test
    public void e_disconnect() throws Exception {
        // The peer must have seen command 0x11, the one after which PcSide.serve returns.
        press(midlet.disconnectCommand, midlet.connectForm);
        assertFalse(midlet.link.isConnected());
        assertTrue(pcLog.indexOf("got 0x00 0x11") >= 0);
        assertSame(midlet.deviceList, current());
    }

    // error paths: no link, a bad Content-Length, the peer gone mid-session
    @Test
    public void f_requestWithNoLinkIsClosedUnanswered() throws Exception {
        // After e_disconnect no link exists, so the proxy must close the socket without sending
        // any bytes.
        String request = "GET http://localhost:" + origin.getAddress().getPort() + "/ HTTP/1.1\r\n\r\n";
        assertEquals(0, send(request).length);
        send(request); // the worker has gone round again, past any alert the first one brought
        assertSame(midlet.deviceList, current());
    }

    @Test
    public void g_badContentLengthIsClosedUnanswered() throws Exception {
        // Reconnects first; a non-numeric Content-Length must get an empty reply and leave the
        // link up.
        select();
        assertEquals(0, send("POST http://localhost:" + origin.getAddress().getPort() + "/ HTTP/1.1\r\nContent-Length: x\r\n\r\n").length);
        assertTrue(midlet.link.isConnected());
    }

    @Test
    public void h_peerGoneShowsAlerts() throws Exception {
        // Waiting for the peer to exit ensures the next request meets a dead link.
        pc.destroy();
        pc.waitFor();
        send("GET http://localhost/ HTTP/1.1\r\n\r\n");
        waitFor(() -> current() instanceof Alert);
        assertEquals("Połączenie Bluetooth zostało przerwane", ((Alert) current()).getString());
        select();
        assertEquals("Urządzenie poza zasięgem", ((Alert) current()).getString());
    }

    @Test
    public void i_exit() throws Exception {
        // Binding 8080 throws unless the MIDlet has released the port, and the worker must end
        // within 5 s.
        press(midlet.exitCommand, midlet.deviceList);
        new ServerSocket(8080).close();
        midlet.worker.join(5000);
        assertFalse(midlet.worker.isAlive());
    }

    static void select() throws InterruptedException {
        midlet.deviceList.setSelectedIndex(0, true);
        press(List.SELECT_COMMAND, midlet.deviceList);
    }

    // runs the command on the emulator's event thread, as its soft keys do, and waits for what it put on the screen
    static void press(Command command, Displayable screen) throws InterruptedException {
        // The second callSerially queues the countdown behind whatever the command queued, so
        // await returns once the screen has changed; if the command ended the MIDlet, the latch is
        // released directly instead.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display display = Display.getDisplay(midlet);
        display.callSerially(() -> {
            midlet.commandAction(command, screen);
            if (MIDletBridge.getCurrentMIDlet() == midlet)
                display.callSerially(done::countDown);
            else
                done.countDown();
        });
        assertTrue(done.await(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static java.util.List<String> labels(Displayable screen) throws Exception {
        // getCommands is made accessible by reflection because it is not public; labels come back
        // in the order the screen holds them.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object command : (Vector) getCommands.invoke(screen))
            labels.add(((Command) command).getLabel());
        return labels;
    }

    static byte[] send(String request) throws Exception {
        try (Socket client = new Socket("127.0.0.1", 8080)) {
            // A 20 s read timeout makes a hung proxy fail the test instead of blocking it.
            client.setSoTimeout(20000);
            OutputStream out = client.getOutputStream();
            // ISO-8859-1 gives one byte per character, so Content-Length counts match the bytes
            // sent.
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();
            // Reads until the proxy closes; an empty array means the socket was closed unanswered.
            return readAll(client.getInputStream());
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            all.write(buffer, 0, n);
        return all.toByteArray();
    }

    static boolean accepts(int port) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 300 rounds, about 30 s, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
