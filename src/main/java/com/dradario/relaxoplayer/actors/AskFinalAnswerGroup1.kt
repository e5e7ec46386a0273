/*
 * Asks actor pids[0] to logo-match mats.element[0], then suspends until its untyped reply arrives.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.ForceCheckLogoMatch
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

/**
 * Throws if mats.element is null or either array is empty; waits at most 3250 ms for the reply.
 */
suspend fun askFinalAnswerGroup1(pids: Array<Protos.PID>, mats: Ref.ObjectRef<Array<Mat>>): Any = Actors.requestAwait(pids[0], ForceCheckLogoMatch(mats.element!![0]), Duration.ofMillis(3250L))
