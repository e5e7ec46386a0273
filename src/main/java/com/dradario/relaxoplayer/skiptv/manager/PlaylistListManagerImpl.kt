/*
 * Loads an M3U playlist and fills an in-memory store of channel and now/next programme data. The
 * playlist comes from a copy cached under the app's files directory, or is downloaded and then
 * parsed. RetrieveFeedTask runs loadPlaylist on a worker thread. Its onPostExecute then queries
 * the programme content provider for each channel and writes the results into playlistInfo, keyed
 * by stream URL. Other methods query the same provider to pick a random channel, or the current or
 * next programme, while skipping titles that match excludedCategories. The refresh methods compare
 * timestamps kept in the default SharedPreferences and post fetchPlaylistAndGuide to decide when
 * to reload; waypointManager must be set before any of these paths run.
 */
package com.dradario.relaxoplayer.skiptv.manager

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi

import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.StyledMovementButtonMenu
import com.dradario.relaxoplayer.actors.WaypointManagerService
import com.dradario.relaxoplayer.models.WaypointProgramme
import com.dradario.relaxoplayer.skiptv.manager.pojo.PlaylistListInfo
import com.dradario.relaxoplayer.skiptv.models.M3UItem
import com.dradario.relaxoplayer.skiptv.models.M3UPlaylist
import com.dradario.relaxoplayer.skiptv.models.xmltv.XmlTvDefs.ProgrammeColumns
import com.dradario.relaxoplayer.skiptv.utils.DownloadXmlTask
import com.dradario.relaxoplayer.skiptv.utils.M3UParser
import com.dradario.relaxoplayer.utils.RetrieveFeedTaskManager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.stream.Collectors

import timber.log.Timber

// Gather full playlist data in background thread, store in ram
@UnstableApi
class PlaylistListManagerImpl(@JvmField val context: Context) {
    /**
     * Set only inside onPostExecute by casting context, so the context given to this class must be
     * an AppCompatActivity by the time a feed task completes, or that cast throws.
     */
    lateinit var activity: AppCompatActivity
    /**
     * Must be assigned before fetchPlaylistAndGuide starts a guide download, before saveFavourites
     * or setMovement, and before a feed task completes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var waypointManager: WaypointManagerService
    /**
     * The most recently started feed task; it is also registered in
     * RetrieveFeedTaskManager.feedTasks under its hashCode, the same key onPostExecute removes.
     */
    var feedTask: RetrieveFeedTask? = null
    /**
     * Cursor reads depend on this column order: index 0 is the row id, 1 the title, 2 the channel
     * id, 3 the start and 4 the stop time.
     */
    val shortProjection =
        arrayOf("_id", "title", "ch_id", "start", "stop")
    /**
     * The same columns as shortProjection plus the description at index 5, which the current and
     * next lookups read as programme text.
     */
    val detailedProjection =
        arrayOf("_id", "title", "ch_id", "start", "stop", "desc")

    /**
     * Titles are matched against this list in different ways. The SQL queries use it as NOT LIKE
     * '%entry%' patterns, findGoodProgrammeNow as case-insensitive substrings, and
     * isChannelDesirable and isNextDesirable as whole titles compared without case.
     */
    @JvmField var excludedCategories =
        arrayOf("danoz direct", "home shopping", "Brand Developers", "Infomercial", "Global Shop", "TV Shop", "Paid Programming")
    /**
     * Delegates to excludedCategories, so reading or assigning this property reads or replaces
     * that same array.
     */
    var badProgrammesHardCodedAustralia by this::excludedCategories

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object; the
     * refresh methods post fetchPlaylistAndGuide onto it instead of calling it directly.
     */
    var handler = Handler()
    /**
     * 5 × 60 × 60 × 1000 = 18,000,000 ms, i.e. five hours; a guide last refreshed longer ago than
     * this counts as stale.
     */
    var guideRefreshInterval: Long = 5 * 60 * 60 * 1000L

    /**
     * Set in onPreExecute and cleared at the end of onPostExecute on both the failure and success
     * paths, including the early return; while it is true, fetchPlaylistAndGuide will not start
     * another feed task.
     */
    var feedTaskRunning = false

    /**
     * The in-memory store that onPostExecute fills, keyed mostly by stream URL; the StringData
     * accessors and the lookup methods read it.
     */
    @JvmField var playlistInfo = PlaylistListInfo()
    // what the folder list toggles: the same maps as waypointManager.pinnedUrls / selectedUrls once a playlist loads
    @JvmField val favourites = hashMapOf<String, Boolean>()
    /**
     * Filled from the saved "hide_groups_channels" set in onPostExecute. Like favourites, entries
     * are only ever added here with the value true, and the map is never cleared, so keys from
     * earlier loads stay.
     */
    @JvmField val hiddenGroups = hashMapOf<String, Boolean>()
    /**
     * Both this field and playlistData refer to this same instance.
     */
    @JvmField val listManager = this
    @JvmField val playlistData = this
    /**
     * Shared by the refresh methods; lastPlaylist and lastGuide are read from it once at
     * construction and read again in refreshEpg, and loadPlaylist also updates lastPlaylist.
     */
    var prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    var lastPlaylist: String? = prefs.getString("last_playlist", null)
    var lastGuide: String? = prefs.getString("last_guide", null)

    /**
     * Only logs the values loaded from preferences.
     */
    init {
        Timber.d("PlaylistListManagerImpl called, presumably by VideoListingActivity, mPlaylistListInfo: " + (playlistInfo == null) + ", lastPlaylist: " + (lastPlaylist == null))
        Timber.d("lastPlaylist: $lastPlaylist")
        Timber.d("lastGuide: $lastGuide")
    }


