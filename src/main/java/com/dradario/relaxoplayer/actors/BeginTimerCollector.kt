/*
 * On each timer tick, reads the preferences and applies the player's background rules: it fades
 * volume in quiet hours, then schedules or cancels an inactivity shutdown from PlayerActivity's
 * key, beat and onset times. When a suggestion source is set and no suggestion dialog with
 * suggestions is open, it stamps the playing channels in recentTimestamps and asks the timer actor
 * for end-of-programme leniency. With programme bumping on, it also replaces undesirable channels
 * and primes one confirmation before an undesirable next programme.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.java.Actors
import android.net.Uri
import com.dradario.relaxoplayer.PlayerActivity
import java.time.LocalTime
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class BeginTimerCollector(
    private val via: Int,
    private val service: WaypointManagerService
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        Timber.d("regularly checking stale primary, secondary, tertiary for undesirable programme via $via")

        val jolt = service.movementListener.activity.prefs.joltMinutes
        // Each preference is a number or a sentinel word: jolt "Off" becomes -1, None and Off
        // elsewhere also become -1, and Mute becomes volume 0; any other non-numeric text makes
        // toInt throw out of emit.
        val jm = if (jolt == "Off") -1 else jolt.toInt()
        val secondary = service.movementListener.activity.prefs.secondaryChannel
        val secondaryLength = if (secondary.contains("None")) -1 else secondary.toInt()
        val tertiary = service.movementListener.activity.prefs.tertiaryChannel
        val tertiaryLength = if (tertiary.contains("None")) -1 else tertiary.toInt()
        val quietHoursString = service.movementListener.activity.prefs.quietHours
        val quietHours = if (quietHoursString.contains("Off")) -1 else quietHoursString.toInt()
        val quietHoursVolumeString = service.movementListener.activity.prefs.quietVolume
        val quietHoursVolume = if (quietHoursVolumeString.contains("Mute")) 0 else quietHoursVolumeString.toInt()
        val channelBump = service.movementListener.activity.prefs.programmeBumping
        val currentTime = System.currentTimeMillis()
        val timeSinceUserActivity = currentTime - PlayerActivity.lastKeyTime
        // Integer division truncates, so 125,000 ms idle gives 2 minutes and anything under 60,000
        // ms gives 0.
        val minutesSinceUserActivity = timeSinceUserActivity / 60 / 1000
        Timber.d("quietHours $quietHours")
        Timber.d("quietHoursVol $quietHoursVolume")
        if (quietHours == -30 && minutesSinceUserActivity >= 30) {
            service.movementListener.taperOffSoundGently(quietHoursVolume)
        } else if (quietHours == -1 && !quietHoursString.contains("Off") && minutesSinceUserActivity > 0) {
            service.movementListener.taperOffSoundGently(quietHoursVolume)
        } else if (quietHours >= 0) {
            val now = LocalTime.now()
            // Clock time as an HHMM integer, e.g. 23:10 becomes 2310, comparable with the stored
            // quiet-hours start.
            val currentTimeInt = now.hour * 100 + now.minute
            Timber.d("currentTimeInt $currentTimeInt selectedTime $quietHours")
            // quiet hours only apply in the evening or early morning
            if ((currentTimeInt >= quietHours || (currentTimeInt in 0..900 && quietHours > 900)) && (currentTimeInt in 2000..2400 || currentTimeInt in 0..900) && minutesSinceUserActivity > 20) {
                service.movementListener.taperOffSoundGently(quietHoursVolume)
            }
        }
        Timber.d("mins since last user activity $minutesSinceUserActivity")
        Timber.d("isActive joltUpcoming ${service.joltJob?.isActive}")
        // The timeout is five minutes shorter than a jolt setting above five, so 30 gives
        // 1,500,000 ms and 5 gives 300,000 ms; "Off" (-1) gives -60,000, which only the last
        // branch below handles.
        val finalInactivityTimeout = (if (jm > 5) {
            (jm - 5) * 60
        } else {
            jm * 60
        }) * 1000
        val lastUserActivity = PlayerActivity.lastKeyTime
        // Shutdown is due when lastBeatTime is not ahead of now, a key press has been recorded,
        // jolt is on and the last key press is older than the timeout.
        if (PlayerActivity.lastBeatTime < currentTime && lastUserActivity > 0 && jm > 0 && lastUserActivity < currentTime - finalInactivityTimeout) {
            // shutdownAfterInactivity is called only while lastBeatTime is negative, with
            // inactivity "Off" passed as -1; otherwise this tick only logs.
            if (PlayerActivity.lastBeatTime < 0) {
                val i = service.movementListener.activity.prefs.inactivityMinutes
                val j = if (i.contains("Off")) -1 else i.toInt()
                service.movementListener.shutdownAfterInactivity(j)
            }
            Timber.d("we will force shutdown due to inactivity soon")
        } else if (PlayerActivity.lastKeyTime > PlayerActivity.lastOnsetTime && PlayerActivity.lastBeatTime > currentTime) {
            // Reached when a key press is newer than lastOnsetTime while lastBeatTime still lies
            // ahead.
            service.movementListener.cancelShutdown()
        } else if (finalInactivityTimeout <= 0) {
            Timber.d("finalInactivityTimeoutMins negative - inactivity")
        }
        if (service.movementListener.activity.prefs.suggestionSource == null) {
            Timber.d("user is selecting or not playing, leave him alone from with timer via $via")
        } else if (!(PlayerActivity.movementMenu.isSuggestionDiaglogMenuOpen() && service.playlistManager.playlistInfo.suggestions.size > 0)) {
            // Guide data is refreshed and sent to the infobar only while the menu is visible.
            if (!PlayerActivity.movementMenu.isMenuHidden) {
                service.playlistManager.refreshEpgIfStale()
                service.sendEpgDataToInfobar()
            }

            // Secondary and tertiary are stamped only when the primary is set, and a URI missing
            // from urlToName is stamped under the empty name.
            val chooseUri = PlayerActivity.channelUris[0]
            if (chooseUri != null) {
                val name = service.playlistManager.playlistInfo.urlToName.get(chooseUri.toString())
                val nextActualName = name ?: ""
                service.recentTimestamps[nextActualName] = System.currentTimeMillis()
                val secondaryUri = PlayerActivity.channelUris[1]
                if (secondaryUri != null) {
                    val name2 = service.playlistManager.playlistInfo.urlToName.get(secondaryUri.toString())
                    val nextActualName2 = name2 ?: ""
                    service.recentTimestamps[nextActualName2] = System.currentTimeMillis()
                }
                val tertiaryUri = PlayerActivity.channelUris[2]
                if (tertiaryUri != null) {
                    val name2 = service.playlistManager.playlistInfo.urlToName.get(tertiaryUri.toString())
                    val nextActualName2 = name2 ?: ""
                    service.recentTimestamps[nextActualName2] = System.currentTimeMillis()
                }
                // The next programme's URL is looked up the same way, but an unknown one is
                // skipped instead of being stored under the empty name.
                val nextUrl = service.getNextProgrammeTitle()
                if (nextUrl != "") {
                    val name3 = service.playlistManager.playlistInfo.urlToName.get(nextUrl) ?: ""
                    if (name3 != "") {
                        service.recentTimestamps[name3] = System.currentTimeMillis()
                    }
                }
            }

            if (tertiaryLength > 0 && PlayerActivity.mainPlayer != null) {
                val urlForDoleniency = PlayerActivity.channelUris[0]
                if (urlForDoleniency != null && !PlayerActivity.offPiste && !PlayerActivity.advertActive) {
                    // A missing time defaults to 0, giving a distance far outside the window
                    // below.
                    val endTime = service.playlistManager.playlistInfo.startTimes.get(urlForDoleniency.toString()) ?: 0L
                    val minutesUntilEnd = (endTime - System.currentTimeMillis()) / 1000 / 60
                    // Division truncates toward zero, so the window covers times less than 180,000
                    // ms either side of now: 179,999 ms gives 2, and 180,000 ms gives 3.
                    if (minutesUntilEnd in -2..2) {
                        Timber.d("doleniencyEnd protection")
                        Timber.d("endStopLeniencyUntil $endTime, wasAdvertEverOver ${PlayerActivity.adEverOver}")
                        if (!PlayerActivity.adEverOver) {
                            Actors.send(PlayerActivity.timerPid, LeniencyRequested(tertiaryLength, endTime))
                        }
                    }
                }
            }

            if (channelBump && PlayerActivity.mainPlayer != null) {
                Timber.d("doProgrammeBumping")
                var newUrl: String?

                val primaryUri = PlayerActivity.channelUris[0]
                if (primaryUri != null && !service.playlistManager.isChannelDesirable(primaryUri.toString())) {
                    Timber.d("found some undesirable stuff on primary right now")
                    val currentTimeMillis = System.currentTimeMillis()
                    // Leaves emit entirely, skipping the secondary, tertiary and next-programme
                    // checks and the reset below, if a jolt started within 240,000 ms (four
                    // minutes) or a suggestion time lies ahead.
                    if (service.jumpStartTime > currentTimeMillis - 240000 || service.lastSuggestTime > currentTimeMillis) {
                        return
                    }
                    // Gathers the primary plus any slot holding the same URI; index 0 always
                    // matches itself, so findGoodProgrammeNow receives at least one vararg.
                    val tempArray = arrayOf<Uri?>()
                    val iterator = arrayOf(0, 1, 2).iterator()
                    var uriSarray: Array<Uri?> = tempArray
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (PlayerActivity.channelUris[next] == PlayerActivity.channelUris[0]) {
                            val next2 = PlayerActivity.channelUris[next]
                            uriSarray = uriSarray.plus(next2)
                        }
                    }
                    newUrl = service.playlistManager.findGoodProgrammeNow(*uriSarray)
                    service.movementListener.scheduleJolt(0, newUrl, false)
                }
                val secondaryUri = PlayerActivity.channelUris[1]
                if (secondaryUri != null && !service.playlistManager.isChannelDesirable(secondaryUri.toString())) {
                    Timber.d("found some undesirable stuff on secondary right now")
                    // Secondary and tertiary replacements are searched with all three slots; the
                    // secondary switch happens only when a replacement was found.
                    newUrl = service.playlistManager.findGoodProgrammeNow(*PlayerActivity.channelUris)
                    if (newUrl != null) {
                        service.movementListener.switchSecondaryUri(1, newUrl, false)
                    }
                }
                val tertiaryUri = PlayerActivity.channelUris[2]
                if (tertiaryUri != null && !service.playlistManager.isChannelDesirable(tertiaryUri.toString())) {
                    Timber.d("found some undesirable stuff on tertiary right now")
                    newUrl = service.playlistManager.findGoodProgrammeNow(*PlayerActivity.channelUris)
                    service.movementListener.switchSecondaryUri(2, newUrl, false)
                }
                val nextPrimaryUri = PlayerActivity.channelUris[0]
                if (nextPrimaryUri != null) {
                    val nextPrimaryName = service.playlistManager.isNextDesirable(nextPrimaryUri.toString())
                    if (!nextPrimaryName) {
                        Timber.d("found some undesirable stuff coming up on primary, requesting new card to activate then")
                        val currentTimeMillis = System.currentTimeMillis()
                        // A missing start becomes -1, which the nextActual > 0 test below
                        // excludes.
                        val nextActual = service.playlistManager.playlistInfo.startTimes.get(PlayerActivity.channelUris[0].toString()) ?: -1L
                        val nextActualName = service.playlistManager.playlistInfo.nextTitles.get(PlayerActivity.channelUris[0].toString()) ?: ""
                        // Acts when the next programme starts within 60,000 ms or has already
                        // started; a start 45 seconds ahead qualifies, while one 2 minutes ahead
                        // waits for a later tick.
                        if (!service.isAutosurfing && currentTimeMillis + 1 * 60000 > nextActual && nextActual > 0) {
                            // isPrimed lets the confirmation be posted to the activity's handler
                            // once until the reset below clears it.
                            if (!service.isPrimed) {
                                val ageRestriction = service
                                val movementListener = ageRestriction.movementListener
                                Timber.d("UndesirableBumperConfirm for $nextActualName")
                                movementListener.activity.handler.post(
                                    UndesirableBumperConfirm(
                                        movementListener,
                                        nextActualName,
                                        nextActual
                                    )
                                )
                                ageRestriction.isPrimed = true
                            }
                            // Each qualifying tick pushes lastPopTime 600,000 ms ahead, which
                            // delays the reset below.
                            service.lastPopTime = currentTimeMillis + 10 * 60000
                        }
                    }
                }
                // clear the bumping state once the pop-up window has passed or a suggestion is imminent
                if (currentTime > service.lastPopTime || (currentTime + 1 * 60000 > service.lastSuggestTime && service.lastSuggestTime > 0)) {
                    // Uses the tick's start time; the reset also fires when lastSuggestTime is
                    // positive and less than 60,000 ms ahead or already past, and setting it to -1
                    // keeps that test false.
                    service.isPrimed = false
                    service.isAutosurfing = false
                    service.lastSuggestTime = -1L
                }
            }
        } else {
            Timber.d("user is selecting or not playing, leave him alone from with timer via $via")
        }
    }
}
