/*
 * Handles a click on one row of several timer popup lists, with the fixed variant choosing which
 * adapter type the stored adapter is cast to: 0 for movement timers, 1 for shutdown timers, 2 for
 * suggestions, and any other value for the control view's list. In the movement list, a click on a
 * row reaches the adapter's menu and its waypoint service. Such a click either switches the
 * backing channel, starts a jolt timer and applies it, removes a timer that is already selected,
 * or clears everything from the last row. After each change the adapter's sortedSelectIndexes is
 * reloaded from currentSmartSelections(), so the next click on the same row can tell whether that
 * row is already selected. The shutdown and suggestion branches hand off to the menu's own methods
 * and then dismiss or swap the popup.
 */
package com.dradario.relaxoplayer

import actor.proto.a_2
import actor.proto.java.Actors
import android.view.View
import androidx.media3.common.util.Assertions
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.RecyclerView
import com.dradario.relaxoplayer.actors.ResetSecondaryRoomExpectedName
import com.dradario.relaxoplayer.models.WaypointProgramme
import com.dradario.relaxoplayer.skiptv.manager.pojo.PlaylistListInfo
import timber.log.Timber

/**
 * Each instance is bound to one adapter, one row position and one variant when it is built, and
 * onClick never changes them. A variant that does not match the adapter's real class makes the
 * cast in onClick throw ClassCastException.
 */