    /**
     * Records the URI and two timestamps, then works out a cache file name from the text after the
     * last separator. A cached copy younger than seven hours is parsed; otherwise the playlist is
     * downloaded to that file and then parsed. Null is returned for a URI without a separator, an
     * empty file name, a directory that cannot be created, or any exception. For "a/b/list.m3u"
     * the cache is files/splayer/list.m3u.
     */
    fun loadPlaylist(mediaUri: String?): M3UPlaylist? {
        // Declared outside the try so the outer catch can delete a cached file left by a failed
        // download or parse.
        var tempFile: File? = null
        return try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val prefsEditor = prefs.edit()
            // Stamping last_guide_attempt and last_guide_repushed to now restarts the one-minute
            // and two-minute windows that refreshEpg and refreshEpgIfStale check; commit writes
            // synchronously.
            prefsEditor.putString("last_playlist", mediaUri)
            prefsEditor.putLong("last_guide_attempt", System.currentTimeMillis())
            prefsEditor.putLong("last_guide_repushed", System.currentTimeMillis())
            prefsEditor.commit()
            lastPlaylist = mediaUri

            val separator = File.separator
            // A null mediaUri throws here; the outer catch turns that into a null result.
            if (mediaUri!!.contains(separator)) {
                val lastIndex: Int = mediaUri.lastIndexOf(separator!!)
                // A URI that ends with the separator leaves an empty name and returns null below.
                val tempFileName: String = mediaUri.substring(lastIndex + 1, mediaUri.length)
                Timber.d("tempFileName: $tempFileName")
                if (tempFileName.isEmpty()) {
                    Timber.e("tempFileName can't be null")
                    return null
                }
                val tempDirPath = context.filesDir.toString() + File.separator + "splayer"
                Timber.d("tempFileName path: $tempDirPath")
                tempFile = File(tempDirPath + separator + tempFileName)
                // 7 × 60 × 60 × 1000 = 25,200,000 ms, i.e. seven hours. A cache older than this is
                // deleted so the open below fails and forces a new download. lastModified of a
                // missing file is 0, so the difference is large and the delete has nothing to
                // remove.
                if (System.currentTimeMillis() - tempFile.lastModified() > 7 * 60 * 60 * 1000L) {
                    tempFile.delete()
                }
                var fullPath: String = mediaUri
                // Opening the file is the existence test: FileNotFoundException sends control to
                // the download branch in the catch below.
                try {
                    val `is` = FileInputStream(File(tempDirPath + separator + tempFileName))
                    fullPath = tempDirPath + separator + tempFileName
                    `is`.close()
                    if (tempFile.exists()) {
                        Timber.d("Found Existing File: $fullPath")
                        Timber.d("Fullblown parse and save just m3uPL to ram ")
                        val `is` = FileInputStream(fullPath)
                        val pk0: Long = System.currentTimeMillis()
                        // use closes the stream after parsing, even when the parser throws.
                        val m3uPlaylist: M3UPlaylist? = `is`.use { M3UParser.parse(it) }
                        val timeToProcessParse: Long = System.currentTimeMillis() - pk0
                        Timber.d("parsing the m3u text file took:$timeToProcessParse")
                        `is`.close()
                        return m3uPlaylist
                    }
                } catch (e: FileNotFoundException) {
                    Timber.d("FileNotFoundException: ${e.localizedMessage}")

                    // The cache directory is created on first use; when mkdirs fails, nothing is
                    // downloaded and the method falls through to null.
                    val success: Boolean = if (!File(tempDirPath).exists()) {
                        File(tempDirPath).mkdirs()
                    } else {
                        true
                    }
                    if (success) {
                        // A string that is not a valid URL throws here; the outer catch logs it
                        // and returns null.
                        val `is`: InputStream = URL(mediaUri).openStream()
                        val target = File("$tempDirPath${File.separator}$tempFileName")
                        try {
                            val fos =
                                FileOutputStream(target)
                            fos.use {
                                val buffer = ByteArray(1024)
                                var length: Int
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream.
                                while (`is`.read(buffer).also { length = it } > 0) {
                                    fos.write(buffer, 0, length)
                                }
                            }
                            fos.close()
                            `is`.close()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                            `is`.close()
                            throw e1
                        }
                        `is`.close()
                        // Parses the file just written, not the network stream, so the cached copy
                        // and the returned playlist come from the same bytes.
                        val `in` = FileInputStream("$tempDirPath${File.separator}$tempFileName")
                        val playlist = `in`.use { M3UParser.parse(it) }
                        `in`.close()
                        return playlist
                    } else {
                        Timber.d("Reporting failure: $success")
                    }
                }
            } else {
                Timber.d("no folder seperator in path: $mediaUri")
            }
            // Reached when the URI has no separator, or the cache directory could not be created.
            null
        } catch (e: java.lang.Exception) {
            Timber.e("playlist parse error, cleaning up too: ${e.localizedMessage}")
            try {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete()
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
            e.printStackTrace()
            null
        }
    }

    /**
     * A reverse lookup in tvgIds (stream URL to guide channel id). It returns the first URL whose
     * id equals chid, or "" when none does. If several URLs share an id, which one wins depends on
     * HashMap iteration order.
     */
    fun resolveUrl(chid: String?): String {

        val chanid = playlistInfo.tvgIds.containsValue(chid)
        Timber.d("getVideoIdHashMap has chid : $chanid")
        if (chanid) {
            for ((key, value) in playlistInfo.tvgIds) {
                if (value == chid) {
                    Timber.d("chanName found from chnid: " + playlistInfo.tvgNames[key])
                    return key
                }
            }
        }
        return ""
    }

