/*
 * Declares a packet session over an SmAgentTransport: bind a transport, set up, write and read
 * SmAgentPacket objects with an optional long argument, tear down, and fetch a new shared secret
 * with its timestamp.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;

public interface SmAgentSession {
  void bindToTransport(SmAgentTransport paramSmAgentTransport)
    throws SmAgentTliException;

  boolean setup()
    throws IOException, SmAgentTliException;

  int write(SmAgentPacket paramSmAgentPacket)
    throws IOException, SmAgentTliException;

  int write(SmAgentPacket paramSmAgentPacket, long paramLong)
    throws IOException, SmAgentTliException;

  SmAgentPacket read()
    throws IOException, SmAgentTliException;

  SmAgentPacket read(long paramLong)
    throws IOException, SmAgentTliException;

  void teardown()
    throws IOException, SmAgentTliException;

  byte[] getAndClearNewSharedSecret();

  long getNewSharedSecretTimestamp();
}
