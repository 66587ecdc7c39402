/*
 * Checks start-up failure: this test binds port 8080, then starts the MIDlet headless, which must
 * show errorAlert with the port message, and dismissing the alert must end it. The test borrows
 * PhoneProxyMidletTest's waitFor and press by setting that class's static midlet, which press uses
 * to find the display.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

// runs in a JVM of its own (surefire's reuseForks=false): port 8080 is taken before the MIDlet starts
public class StartErrorTest {
    @Test
    public void portTakenShowsErrorAndDismissEndsMidlet() throws Exception {
        try (ServerSocket taken = new ServerSocket(8080)) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "PhoneProxyMidlet"});
            PhoneProxyMidlet midlet = (PhoneProxyMidlet) MIDletBridge.getCurrentMIDlet();
            PhoneProxyMidletTest.midlet = midlet;
            PhoneProxyMidletTest.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.errorAlert);
            assertEquals("Nie można utworzyć połączenia serwerowego http na porcie 8080", midlet.errorAlert.getString());
            PhoneProxyMidletTest.press(Alert.DISMISS_COMMAND, midlet.errorAlert);
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        }
    }
}
