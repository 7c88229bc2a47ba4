/*
 * Merges the config fragments of several HasAkkaConfig objects into one AkkaConfig. Their
 * akkaConfig strings are joined in argument order, and the union of their akkaExtensions is
 * appended as a quoted akka.extensions list.
 */
package codebook.runtime.util

import com.typesafe.config.{Config, ConfigFactory}

object AkkaConfigBuilder {

  case class AkkaConfig(config: String) {
    override def toString: String = config

    def toConfig: Config = ConfigFactory.parseString(config)
  }

  def apply(objs: HasAkkaConfig*): AkkaConfig = {
    var extensions: Set[String] = Set.empty

    // Fragments are joined with no separator, so each one should end with its own newline.
    val config = objs.foldLeft("") {
      (s, o) =>
        if (o.akkaExtensions.nonEmpty) extensions = extensions ++ o.akkaExtensions
        s + o.akkaConfig
    }

    AkkaConfig(config +
      s"akka.extensions = [ ${extensions.map(e => "\"" + e + "\"").mkString(",")} ]\n")
  }

}
