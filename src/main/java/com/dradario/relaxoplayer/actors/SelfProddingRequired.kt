/*
 * Declares a fieldless class, so its instances are told apart only by their type.
 */
package com.dradario.relaxoplayer.actors

class SelfProddingRequired
