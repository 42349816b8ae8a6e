/*
 * Stand-in for the public NTP pool (pool.ntp.org), used by the tests and by runs on a machine
 * without internet: a small SNTP server on UDP 127.0.0.1:123 that answers each request with its
 * own clock plus a fixed offset in milliseconds. stubs/hosts points pool.ntp.org at 127.0.0.1.
 *
 * Run: java stubs/SntpServer.java <offsetMs>   (runs until killed; port 123 needs root)
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class SntpServer {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public static void main(String[] args) throws Exception {
        long offsetMs = args.length > 0 ? Long.parseLong(args[0]) : 0;
        try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
            System.out.println("SNTP server on 127.0.0.1:123, offset " + offsetMs + " ms");
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                if (request.getLength() < 48) continue;
                long now = System.currentTimeMillis() + offsetMs;
                ByteBuffer in = ByteBuffer.wrap(buf, 0, 48);
                int version = (in.get(0) >> 3) & 7;
                ByteBuffer out = ByteBuffer.allocate(48);
                out.put((byte) ((version == 0 ? 4 : version) << 3 | 4)); // LI 0, mode 4 (server)
                out.put((byte) 1);                  // stratum 1
                out.put(in.get(2));                 // poll, as asked
                out.put((byte) -20);                // precision about 1 us
                out.putInt(0);                      // root delay
                out.putInt(0);                      // root dispersion
                out.put("LOCL".getBytes("US-ASCII")); // reference id
                out.putLong(ntpTime(now));          // reference timestamp
                out.putLong(in.getLong(40));        // originate = request's transmit timestamp
                out.putLong(ntpTime(now));          // receive timestamp
                out.putLong(ntpTime(now));          // transmit timestamp
                socket.send(new DatagramPacket(out.array(), 48, request.getSocketAddress()));
            }
        }
    }

    /** Milliseconds since 1970 as NTP 64-bit time: seconds since 1900 and a 32-bit fraction. */
    private static long ntpTime(long ms) {
        long seconds = Math.floorDiv(ms, 1000) + SECONDS_1900_TO_1970;
        long fraction = Math.floorMod(ms, 1000) * 0x100000000L / 1000;
        return seconds << 32 | fraction;
    }
}
