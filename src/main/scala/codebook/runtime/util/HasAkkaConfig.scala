/*
 * Lets an object contribute a config fragment and extension names to AkkaConfigBuilder; both
 * default to empty.
 */
package codebook.runtime.util

trait HasAkkaConfig {

  def akkaConfig: String = ""

  def akkaExtensions: Set[String] = Set.empty

}
