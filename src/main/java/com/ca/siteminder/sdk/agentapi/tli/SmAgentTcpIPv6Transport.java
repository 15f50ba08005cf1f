/*
 * Provides the connect, read, write and disconnect operations of SmAgentTcpTransport over a plain
 * blocking java.net.Socket instead of a selector and channel. SmAgentTcpTransport.newInstance
 * creates it with an unconnected Socket on Windows when IPv6 is requested. The parent is built
 * with a null selector and channel, and every I/O method is overridden, so all traffic goes
 * through m_socket. Writes go to the socket's output stream and are flushed; reads loop on its
 * input stream until the length arrives, the deadline passes or the stream ends.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

public class SmAgentTcpIPv6Transport extends SmAgentTcpTransport {
  private Socket m_socket = null;
  private static final String CLASS_NAME = "SmAgentTcpIPv6Transport";

  /**
   * Closes the socket on garbage collection, logging a failure instead of letting it skip the
   * parent's finalize.
   */
  protected void finalize() throws Throwable {
    if (this.m_socket != null) {
      try {
        if (Util.isLogEnabled()) Util.displayInfo("Closing the socket"); 
        this.m_socket.close();
      } catch (Throwable t) {
        if (Util.isLogEnabled()) Util.displayFatal("Fatal error closing socket : " + t.getMessage());
      }
    }
    super.finalize();
  }

  protected SmAgentTcpIPv6Transport(Socket socket)
  {
    super(null, null);
    this.m_socket = socket;
  }

  public boolean isConnected()
  {
    // Socket.isConnected reports whether the socket was ever connected, so it stays true after
    // close.
    if (null != this.m_socket) return this.m_socket.isConnected();
    return false;
  }

  public boolean connect(SocketAddress address)
    throws IOException, UnresolvedAddressException
  {
    // Socket.connect blocks until connected or throws, so reaching the return means success.
    this.m_socket.connect(address);
    if (Util.isLogEnabled()) Util.displayInfo("Connected to the socket successfully"); 
    return true;
  }

  public int write(ByteBuffer buf, long maxTO) throws IOException {
    int bytesWritten = 0;
    OutputStream out = this.m_socket.getOutputStream();
    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: trying to write...");
    try {
      if (Util.isLogEnabled()) {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: buf limit " + buf.limit() + ", capacity " + buf.capacity() + ", remaining " + buf.remaining());
      }

      // A heap buffer is sent in one piece. buf.get fills an array of limit() bytes from the
      // current position and throws BufferUnderflowException unless that many remain, so the
      // buffer is expected at position 0.
      if (buf.hasArray()) {
        byte[] array = new byte[buf.limit()];
        buf.get(array);
        out.write(array);
        out.flush();
        bytesWritten = array.length;
      } else {
        // A direct buffer has no backing array; nothing is sent and 0 is returned.
        bytesWritten = 0;
        if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "ByteBuffer is not backed up by array, so no bytes are written to the Socket");
        }
      }
    }
    catch (IOException ioe) {
      if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", "IOException writing to the channel: " + ioe);
      throw ioe;
    }
    if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "Completed execution" + " bytes written = " + bytesWritten);
    }
    return bytesWritten;
  }

  /**
   * maxTO above zero becomes an absolute deadline, and zero waits for readLength bytes or end of
   * stream. A negative value allows one pass. For example, maxTO 5000 at now 1000 gives
   * dropDeadTime 6000. The deadline is checked only between reads, so one blocking in.read is not
   * cut short by it.
   */
  public int read(ByteBuffer buf, int readLength, long maxTO) throws IOException
  {
    if (buf.capacity() < readLength) {
      throw new BufferOverflowException();
    }
    long now = System.currentTimeMillis();
    long dropDeadTime = 0L;
    if (maxTO > 0L) {
      dropDeadTime = now + maxTO;
    } else {
      dropDeadTime = maxTO;
    }
    buf.clear();
    buf.limit(readLength);

    if (Util.isLogEnabled()) {
      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "Reading " + readLength + " bytes with timeout of " + maxTO + "ms");
    }
    int bytesRead = 0;
    int totalBytesRead = 0;

    InputStream in = this.m_socket.getInputStream();
    do {
      now = System.currentTimeMillis();
      if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "dropDeadTime = " + dropDeadTime + ", bytesRead = " + bytesRead + ", readLength = " + readLength);
      }

      if ((dropDeadTime > 0L) && (now >= dropDeadTime)) {
        if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "now >= dropDeadTime > 0, bytesRead = " + bytesRead);
        }
        // leaves through the flip below, so that partial data is readable
        break;
      }

      try
      {
        // Checked on every pass so a socket whose input was shut down fails with IOException
        // instead of reading.
        if ((!this.m_socket.isConnected()) || (this.m_socket.isInputShutdown())) {
          if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "Not connected to the socket");
          }
          IOException ioe = new IOException("Not connected to the socket");
          throw ioe;
        }
        byte[] readData = new byte[readLength];
        try
        {
          // never read past what the buffer still has room for
          bytesRead = in.read(readData, 0, readLength - totalBytesRead);
        } catch (IOException ioe) {
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "IOException reading the socket: " + ioe);
          throw ioe;
        }
        // End of stream stops the loop, keeping whatever has arrived.
        if (bytesRead == -1)
        {
          break;
        }

        buf.put(readData, 0, bytesRead);

        totalBytesRead += bytesRead;
      } catch (IOException ioe) {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "IOException reading the socket: " + ioe);
        throw ioe;
      }
    }while ((dropDeadTime >= 0L) && (totalBytesRead < readLength));
    // Flip exposes the bytes from position 0: reads of 5 then 3 with readLength 8 leave limit 8.
    // With no bytes, timeout and end of stream both return TIMEOUT and the buffer stays cleared.
    if (totalBytesRead > 0) {
      buf.flip();
    }
    if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "Completed execution" + ": bytes read = " + totalBytesRead + ", returning " + (totalBytesRead > 0 ? totalBytesRead : TIMEOUT));
    }
    return totalBytesRead > 0 ? totalBytesRead : TIMEOUT;
  }

  public void disconnect() throws IOException
  {
    if (this.m_socket != null) this.m_socket.close();
  }

  /**
   * Turns off Nagle's algorithm so small packets go out at once; a SocketException leaves the
   * default.
   */
  public void setupDataChannel()
  {
    try {
      this.m_socket.setTcpNoDelay(true);
    }
    catch (SocketException e)
    {
    }
  }
}