    /**
     * Builds one query: channel ids bound as ? placeholders, excluded titles inlined as quoted
     * literals, and excluded categories as chained NOT LIKE patterns, ordered by RANDOM(). The
     * channel id of the first row is mapped back to a stream URL. Null is returned when no row
     * matches, the channel is not in the playlist, or the query fails.
     */
    fun pickRandomChannelExcept(titlesToExclude: ArrayList<String?>, chidsToExclude: ArrayList<String?>): String? {

        Timber.d("getMeARandomChannelUnlikeThisOne, " + chidsToExclude.size)

        val commaSeparatedString = StringBuilder()
        // For three ids this yields "?, ?, ?", one ? per value in the selection arguments below.
        for (i in chidsToExclude.indices) {
            commaSeparatedString.append("?")
            if (i != chidsToExclude.size - 1) {
                commaSeparatedString.append(", ")
            }
        }

        var chids: String? = commaSeparatedString.toString()

        // For one id the loop already gives "?". With no ids the clause becomes "not in (0)" and
        // no arguments are bound.
        if (chidsToExclude.size == 1) {
            chids = "?"
        } else if (chidsToExclude.size == 0) {
            chids = "0"
        }
        Timber.d("chids: $chids")

        // A null entry in titlesToExclude throws here, outside the try, so the exception reaches
        // the caller.
        val safeTitles = java.util.ArrayList<String>() // we just stringify the exclusion list and pass it in instead of args
        for (i in titlesToExclude.indices) {
            var title = titlesToExclude[i]
            // Apostrophes become backticks so each title stays inside its single-quoted literal.
            title = title!!.replace("'", "`")
            safeTitles.add(title)
        }

        val commaSeparatedStringTitlads = StringBuilder()
        for (i in safeTitles.indices) {
            commaSeparatedStringTitlads.append(safeTitles[i])
            if (i != safeTitles.size - 1) {
                commaSeparatedStringTitlads.append("', '")
            }
        }

        // For titles A and B this builds "'A', 'B'", so the clause reads " AND `title` not in
        // ('A', 'B')"; with no titles the clause is dropped.
        var additional = "'" + commaSeparatedStringTitlads.toString() + "'"
        if (titlesToExclude.size > 0) {
            additional = " AND `title` not in ($additional)"
        } else {
            additional = ""
        }
        Timber.d("additional: $additional")

        // Apostrophes become backticks and colons become spaces before each category goes into a
        // LIKE pattern.
        val safeCategoryText = java.util.ArrayList<String>()
        for (excludedCategory in excludedCategories) {
            var category = excludedCategory
            category = category.replace("'", "`")
            category = category.replace(":", " ")
            safeCategoryText.add(category)
        }
        val commaSeparatedStringCategories = StringBuilder()
        for (i in safeCategoryText.indices) {
            commaSeparatedStringCategories.append(safeCategoryText[i])
            if (i != safeCategoryText.size - 1) {
                commaSeparatedStringCategories.append("%' AND `title` NOT LIKE '%")
            }
        }
        // For categories x and y this gives "'%x%' AND `title` NOT LIKE '%y%' ". The leading
        // "`title` not like" in the selection completes the first pattern, so every category gets
        // its own NOT LIKE.
        val theExcludedCategories = "'%" + commaSeparatedStringCategories.toString() + "%' "

        try {
            var cursor: Cursor? = context.contentResolver.query(
                ProgrammeColumns.CONTENT_URI,
                shortProjection,
                "`ch_id` not in ($chids) $additional AND `title` not like $theExcludedCategories",
                chidsToExclude.map { "$it" }.toTypedArray(),
                "RANDOM()")

            // A null cursor throws here and the catch below returns null.
            val rowCount = cursor!!.count
            Timber.d("cursor.getCount() of RandomChannelUnlikeThisOne: " + cursor.count)

            // Only the first row is used; because of RANDOM() ordering, each call can give a
            // different channel.
            if (cursor.moveToNext()) {
                val titlu = cursor.getString(1)
                val progid = cursor.getString(0)
                val chid = cursor.getString(2)
                Timber.d("chid: $chid")
                Timber.d("progid: $progid")

                cursor.close()

                // The same reverse lookup as resolveUrl: the channel id is mapped back to the
                // stream URL whose tvg id matches.
                val chanid = playlistInfo.tvgIds.containsValue(chid)
                Timber.d("getVideoIdHashMap has chid : $chanid")
                if (chanid) {
                    for ((key, value) in playlistInfo.tvgIds) {
                        if (value == chid) {
                            Timber.d("chanName found from chnid: " + playlistInfo.tvgNames[key])
                            return key
                        }
                    }
                }
            }
            cursor.close()
        }
        catch (e: Exception) { e.printStackTrace() }

        return null
    }

