/*
 * Registers TreePlayer as a Hilt entry point; it adds no code of its own.
 */
package com.dradario.relaxoplayer

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class TreePlayer : Hilt_TreePlayer() {
}
