/*
 * Helpers the Robolectric tests share: they launch MainActivity, press dialog buttons and board
 * cells, run the main looper so posted work takes effect, and read the activity's private board
 * state by reflection.
 */
package air.game.device

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MaterialR
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as the launcher does. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Runs every task now queued on the main looper, including messages posted from other threads.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks a button of the dialog shown last, then lets the main looper run. */
fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idle()
}

/** Lets the main looper run until [done] holds, for work that other threads finish. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // Fails after about five seconds instead of hanging the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep gives the other threads time to post; idle then runs what they posted.
        Thread.sleep(10)
        idle()
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun snackText(activity: Activity): CharSequence? {
    // The looper is run first so a snackbar just requested is on screen; the result is null when
    // none is showing.
    idle()
    return activity.findViewById<TextView>(MaterialR.id.snackbar_text)?.text
}

fun board(activity: Activity): RecyclerView = activity.findViewById(R.id.gameView)

/** Taps board cell [position] as a player would. */
fun tap(activity: Activity, position: Int) {
    // The !! fails if the cell is not laid out, which is why the screen tests use a tall screen.
    board(activity).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/** The pieces on the 24 cells: 0 empty, 1 red fly, 2 red walk, 3 blue fly, 4 blue walk. */
fun pieces(activity: MainActivity) = activity.field<List<GameMapBean>>("map").map { it.mapStatus }

/** The cells the selected piece may move to. */
fun targets(activity: MainActivity) = activity.field<List<GameMapBean>>("map").withIndex()
    .filter { it.value.canMove }.map { it.index }

/** Reads a private field, for the state that the screen shows only as pictures. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var type: Class<*>? = javaClass
    // Starts at the object's own class and walks up the superclasses, so a field declared in a
    // parent is found; no match anywhere throws NoSuchFieldException.
    while (type != null) {
        try {
            return type.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
        } catch (e: NoSuchFieldException) {
            type = type.superclass
        }
    }
    throw NoSuchFieldException(name)
}
