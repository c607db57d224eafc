/*
 * Performs one SNTP query over UDP and derives the server's current time and the round-trip delay
 * from the four timestamps of the exchange. requestTime builds the 48-byte request, stamps the
 * local send time with writeTimestamp, sends it, waits for the reply in the same buffer and
 * decodes the returned timestamps through readTimestamp. readTimestamp in turn relies on
 * readUint32 for unsigned big-endian reads. Results are kept in the fields and read later through
 * getNtpTime.
 */
package at.ac.valvorix.commons.droid.sntp;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP exchange per requestTime call. Results stay in the fields and only a successful call
 * overwrites them, so getNtpTime returns 0 until then.
 */
public class SntpClient
{
   /**
    * Estimated server time at the moment the reply arrived, in milliseconds since 1970.
    */
   private long ntpTime;
   private long roundTripDelay;
   /**
    * elapsedRealtime reading taken when the reply arrived.
    */
   private long responseRealtime;

   /**
    * Converts a 64-bit NTP timestamp (seconds since 1900, then a 32-bit binary fraction) into
    * milliseconds since 1970. It subtracts the 2208988800 seconds between the two epochs and
    * scales the fraction; for example, a fraction of 0x80000000 adds 0x80000000 * 1000 / 2^32 =
    * 500 ms.
    */
   private long readTimestamp(byte[] buffer, int offset)
   {
      long seconds = readUint32(buffer, offset);
      long fraction = readUint32(buffer, offset + 4);
      return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
   }

   public boolean requestTime(InetAddress host, int timeout)
   {
      DatagramSocket socket = null;
      try
      {
         socket = new DatagramSocket();
         socket.setSoTimeout(timeout);

         // The same buffer is used for the request and then holds the reply, because the response
         // packet is built on it.
         byte[] buffer = new byte[48];
         DatagramPacket request = new DatagramPacket(buffer, buffer.length,
               host, 123);

         buffer[0] = 0x1B;

         // The wall-clock send time goes into the packet. The monotonic reading lets the receive
         // time be derived without a second wall-clock read, so a clock change during the exchange
         // does not skew it.
         long requestTicks = System.currentTimeMillis();
         long requestTime = SystemClock.elapsedRealtime();

         writeTimestamp(buffer, 40 /*
                                    * transmitTimestamp
                                    */, requestTicks);

         socket.send(request);

         DatagramPacket response = new DatagramPacket(buffer, buffer.length);
         socket.receive(response);
         long responseTime = SystemClock.elapsedRealtime();
         long responseTicks = requestTicks
               + (responseTime - requestTime);
         socket.close();

         // In the reply, offset 24 holds the send time echoed from the request, 32 the server's
         // receive time and 40 the server's send time. For example, originate 1000, receive 1600,
         // transmit 1610 and responseTicks 1020 give an offset of (600 + 590) / 2 = 595 and
         // ntpTime 1615.
         long originateTime = readTimestamp(buffer, 24 /*
                                                        * originateTimestamp
                                                        */);
         long receiveTime = readTimestamp(buffer, 32 /* receiveTimestamp */);
         long transmitTime = readTimestamp(buffer, 40 /*
                                                       * transmitTimestamp
                                                       */);

         // responseTicks plus the clock offset: the estimated server time at the response, in ms
         // since 1970.
         ntpTime = responseTicks
               + ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;
         responseRealtime = responseTime;
         // The round trip is the elapsed local time minus the time the server held the request:
         // with a 20 ms local interval and receive/transmit 1600/1610, the delay is 20 - 10 = 10
         // ms.
         roundTripDelay = (responseTime - requestTime)
               - (transmitTime - receiveTime);
         return true;
      }
      catch (Exception e)
      {
         // Any failure, including a receive timeout, ends here; the fields keep their earlier
         // values and false is returned.
         Log.e("SntpClient", "request time failed: " + e);
         return false;
      }
      finally
      {
         // Closes the socket on the failure paths too; on success it was already closed above.
         if (socket != null)
         {
            socket.close();
         }
      }
   }

   public long getNtpTime()
   {
      return ntpTime;
   }

   /**
    * Reads four bytes big-endian as an unsigned value. Each signed byte is mapped to 0..255, so -1
    * (0xFF) becomes 127 + 128 = 255, and the result stays non-negative up to 2^32 - 1.
    */
   private long readUint32(byte[] buffer, int offset)
   {
      long b0 = (buffer[offset] & 0x80) == 0x80 ? (buffer[offset] & 0x7F) + 128
            : buffer[offset];
      long b1 = (buffer[offset + 1] & 0x80) == 0x80 ? (buffer[offset + 1] & 0x7F) + 128
            : buffer[offset + 1];
      long b2 = (buffer[offset + 2] & 0x80) == 0x80 ? (buffer[offset + 2] & 0x7F) + 128
            : buffer[offset + 2];
      long b3 = (buffer[offset + 3] & 0x80) == 0x80 ? (buffer[offset + 3] & 0x7F) + 128
            : buffer[offset + 3];
      return ((long) b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
   }

   /**
    * Inverse of readTimestamp: shifts the epoch to 1900 and writes seconds, then fraction,
    * big-endian; 500 ms becomes the fraction 500 * 2^32 / 1000 = 0x80000000. The lowest fraction
    * byte gets a random value rather than the time's bits.
    */
   private void writeTimestamp(byte[] buffer, int offset, long time)
   {
      long seconds = time / 1000;
      long milliseconds = time - seconds * 1000;
      seconds += 2208988800L;

      buffer[offset++] = (byte) (seconds >> 24);
      buffer[offset++] = (byte) (seconds >> 16);
      buffer[offset++] = (byte) (seconds >> 8);
      buffer[offset++] = (byte) (seconds >> 0);

      long fraction = milliseconds * 0x100000000L / 1000;
      buffer[offset++] = (byte) (fraction >> 24);
      buffer[offset++] = (byte) (fraction >> 16);
      buffer[offset++] = (byte) (fraction >> 8);
      buffer[offset++] = (byte) (Math.random() * 0xff);
   }
}
