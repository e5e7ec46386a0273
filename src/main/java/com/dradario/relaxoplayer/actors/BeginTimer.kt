/*
 * Carries no fields, so its type alone distinguishes it; instances compare by identity.
 */
package com.dradario.relaxoplayer.actors

class BeginTimer
