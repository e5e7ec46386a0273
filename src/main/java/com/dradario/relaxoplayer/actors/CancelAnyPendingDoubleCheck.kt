/*
 * Field-less class whose meaning lies only in its type; instances hold no state.
 */
package com.dradario.relaxoplayer.actors

class CancelAnyPendingDoubleCheck
