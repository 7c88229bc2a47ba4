/*
 * Wraps a Typesafe Config so that reads give an Option or a caller's default instead of throwing.
 * Each Opt reader checks the path with has, then runs the matching Config getter inside safeRead.
 * The defaulted getters just fall back on their Opt reader's result.
 */
package codebook.runtime.util

import com.typesafe.config.Config

import scala.collection.JavaConverters._

object SafeConfig {

  implicit class SafeConfigReader(config: Config) {
    /**
     * Gives back the whole config, not the subtree at path, so callers use it only to check that
     * the path exists; hasPath is false for a null value too.
     */
    def has(path: String): Option[Config] = if (config.hasPath(path)) Some(config) else None

    // Any failure while reading the value yields None
    def safeRead[T](key: String)
      (f: (Config, String) => T): Option[T] = {
        try {
          Some(f(config, key))
        } catch {
          case _: Throwable => None
        }
      }

    /**
     * A present but wrongly typed value also gets the default: with key = "abc", getInt(key, 5)
     * returns 5.
     */
    def getBoolean(path: String, default: Boolean): Boolean = getBooleanOpt(path).getOrElse(default)
    def getInt(path: String, default: Int): Int = getIntOpt(path).getOrElse(default)
    def getIntList(path: String, default: List[Int]): List[Int] = getIntListOpt(path).getOrElse(default)
    def getLong(path: String, default: Long): Long = getLongOpt(path).getOrElse(default)
    def getLongList(path: String, default: List[Long]): List[Long] = getLongListOpt(path).getOrElse(default)
    def getString(path: String, default: String): String = getStringOpt(path).getOrElse(default)
    def getStringList(path: String, default: List[String]): List[String] = getStringListOpt(path).getOrElse(default)

    def getBooleanOpt(path: String): Option[Boolean] =
      has(path).flatMap(_ => safeRead(path)(_ getBoolean _))
    def getIntOpt(path: String): Option[Int] =
      has(path).flatMap(_ => safeRead(path)(_ getInt _))
    def getIntListOpt(path: String): Option[List[Int]] =
      // Ascribing x: Int unboxes each java.lang.Integer into a Scala Int.
      has(path).flatMap(_ => safeRead(path)(_.getIntList(_).asScala.map(x => x: Int).toList))
    def getLongOpt(path: String): Option[Long] =
      has(path).flatMap(_ => safeRead(path)(_ getLong _))
    def getLongListOpt(path: String): Option[List[Long]] =
      has(path).flatMap(_ => safeRead(path)(_.getLongList(_).asScala.map(x => x: Long).toList))
    def getStringOpt(path: String): Option[String] =
      has(path).flatMap(_ => safeRead(path)(_ getString _))
    def getStringListOpt(path: String): Option[List[String]] =
      has(path).flatMap(_ => safeRead(path)(_.getStringList(_).asScala.toList))
    /**
     * Has no defaulted counterpart, so callers must handle None themselves.
     */
    def getConfigListOpt(path: String): Option[List[Config]] =
      has(path).flatMap(_ => safeRead(path)(_.getConfigList(_).asScala.toList))
  }
}
