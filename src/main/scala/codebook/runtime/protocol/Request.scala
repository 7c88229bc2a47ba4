/*
 * Base for protocol messages. Each message is written as a little-endian short cmdId followed by
 * the long timestamp, which takes ten bytes before any subclass fields.
 */
package codebook.runtime.protocol

abstract class Request(val timestamp: Long) {
  import codebook.runtime.util.ByteStringHelper.LE._

  def cmdId: Short
  def importance = 1

  def toByteString = shortToByteString(cmdId) ++ longToByteString(timestamp)

  /**
   * Equality and hashCode use the timestamp alone, so cmdId plays no part.
   */
  def ==(other: Request) = timestamp == other.timestamp
  override def hashCode: Int = timestamp.hashCode
  override def equals(other: Any): Boolean = other match {
    case other: Request => this == other
    case _                             => false
  }
}
