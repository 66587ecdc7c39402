/**
 * One reply frame: command, version, declared length and payload bytes.
 */
public final class Packet {
    public byte[] command;
    public byte[] version;
    public int length;
    public byte[] data;

    public Packet() {
        command = new byte[2];
        version = new byte[2];
    }
}
