/*
 * Class with no properties, so an instance carries nothing beyond its type.
 */
package com.dradario.relaxoplayer.actors

class UpdateKnownLogo {
}
