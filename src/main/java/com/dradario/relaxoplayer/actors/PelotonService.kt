/*
 * Holds one read-only flag that defaults to false when omitted.
 */
package com.dradario.relaxoplayer.actors

class PelotonService(val pelotonMetaAutomationEnabled: Boolean = false)
