/*
 * Holds shared fixed durations, plus holder objects whose imported contents supply an implicit
 * Akka Timeout for ask calls.
 */
package codebook.runtime.util

import akka.util.Timeout

import scala.concurrent.duration.Duration

object TimeLimits {
  /**
   * Each duration is lazy, so it is built on first use, for example when a holder below first
   * creates its timeout.
   */
  lazy val _1s = Duration(1, "s")
  lazy val _5s = Duration(5, "s")
  lazy val _10s = Duration(10, "s")
  lazy val _20s = Duration(20, "s")
  lazy val _30s = Duration(30, "s")
  lazy val _60s = Duration(60, "s")
  lazy val _120s = Duration(120, "s")
  lazy val _300s = Duration(300, "s")

  /**
   * Import a member's contents to put its implicit ask timeout in scope, e.g. import
   * TimeLimits.timeout5s._
   */
  object timeout5s {
    implicit val timeout = Timeout(_5s)
  }

  object timeout10s {
    implicit val timeout = Timeout(_10s)
  }

  object timeout20s {
    implicit val timeout = Timeout(_20s)
  }

  object timeout30s {
    implicit val timeout = Timeout(_30s)
  }

  /**
   * Imported the same way: TimeLimits.timout60s._ gives a 60-second timeout.
   */
  object timout60s {
    implicit val timeout = Timeout(_60s)
  }

  object timeout120s {
    implicit val timeout = Timeout(_120s)
  }

  /**
   * Longest limit, 300 seconds.
   */
  object timeout300s {
    implicit val timeout = Timeout(_300s)
  }

}
