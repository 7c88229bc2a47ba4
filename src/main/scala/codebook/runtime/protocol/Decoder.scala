/*
 * Reads a Request or Response from a reader, giving None when the bytes match neither.
 */
package codebook.runtime.protocol

import codebook.runtime.util.ByteStringReader

trait Decoder {
  def decodeRequest(reader:  ByteStringReader):  Option[Request]
  def decodeResponse(reader: ByteStringReader): Option[Response]
}
