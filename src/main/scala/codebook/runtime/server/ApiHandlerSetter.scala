/*
 * Gathers per-state handlers, one fallback handler and per-state timeouts for an Akka FSM, then
 * registers them through when and whenUnhandled in one pass. Call setupHandlers after all add and
 * set calls, since anything added later is not registered.
 */
package codebook.runtime.server

import akka.actor.FSM

import scala.concurrent.duration.FiniteDuration

trait ApiHandlerSetter[S, D] { this: FSM[S, D] ⇒

  private var _handlers: Map[S, StateFunction]         = Map.empty
  private var _uncategorizedHandlers: Option[StateFunction] = None
  private var _timeouts: Map[S, FiniteDuration]        = Map.empty

  protected def addHandlers(state: S, stateFunction: StateFunction): Unit = {
    // Repeated calls for one state chain handlers with orElse, so for a message both accept, the
    // earliest registered handler wins.
    _handlers = _handlers + _handlers
      .get(state)
      .map(sf ⇒ state → sf.orElse(stateFunction))
      .getOrElse(state → stateFunction)
  }

  protected def addUncategorizedHandlers(stateFunction: StateFunction): Unit = {
    _uncategorizedHandlers = 
      _uncategorizedHandlers
        .map(_.orElse(stateFunction))
        .orElse(Some(stateFunction))
  }

  protected def setTimeout(state: S, timeout: FiniteDuration): Unit = {
    _timeouts = _timeouts + (state → timeout)
  }

  protected def setupHandlers(): Unit = {
    // registers each collected handler with its state's timeout, if one was set
    _handlers.foreach(e ⇒ when(e._1, _timeouts.get(e._1).orNull)(e._2))
    _uncategorizedHandlers.foreach(whenUnhandled(_))
  }
}
