package com.dradario.relaxoplayer.utils

/**
 * Holds only the class name; it has no instance members.
 */
class SQLCipherUtils {
	companion object {
		private val className = SQLCipherUtils::class.simpleName
	}
}