    /**
     * Finds the programme on chid that is airing at now and runs at least 61 more seconds, or else
     * the earliest one starting at or after now. Sorting by start ASC puts the airing one first.
     * With attemptToGetTomorrow, only programmes starting strictly after now count. Returns null
     * when none match or the query fails.
     */
    fun currentViaNowReturnedEpgItem(now: Long, chid: String?, attemptToGetTomorrow: Boolean): WaypointProgramme? {
        try {
            var cursor: Cursor?
            var startTime: Long = 0
            var stopTime: Long = 0
            var prog: WaypointProgramme? = null
            // 61 × 1000 ms: a programme ending within 61 seconds of now is not treated as current
            // and the next one is returned instead.
            val oneMinute: Long = 61 * 1000L

            // The channel id is bound to both ? placeholders; now is written into the text as a
            // number.
            val whereExp = "(`ch_id` = ? AND  (`start`<=$now AND `stop`>" + (now + oneMinute) + ")) OR (`ch_id` = ? AND  (`start`>=$now))"
            var whereExpMain = whereExp
            var whereArgs = arrayOf("$chid", "$chid")

            if (attemptToGetTomorrow) {
                whereExpMain = "(`ch_id` = ? AND  (`start`>$now))"
                whereArgs = arrayOf("$chid")
            }
            cursor = context.contentResolver.query(
                ProgrammeColumns.CONTENT_URI, /* projection    = */ detailedProjection,
                /* selection     = */ whereExpMain,
                /* selectionArgs = */ whereArgs,
                /* sortOrder     = */ "start ASC"
            )
            Timber.d("cursor.getCount() - : " + cursor!!.count)

            if (cursor.moveToNext()) { // ('now' is between start and stop) OR (is in the future)
                val title = cursor.getString(1)
                val programmeId = cursor.getString(0)
                // A missing description becomes a single space.
                val description = cursor.getString(5) ?: " "

                startTime = cursor.getLong(3)
                stopTime = cursor.getLong(4)

                // Elapsed and remaining minutes use the system clock, not the now argument.
                val calNow: Long = System.currentTimeMillis()

                // Example: start 10:00, stop 11:00, clock 10:20 gives duration 60, timestamp 20
                // and 40 remaining. For a programme starting 30 minutes ahead and lasting 60,
                // timestamp is -30 and remaining is 90. Division truncates toward zero.
                val diff: Long = calNow - startTime
                val durationMinutes = (stopTime - startTime) / 1000L / 60L
                val elapsedMinutes = diff / 1000L / 60L

                val duration = durationMinutes.toInt()
                val timestamp = elapsedMinutes.toInt()
                val remainingMinutes = duration - timestamp

                prog = WaypointProgramme(
                    programmeId,
                    description, // description of shows, synopsis
                    title,   // title of shows
                    startTime,
                    stopTime,
                    timestamp,   // X minutes duration completed
                    remainingMinutes  // X minutes duration remaining
                )

                cursor.close()

                return prog
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns the first programme on chid starting at or after afterTime, leaving out listed
     * titles and excluded categories. When that finds nothing, it retries without the title
     * exclusion. Null is returned when both queries are empty or an error occurs.
     */
    fun nexterEpgItem(titlesToExclude: List<Any?>, afterTime: Long?, chid: String?, justTryAnyway: Boolean): WaypointProgramme? {
        val safeTitles = java.util.ArrayList<String>()
        for (i in titlesToExclude.indices) {
            // Each entry goes through toString, so a null entry becomes the text "null" rather
            // than throwing.
            var title = titlesToExclude[i].toString()
            title = title.replace("'", "`")
            safeTitles.add(title)
        }

        val commaSeparatedStringTitlads = StringBuilder()
        for (i in safeTitles.indices) {
            commaSeparatedStringTitlads.append(safeTitles[i])
            if (i != safeTitles.size - 1) {
                commaSeparatedStringTitlads.append("', '")
            }
        }

        var additional: String? = "'" + commaSeparatedStringTitlads.toString() + "'"

        // obtain list of illegal categories
        val safeCategoryText = java.util.ArrayList<String>()
        for (excludedCategory in excludedCategories) {
            var category = excludedCategory
            category = category.replace("'", "`")
            category = category.replace(":", " ")
            safeCategoryText.add(category)
        }
        val commaSeparatedStringCategories = StringBuilder()
        for (i in safeCategoryText.indices) {
            commaSeparatedStringCategories.append(safeCategoryText[i])
            if (i != safeCategoryText.size - 1) {
                commaSeparatedStringCategories.append("%' AND `title` NOT LIKE '%")
            }
        }
        // Built the same way as in pickRandomChannelExcept: one NOT LIKE pattern per category.
        var theExcludedCategories = "'%" + commaSeparatedStringCategories.toString() + "%' "

        // Replaces the category chain with one fixed pattern, so excludedCategories no longer
        // filters titles.
        if (justTryAnyway) {
            theExcludedCategories = "'%qwertyuiop%' "
        }

        // With no titles the clause becomes "`title` not in (null)", which SQL never satisfies, so
        // the first query returns no rows and the retry below gives the result.
        if (safeTitles.size == 1) {
            additional = "'" + safeTitles[0] + "'"
        } else if (safeTitles.size == 0) {
            additional = null
        }

        Timber.d("array list of ids to avoid3: $additional")

        try {
            var cursor: Cursor? = context.contentResolver.query(
                ProgrammeColumns.CONTENT_URI,
                shortProjection,
                "`ch_id` = ? AND " + "`title` not in (" + additional + ") " + "AND `title` not like " + theExcludedCategories + " AND `start`>=" + afterTime,
                arrayOf("$chid"),
                "start ASC")
            val rowCount = cursor!!.count
            Timber.d("cursor.getCount();: " + cursor.count)
            // The retry keeps the channel, category and afterTime conditions and drops only the
            // title exclusion.
            if (cursor.count == 0) {
                Timber.d("try search again without programme denial and start after")
                cursor.close()
                cursor = context.contentResolver.query(
                    ProgrammeColumns.CONTENT_URI,
                    shortProjection,
                    "`ch_id` = ? AND " + "`title` not like " + theExcludedCategories + " AND `start`>=" + afterTime,
                    arrayOf("$chid"),
                    "start ASC")
            }

            if (cursor!!.moveToNext()) {
                val title = cursor.getString(1)
                val programmeId = cursor.getString(0)
                val referrer = cursor.getString(2)
                val startMillis: Long = cursor.getLong(3)
                val endMillis: Long = cursor.getLong(4)

                val calNow: Long = System.currentTimeMillis()
                val diff: Long = calNow - startMillis
                val durationMinutes = (endMillis - startMillis) / 1000L / 60L
                val elapsedMinutes = diff / 1000L / 60L

                val duration = durationMinutes.toInt()
                val timestamp = elapsedMinutes.toInt()
                val remainingMinutes = duration - timestamp

                // Unlike currentViaNowReturnedEpgItem, the second argument here is the channel id
                // from column 2, not a description.
                val waypointTV = WaypointProgramme(
                    programmeId, // rowNum
                    referrer,
                    title, // title of shows
                    startMillis,
                    endMillis,
                    timestamp, // X minutes duration completed
                    remainingMinutes // X minutes duration remaining
                )

                cursor.close()
                return waypointTV
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Scans playlistInfo.headers (stream URL to current title) and returns the first URL that is
     * not among currentKeys and whose title contains none of the excluded categories, ignoring
     * case. Which qualifying URL comes first depends on HashMap iteration order. Returns null when
     * none qualifies.
     */
    fun findGoodProgrammeNow(vararg currentKeys: Uri?): String? {
        Timber.d("getOneGoodThingOnNow")
        for ((key, value) in playlistInfo.headers) {
            var nowProg = value
            // A null title is replaced with "" and skipped on this pass; on a later call that
            // empty title passes the category test.
            if (nowProg == null) {
                playlistInfo.headers[key] = ""
                Timber.d("ENTRY WAS FUCKED")
                continue
            }
            var ok = true
            var takenAlready = false
            for (currentKey in currentKeys!!) {
                // Keys are compared with each Uri's toString, so currentKeys must hold Uris whose
                // string form matches the stored stream URLs.
                if (key == currentKey.toString()) takenAlready = true
            }
            if (!takenAlready) {
                for (excludedCategory in excludedCategories) {
                    if (nowProg.lowercase(Locale.getDefault())
                            .contains(excludedCategory.lowercase(Locale.getDefault()))
                    ) {
                        ok = false
                    }
                }
                if (ok) {
                    Timber.d("testing got first GoodThingOnNow is: $value")
                    return key
                }
            }
        }
        return null
    }

    /**
     * Returns false only when the channel's current title equals an excluded category as a whole,
     * ignoring case. A title that merely contains a category word passes here but is rejected by
     * findGoodProgrammeNow. A channel with no known title counts as desirable.
     */
    fun isChannelDesirable(obelChannelName: String?): Boolean {
        var isChannelDesirable = true
        Timber.d("isCurrentDesirable")
        val obelChannelsNowPlaying = playlistInfo.headers[obelChannelName]
        Timber.d("nowProg is: $obelChannelsNowPlaying")
        if (obelChannelsNowPlaying == null) {
            // pretend its fine if we dont know
        } else {
            for (excludedCategory in excludedCategories) {
                if (obelChannelsNowPlaying.equals(
                        excludedCategory,
                        ignoreCase = true
                    )
                ) {
                    isChannelDesirable = false
                }
            }
        }
        return isChannelDesirable
    }

    /**
     * Starts the guide download, unless there is no guide URL, and then the playlist task. A null
     * or empty mediaUri stops before either. The feed task is skipped while feedTaskRunning is
     * true. AsyncTask.execute runs onPreExecute on the calling thread, so a second call right
     * after the first already sees the flag set.
     */
    fun fetchPlaylistAndGuide(mediaUri: String?, xmlTvUrl: String?) {
        Timber.d("nowGetLowLevelData")
        // The "!= false" test is true for both null and empty strings.
        if (mediaUri?.isEmpty() != false) {
            Timber.e("no playlist somehow")
            return
        } else if (xmlTvUrl?.isEmpty() != false) {
            // happens with external playback
        } else {
            Timber.d("xmlTvUrl text made it all the way here and is: $xmlTvUrl")
            val xmlUrls = arrayOf(xmlTvUrl)

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)!!
            val prefsEditor = prefs.edit()
            prefsEditor.putLong("last_guide_attempt", System.currentTimeMillis())
            prefsEditor.commit()
            val lastGuideRefreshed: Long = this.prefs.getLong("last_guide_refreshed", -1)
            val time: Long = System.currentTimeMillis()
            // Example: refreshed six hours ago gives false, so refreshGuideOrNot is true.
            // Refreshed two hours ago gives true and no refresh. A missing value of -1 is never
            // inside the window, so it refreshes.
            val timeFromLastCompleteRefresh = lastGuideRefreshed >= time - guideRefreshInterval
            // Stored values of exactly 0 or 1 are excluded by the second test and do not force a
            // refresh.
            val refreshGuideOrNot = !timeFromLastCompleteRefresh && (lastGuideRefreshed < 0 || lastGuideRefreshed > 1)
            val downloadXmlTask = DownloadXmlTask(context, waypointManager, refreshGuideOrNot)
            downloadXmlTask.execute(* xmlUrls)
        }

        Timber.d("m3uUrl text made it all the way here and is: $mediaUri")

        val aurl = arrayOf(mediaUri)
        if (feedTaskRunning) {
            Timber.e("pre-execute -> refusing to start RetrieveFeedTask task when another is ongoing")
        } else {
            Timber.d("activityId for this task so we might stop it onDestroy is: " + System.identityHashCode(context).toLong())
            feedTask = RetrieveFeedTask()
            // The hashCode key lets onPostExecute, which computes the same hashCode, remove this
            // task from the manager's map.
            val taskId = feedTask!!.hashCode().toLong()
            Timber.d("taskId: $taskId")
            val instance = RetrieveFeedTaskManager.getInstance()
            val map = instance.feedTasks
            map[taskId] = feedTask!!
            feedTask!!.execute(* aurl)
        }
    }

    /**
     * Reads the stored playlist and guide URLs again and, when a playlist exists, picks one
     * action. A full reload runs if refreshGuide is set, or if the guide is older than five hours
     * with its last attempt over a minute ago. Otherwise a playlist-only reload runs if refreshM3U
     * is set or the last repush is over a minute old. The reload is posted to handler rather than
     * run inside this call.
     */
    fun refreshEpg(refreshGuide: Boolean, refreshM3U: Boolean) {
        Timber.d("nowRefreshEPG")
        lastPlaylist = prefs.getString("last_playlist", null)
        lastGuide = prefs.getString("last_guide", null)
        if (lastPlaylist != null) {
            val lastGuideRefreshed: Long = prefs.getLong("last_guide_refreshed", -1)
            val lastGuideRefreshAttempt: Long = prefs.getLong("last_guide_attempt", -1)
            val lastGuideRepushedToRam: Long = prefs.getLong("last_guide_repushed", -1)

            val nextRepushAttempt = 1 * 60 * 1000L
            val currentTime: Long = System.currentTimeMillis()

            Timber.d("showing lastGuideRefreshed at point of internal afterloop")
            val sdf: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

            Timber.d("lastGuideRefreshed: " + lastGuideRefreshed + ", in dateformat: " + sdf.format(Date(lastGuideRefreshed)))
            Timber.d("lastGuideRefreshAttempt: " + lastGuideRefreshAttempt + ", in dateformat: " + sdf.format(Date(lastGuideRefreshAttempt)))
            Timber.d("lastGuideRepushedToRam: " + lastGuideRepushedToRam + ", in dateformat: " + sdf.format(Date(lastGuideRepushedToRam)))
            // && binds tighter than ||, so refreshGuide alone is enough; otherwise the age test
            // and the one-minute attempt test must both hold. A missing value of -1 fails the > 0
            // test.
            if ((refreshGuide || (lastGuideRefreshed > 0 && lastGuideRefreshed < currentTime - guideRefreshInterval) && lastGuideRefreshAttempt < currentTime - nextRepushAttempt)) {
                Timber.e("did something related to epg gather, both playlist and epg")
                handler.post { fetchPlaylistAndGuide(lastPlaylist, lastGuide) }
            }
            else if (refreshM3U || (lastGuideRepushedToRam > 0 && lastGuideRepushedToRam < currentTime - nextRepushAttempt)) {
                Timber.e("did something related to epg gather, just playlist")
                // Passing a null guide makes fetchPlaylistAndGuide skip the XML download and only
                // rebuild the in-memory data from the database.
                handler.post { fetchPlaylistAndGuide(lastPlaylist, null) }
            } else {
                Timber.e("did nothing related to epg gather, lastGuideRefreshed " + Date(lastGuideRefreshed) + " lastGuideRepushedToRam " + Date(lastGuideRepushedToRam))
            }
        }
    }

    /**
     * Requires both a stored playlist and a stored guide URL. It reloads everything when the guide
     * is older than five hours or dated in the future and the last attempt is over a minute old.
     * It reloads only the playlist when the last repush is over two minutes old, or when either
     * timestamp lies ahead of the clock. Values of -1 fail every > 0 test.
     */
    fun refreshEpgIfStale() {
        Timber.d("refreshEPGIfStale")

        val lastGuideRefreshed: Long = prefs.getLong("last_guide_refreshed", -1)
        val lastGuideRefreshAttempt: Long = prefs.getLong("last_guide_attempt", -1)
        val lastGuideRepushedToRam: Long = prefs.getLong("last_guide_repushed", -1)
        val mediaUri = prefs.getString("last_playlist", null)
        val xmlTvUrl = prefs.getString("last_guide", null)

        if (mediaUri == null) {
            Timber.e("no playlist, probably first run")
            return
        }

        if (xmlTvUrl == null) {
            Timber.e("no guide, probably none or external playback")
            return
        }

        val currentTime: Long = System.currentTimeMillis()
        val check = 2 * 60 * 1000L      // 120 secs 2 mins max age to consider something stale
        val nextRepushAttempt = 1 * 60 * 1000L        // 60 secs 1 minute max age to consider something stale

        val sdf: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

        Timber.d("lastGuideRefreshed: " + lastGuideRefreshed + ", in dateformat: " + sdf.format(Date(lastGuideRefreshed)))
        Timber.d("lastGuideRefreshAttempt: " + lastGuideRefreshAttempt + ", in dateformat: " + sdf.format(Date(lastGuideRefreshAttempt)))
        Timber.d("lastGuideRepushedToRam: " + lastGuideRepushedToRam + ", in dateformat: " + sdf.format(Date(lastGuideRepushedToRam)))
        Timber.d("now: " + currentTime + ", in dateformat: " + sdf.format(Date(currentTime)))
        Timber.d("time until i go out and redownload: " + sdf.format(Date(lastGuideRefreshed + guideRefreshInterval)))

        // attempt to self-correct bad system time
        if (lastGuideRefreshed > currentTime || (lastGuideRefreshAttempt > currentTime)) {
            Timber.e("attempt to self-correct bad system time too far ahead ")
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)!!
            val prefsEditor = prefs.edit()
            if (lastGuideRefreshed > currentTime) {
                prefsEditor.putLong("last_guide_refreshed", currentTime)
            }
            prefsEditor.putLong("last_guide_attempt", System.currentTimeMillis())
            prefsEditor.putLong("last_guide_repushed", System.currentTimeMillis())
            prefsEditor.commit()
        }

        // Example: refreshed six hours ago and last attempted five minutes ago posts a full
        // reload; the same refresh time with an attempt 30 seconds ago falls through to the repush
        // test.
        if ((lastGuideRefreshed > 0 && (lastGuideRefreshed < (currentTime - guideRefreshInterval) || lastGuideRefreshed > currentTime) &&
                    (lastGuideRefreshAttempt > 0 && lastGuideRefreshAttempt < (currentTime - nextRepushAttempt)))) {

            Timber.d("EPG is so Stale we need to go to external source")
            handler.post {
                fetchPlaylistAndGuide(mediaUri, xmlTvUrl)
            }
        }
        else if (lastGuideRepushedToRam > 0 && (lastGuideRepushedToRam < (currentTime - check)) ) {
            Timber.d("EPG in ram is Stale, pull from db so next&now is neat and dont have to do every app open")
            handler.post {
                fetchPlaylistAndGuide(mediaUri, null)
            }
        } else if ( currentTime < lastGuideRepushedToRam || currentTime < lastGuideRefreshed ) {
            Timber.d("time might be out of sync, we still want to show the allchans menu, just without guide data")
            handler.post {
                fetchPlaylistAndGuide(mediaUri, null)
            }
        }
    }


    /**
     * Saves the keys of waypointManager.pinnedUrls whose value is true under "favourite_channels";
     * entries set to false are dropped. onPostExecute reads this same key back into favourites.
     * apply writes asynchronously.
     */
    fun saveFavourites() {
        val entrySet: Set<Map.Entry<String, Boolean>> = waypointManager.pinnedUrls.entries
        val trueKeys: Set<String> = entrySet.stream()
            .filter { entry -> entry.value }
            .map(Map.Entry<String, Boolean>::key)
            .collect(Collectors.toSet())

        Timber.d("saveFavouritesToSettings, size of trueKeys: " + trueKeys.size)

        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context) as SharedPreferences
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putStringSet("favourite_channels", trueKeys)
        editor.apply()
    }

    fun saveHighlights() = saveFavourites()

    /** Shows the chosen channel timer (its programme and when) on the player; a null label clears it. */
    fun setMovement(label: String?, detail: String) {
        waypointManager.movementButtonListener.showStatus(if (label == null) detail else "$label $detail")
    }

    /**
     * Same result as resolveUrl: the stream URL for a guide channel id, or "".
     */
    fun lookupUrl(chid: String?) = resolveUrl(chid)

    /**
     * Tests the next programme title stored in userAgents by onPostExecute; a URL with no next
     * title equals no category and counts as desirable.
     */
    fun isNextDesirable(url: String?): Boolean = excludedCategories.none { it.equals(playlistInfo.userAgents[url], ignoreCase = true) }

    /**
     * Both properties return the same playlistInfo object.
     */
    val currentPlaylist get() = playlistInfo
    val playlistListInfo get() = playlistInfo

    // what the folder list and the waypoint manager read per channel key (the stream url)
    val stringData = StringData()

    /**
     * Each getter reads playlistInfo at call time. By what onPostExecute stores: the epgurl,
     * programmeKey and videoId getters all return extras (URL to tvg id). epgprogrammeName returns
     * the current title and epgnextprogrammeName the next title. epgnexturl returns the next
     * description, epgstart the current programme's stop time, epgsecondsdiff the remaining
     * minutes, and epgthrough the elapsed minutes.
     */
    inner class StringData {
        val channelNameHashMap get() = playlistInfo.tvgNames
        val epgurlHashMap get() = playlistInfo.extras
        val programmeKeyHashMap get() = playlistInfo.extras
        val videoIdHashMap get() = playlistInfo.extras
        val epgprogrammeNameHashMap get() = playlistInfo.headers
        val epgnextprogrammeNameHashMap get() = playlistInfo.userAgents
        val epgnexturlHashMap get() = playlistInfo.origins
        val epgstartHashMap get() = playlistInfo.timestamps
        val epgsecondsdiffHashMap get() = playlistInfo.durations
        val epgthroughHashMap get() = playlistInfo.frameRates
    }

    /**
     * doInBackground parses the playlist on a worker thread; onPostExecute runs on the main
     * thread, fills playlistInfo from the provider and updates the player UI.
     */
    inner class RetrieveFeedTask : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any): Any? {
            val rand = params as Array<String?>
            val redownloadFile = rand[0]
            Timber.d("doing in background: " + rand[0])

            var m3uPlaylist: M3UPlaylist? = null
            try {
                // loadPlaylist returns null on its own failures, which onPostExecute treats as a
                // bad parse.
                m3uPlaylist = loadPlaylist(redownloadFile)
                return m3uPlaylist
            } catch (e: Exception) {
                Timber.e("playlist parse error: " + e.localizedMessage)
                e.printStackTrace()
            }
            return m3uPlaylist
        }

        override fun onPostExecute(result: Any?) {
            var countNowPlaying = 0
            var programmes = 0
            var alreadyRanProgrammes = 0
            var futureProgs = 0
            // A null result only unregisters the task; playlistInfo keeps its previous contents
            // and the running flag is cleared at the end.
            val theResult = result as M3UPlaylist?

            if (theResult == null) {
                Timber.e("bad playlist parse ")
                RetrieveFeedTaskManager.getInstance().feedTasks.remove(hashCode().toLong())
            } else {
                Timber.d("inside post execute " + theResult.items.size)
                val m3UItems = theResult.items
                Timber.d(theResult.name)
                val sdfo = SimpleDateFormat("yyyy/MM/dd")
                var jtempNow: Date? = null
                try {
                    jtempNow = sdfo.parse("2023/10/19")
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                val jtempNowA = Calendar.getInstance()
                jtempNowA.time = jtempNow
                val system = System.currentTimeMillis()
                // now is the reference instant for every programme query below.
                val now = Date(system)

                val daysDiff = (now.time / (24 * 60 * 60 * 1000L) - (jtempNowA.time.time / (24 * 60 * 60 * 1000L)).toInt()).toInt()

                Timber.d("difference in days: $daysDiff")
                Timber.d("difference in Ms: " + Math.abs(-1875767296L))
                val mCal = Calendar.getInstance()
                mCal.add(Calendar.DAY_OF_YEAR, -daysDiff)

                val tempNow = mCal.time
                Timber.d("tempNow: " + tempNow.time + ", in dateformat: " + sdfo.format(Date(tempNow.time)))

                Timber.d("startDate: " + now + ", in dateformat: " + sdfo.format(now))

                Timber.d("jtempNow: " + now.time + ", in dateformat: " + sdfo.format(Date(now.time)))
                // 24 × 14 × 60 × 60 × 1000 ms is fourteen days ahead; the value is only logged.
                val milliseconds = Date(System.currentTimeMillis() + 24 * 14 * 60 * 60 * 1000L).time
                Timber.d("tempAhead: " + milliseconds + ", in dateformat: " + sdfo.format(Date(milliseconds)))

                // Only these four collections are cleared. The URL-keyed maps are overwritten per
                // item, so entries for URLs no longer in the playlist remain.
                playlistInfo.channelGroups.clear()
                playlistInfo.channelUrls.clear()
                playlistInfo.groupChannels.clear()
                playlistInfo.channelNames.clear()
                for (item in m3UItems) {
                    // Counts playlist items, not programmes; a count above zero is what sets
                    // playlist_loaded below.
                    countNowPlaying++
                    playlistInfo.channelGroups.add(item.groupTitle)
                    playlistInfo.groupChannels.getOrPut(item.groupTitle) { ArrayList() }.add(item.url)
                    playlistInfo.channelNames.add(item.name)
                    playlistInfo.tvgIds.put(item.url, item.tvgId)
                    playlistInfo.tvgLogos.put(item.url, item.logo)
                    playlistInfo.tvgNames.put(item.url, item.name)

                    playlistInfo.channelUrls.add(item.url)

                    val ch = item.tvgId
                    // Items without a tvg id get no guide data in any map.
                    if (ch != null) {

                        playlistInfo.extras[item.url] = ch

                        // Selects a programme airing at now: strictly started before and stopping
                        // after. When rows overlap, RANDOM() picks any one, and a programme
                        // starting exactly at now is not counted.
                        var programmeCursor = context.contentResolver.query(
                            ProgrammeColumns.CONTENT_URI,
                            detailedProjection,
                            "`ch_id` = ? AND `stop`>" + now.time + " AND `start`<" + now.time,
                            arrayOf(ch.trim { it <= ' ' }),
                            " RANDOM()"
                        )

                        try {
                            alreadyRanProgrammes += programmeCursor!!.count

                            // When nothing is airing, the most recently ended programme (stop
                            // DESC) fills the current slots instead. alreadyRanProgrammes still
                            // counts only the first query's rows.
                            if (programmeCursor.count == 0) {
                                programmeCursor.close()
                                programmeCursor = context.contentResolver.query(
                                    ProgrammeColumns.CONTENT_URI,
                                    detailedProjection,
                                    "`ch_id` = ? " +
                                            "AND `stop`<" + now.time + " " +
                                            "AND `start`<" + now.time,
                                    arrayOf(ch.trim { it <= ' ' }),
                                    "stop DESC"
                                )
                            }
                            if (programmeCursor!!.moveToNext()) {
                                playlistInfo.headers[item.url] =
                                    programmeCursor.getString(1)
                                playlistInfo.referrers[item.url] =
                                    programmeCursor.getString(5)

                                // Example: start 10:00, stop 11:00, now 10:15 stores 25 percent,
                                // 15 elapsed and 45 remaining minutes, plus the stop time. For an
                                // ended programme, elapsed exceeds duration, so the percentage
                                // goes over 100 and the remaining minutes become negative.
                                val programmeStart = programmeCursor.getLong(3)
                                val programmeStop = programmeCursor.getLong(4)
                                val programmeLengthMs = programmeStop - programmeStart
                                val diff = now.time - programmeStart
                                val duration = (programmeLengthMs / 1000L / 60L).toInt()
                                val elapsedMinutes = (diff / 1000L / 60L).toInt()
                                val timestremari = diff / programmeLengthMs
                                val percentElapsed = elapsedMinutes * 100f / duration
                                playlistInfo.bitrates[item.url] = percentElapsed.toInt()
                                playlistInfo.frameRates[item.url] = elapsedMinutes
                                playlistInfo.durations[item.url] = duration - elapsedMinutes
                                playlistInfo.timestamps[item.url] = programmeStop
                            }
                            programmeCursor.close()

                            // The next programme is the earliest one starting strictly after now;
                            // its title goes to userAgents and its description to origins.
                            programmeCursor = context.contentResolver.query(
                                ProgrammeColumns.CONTENT_URI,
                                detailedProjection,
                                "`ch_id` = ? AND " +
                                        "`start`>" + now.time,
                                arrayOf(ch.trim { it <= ' ' }),
                                "start ASC"
                            )

                            if (programmeCursor!!.moveToNext()) {
                                programmes++
                                playlistInfo.userAgents[item.url] = programmeCursor.getString(1)
                                playlistInfo.origins[item.url] = programmeCursor.getString(5)

                                val startTimeExtracted = programmeCursor.getLong(3)
                                val totalSeconds = Math.abs(now.time - startTimeExtracted)
                                // 4 × 60 × 60 × 1000 = 14,400,000 ms: futureProgs counts channels
                                // whose next programme starts within four hours.
                                if (totalSeconds <= 4 * 60 * 60 * 1000L) {
                                    futureProgs++
                                }
                            }
                            programmeCursor.close()

                        } catch (e: Exception) {
                            Timber.e("err getting next/now epg data into ram: " + e.localizedMessage)
                        } finally {
                            // Closes a cursor left open when an exception interrupted the steps
                            // above.
                            if (programmeCursor?.isClosed != true) {
                                programmeCursor?.close()
                            }
                        }
                    }
                }

                Timber.d("got $alreadyRanProgrammes programmes this run, of which $programmes nextprogs")

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = sharedPreferences.edit()
                editor.putBoolean("playlist_loaded", countNowPlaying > 0)
                editor.apply()

                // Identity hash of the context; when it is listed in pendingFeeds, the work below
                // is skipped.
                val activityId = System.identityHashCode(context).toLong()

                val taskId = hashCode().toLong()
                Timber.d("taskId: $taskId")
                Timber.d("activityId: $activityId")

                RetrieveFeedTaskManager.getInstance().feedTasks.remove(taskId)
                Timber.d("any tasks left : " + !RetrieveFeedTaskManager.getInstance().feedTasks.isEmpty())
                var shouldStop = false

                if (RetrieveFeedTaskManager.getInstance().pendingFeeds.contains(activityId)) {
                    Timber.d("activity finishing according to RetrieveFeedTaskManager: $activityId")
                    shouldStop = true
                }

                activity = context as AppCompatActivity
                Timber.d("is activity finishing we think we should stop?" + activity.isFinishing)

                // Returning here skips favourites, guide UI and first-play setup, but still clears
                // feedTaskRunning so a later fetch can start.
                if (shouldStop || activity.isFinishing) {
                    Timber.e("long running task was prevented from post processing due to acivity death detected, prevents endless loops in bg")
                    Timber.e("mAppCompatActivity.isFinishing()" + activity.isFinishing)
                    Timber.e("mAppCompatActivity.isDestroyed()" + activity.isDestroyed)
                    Timber.e("mAppCompatActivity.hasWindowFocus()" + activity.hasWindowFocus())
                    feedTaskRunning = false
                    return
                }

                val waypoint = waypointManager
                // Saved keys are merged into the maps, which are then assigned by reference to the
                // waypoint manager, so later toggles there change these same maps.
                prefs.getStringSet("favourite_channels", null)?.forEach { favourites[it] = true }
                prefs.getStringSet("hide_groups_channels", null)?.forEach { hiddenGroups[it] = true }
                waypoint.pinnedUrls = favourites
                waypoint.selectedUrls = hiddenGroups
                Timber.d("completedFeedRetrieveTask ")
                // No current and no near-future programmes: if a guide URL is set, an out-of-sync
                // message appears once nextPromptTime has passed; otherwise a no-guide message
                // appears.
                if (alreadyRanProgrammes == 0 && futureProgs == 0) {
                    val nowText = Date(System.currentTimeMillis()).toString()
                    Timber.d("EPG EMPTY OR OUT OF SYNC, IS SYSTEM TIME CORRECT")
                    val messageTime = System.currentTimeMillis()
                    val guide = waypoint.playlistManager.lastGuide
                    if (guide != null && guide.isNotEmpty()) {
                        if (messageTime >= waypoint.nextPromptTime) {
                            waypoint.movementButtonListener.showMessage("EPG EMPTY OR OUT OF SYNC, IS SYSTEM TIME CORRECT? \n$nowText")
                        }
                    } else {
                        waypoint.movementButtonListener.showMessage("EPG NOT ADDED, NO PROGRAMME DATA")
                    }
                }
                val processingStart = System.currentTimeMillis()
                if (alreadyRanProgrammes > 0) {
                    waypoint.movementButtonListener.markGuideLoaded()
                }
                val menu: StyledMovementButtonMenu = PlayerActivity.movementMenu
                val menuGuide = menu.playlistManager.lastGuide
                if (menuGuide != null && menuGuide.isNotEmpty()) {
                    if (alreadyRanProgrammes == 0) {
                        Timber.d("no progs we prevent infinite loop")
                        // A full refresh is requested only while lastProgs is negative, and
                        // lastProgs is then set to 0. An empty result therefore starts at most one
                        // refresh-and-reload cycle instead of repeating it.
                        if (menu.lastProgs < 0) {
                            Timber.d("lastProgs was <0, do fullblown regater to get them")
                            menu.playlistManager.refreshEpg(true, false)
                        }
                        if (futureProgs == 0) {
                            Timber.d("futureProgs was 0, user should be notified via waypoint manager.")
                            val nowText = Date(System.currentTimeMillis()).toString()
                            // setTooltipText exists on views only from API level 26.
                            if (Build.VERSION.SDK_INT >= 26) {
                                menu.tooltipText = "EPG OUT OF SYNC, IS SYSTEM TIME CORRECT? \n$nowText"
                            }
                        }
                        menu.lastProgs = 0
                    } else {
                        if (futureProgs < alreadyRanProgrammes / 2) {
                            Timber.e("potentially reaching end of EPG data")
                        }
                        // loadPlaylist stamped last_guide_repushed at the start of this run, so
                        // the one-minute repush test in refreshEpg passes only if this run took
                        // longer than that.
                        menu.playlistManager.refreshEpg(false, false)
                        Timber.d("did normal nowRefreshEPG")
                        menu.updateGuide()
                        if (!menu.hasTimers()) {
                            Timber.d("this will alter timers from before")
                            menu.scheduleTimers(-1, false)
                        }
                        if (menu.pendingShow) {
                            if (menu.movementButtonListener.hasWindowFocus()) {
                                menu.showPending()
                            }
                            menu.pendingShow = false
                        }
                        // Storing the count keeps lastProgs non-negative, so later empty results
                        // do not trigger the full refresh above.
                        menu.lastProgs = alreadyRanProgrammes
                    }
                } else {
                    Timber.e("no guide data for this playlist was entered we believe")
                }
                Timber.d("timeToProcess onCompletedFeedRetrieveTask " + (System.currentTimeMillis() - processingStart) + " ms")

                // First-run setup: with no "mediaUri" stored, the first item becomes the one to
                // play. The second and third URLs are passed as the next plays, or empty strings
                // when there are fewer than three items. For two items, setNextPlays receives ("",
                // "").
                if (sharedPreferences.getString("mediaUri", null) == null && !m3UItems.isEmpty()) {
                    val firstItem: M3UItem = m3UItems[0]
                    Timber.i("setting first play: " + firstItem.url)
                    editor.putString("mediaUri", firstItem.url)
                    editor.commit()
                    if (m3UItems.size > 2) {
                        val secondItem = m3UItems[1]
                        val thirdItem = m3UItems[2]
                        Timber.i("push to set second play: " + secondItem.url)
                        waypointManager.movementButtonListener.setNextPlays(secondItem.url, thirdItem.url)
                    } else {
                        waypointManager.movementButtonListener.setNextPlays("", "")
                    }
                }
            }
            // Cleared on both the failure and success paths so fetchPlaylistAndGuide can start the
            // next task.
            feedTaskRunning = false
        }

        /**
         * Runs on the thread that calls execute, before doInBackground. When the flag is already
         * set, this branch only logs and the task still runs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            Timber.d("RetrieveFeedTask wants to redownload playlist, repull data from sqlite into ram ")
            if (!feedTaskRunning) {
                feedTaskRunning = true
            } else {
                Timber.e("refusing to start RetrieveFeedTask task when another is ongoing")
            }
        }
    }
}
