/*
 * Defines a two-way byte transform for packets, with a pass-through version and an AES-CBC version
 * whose encrypt and decrypt each run one complete doFinal per call.
 */
package codebook.runtime.packet

import javax.crypto._
import javax.crypto.spec._

import akka.util.ByteString

trait PacketCipher{
  def encrypt(bytes:ByteString):ByteString
  def decrypt(bytes:ByteString):ByteString
}

final class DummyPacketCipher extends PacketCipher{
  override def encrypt(bytes:ByteString):ByteString = bytes
  override def decrypt(bytes:ByteString):ByteString = bytes
}

final class AESPacketCipher(key:ByteString) extends PacketCipher{
  /**
   * Lazy because _encryptor is declared below; it is first read while building _iv, after
   * _encryptor exists.
   */
  private lazy val _blockSize = _encryptor.getBlockSize
  private val _encryptor = Cipher.getInstance("AES/CBC/PKCS5PADDING")
  private val _decryptor = Cipher.getInstance("AES/CBC/PKCS5PADDING")
  private val _secret = new SecretKeySpec(key.toArray, "AES")
  /**
   * The same all-zero IV serves every message.
   */
  private val _iv = new IvParameterSpec(Array.fill(_blockSize)(0))

  _encryptor.init(Cipher.ENCRYPT_MODE, _secret, _iv)
  _decryptor.init(Cipher.DECRYPT_MODE, _secret, _iv)

  def encrypt(bytes:ByteString):ByteString =
    ByteString(_encryptor.doFinal(bytes.toArray)) 
  def decrypt(bytes:ByteString):ByteString =
    ByteString(_decryptor.doFinal(bytes.toArray))
}
