/*
 * A closed set of registration states: idle, loading, success carrying a message, and failure
 * carrying the thrown error. A when over it can therefore be exhaustive.
 */
package com.dradario.relaxoplayer

sealed class RegisterStatus {
    object Idle : RegisterStatus()
    object Loading : RegisterStatus()
    data class Success(val message: String) : RegisterStatus()
    data class Failure(val error: Throwable) : RegisterStatus()
}
