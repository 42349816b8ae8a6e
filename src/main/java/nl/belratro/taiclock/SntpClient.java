package nl.belratro.taiclock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (commons-net speaks the protocol) and keeps the offset of the
 * device clock from it.
 */
public class SntpClient {

    private long mClockOffset;

    /**
     * Returns true when the server answered in time; the offset is then available from
     * getClockOffset().
     */
    public boolean requestTime(String host, int timeout) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(timeout);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            info.computeDetails();
            if (info.getOffset() == null) return false;
            mClockOffset = info.getOffset();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            client.close();
        }
    }

    /** Server clock minus device clock in milliseconds, from the last answered request. */
    public long getClockOffset() {
        return mClockOffset;
    }
}
