/*
 * Declares a singleton with no members, so every use shares one instance.
 */
package com.dradario.relaxoplayer.models

object SetNoTemplateCropping
