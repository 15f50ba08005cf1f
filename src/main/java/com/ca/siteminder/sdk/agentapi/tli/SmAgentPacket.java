/*
 * Declares a packet with a settable type and version, a size, an attribute count and list, setters
 * taking an SmAttribute or an int with bytes, and its data as a ByteBuffer.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAttribute;

import java.nio.ByteBuffer;
import java.util.List;

public interface SmAgentPacket {
  int getType();

  void setType(int paramInt);

  int getVersion();

  void setVersion(int paramInt);

  int getSize();

  int getAttrCount();

  List getAttributes();

  void setAttribute(SmAttribute paramSmAttribute);

  void setAttribute(int paramInt, byte[] paramArrayOfByte);

  ByteBuffer getData();
}
