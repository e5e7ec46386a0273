/*
 * Neither parameter has val, so instances keep no url or room afterwards.
 */
package com.dradario.relaxoplayer.actors

import java.net.URL

class LatestUri(url: URL?, room: String)
