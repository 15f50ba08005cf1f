/*
 * Declares the byte channel over which TLI packets travel: connect to a SocketAddress, then write
 * ByteBuffers and read a given count of bytes into them, each with a timeout variant, and finally
 * disconnect; isConnected reports the link state.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

/**
 * Transport used by the agent to exchange TLI packets.
 */
public interface SmAgentTransport {

    boolean isConnected();

    boolean connect(SocketAddress socketAddress) throws IOException,
                                                     UnresolvedAddressException;

    int write(ByteBuffer buffer) throws IOException;

    int write(ByteBuffer buffer, long timeout) throws IOException;

    int read(ByteBuffer buffer, int count) throws IOException;

    int read(ByteBuffer buffer, int count, long timeout) throws IOException;

    void disconnect() throws IOException;

    void setupDataChannel();
}
