/*
 * Refines a channel's threshold from a minion's running average, writing the average into
 * betterAvg.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

object ThresholdUpdateWorker {
    suspend fun run(betterAvg: Ref.IntRef, service: LogoDiscoveryHunterService, request: String, pid: Protos.PID) {
                        coroutineScope {
                            val deferred = async {
                                AwaitRunningAverage.run(pid)
                            }
                            // The reply is a future, and get() blocks until the average arrives.
                            betterAvg.element = ((deferred.await() as CompletableFuture<*>).get() as Number).toInt()
                            Timber.d("betterAvg " + betterAvg.element)
                            Timber.d("quadrantGoodCount " + service.quadrantGoodCount[request])

                            if(betterAvg.element > service.thresholds[request]!!) {
                                // Above a threshold over 300, the threshold becomes 90% of the
                                // average. At or below 300 it becomes 90% of the integer mean of
                                // both, and the good count restarts; for example, 200 and 260 give
                                // 230 * 0.9 = 207.
                                if (service.thresholds[request]!!
                                    > 300) {
                                    service.thresholds[request] = (betterAvg.element * 0.9).toInt()
                                } else {
                                    Timber.d("leniency for tiny grabs first threshold bump up")
                                    betterAvg.element =
                                        ((betterAvg.element + service.thresholds[request]!!
                                                ) / 2 * 0.9).toInt()
                                    service.thresholds[request] = betterAvg.element
                                    service.quadrantGoodCount[request] = 0
                                }
                            }
                            else {
                                // A lower average replaces the threshold only after more than 10
                                // good detections and when it stays above 150.
                                if((service.quadrantGoodCount[request] ?: -1) > 10 && betterAvg.element > 150) {
                                    Timber.d("allowing new better average lower than the set thresh because it is working near enough")
                                    service.thresholds[request] = betterAvg.element
                                    service.quadrantGoodCount[request] = 0
                                }

                            }
                        }
    }
}
