/*
 * Runs a local HTTP proxy on the phone that forwards each request over a Bluetooth serial link and
 * returns what the other side sends back. startApp opens the listening socket, starts a worker
 * thread in run, and begins a device search that fills deviceList. Choosing a device in
 * commandAction looks up its serial service, opens link, sends a handshake and runs testProxy. The
 * worker takes one client at a time, sends its request through link and copies the returned
 * fragments to the client. Both threads share link, and its exchange method is synchronized.
 */
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class PhoneProxyMidlet extends MIDlet implements CommandListener, Runnable {

    public Command disconnectCommand = new Command("Rozłącz", Command.BACK, 1);
    public Command refreshCommand = new Command("Odśwież", Command.OK, 1);
    public Command exitCommand = new Command("Zakończ", Command.BACK, 0);
    public Command minimizeCommand = new Command("Minimalizuj", Command.OK, 1);
    public Command cancelCommand = new Command("Anuluj", Command.BACK, 1);
    public BluetoothSearch search;
    public BtConnection link;
    public ProxyServer server;
    public Form connectForm;
    public Alert errorAlert;
    public Thread worker = null;
    public List deviceList;
    /**
     * Sent in bytes 2 and 3 of every frame and also reported by testProxy.
     */
    public static final byte[] VERSION = new byte[]{0x00, 0x16};


    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
        // errorAlert only appears when the server socket could not open, so any command on it
        // quits.
        if (d == errorAlert) {
            this.destroyApp(true);
            this.notifyDestroyed();
            return;
        }
        if (c == refreshCommand) {
            deviceList.setTitle("Wyszukiwanie");
            // While a search runs only cancel is offered; searchFinished puts refresh and exit
            // back.
            deviceList.removeCommand(refreshCommand);
            deviceList.removeCommand(exitCommand);
            deviceList.addCommand(cancelCommand);
            search.startSearch();
            return;
        }
        if (c == List.SELECT_COMMAND) {
            connectForm.setTitle("Łączenie");
            connectForm.removeCommand(disconnectCommand);
            connectForm.removeCommand(minimizeCommand);
            Display.getDisplay(this).setCurrent(connectForm);
            // Stops a running inquiry first; the checks below run on this event thread and block
            // it until each one finishes.
            search.cancelSearch();
            // The selected index also indexes the search's devices vector, because BluetoothSearch
            // keeps the two aligned.
            if (!(search.isReachable(deviceList.getSelectedIndex()))) {
                // Setting deviceList first makes it the screen shown once the alert is dismissed;
                // each failure below repeats this pattern.
                Display.getDisplay(this).setCurrent(deviceList);
                Display.getDisplay(this).setCurrent(new Alert("Błąd", "Urządzenie poza zasięgem",
                                                              null, AlertType.ERROR));
                return;
            }
            String URL;
            if ((URL = search.findSerialService(deviceList.getSelectedIndex())) == null) {
                Display.getDisplay(this).setCurrent(deviceList);
                Display.getDisplay(this).setCurrent(new Alert("Błąd", "Nie znaleziono usługi portu szeregowego",
                                                              null, AlertType.ERROR));
                return;
            }
            if (!(link.open(URL))) {
                Display.getDisplay(this).setCurrent(deviceList);
                Display.getDisplay(this).setCurrent(new Alert("Błąd", "Nie można utworzyć połączenia Bluetooth",
                                                              null, AlertType.ERROR));
                return;
            }
            // Handshake with command 0x00 0x10: any reply counts as success, and null means
            // exchange has already closed the link.
            if (link.exchange(new byte[]{0x00, 0x10}, null) == null) {
                Display.getDisplay(this).setCurrent(deviceList);
                Display.getDisplay(this).setCurrent(new Alert("Błąd", "Wystąpił błąd w komunikacji Bluetooth",
                                                              null, AlertType.ERROR));
                return;
            }
            connectForm.setTitle("Test poł. proxy");
            // A failed test only warns; the connection stays up and the commands below are still
            // added.
            if (!(testProxy())) {
                Alert warning;
                (warning = new Alert("Ostrzeżenie", "Połączenie testowe z internetem nie zostało "
                        + "zrealizowane przez PhoneProxy", null, AlertType.WARNING)).setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(warning);
            }
            connectForm.setTitle(deviceList.getString(deviceList.getSelectedIndex()));
            connectForm.addCommand(disconnectCommand);
            connectForm.addCommand(minimizeCommand);
        } else if (c == disconnectCommand) {
            connectForm.setTitle("Rozłączanie");
            connectForm.removeCommand(disconnectCommand);
            connectForm.removeCommand(minimizeCommand);
            // The reply is ignored; the close that follows is harmless even if exchange already
            // closed the link.
            link.exchange(new byte[]{0x00, 0x11}, null);
            link.close();
            Display.getDisplay(this).setCurrent(deviceList);
        } else if (c == minimizeCommand) {
            // A null displayable asks the platform to move the MIDlet to the background.
            Display.getDisplay(this).setCurrent(null);
        } else if ((c == cancelCommand) && (d == deviceList)) {
            // Refresh and exit come back when searchFinished runs at the end of the cancelled
            // inquiry.
            deviceList.removeCommand(cancelCommand);
            search.cancelSearch();
        }
    }

    public boolean testProxy() {
        HttpConnection testLink = null;
        DataOutputStream testOut = null;
        try {
            (testLink = (HttpConnection) Connector.open("http://www.reachability.example/test.php")).setRequestMethod("POST");
            testLink.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            testOut = testLink.openDataOutputStream();
            StringBuffer content;
            (content = new StringBuffer()).append("id=");
            // The id joins the hash codes of address characters 0 to 4 and 6 to 10.
            content.append(BluetoothSearch.localAddress().substring(0,
                                                                    5).hashCode());
            content.append(BluetoothSearch.localAddress().substring(6,
                                                                    11).hashCode());
            content.append("&version=");
            // Rebuilds the two VERSION bytes as one number: 0x00 and 0x16 give 22, sent as
            // version=22.
            content.append(((VERSION[0] << 8) & 0xff00) | VERSION[1]);
            content.append("\r\n");
            testOut.write(content.toString().getBytes());
            testOut.close();
            // Reading the response code makes the request go out; its value is not used.
            testLink.getResponseCode();
            testLink.close();
        } catch (Exception e) {
            // HTTP failures are swallowed here, so the result depends only on the reply to the
            // query below.
            try {
                if (testOut != null)
                    testOut.close();
                if (testLink != null)
                    testLink.close();
            } catch (Exception e2) {
            }
        }
        // ask the PC side whether the test request went through
        Packet reply;
        if ((reply = link.exchange(new byte[]{0x00, 0x08}, null)) == null)
            return false;
        // True only for reply command 0x00 0x02; any other reply, or a dropped link, gives false.
        if ((reply.command[0] == (byte) 0x00) && (reply.command[1] == (byte) 0x02))
            return true;
        return false;
    }

    /**
     * Called from the inquiry callback, or from startSearch when the inquiry cannot start; it
     * restores the list's idle commands.
     */
    public void searchFinished() {
        deviceList.setTitle("Znaleziono urządz.");
        deviceList.removeCommand(cancelCommand);
        deviceList.addCommand(refreshCommand);
        deviceList.addCommand(exitCommand);
    }

    public void startApp() {
        connectForm = new Form("PhoneProxy");
        connectForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(connectForm);
        errorAlert = new Alert("Błąd", "Nie można utworzyć połączenia " + "serwerowego http na porcie 8080",
                               null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        errorAlert.setCommandListener(this);
        connectForm.setTitle("Otw. poł. proxy");
        server = new ProxyServer();
        // Without the listening socket nothing else is set up, and the listener on the error alert
        // quits on any command.
        if (!(server.open())) {
            Display.getDisplay(this).setCurrent(errorAlert);
            return;
        }
        worker = new Thread(this);
        worker.start();
        connectForm.setTitle("Bluetooth");
        search = new BluetoothSearch(this);
        link = new BtConnection();
        deviceList = new List("Wyszukiwanie", List.IMPLICIT, new String[0], new Image[0]);
        deviceList.addCommand(exitCommand);
        Display.getDisplay(this).setCurrent(deviceList);
        deviceList.setCommandListener(this);
        // Starts the first search through the same path as the refresh command, which swaps exit
        // for cancel.
        commandAction(refreshCommand, deviceList);
    }

    public void run() {
        // Ends once destroyApp closes the server and nulls serverSocket.
        while (server.serverSocket != null) {
            server.accept();
            // With no Bluetooth link the client is dropped without any reply.
            if (!(link.isConnected())) {
                server.closeStreams();
                continue;
            }
            byte[] request;
            // readRequest has already closed the client streams when it returns null.
            if ((request = server.readRequest()) == null)
                continue;
            Packet reply;
            // Command 0x00 0x01 carries the raw request, headers and body. On failure, setCurrent
            // with deviceList as the next screen shows the alert and then the list.
            if ((reply = link.exchange(new byte[]{0x00, 0x01}, request)) == null) {
                server.closeStreams();
                Alert error;
                (error = new Alert("Błąd", "Połączenie Bluetooth zostało przerwane",
                                   null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(error, deviceList);
                continue;
            }
            // Only reply command 0x00 0x02 lets the response be fetched; anything else drops the
            // client.
            if ((reply.command[0] != (byte) 0x00) || (reply.command[1] != (byte) 0x02)) {
                server.closeStreams();
                continue;
            }
            // fetch response fragments (0x05 = more follow, 0x06 = last one)
            while (true) {
                Packet fragment;
                // Each command 0x00 0x04 asks for the next fragment.
                if ((fragment = link.exchange(new byte[]{0x00, 0x04}, null)) == null) {
                    Alert error;
                    (error = new Alert("Błąd", "Połączenie Bluetooth zostało przerwane",
                                       null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                    Display.getDisplay(this).setCurrent(error, deviceList);
                    break;
                }
                // A wrong command or an empty fragment ends the transfer, after command 0x00 0x07
                // is sent to the other side.
                if ((fragment.command[0] != (byte) 0x00) || !((fragment.command[1] == (byte) 0x05) || (fragment.command[1] == (byte) 0x06)) || (fragment.length <= 0)) {
                    if (link.exchange(new byte[]{0x00, 0x07}, null) == null) {
                        Alert error;
                        (error = new Alert("Błąd", "Połączenie Bluetooth zostało przerwane",
                                           null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                        Display.getDisplay(this).setCurrent(error, deviceList);
                    }
                    break;
                }
                // If the client socket fails, write has already closed it, and 0x00 0x07 still
                // goes over Bluetooth before the loop stops.
                if (!(server.write(fragment.data))) {
                    if (link.exchange(new byte[]{0x00, 0x07}, null) == null) {
                        Alert error;
                        (error = new Alert("Błąd", "Połączenie Bluetooth zostało przerwane",
                                           null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                        Display.getDisplay(this).setCurrent(error, deviceList);
                    }
                    break;
                }
                // After the last fragment the same 0x00 0x07 command ends the transfer; an alert
                // shows only if that send fails.
                if (fragment.command[1] == (byte) 0x06) {
                    if (link.exchange(new byte[]{0x00, 0x07}, null)
                        == null) {
                        Alert error;
                        (error = new Alert("Błąd", "Połączenie Bluetooth "
                                + "zostało przerwane", null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                        Display.getDisplay(this).setCurrent(error,
                                                            deviceList);
                    }
                    break;
                }
            }
            // Closes the client however the fragment loop ended; a call after an earlier close
            // does nothing.
            server.closeStreams();
        }
    }

    public void pauseApp() {
    }

    /**
     * Nulling serverSocket ends the worker loop; the current client's streams are closed as well.
     */
    public void destroyApp(boolean unconditional) {
        if (server != null) {
            server.closeServer();
            server.closeStreams();
        }
    }
}
