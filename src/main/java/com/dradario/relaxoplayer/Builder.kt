/*
 * Declares an empty class with no members, parameters or supertype.
 */
package com.dradario.relaxoplayer

class `DaggerTreePlayer_HiltComponents_SingletonC$Builder`
