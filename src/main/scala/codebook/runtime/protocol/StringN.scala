/*
 * Length-prefixed UTF-8 strings: a VLong byte count followed by the bytes. A null is written as
 * length 0, and text is cut to limit characters on both write and read.
 */
package codebook.runtime.protocol

import akka.util.ByteString
import codebook.runtime.util.ByteStringReader
import net.liftweb.json.JsonAST.{ JValue, JString }

trait StringN {
  def str: String
  def limit: Int

  def toByteString =
    if (str == null) {
      // VLong with Zero length
      VLong(0).toByteString
    } else {
      // limit counts chars, not bytes. For example, limit 3 on "héllo" keeps "hél", which is 4
      // bytes.
      if (str.length > limit) {
        // UTF8 encoding
        val bytes = str.substring(0, limit).getBytes("UTF-8")
        VLong(bytes.length).toByteString ++ ByteString(bytes)
      } else {
        val bytes = str.getBytes("UTF-8")
        VLong(bytes.length).toByteString ++ ByteString(bytes)
      }
    }

  def toJValue: JValue = JString(str)
}

object StringN {
  def decode(reader: ByteStringReader, limit: Int): String = {
    val len = VLong(reader).v
    // A zero length reads no bytes and yields "", so a null written earlier is decoded as the
    // empty string.
    if (len == 0) {
      ""
    } else {
      val bytes = reader.readBytes(len.toInt)
      val str = new String(bytes.toArray, "UTF-8")
      if (str.length > limit) str.substring(0, limit)
      else str
    }
  }
}
