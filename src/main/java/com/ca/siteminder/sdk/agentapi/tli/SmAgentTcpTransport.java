/*
 * Sends and receives raw bytes over one TCP connection, using a non-blocking SocketChannel watched
 * by its own Selector, with per-call timeouts in milliseconds. newInstance picks the
 * implementation: on Windows with IPv6 it returns SmAgentTcpIPv6Transport, which overrides every
 * I/O method to use a blocking Socket. Callers must connect first, because that switches the
 * channel to non-blocking mode, which selector registration needs. read and write share one
 * SelectionKey, and each sets its interest to its own direction before selecting. disconnect
 * cancels the key and closes the channel and the selector.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.Set;

public class SmAgentTcpTransport
  implements SmAgentTransport, SmAgentApiConstants
{
  private SocketChannel m_socketChannel;
  private Selector m_selector;
  private SelectionKey m_selectionKey;
  private static final String CLASS_NAME = "SmAgentTcpTransport";

  /**
   * An address that is not an InetSocketAddress throws IllegalArgumentException. An unresolved one
   * has a null address, which is not an Inet6Address, so it gets the channel-based transport.
   */
  public static final SmAgentTcpTransport newInstance(SocketAddress addr)
    throws IOException
  {
    if ((addr instanceof InetSocketAddress)) {
      InetSocketAddress inetAddr = (InetSocketAddress)addr;

      return newInstance(inetAddr.getAddress() instanceof Inet6Address);
    }

    throw new IllegalArgumentException("use InetSocketAddress");
  }

  public static final SmAgentTcpTransport newInstance(boolean ipv6)
    throws IOException
  {
    String osName = System.getProperty("os.name");
    // The IPv6 subclass is chosen only when os.name contains Windows and ipv6 is true. Every other
    // case opens a new Selector and SocketChannel, either of which can throw IOException.
    if ((-1 != osName.indexOf("Windows")) && (ipv6))
    {
      if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "newInstance", "Platform is Windows and is IPv6, using class SmAgentTcpIPv6WinTransport");
      return new SmAgentTcpIPv6Transport(new Socket());
    }

    if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "newInstance", "Using SmAgentTcpTransport class");
    return new SmAgentTcpTransport(Selector.open(), SocketChannel.open());
  }

  /**
   * Releases the key, channel and selector on garbage collection; each step swallows its own
   * failure so the later ones still run.
   */
  protected void finalize() throws Throwable {
    if (this.m_selectionKey != null) {
      try {
        this.m_selectionKey.cancel();
      } catch (Throwable t) {
      }
    }
    if (this.m_socketChannel != null) {
      try {
        this.m_socketChannel.close();
      } catch (Throwable t) {
      }
    }
    if (this.m_selector != null) {
      try {
        this.m_selector.close();
      } catch (Throwable t) {
      }
    }
    super.finalize();
  }

  protected SmAgentTcpTransport(Selector selector, SocketChannel socketChannel)
  {
    this.m_selector = selector;
    this.m_socketChannel = socketChannel;
  }

  public boolean isConnected()
  {
    return this.m_socketChannel.isConnected();
  }

  public boolean connect(SocketAddress address) throws IOException, UnresolvedAddressException
  {
    // A freshly opened SocketChannel is blocking, so connect returns true once connected or
    // throws. The switch to non-blocking is required because registering with the Selector in read
    // and write throws IllegalBlockingModeException on a blocking channel.
    if (this.m_socketChannel.connect(address))
    {
      this.m_socketChannel.configureBlocking(false);
      return true;
    }
    return false;
  }

  public int write(ByteBuffer buf)
    throws IOException
  {
    // A timeout of 0 means wait with no deadline.
    return write(buf, 0L);
  }

  public int write(ByteBuffer buf, long maxTO) throws IOException
  {
    if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: timeout " + maxTO);
    long now = System.currentTimeMillis();
    long dropDeadTime = 0L;
    // maxTO above zero becomes an absolute deadline, and 0 keeps zero, so select blocks with no
    // limit. A negative value polls once with selectNow and leaves after one pass. For example,
    // maxTO 200 at now 10000 gives dropDeadTime 10200, and a pass at now 10150 selects for at most
    // 50 ms.
    if (maxTO > 0L) {
      dropDeadTime = now + maxTO;
    } else {
      dropDeadTime = maxTO;
    }

    // 4 == SelectionKey.OP_WRITE
    if (this.m_selectionKey == null) {
      // The key is registered once and cached; later calls only change its interest set, since
      // read switches the same key to OP_READ.
      this.m_selectionKey = this.m_socketChannel.register(this.m_selector, 4);
    }
    else
    {
      this.m_selectionKey.interestOps(4);
    }

    if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: registered selector...valid status = " + this.m_selectionKey.isValid());
    int bytesWritten = 0;

    // A RuntimeException from removing the selected key is held here and logged at the start of
    // the next pass instead of ending the write.
    RuntimeException failSel = null;
    // Captured before writing because channel.write advances the buffer's position and shrinks
    // remaining().
    int writeLength = buf.remaining();
    do
    {
      int numChans = 0;
      now = System.currentTimeMillis();
      if (Util.isLogEnabled()) {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "dropDeadTime = " + dropDeadTime + ", bytesWritten = " + bytesWritten + ", writeLength = " + writeLength);
      }

      if ((dropDeadTime > 0L) && (now >= dropDeadTime)) {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: timeout!");
        // On deadline the partial count is returned, or TIMEOUT if nothing was written.
        return bytesWritten > 0 ? bytesWritten : TIMEOUT;
      }

      if (failSel != null)
      {
        if (Util.isLogEnabled()) {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", "Failed to clean up selection set: " + failSel);
          failSel.printStackTrace();
        }
        failSel = null;
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: trying to write...");
      try {
        if (Util.isLogEnabled()) {
          SelectionKey chkkey = this.m_socketChannel.keyFor(this.m_selector);
          if (chkkey == null)
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: NO KEY FOR CHANNEL!");
          else {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: chan interest mask = " + chkkey.interestOps());
          }
        }
        if (dropDeadTime < 0L) {
          numChans = this.m_selector.selectNow();
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "write", "dropDeadTime < 0 selected total channels = " + numChans); 
        }
        else if (dropDeadTime == 0L) {
          numChans = this.m_selector.select();
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "write", "0 dropDeadTime selected total channels = " + numChans); 
        }
        else {
          long maxDelay = dropDeadTime - now;
          numChans = this.m_selector.select(maxDelay);
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "write", "Selected channels with maxTO = " + maxDelay + " is " + numChans);
        }
      }
      catch (IOException ioe) {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", "IOException trying to select a channel: " + ioe);
        throw ioe;
      }
      // Zero ready channels means the timed select expired, selectNow found nothing, or select()
      // was woken early. The call ends with the partial count or TIMEOUT.
      if (numChans == 0) {
        if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "write", "numChans = 0, bytes written = " + bytesWritten);
        }
        return bytesWritten > 0 ? bytesWritten : TIMEOUT;
      }

      Set selectedKeySet = this.m_selector.selectedKeys();
      Iterator iter = selectedKeySet.iterator();
      SelectionKey key = (SelectionKey)iter.next();
      try
      {
        // The Selector never clears its selected set itself. Leaving the key there would make the
        // next select report 0 for it and end the write as a timeout. Only the first selected key
        // is handled per pass.
        iter.remove();
      } catch (RuntimeException runTimeE) {
        failSel = runTimeE;
      }
      try
      {
        if ((!key.isValid()) || (!key.isWritable()))
        {
          // In a do-while, continue jumps to the loop test. A pass with a negative deadline ends
          // here, and the method returns 0, not TIMEOUT, when nothing was written.
          continue;
        }
        SocketChannel channel = (SocketChannel)key.channel();
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "tcp write: buf limit " + buf.limit() + ", capacity " + buf.capacity() + ", remaining " + buf.remaining());

        // A non-blocking write may send only part of the buffer; the loop selects again until
        // writeLength bytes are counted.
        int currWritten = channel.write(buf);
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "Current bytes written to the channel = " + currWritten);
        if (currWritten < 0)
        {
          if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "write", "Current channel bytes written < 0, " + (currWritten == -1 ? "EOF from server" : "Unknown error."));
          }

          break;
        }
        bytesWritten += currWritten;
      } catch (IOException ioe) {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", "IOException writing to the channel: " + ioe);
        throw ioe;
      }
    }while ((dropDeadTime >= 0L) && (bytesWritten < writeLength));
    if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", "Completed execution" + " bytes written = " + bytesWritten);
    }
    return bytesWritten;
  }

  public int read(ByteBuffer buf, int readLength)
    throws IOException
  {
    // Same deadline rules as write: 0 waits with no limit.
    return read(buf, readLength, 0L);
  }

  public int read(ByteBuffer buf, int readLength, long maxTO)
    throws IOException
  {
    // readLength must fit in the buffer. clear and limit then make channel.read fill at most
    // readLength bytes from position 0, discarding any earlier contents.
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

    if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "Reading " + readLength + " bytes with timeout of " + maxTO + "ms");
    }
    // 1 == SelectionKey.OP_READ
    if (this.m_selectionKey == null) {
      // Same shared key as write, switched to OP_READ; the channel must be connected first, since
      // registering a blocking channel throws.
      this.m_selectionKey = this.m_socketChannel.register(this.m_selector, 1);
    }
    else
    {
      this.m_selectionKey.interestOps(1);
    }

    if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "tcp read: registered selector...valid status = " + this.m_selectionKey.isValid());
    int bytesRead = 0;

    RuntimeException failSel = null;
    do
    {
      int numChans = 0;
      int readAmount = 0;
      now = System.currentTimeMillis();
      if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "dropDeadTime = " + dropDeadTime + ", bytesRead = " + bytesRead + ", readLength = " + readLength);
      }

      if ((dropDeadTime > 0L) && (now >= dropDeadTime)) {
        if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "now >= dropDeadTime > 0, bytesRead = " + bytesRead);
        }
        // leaves through the flip below, so that partial data is readable
        break;
      }

      if (failSel != null)
      {
        if (Util.isLogEnabled()) {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "Failed to clean up selection set: " + failSel);
          failSel.printStackTrace();
        }
        failSel = null;
      }

      try
      {
        if (Util.isLogEnabled()) {
          SelectionKey chkkey = this.m_socketChannel.keyFor(this.m_selector);
          if (chkkey == null)
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "tcp read: NO KEY FOR CHANNEL!");
          else {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "tcp read: chan interest mask = " + chkkey.interestOps());
          }
        }
        if (dropDeadTime < 0L) {
          numChans = this.m_selector.selectNow();
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "dropDeadTime < 0 selected total channels = " + numChans); 
        }
        else if (dropDeadTime == 0L) {
          numChans = this.m_selector.select();
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "0 dropDeadTime selected total channels = " + numChans); 
        }
        else {
          long maxDelay = dropDeadTime - now;
          numChans = this.m_selector.select(maxDelay);
          if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "Selected channels with maxTO = " + maxDelay + " is " + numChans);
        }
      }
      catch (IOException ioe) {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "IOException trying to select a channel: " + ioe);
        throw ioe;
      }
      if (numChans == 0) {
        if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "numChans = 0, bytes read = " + bytesRead);
        }
        // Unlike write, an empty select leaves the loop through the flip below, so bytes already
        // read stay available.
        break;
      }

      Set selectedKeySet = this.m_selector.selectedKeys();
      Iterator iter = selectedKeySet.iterator();
      SelectionKey key = (SelectionKey)iter.next();
      try
      {
        iter.remove();
      } catch (RuntimeException runTimeE) {
        failSel = runTimeE;
      }
      try
      {
        if ((!key.isValid()) || (!key.isReadable()))
        {
          // As in write, continue goes to the loop test, so a negative deadline makes one pass.
          continue;
        }
        SocketChannel channel = (SocketChannel)key.channel();
        readAmount = channel.read(buf);
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "Current bytes read from the channel = " + readAmount);
        // -1 marks end of stream; the bytes read so far are still flipped and returned.
        if (readAmount < 0)
        {
          if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "Current channel bytes read < 0, " + (readAmount == -1 ? "EOF from server" : "Unknown error."));
          }

          break;
        }
        bytesRead += readAmount;
      } catch (IOException ioe) {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", "IOException reading the channel: " + ioe);
        throw ioe;
      }
    }while ((dropDeadTime >= 0L) && (bytesRead < readLength));
    // Flip sets position 0 and limit to the bytes read: reads of 10 and 6 with readLength 16 leave
    // limit 16. If nothing arrived, the buffer stays cleared and TIMEOUT is returned, whether from
    // timeout or end of stream.
    if (bytesRead > 0) {
      buf.flip();
    }
    if (Util.isLogEnabled()) { Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "read", "Completed execution" + ": bytes read = " + bytesRead + ", returning " + (bytesRead > 0 ? bytesRead : TIMEOUT));
    }
    return bytesRead > 0 ? bytesRead : TIMEOUT;
  }

  public void disconnect()
    throws IOException
  {
    if (this.m_selectionKey != null) {
      try {
        this.m_selectionKey.cancel();
      }
      catch (Exception e) {
      }
    }
    if (this.m_socketChannel != null) {
      if (this.m_socketChannel.socket() != null) {
        try {
          // SO_LINGER on with 0 seconds makes close abortive: unsent data is discarded and the
          // connection is reset instead of shut down normally. A failure to set it is ignored.
          this.m_socketChannel.socket().setSoLinger(true, 0);
        }
        catch (Exception e) {
        }
      }
      try {
        this.m_socketChannel.close();
      }
      catch (IOException e) {
        throw e;
      }
      finally {
        // The finally closes the selector even when closing the channel throws.
        if (this.m_selector != null)
          this.m_selector.close();
      }
    }
  }

  public void setupDataChannel()
  {
    try {
      // Disables Nagle's algorithm so small packets are sent at once; a SocketException leaves the
      // default.
      this.m_socketChannel.socket().setTcpNoDelay(true);
    }
    catch (SocketException e)
    {
    }
  }
}