class MenuItemClickListener(
	adapter: RecyclerView.Adapter<*>,
	position: Int,
	variant: Int
) : View.OnClickListener {
	val adapter: RecyclerView.Adapter<*>? = adapter
	val position: Int = position
	val variant: Int = variant
	override fun onClick(view: View) {
		when (this.variant) {
			0 -> {
				val movementAdapter = this.adapter as StyledMovementButtonMenu.MovementTimerAdapter?
				val movementMenu = movementAdapter!!.menu
				val movementWaypointService = movementMenu.waypointService
				// Rows 0 and 1 that hold randomizer entries switch the backing channel and
				// return early, so they never reach the timer logic below.
				if (movementWaypointService.hasRandomizerEntries() && this.position >= 0 && this.position < 2 &&
					movementWaypointService.movementEntries[this.position].id?.contains("randomizer") == true) {
					Timber.d("wasPressedByRandomizeCRequest, position: " + this.position)
					// An exact "randomizerC" id decides the flag later passed to
					// refreshUpNextStack. Any other randomizer id passes false.
					val wasPressedByRandomizeCRequest = (this.position >= 0 && movementWaypointService.movementEntries[this.position].id?.equals("randomizerC") == true)
					movementWaypointService.alterBackingChannel(this.position)
					Timber.d(
						RelaxHelpers.concatBoolean(
							"wasPressedByRandomizeCRequest ",
							wasPressedByRandomizeCRequest
						)
					)
					// These lookups of the item id and adapter position only feed the log line
					// below and have no effect on the outcome.
					val movementView = StyledMovementButtonMenu.movementView
					val movementViewHolder = movementView.getChildItemId(view)
					val movementPosition = movementView.getChildAdapterPosition(view)
					Timber.d(
						RelaxHelpers.logAndConcatInt(
							RelaxHelpers.logAndConcatInt(
								a_2.j(
									"movementView thinks this is id, ",
									movementViewHolder
								),
								arrayOf<Any>(),
								"view thinks this is pos, ",
								this.position
							),
							arrayOf<Any>(),
							"movementView thinks this is pos, ",
							movementPosition
						)
					)
					val movementListener = movementAdapter.menu.listener
					// An actor message is sent only when the autoStartChannel preference is on,
					// and it is sent before the up-next stack is refreshed.
					if (movementListener.activity.prefs.autoStartChannel) {
						Actors.send(PlayerActivity.actorPid, ResetSecondaryRoomExpectedName())
					}
					if (wasPressedByRandomizeCRequest) {
						movementMenu.refreshUpNextStack(this.position, true)
					} else {
						movementMenu.refreshUpNextStack(this.position, false)
					}
					// The pending hide task is removed before it is posted again, so repeated
					// clicks restart the countdown instead of queuing several hides.
					movementMenu.handler.removeCallbacks(movementMenu.hideWindowTask)
					movementMenu.handler
						.postDelayed(movementMenu.hideWindowTask, movementMenu.menuHideDelayMs)
					return
				}
				val movementValues = movementAdapter.values
				// The last row of values acts as the reset row, and every row before it is a timer
				// row. For example, with 5 values, rows 0 to 3 are timers and row 4 is the reset.
				// A position past the last row does nothing.
				if (this.position < movementValues.size - 1) {
					// This only builds a log string, but it reads previousPositions[0] and [1], so
					// that list must hold at least two entries.
					Timber.d(
						RelaxHelpers.logAndConcatInt(
							RelaxHelpers.logAndBuild(
								RelaxHelpers.logAndBuild(
									a_2.s("rangeOfTertiaryItems ")
										.append(movementAdapter.previousPositions.toString()).toString(),
									arrayOf<Any>(),
									"rangeOfTertiaryItems0 "
								).append(movementAdapter.previousPositions[0]).toString(),
								arrayOf<Any>(),
								"rangeOfTertiaryItems1 "
							).append(movementAdapter.previousPositions[1]).toString(),
							arrayOf<Any>(),
							"position ",
							this.position
						)
					)
					val movementView2 = StyledMovementButtonMenu.movementView
					val movementViewHolder2 = movementView2.getChildItemId(view)
					Timber.d(
						RelaxHelpers.logAndBuild(
							RelaxHelpers.logAndBuild(
								a_2.j(
									"movementView thinks this is id, ",
									movementViewHolder2
								),
								arrayOf<Any>(),
								"movementView thinks this is id, "
							).append(view.id).toString(),
							arrayOf<Any>(),
							"movementView thinks this is id, "
						).append(view.id).toString()
					)
					if (movementAdapter.sortedSelectIndexes != null) {
						Timber.d(
							a_2.s("smartSelections.length ")
								.append(movementAdapter.sortedSelectIndexes!!.size).toString()
						)
						if (movementAdapter.sortedSelectIndexes!!.size > this.position) {
							Timber.d(
								a_2.s("smartSelections[position] ")
									.append(movementAdapter.sortedSelectIndexes!![this.position]).toString()
							)
						}
					}
					val sortedSelectIndexes = movementAdapter.sortedSelectIndexes
					// A row counts as unselected when there is no selection array, the array is
					// shorter than the position, or its entry is false. Unselected rows start a
					// timer, and selected rows fall through to the removal path further down.
					if (sortedSelectIndexes == null || sortedSelectIndexes.size <= this.position || !sortedSelectIndexes[this.position]) {
						Timber.d(a_2.g("position clicked on!! updating smartTimers for ", this.position))
						movementAdapter.selectedIndex = this.position
						movementAdapter.notifyItemChanged(this.position)
						// positions listed in highlightPositions are tertiary items
						var isTertiaryItem = false
						var highlightIndex = 0
						while (highlightIndex < movementAdapter.highlightPositions.size) {
							if (movementAdapter.highlightPositions[highlightIndex] == this.position) {
								isTertiaryItem = true
								break
							}
							highlightIndex++
						}
						// Row values are minutes and are converted to milliseconds, with the
						// fraction truncated. For example, 2.5 gives 150000.
						var derMovementTimer = (movementAdapter.values[this.position] * 60.0f * 1000.0f).toLong()
						Timber.d(a_2.j("derMovementTimer ", derMovementTimer))
						val phoneConfirm: Boolean
						// A zero or negative duration becomes 500 ms. Confirmation is requested
						// only when the screen is not kept alive while waiting.
						if (derMovementTimer <= 0L) {
							Timber.d("derMovementTimer was neg")
							if (!PlayerActivity.keepScreenAliveWhenWaiting) {
								Timber.d("phoneConfirm needed")
								Timber.d("phoneConfirm is true")
								derMovementTimer = 500L
								phoneConfirm = true
							} else {
								derMovementTimer = 500L
								phoneConfirm = false
							}
						} else {
							phoneConfirm = false
						}
						// The target of the jolt depends on the row. Tertiary rows use
						// channelUris[2]. Rows labelled "| A" use channelUris[0], and rows
						// labelled "| X" or anything else use the row's own item URL. If the
						// required channel slot is null, the handler returns after marking the row
						// selected but before the selections are reloaded.
						if (isTertiaryItem) {
							Timber.d("tertirary item selected from within movement")
							Timber.d("new jolt timer always C swappage")
							Timber.d("phoneConfirm is " + phoneConfirm)
							val channelUris = PlayerActivity.channelUris
							if (channelUris[2] == null) {
								return
							}
							// Because of short-circuiting, showPhoneConfirm runs only when
							// phoneConfirm is true. authorizeJolt runs only if no confirmation
							// dialog was shown, and the timer is applied only when authorizeJolt
							// returns true.
							if ((!phoneConfirm || !StyledMovementButtonMenu.showPhoneConfirm(movementMenu, this.position))
								&& movementMenu.waypointService.authorizeJolt(derMovementTimer, channelUris[2].toString())
							) {
								StyledMovementButtonMenu.applyMovementTimer(
									movementMenu,
									movementAdapter.values[this.position],
									this.position,
									movementAdapter.values.size,
									false
								)
							}
						} else if (movementAdapter.labels[this.position].contains("| A") && !movementAdapter.labels[this.position].contains("| A overruns")) {
							Timber.d("new jolt timer always A swappage")
							val channelUris = PlayerActivity.channelUris
							if (channelUris[0] == null) {
								return
							}
							Timber.d(RelaxHelpers.concatBoolean("phoneConfirm is ", phoneConfirm))
							if ((!phoneConfirm || !StyledMovementButtonMenu.showPhoneConfirm(movementMenu, this.position))
								&& movementMenu.waypointService.authorizeJolt(derMovementTimer, channelUris[0].toString())
							) {
								StyledMovementButtonMenu.applyMovementTimer(
									movementMenu,
									movementAdapter.values[this.position],
									this.position,
									movementAdapter.values.size,
									false
								)
							}
						} else if (movementAdapter.labels[this.position].contains("| X")) {
							Timber.d("new jolt timer always X swappage")
							if (PlayerActivity.channelUris[0] == null) {
								return
							}
							val itemUrl = movementMenu.waypointService.movementItemUrl(this.position)
							Timber.d(a_2.l("X's url is ", itemUrl))
							Timber.d("phoneConfirm is " + phoneConfirm)
							if ((!phoneConfirm || !StyledMovementButtonMenu.showPhoneConfirm(movementMenu, this.position))
								&& movementMenu.waypointService.authorizeJolt(derMovementTimer, itemUrl)
							) {
								StyledMovementButtonMenu.applyMovementTimer(
									movementMenu,
									movementAdapter.values[this.position],
									this.position,
									movementAdapter.values.size,
									false
								)
							}
						} else {
							Timber.d("new jolt timer always B swappage")
							if (PlayerActivity.channelUris[1] == null) {
								return
							}
							val itemUrl = movementMenu.waypointService.movementItemUrl(this.position)
							Timber.d(
								RelaxHelpers.logAndConcatString(
									RelaxHelpers.concatBoolean("phoneConfirm is ", phoneConfirm),
									arrayOf<Any>(),
									"actualUrlOfSelectedMovmentItem ",
									itemUrl
								)
							)
							if ((!phoneConfirm || !StyledMovementButtonMenu.showPhoneConfirm(movementMenu, this.position))
								&& movementMenu.waypointService.authorizeJolt(derMovementTimer, itemUrl)
							) {
								StyledMovementButtonMenu.applyMovementTimer(
									movementMenu,
									movementAdapter.values[this.position],
									this.position,
									movementAdapter.values.size,
									false
								)
							}
						}
						// The selection snapshot is reloaded right after scheduling, so a second
						// click on this row takes the removal path.
						movementAdapter.sortedSelectIndexes = movementMenu.waypointService.currentSmartSelections()
						// A value of at most one minute with no pending confirmation just closes
						// the popup. For example, a value of 0 with the screen kept alive becomes
						// 500 ms with phoneConfirm false, so the popup is dismissed here.
						if (movementAdapter.values[this.position] <= 1.0f && !phoneConfirm) {
							movementMenu.mainPopup.dismiss()
							return
						}
						Timber.d("wasClickedOn true")
						// For longer timers, when the screen is not kept alive, the secondary
						// popup is closed and the player controls are shown for 20 seconds.
						if (!PlayerActivity.keepScreenAliveWhenWaiting) {
							if (movementMenu.secondaryPopup.isShowing) {
								movementMenu.secondaryPopup.dismiss()
							}
							val listener = movementMenu.listener
							val controlView: PlayerControlView? = listener.activity.playerControlView
							if (controlView != null) {
								controlView.setShowTimeoutMs(20000)
								controlView.show()
							}
							Timber.d("left side show only, i hope it brings back on its own.")
							val itemUrl = movementMenu.waypointService.movementItemUrl(this.position)
							val playlistInfo: PlaylistListInfo? = movementMenu.playlistManager.playlistListInfo
							if (playlistInfo != null && itemUrl != "") {
								val playlistName = playlistInfo.playlistNames[itemUrl]
								val subtitles = movementAdapter.subtitles
								if (subtitles.size > this.position) {
									val infoLines = arrayOf<String?>(
										movementAdapter.titles[this.position],
										playlistName,
										subtitles[this.position]
									)
									val infoListener = movementMenu.listener
									// This is the number of whole minutes until the entry starts,
									// truncated by long division. An entry 150000 ms ahead gives
									// 2, and an entry that has already started gives zero or less.
									val minutesLeft = (movementMenu.waypointService.movementEntries[this.position].start - System.currentTimeMillis()) / 60L / 1000L
									val activity = infoListener.activity
									// The info runnable is posted to the UI thread with the title,
									// playlist name and subtitle, in that order.
									activity.runOnUiThread(
										PlayerInfoRunnable(activity, true, infoLines, false, minutesLeft)
									)
								}
								return
							}
						}
						return
					}
					// The row is already selected, so its timer is removed. The timer's number is
					// its rank among the selected rows above it. For example, selections
					// [true,false,true,true] at position 3 give timerNumber 2.
					Timber.d(a_2.g("smartSelection detected, ", this.position))
					var timerNumber = 0
					for (i in 0 until this.position) {
						val selections = movementAdapter.sortedSelectIndexes!!
						if (selections.size > i && selections[i]) {
							timerNumber++
						}
					}
					Timber.d(
						RelaxHelpers.concatIntWithSuffix(
							"we think timer number ",
							timerNumber,
							" needs to be removed!"
						)
					)
					// The chosen timer is killed first, then the selections are reloaded and the
					// remaining timers synced, so the snapshot matches what the service still
					// holds.
					movementMenu.waypointService.killExactChosenJoltTimer(timerNumber)
					movementAdapter.sortedSelectIndexes = movementMenu.waypointService.currentSmartSelections()
					movementMenu.waypointService.syncJoltTimers()
					// The row highlight is cleared and the menu's selection is pointed at the
					// reset row.
					movementAdapter.selectedIndex = -1
					movementMenu.selectedMovementPosition = movementAdapter.values.size - 1
					movementAdapter.notifyItemChanged(this.position)
					val remainingMs = movementMenu.waypointService.remainingJoltTimeMs()
					// The division is in longs before the comparison, so this is true only when at
					// least one full minute is left. With 59999 ms left the result is 0, and the
					// reset row's value is applied with the flag true.
					if (remainingMs / 60L / 1000L > 0.0f) {
						movementMenu.dummySetActiveMovementTimer(remainingMs)
					} else {
						movementMenu.listener.cancelMovementTimer()
						val values = movementAdapter.values
						StyledMovementButtonMenu.applyMovementTimer(
							movementMenu,
							values[values.size - 1],
							values.size - 1,
							values.size,
							true
						)
					}
				} else if (this.position == movementValues.size - 1) {
					movementMenu.waypointService.killJoltTimer()
					movementMenu.listener.cancelMovementTimer()
					StyledMovementButtonMenu.applyMovementTimer(
						movementMenu,
						movementAdapter.values[this.position],
						this.position,
						movementAdapter.values.size,
						true
					)
					movementAdapter.sortedSelectIndexes = movementMenu.waypointService.currentSmartSelections()
					movementMenu.mainPopup.dismiss()
				}
				return
			}
			// Every in-range row applies its own value. Only the last row also cancels the
			// shutdown timer afterwards, and the popup is dismissed for any position.
			1 -> {
				val shutdownAdapter = this.adapter as StyledMovementButtonMenu.ShutdownTimerAdapter?
				if (this.position < shutdownAdapter!!.values.size - 1) {
					StyledMovementButtonMenu.applyShutdownTimer(
						shutdownAdapter.menu,
						shutdownAdapter.values[this.position],
						this.position,
						shutdownAdapter.values.size
					)
				} else {
					if (this.position == shutdownAdapter.values.size - 1) {
						StyledMovementButtonMenu.applyShutdownTimer(
							shutdownAdapter.menu,
							shutdownAdapter.values[this.position],
							this.position,
							shutdownAdapter.values.size
						)
						shutdownAdapter.menu.listener.cancelShutdownTimer()
					}
				}
				shutdownAdapter.menu.mainPopup.dismiss()
				return
			}
			2 -> {
				val suggestAdapter = this.adapter as StyledMovementButtonMenu.SuggestTimerAdapter?
				if (this.position == 0) {
					suggestAdapter!!.menu.refreshSuggestions()
				} else if (this.position == 1) {
				} else {
					if (this.position == suggestAdapter!!.labels.size - 1) {
						suggestAdapter.menu.listener.cancelMovementTimer()
						suggestAdapter.menu.mainPopup.dismiss()
					} else if (this.position == suggestAdapter.labels.size - 2) {
						suggestAdapter.menu.showMoreSuggestions()
					} else if (this.position == suggestAdapter.selectedIndex || this.position == suggestAdapter.labels.size - 1) {
						suggestAdapter.menu.mainPopup.dismiss()
					} else {
						val suggestWaypointService = suggestAdapter.menu.waypointService
						// the first two rows are not waypoint cards
						val newSuggestion = this.position - 2
						Timber.d("user selects active card " + newSuggestion + ", fine choice")
						if (!suggestWaypointService.pendingWaypoints.isEmpty()) {
							suggestWaypointService.currentWaypoint =
								suggestWaypointService.pendingWaypoints[newSuggestion]
							suggestWaypointService.pendingWaypoints.removeAt(newSuggestion)
							var prog: WaypointProgramme? =
								if (suggestWaypointService.currentWaypoint == null || suggestWaypointService.currentWaypoint!!.programmes == null) null else suggestWaypointService.currentWaypoint!!.programmes!![0]
							if (prog != null) {
								val channelUris = PlayerActivity.channelUris
								// If the first programme is not already on channel 0, a jolt to it
								// is scheduled 500 ms ahead. Otherwise the second programme is
								// authorized to start at its own start time. A start 10 minutes
								// ahead gives 600000 ms, while a null start gives -1 and nothing
								// is authorized.
								if (channelUris[0]?.toString() != prog.url) {
									suggestWaypointService.scheduleJolt(500L, prog.url, false)
								} else {
									prog =
										if (suggestWaypointService.currentWaypoint == null || suggestWaypointService.currentWaypoint!!.programmes == null) null else suggestWaypointService.currentWaypoint!!.programmes!![1]
									if (prog != null && channelUris[0]?.toString() != prog.url) {
										val now = System.currentTimeMillis()
										val start = prog.start
										val justInTime = if (start == null) -1L else start - now
										if (justInTime > 0) {
											suggestWaypointService.authorizeJolt(
												justInTime,
												prog.url
											)
										}
									}
								}
							}
						}
						// After a suggestion is picked, the popup switches to the movement timer
						// list anchored on channelsButton. checkNotNull throws if that button is
						// null.
						suggestAdapter.menu.showMenu(
							suggestAdapter.menu.movementTimerAdapter,
							Assertions.checkNotNull<View>(suggestAdapter.menu.channelsButton),
							true,
							true
						)
						Timber.d(
							"myWaypointMgrService.getDerSuggestSecondIndex() " + suggestAdapter.menu.waypointService.suggestedStartIndex
						)
						val movementView3 = StyledMovementButtonMenu.movementView
						// The list scrolls to the suggested start index, and the suggestion
						// adapter is redrawn 4 seconds later through the menu's handler.
						movementView3.smoothScrollToPosition(suggestAdapter.menu.waypointService.suggestedStartIndex)
						suggestAdapter.menu.handler.postDelayed(
							{ suggestAdapter.notifyDataSetChanged() },
							4000L
						)
					}
				}
				return
			}
			else -> {
				// This cast is non-null, so any other variant requires this adapter type. The
				// click only closes the control view's popup.
				val adapter = this.adapter as StyledPlayerControlView.MovementTimerAdapter
				adapter.controlView.popupWindow.dismiss()
			}
		}
	}
}
