/*
 * Gives each thread its own reusable 32784-byte heap ByteBuffer, created on first get, which
 * SmAgentTliPacket.getData reuses for packets within the default limit.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import java.nio.ByteBuffer;

/**
 * Per-thread reusable packet buffer.
 */
public class SmAgentTliBuffer extends ThreadLocal
{
    static final int DEFAULT_BUFF_SIZE = 32784;
    static final int MAX_BUFF_SIZE     = 134217744;


    public SmAgentTliBuffer() {

    }

    @Override
    protected Object initialValue() {
        return ByteBuffer.allocate(DEFAULT_BUFF_SIZE);
    }

    public static int getMaxBufferSize() {
        return (MAX_BUFF_SIZE - 512);
    }

    public static int getDefaultBufferSize() {
        // Returns 32784 - 512 = 32272, the largest size getData fits in the thread's buffer.
        return DEFAULT_BUFF_SIZE - 512;
    }
}
