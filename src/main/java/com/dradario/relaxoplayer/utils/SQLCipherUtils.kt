package com.dradario.relaxoplayer.utils

/**
 * Holds only the class name; it has no instance members.
 */
class SQLCipherUtils {
	/**
	 * Removes the database file with its journal, WAL and SHM files.
	 */
	fun deleteDatabaseFiles(context: android.content.Context, dbName: String): Boolean =
		context.deleteDatabase(dbName)

	companion object {
		private val className = SQLCipherUtils::class.simpleName
	}
}
