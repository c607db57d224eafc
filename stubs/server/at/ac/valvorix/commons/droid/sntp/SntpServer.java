/*
 * Stand-in for the SNTP time server the app checks its clock against (pool.ntp.org by default, the
 * app's setting "sntp_server"). It runs beside the app in tests, on 127.0.0.1, UDP port 123.
 */
package at.ac.valvorix.commons.droid.sntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Clock;

/**
 * Listens on 127.0.0.1, UDP port 123 (the port SntpClient uses), and answers each mode-3 request
 * with its own clock (RFC 4330: originate = the client's transmit time, receive and transmit = now).
 * A clock other than the system's one stands for a server whose time differs from the device's.
 */
public class SntpServer implements AutoCloseable {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final Clock clock;

    public SntpServer(Clock clock) throws SocketException {
        this.clock = clock;
        this.socket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long receive = clock.millis();
                byte[] reply = new byte[48];
                // leap indicator 0, version 3, mode 4 (server); stratum 1
                reply[0] = 0x1C;
                reply[1] = 1;
                System.arraycopy(buffer, 40, reply, 24, 8);
                writeTimestamp(reply, 32, receive);
                writeTimestamp(reply, 40, clock.millis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
