/*
 * Akka serializers that turn Request and Response messages into bytes with their own toByteString,
 * and back into messages through a Decoder that a concrete class supplies. No manifest is written,
 * so the decoder must recognise the message type from the bytes alone. fromBinary throws when the
 * decoder returns None.
 */
package codebook.runtime.protocol

import akka.serialization.Serializer
import akka.util.ByteString
import codebook.runtime.util.ByteStringReader

trait AkkaRequestSerializer extends Serializer {
  def decoder: Decoder
  override def includeManifest: Boolean = false

  /**
   * Akka chooses a serializer by this id, so it must differ from the response serializer's 1002.
   */
  override def identifier = 1001

  override def toBinary(obj: AnyRef) = obj match {
    case r: Request => r.toByteString.toArray
    case other      => throw new RuntimeException("Unkonw type")
  }

  override def fromBinary(bytes: Array[Byte],
                          clazz: Option[Class[_]]): AnyRef = {
    decoder.decodeRequest(new ByteStringReader(ByteString(bytes)))
      .getOrElse(throw new RuntimeException("Unknown type"))
  }

}

trait AkkaResponseSerializer extends Serializer {
  def decoder: Decoder
  override def includeManifest: Boolean = false

  override def identifier = 1002

  override def toBinary(obj: AnyRef) = obj match {
    case r: Response => r.toByteString.toArray
    case other       => throw new RuntimeException("Unkonw type")
  }

  override def fromBinary(bytes: Array[Byte],
                          clazz: Option[Class[_]]): AnyRef = {
    decoder.decodeResponse(new ByteStringReader(ByteString(bytes)))
      .getOrElse(throw new RuntimeException("Unknown type"))
  }
}
