package app.ui.listeners

import android.view.View
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl
import timber.log.Timber

/**
 * Long press on the surf-slot row of the folder list. It is not consumed, so the click (which
 * cycles the slot) still follows.
 */
class FolderLongClickListener(private val target: FolderListWindowViewImpl) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        Timber.d("long press on the surf slot row, slot ${target.adapter.surfSlot}")
        return false
    }
}
