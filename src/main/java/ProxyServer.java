/*
 * Serves one TCP client at a time on port 8080 for the proxy worker. open creates the listening
 * socket, and accept puts the next client into the socket and stream fields. readRequest collects
 * that client's raw request, write sends response bytes back, and closeStreams drops the client.
 * readRequest and write close the client themselves on failure, so callers only check the result.
 * closeServer ends listening, which the worker's loop watches for.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public final class ProxyServer {
    public ServerSocketConnection serverSocket;
    public SocketConnection socket;
    public DataInputStream input;
    public DataOutputStream output;
    /**
     * Holds the header bytes of one request; headers longer than 65536 bytes are refused.
     */
    public byte[] readBuffer;

    public ProxyServer() {
        readBuffer = new byte[65536];
    }

    public final boolean open() {
        try {
            serverSocket = (ServerSocketConnection)
                Connector.open("socket://:8080");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean accept() {
        try {
            socket = (SocketConnection) serverSocket.acceptAndOpen();
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
            return true;
        } catch (Exception e) {
        }
        // Releases any stream already opened when acceptAndOpen or a stream open failed.
        this.closeStreams();
        return false;
    }

    // reads the HTTP headers up to the blank line, then the body given by Content-Length
    public final byte[] readRequest() {
        int bytesRead, offset;
        int contentLength;
        boolean headersEnd;
        String rawLine;
        StringBuffer lineBuf;
        offset = 0;
        contentLength = 0;
        headersEnd = false;
        lineBuf = new StringBuffer(256);
        // Reads one byte at a time, so no body bytes are taken before the end of the headers is
        // known.
        while (offset < readBuffer.length) {
            try {
                readBuffer[offset] = input.readByte();
            } catch (Exception e) {
                this.closeStreams();
                return null;
            }
            offset++;
            lineBuf.append((char) readBuffer[offset - 1]);
            if (offset >= 4) {
                // Tested before the line check, so the final blank line ends the loop instead of
                // being parsed as a header.
                if ((readBuffer[offset - 4] == (byte) '\r') &&
                    (readBuffer[offset - 3] == (byte) '\n') &&
                    (readBuffer[offset - 2] == (byte) '\r') &&
                    (readBuffer[offset - 1] == (byte) '\n')) {
                    headersEnd = true;
                    break;
                }
            }
            if (offset >= 2) {
                if ((readBuffer[offset - 2] == (byte) '\r') &&
                    (readBuffer[offset - 1] == (byte) '\n')) {
                    rawLine = lineBuf.toString();
                    // The match ignores case, and a repeated header overrides the earlier value.
                    if (rawLine.regionMatches(true, 0, "content-length:", 0, 15)) {
                        try {
                            // For Content-Length: 42 followed by CRLF, the character at 15 is a
                            // space, so characters 16 up to the CRLF give 42; without the space,
                            // parsing starts at 15.
                            if (rawLine.charAt(15) == ' ')
                                contentLength = Integer.parseInt(rawLine.substring(
                                    16, rawLine.length() - 2), 10);
                            else
                                contentLength = Integer.parseInt(rawLine.substring(
                                    15, rawLine.length() - 2), 10);
                        } catch (RuntimeException e) {
                            // A value that is not a plain decimal, such as one with trailing
                            // spaces, drops the client.
                            this.closeStreams();
                            return null;
                        }
                        if (contentLength < 0) {
                            this.closeStreams();
                            return null;
                        }
                    }
                    // Starts the next line, so lineBuf only ever holds the current line.
                    lineBuf.setLength(0);
                }
            }
        }
        bytesRead = offset;
        // A full buffer without the blank line fails here; the MAX_VALUE test keeps offset plus
        // contentLength from overflowing.
        if (!headersEnd || (contentLength < 0) || (contentLength > Integer.MAX_VALUE - offset)) {
            this.closeStreams();
            return null;
        }
        byte[] result;
        try {
            // The result holds the headers followed by the body, so the request is forwarded
            // exactly as it was received.
            result = new byte[offset + contentLength];
        } catch (OutOfMemoryError e) {
            this.closeStreams();
            return null;
        }
        for (offset = 0; offset < bytesRead; offset++) {
            result[offset] = readBuffer[offset];
        }
        try {
            // Blocks until the whole body arrives; with a zero length nothing is read.
            input.readFully(result, bytesRead, contentLength);
            return result;
        } catch (Exception e) {
            this.closeStreams();
        }
        return null;
    }

    /**
     * Chunk size, also used by BtConnection.exchange.
     */
    static final int PACKET_SIZE = 4096;

    public final boolean write(byte[] data) {
        try {
            int index;
            index = 0;
            // Empty data writes nothing and returns true; 10000 bytes go out as 4096, 4096 and
            // 1808.
            while (index < data.length) {
                if ((data.length - index) > PACKET_SIZE) {
                    output.write(data, index, PACKET_SIZE);
                    index += PACKET_SIZE;
                } else {
                    output.write(data, index, (data.length - index));
                    index = data.length;
                }
            }
            return true;
        } catch (Exception e) {
            this.closeStreams();
            return false;
        }
    }

    public final void closeServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (Exception e) {
        }
    }

    public final void closeStreams() {
        // Each part is closed on its own and its field nulled, so calling again, as the worker
        // does after failures, does nothing.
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
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
    }
}
