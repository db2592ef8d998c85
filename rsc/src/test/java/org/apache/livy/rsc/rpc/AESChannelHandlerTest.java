/*
 * Connects two embedded channels that use the same generated key: one encrypts outbound buffers
 * and the other decrypts them inbound. The tests expect the first outbound buffer to be the IV and
 * the next to be the ciphertext. The receiver must restore the plaintext, join an IV split across
 * reads, and release what it consumes.
 */
package org.apache.livy.rsc.rpc;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AESChannelHandlerTest {

  @Test
  void encryptsOutboundAndDecryptsInbound() {
    String key = AESChannelHandler.generateKey(128);
    EmbeddedChannel sender = new EmbeddedChannel();
    EmbeddedChannel receiver = new EmbeddedChannel();
    AESChannelHandler.addEncryptionHandler(sender.pipeline(), key);
    AESChannelHandler.addEncryptionHandler(receiver.pipeline(), key);
    byte[] plain = "hello over the wire".getBytes(StandardCharsets.UTF_8);

    sender.writeOutbound(Unpooled.wrappedBuffer(plain));
    // The sender is expected to write the IV as a buffer of its own, ahead of the first
    // ciphertext.
    ByteBuf iv = sender.readOutbound();
    ByteBuf cipherText = sender.readOutbound();
    // pipeline().first() is taken to be the handler that addEncryptionHandler installed, and its
    // iv field must match the bytes sent.
    assertArrayEquals(((AESChannelHandler) sender.pipeline().first()).iv, ByteBufUtil.getBytes(iv));
    assertFalse(ByteBufUtil.equals(Unpooled.wrappedBuffer(plain), cipherText));

    receiver.writeInbound(iv, cipherText);
    ByteBuf received = receiver.readInbound();
    assertArrayEquals(plain, ByteBufUtil.getBytes(received));

    // A key size of 0 is expected to give null instead of a key.
    assertNull(AESChannelHandler.generateKey(0));
  }

  @Test
  void joinsAnIvSplitAcrossReadsAndReleasesWhatItTakes() {
    String key = AESChannelHandler.generateKey(128);
    EmbeddedChannel sender = new EmbeddedChannel();
    EmbeddedChannel receiver = new EmbeddedChannel();
    AESChannelHandler.addEncryptionHandler(sender.pipeline(), key);
    AESChannelHandler.addEncryptionHandler(receiver.pipeline(), key);
    ByteBuf plain = Unpooled.copiedBuffer("split iv", StandardCharsets.UTF_8);

    sender.writeOutbound(plain);
    // Writing is expected to release the plaintext buffer it is given.
    assertEquals(0, plain.refCnt());
    ByteBuf iv = sender.readOutbound();
    ByteBuf cipherText = sender.readOutbound();
    // The first 5 IV bytes arrive alone. The rest of the IV arrives joined with the ciphertext in
    // one composite buffer, so the receiver has to hold the partial IV until the second read.
    receiver.writeInbound(iv.readRetainedSlice(5), Unpooled.wrappedBuffer(iv, cipherText));
    ByteBuf received = receiver.readInbound();
    assertEquals("split iv", received.toString(StandardCharsets.UTF_8));
    // The receiver is expected to release what it reads, and releasing the composite frees the
    // ciphertext held inside it.
    assertEquals(0, cipherText.refCnt());
  }
}
