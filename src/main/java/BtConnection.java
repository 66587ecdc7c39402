/*
 * Wraps one Bluetooth stream connection and carries a request and reply protocol over it. open
 * connects to a URL and opens both data streams. exchange frames a command with the shared VERSION
 * bytes and an optional payload, writes the frame, then blocks until one framed reply arrives. Any
 * I/O failure, or a disconnect reply, calls close, which nulls every field, so isConnected reports
 * false afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BtConnection {
    public StreamConnection connection = null;
    public DataInputStream input = null;
    public DataOutputStream output = null;

    public final boolean open(String URL) {
        try {
            connection = (StreamConnection) Connector.open(URL);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            return true;
        } catch (Exception e) {
            // Closes whatever was opened before the failure.
            this.close();
        }
        return false;
    }

    public final void close() {
        // Each resource is closed on its own with its errors ignored, and each field is nulled, so
        // repeated calls are harmless.
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
            output = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    public final boolean isConnected() {
        if (connection != null)
            return true;
        return false;
    }

    // packet: 2 bytes command, 2 bytes version, 4 bytes big-endian length, data
    public final synchronized Packet exchange(byte[] command, byte[] data) {
        // Synchronized because the UI thread and the proxy worker thread both call this method;
        // the lock keeps each request paired with its own reply.
        int index;
        byte[] oBuf;
        if (data != null) {
            oBuf = new byte[8 + data.length];
            // For null or empty data the four length bytes keep the zeros from array
            // initialization.
            if (data.length > 0) {
                oBuf[4] = (byte) (data.length >> 24);
                oBuf[5] = (byte) (data.length >> 16);
                oBuf[6] = (byte) (data.length >> 8);
                oBuf[7] = (byte) (data.length);
                System.arraycopy(data, 0, oBuf, 8, data.length);
            }
        } else
            oBuf = new byte[8];
        oBuf[0] = command[0];
        oBuf[1] = command[1];
        oBuf[2] = PhoneProxyMidlet.VERSION[0];
        oBuf[3] = PhoneProxyMidlet.VERSION[1];
        index = 0;
        try {
            // Writes in PACKET_SIZE chunks, so a 10000-byte frame goes out as 4096, 4096 and 1808
            // bytes.
            while (index < oBuf.length) {
                if ((oBuf.length - index) < ProxyServer.PACKET_SIZE) {
                    output.write(oBuf, index, (oBuf.length - index));
                    index = oBuf.length;
                    continue;
                }
                output.write(oBuf, index, ProxyServer.PACKET_SIZE);
                index += ProxyServer.PACKET_SIZE;
            }
        } catch (Exception e) {
            this.close();
            return null;
        }
        try {
            Packet reply;
            byte[] iBuf;
            reply = new Packet();
            iBuf = new byte[8];
            input.readFully(iBuf);
            reply.command[0] = iBuf[0];
            reply.command[1] = iBuf[1];
            reply.version[0] = iBuf[2];
            reply.version[1] = iBuf[3];
            // Masking undoes the sign extension of each byte; length bytes 00 00 01 02 give 258.
            reply.length = (iBuf[4] << 24) & 0xff000000;
            reply.length |= (iBuf[5] << 16) & 0x00ff0000;
            reply.length |= (iBuf[6] << 8) & 0x0000ff00;
            reply.length |= iBuf[7] & 0x000000ff;
            // A header with the top bit set gives a negative length, so this allocation throws and
            // the catch closes the link.
            reply.data = new byte[reply.length];
            if (reply.data.length > 0)
                input.readFully(reply.data);
            // 0x00 0x11 means the other side disconnected
            if ((reply.command[0] == (byte) 0x00) && (reply.command[1] == (byte) 0x11)) {
                this.close();
                return null;
            }
            return reply;
        } catch (Exception e) {
            this.close();
        }
        return null;
    }
}
