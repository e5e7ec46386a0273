/*
 * A member-less singleton; only its identity can be passed or compared.
 */
package com.dradario.relaxoplayer.models

object AmIWindy
