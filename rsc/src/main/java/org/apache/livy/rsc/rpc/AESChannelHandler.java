package org.apache.livy.rsc.rpc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.livy.rsc.Utils;

/**
 * Channel handler for encryption. Uses AES with CFB8 mode. Keys are exchanged as base64 strings.
 */
public class AESChannelHandler extends ChannelDuplexHandler {
  private static final int IV_SIZE = 16;

  // Key size in bits to use; 0 yields no key.
  public static String generateKey(int keySizeInBits) {
    if (0 == keySizeInBits) {
      return null;
    }

    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(keySizeInBits);
      return keyToString(keyGenerator.generateKey());
    } catch (NoSuchAlgorithmException e) {
      throw Utils.propagate(e);
    }
  }

  static String keyToString(SecretKey keyObj) {
    return Base64.getEncoder().encodeToString(keyObj.getEncoded());
  }

  static SecretKey stringToKey(String keyStr) {
    byte[] bytes = Base64.getDecoder().decode(keyStr);
    return new SecretKeySpec(bytes, 0, bytes.length, "AES");
  }

  public static void addEncryptionHandler(ChannelPipeline pipeline, String keyStr) {
    try {
      pipeline.addLast(new AESChannelHandler(stringToKey(keyStr)));
    } catch (GeneralSecurityException e) {
      throw Utils.propagate(e);
    }
  }

  /**
   * Creates an AES CFB8 cipher using NoPadding. NoPadding gives us Stream Cipher behaviour
   * and we dont need to consider padding sizes. In CFB8 mode each block's
   * ciphertext depends on the previous block's.
   *
   * @param mode Cipher mode. Used either decryption or encryption.
   * @return Instance of Cipher
   */
  private static Cipher createCipher(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    cipher.init(mode, key, ivSpec);
    return cipher;
  }

  private final SecureRandom secureRandom = new SecureRandom();
  private final SecretKey key;
  private Cipher readCipher = null;
  private ByteBuf partialIv = null;
  final byte[] iv;
  private final Cipher writeCipher;
  private boolean ivSent = false;

  public AESChannelHandler(SecretKey key) throws GeneralSecurityException {
    this.key = key;
    this.iv = new byte[IV_SIZE];
    secureRandom.nextBytes(this.iv);
    this.writeCipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (!(msg instanceof ByteBuf)) {
      ctx.fireChannelRead(msg);
      return;
    }

    ByteBuf buf = (ByteBuf) msg;
    if (partialIv != null) {
      buf = Unpooled.wrappedBuffer(partialIv, buf);
      partialIv = null;
    }
    if (readCipher == null && buf.readableBytes() < IV_SIZE) {
      // If we don't have enough data for IV, keep what came until the rest arrives.
      partialIv = buf;
      return;
    }

    if (readCipher == null) {
      // if readCipher isn't initialized, consume the iv from the data and initialize it.
      initReadCipher(buf);
    }

    if (buf.readableBytes() > 0) {
      // fire the decrypted data that follows the iv.
      final ByteBuf outputBuf = transcode(buf, readCipher);
      ctx.fireChannelRead(outputBuf);
    }
    buf.release();
  }

  /**
   * Runs the readable bytes of buf through the cipher into a newly allocated buffer.
   *
   * @param buf    Input buffer
   * @param cipher Cipher instance
   * @return Transcoded buffer
   */
  private ByteBuf transcode(ByteBuf buf, Cipher cipher) throws GeneralSecurityException {
    int inLen = buf.readableBytes();
    int outSize = cipher.getOutputSize(inLen);
    ByteBuffer out = ByteBuffer.allocate(outSize);
    for (ByteBuffer nioBuf : buf.nioBuffers()) {
      cipher.update(nioBuf, out);
    }
    out.flip();
    return Unpooled.wrappedBuffer(out);
  }

  /**
   * Initialize readCipher using the first 16 bytes of buf as the iv.
   *
   * @param buf Input buffer
   */
  private void initReadCipher(ByteBuf buf) throws GeneralSecurityException {
    byte[] ivArray = new byte[IV_SIZE];
    buf.readBytes(ivArray);
    readCipher = createCipher(Cipher.DECRYPT_MODE, key, ivArray);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
          throws Exception {
    if (!ivSent) {
      ctx.write(Unpooled.wrappedBuffer(iv));
      ivSent = true;
    }
    if (!(msg instanceof ByteBuf)) {
      ctx.write(msg, promise);
      return;
    }
    ByteBuf buf = (ByteBuf) msg;
    ByteBuf outputBuf = transcode(buf, writeCipher);
    buf.release();
    ctx.write(outputBuf, promise);
  }
}
