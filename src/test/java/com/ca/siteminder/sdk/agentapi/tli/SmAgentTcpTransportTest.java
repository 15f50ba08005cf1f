/*
 * Tests the TLI transport pieces against a loopback ServerSocket: a timed read returns whatever
 * bytes arrived, a reset peer surfaces as IOException on the IPv6 transport's read, and a packet
 * type above 127 survives a round trip through its byte form. Port 0 with backlog 1 picks a free
 * port and lets one pending connection queue.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SmAgentTcpTransportTest
{
    @Test
    void timedReadHandsBackTheBytesThatArrived() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            SmAgentTcpTransport transport = SmAgentTcpTransport.newInstance(false);
            // The connect completes before accept is called; the backlog of one holds the
            // connection until it is taken.
            assertTrue(transport.connect(server.getLocalSocketAddress()));
            try (Socket peer = server.accept())
            {
                peer.getOutputStream().write(new byte[] {7, 8});
                ByteBuffer buffer = ByteBuffer.allocate(16);
                // Four bytes are asked for with a 500 ms timeout while only two were sent; the
                // read returns 2 and leaves the buffer ready to read, so remaining is 2, not 14.
                assertEquals(2, transport.read(buffer, 4, 500));
                assertEquals(2, buffer.remaining());
                assertEquals(7, buffer.get());
            }
            transport.disconnect();
        }
    }

    @Test
    void streamReadReportsAResetConnection() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            SmAgentTcpIPv6Transport transport = new SmAgentTcpIPv6Transport(new Socket());
            transport.connect(server.getLocalSocketAddress());
            Socket peer = server.accept();
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // close, which is the case under test.
            peer.setSoLinger(true, 0);
            peer.close();
            // The ten-second limit fails the test instead of hanging if the reset is never
            // reported.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IOException.class, () -> transport.read(ByteBuffer.allocate(16), 4, 0)));
            transport.disconnect();
        }
    }

    @Test
    void packetTypesAboveSevenBitsSurviveTheRoundTrip()
    {
        SmAgentTliPacket packet = new SmAgentTliPacket();
        packet.setType(SmAgentTliResponseCodes.SmAgentTli_Resp_Error);
        // 0xee is 238, above Byte.MAX_VALUE, so reading the type back as a signed byte without
        // masking would give -18.
        assertEquals(0xee, new SmAgentTliPacket(packet.getData()).getType());
    }
}
