// Stand-in for the PC side of the MIDlet's Bluetooth link: the real PC program is not part of this
// project. It runs on BlueCove's emulated radio (-Dbluecove.stack=emulator), offers a Serial Port
// service, and answers each packet of the MIDlet (2 bytes command, 2 bytes version, 4 bytes
// big-endian length, data) as the table in the README says, relaying HTTP requests to their origin.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PcSide {
    static final int FRAGMENT = 4096;

    public static void main(String[] args) throws Exception {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier service = (StreamConnectionNotifier)
            Connector.open("btspp://localhost:0000110100001000800000805f9b34fb;name=PhoneProxyPC");
        System.out.println("ready as " + LocalDevice.getLocalDevice().getFriendlyName());
        while (true) {
            StreamConnection link = service.acceptAndOpen();
            System.out.println("phone connected");
            try {
                serve(link.openDataInputStream(), link.openDataOutputStream());
            } catch (Exception e) {
                System.out.println("link lost: " + e);
            }
            link.close();
        }
    }

    static void serve(DataInputStream in, DataOutputStream out) throws Exception {
        boolean passed = false;
        byte[] response = new byte[0];
        int sent = 0;
        while (true) {
            int command = in.readShort();
            short version = in.readShort();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            System.out.printf("got 0x00 0x%02x, %d bytes%n", command, data.length);
            int answer = command;
            byte[] part = new byte[0];
            if (command == 0x01) {
                passed = true;
                response = relay(data);
                sent = 0;
                answer = 0x02;
            } else if (command == 0x04) {
                part = Arrays.copyOfRange(response, sent, Math.min(sent + FRAGMENT, response.length));
                sent += part.length;
                answer = sent < response.length ? 0x05 : 0x06;
            } else if (command == 0x08 && passed) {
                answer = 0x02;
            }
            out.writeShort(answer);
            out.writeShort(version);
            out.writeInt(part.length);
            out.write(part);
            out.flush();
            if (command == 0x11)
                return;
        }
    }

    // sends the request to the origin server that it names, with Connection: close, and returns its whole response
    static byte[] relay(byte[] request) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int headEnd = text.indexOf("\r\n\r\n");
        String[] lines = text.substring(0, headEnd).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        System.out.println("request: " + lines[0]);
        try {
            URI target = new URI(requestLine[1]);
            StringBuilder head = new StringBuilder(requestLine[0] + " " + (target.getRawPath().isEmpty() ? "/" : target.getRawPath())
                    + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()) + " " + requestLine[2] + "\r\n");
            for (int i = 1; i < lines.length; i++)
                if (!lines[i].toLowerCase().matches("(proxy-connection|connection|keep-alive):.*"))
                    head.append(lines[i]).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            try (Socket origin = new Socket(target.getHost(), target.getPort() < 0 ? 80 : target.getPort())) {
                origin.setSoTimeout(5000);
                OutputStream toOrigin = origin.getOutputStream();
                toOrigin.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                toOrigin.write(request, headEnd + 4, request.length - headEnd - 4);
                toOrigin.flush();
                InputStream fromOrigin = origin.getInputStream();
                byte[] buffer = new byte[FRAGMENT];
                for (int n; (n = fromOrigin.read(buffer)) > 0; )
                    response.write(buffer, 0, n);
            }
        } catch (Exception e) {
            System.out.println("origin: " + e);
        }
        return response.toByteArray();
    }
}
