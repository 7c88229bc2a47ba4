/*
 * Implicit helpers that read a lift-json JValue as a Scala primitive, accepting numbers, and for
 * integral types also numeric strings; any other JSON type throws a RuntimeException.
 */
package codebook.runtime.util

import net.liftweb.json.JsonAST._

object JValueHelper {

  implicit class Converter(jv: JValue) {
    def getBoolean: Boolean = jv match {
      // The nonzero test is made on the value after narrowing to a byte, so JInt(256) and
      // JDouble(0.5) both give false.
      case JInt(num) => num.toByte != 0
      case JDouble(num) => num.toInt.toByte != 0
      // s.toInt throws NumberFormatException on text that is not an integer, such as "true".
      case JString(s) => s.toInt.toByte != 0
      case JBool(b) => b
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getByte: Byte = jv match {
      case JInt(num) => num.toByte
      // Doubles are truncated toward zero before narrowing, so 2.9 gives 2.
      case JDouble(num) => num.toInt.toByte
      case JString(s) => s.toInt.toByte
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getShort: Short = jv match {
      case JInt(num) => num.toShort
      case JDouble(num) => num.toInt.toShort
      case JString(s) => s.toInt.toShort
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getInt: Int = jv match {
      case JInt(num) => num.toInt
      case JDouble(num) => num.toInt
      case JString(s) => s.toInt
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getLong: Long = jv match {
      case JInt(num) => num.toLong
      case JDouble(num) => num.toLong
      case JString(s) => s.toLong
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    /**
     * Unlike the integral getters, getFloat and getDouble do not accept JString.
     */
    def getFloat: Float = jv match {
      case JInt(num) => num.toFloat
      case JDouble(num) => num.toFloat
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getDouble: Double = jv match {
      case JInt(num) => num.toDouble
      case JDouble(num) => num.toDouble
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }

    def getString: String = jv match {
      case JString(s) => s
      case _ => throw new RuntimeException("Invalid JSON deserialization")
    }
  }

}
