/*
 * Keeps a shared map from Long ids to actor refs. Writes run under `synchronized` and swap an
 * immutable map into a volatile field, so lookups read the latest snapshot without locking.
 */
package codebook.runtime.server

import akka.actor.ActorRef
import akka.event.slf4j.SLF4JLogging

class UserServiceActorPool extends SLF4JLogging {
  @volatile private var _serviceActors: Map[Long, ActorRef] = Map()

  def register(id: Long, actor: ActorRef) = synchronized {
    _serviceActors += (id -> actor)
  }

  def unregister(id: Long) = synchronized {
    _serviceActors -= id
  }

  def contains(id: Long) = _serviceActors.contains(id)

  def apply(id: Long) = _serviceActors.get(id)

  def apply() = _serviceActors
}

object UserServiceActorPool extends UserServiceActorPool
