/*
 * Drives MainActivity under Robolectric as a player would: it presses the buttons, answers the
 * dialogs through TestSupport's helpers and taps board cells, then checks the pieces, the
 * highlighted targets, the turn and the texts on screen. Private state such as map, whichPlayer
 * and checkPos is read by reflection, and setPieces writes map directly to build positions that
 * play alone would take long to reach. The tall h1000dp screen lets all 24 cells be laid out,
 * which the view-holder lookups in tap need.
 */
package air.game.device

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The game on one phone, played through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val activity = launch().get()
    /**
     * The opening position, top row first: red alternates fly and walk over cells 0 to 5, blue
     * walk and fly over 18 to 23, and the 12 cells between are empty.
     */
    private val start = listOf(1, 2, 1, 2, 1, 2) + List(12) { 0 } + listOf(4, 3, 4, 3, 4, 3)

    private fun startWith(which: Int) {
        // Start pops a dialog for the first mover; the positive button is red and the negative
        // blue, as the tests below use it.
        activity.findViewById<android.view.View>(R.id.gameStartGame).performClick()
        clickDialog(which)
    }

    private fun tint(id: Int) = activity.findViewById<ImageView>(id).colorFilter

    private fun tinted(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    /** Puts the pieces where a test wants them, as a synced board would. */
    private fun setPieces(vararg cells: Pair<Int, Int>) {
        val map = activity.field<List<GameMapBean>>("map")
        // Every cell is cleared first, so only the listed pieces stay on the board.
        map.forEach { it.mapStatus = 0 }
        cells.forEach { (pos, status) -> map[pos].mapStatus = status }
    }

    @Test
    fun launchShowsTheBoardAndControls() {
        assertEquals(24, board(activity).adapter!!.itemCount)
        // A child count of 24 shows every cell laid out, not just those on screen.
        assertEquals(24, board(activity).childCount)
        assertEquals(start, pieces(activity))
        val cell0 = board(activity).findViewHolderForAdapterPosition(0)!!.itemView
        val img = cell0.findViewById<ImageView>(R.id.itemChessImg)
        assertEquals(R.drawable.ic_chess_fly, shadowOf(img.drawable).createdFromResId)
        assertEquals(tinted(Color.RED), img.colorFilter)
        assertEquals("已进行: 0 步", activity.findViewById<TextView>(R.id.gameStepCount).text.toString())
        for (id in listOf(R.id.gameRule, R.id.gameRestart, R.id.gameAbout, R.id.gameStartGame, R.id.gameBluetooth)) {
            assertTrue(activity.findViewById<android.view.View>(id).hasOnClickListeners())
        }
    }

    @Test
    fun ruleDialogClosesAndShowsAgain() {
        activity.findViewById<android.view.View>(R.id.gameRule).performClick()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<android.view.View>(R.id.dialogClose).performClick()
        assertFalse(dialog.isShowing)
        activity.findViewById<android.view.View>(R.id.gameRule).performClick()
        // The same dialog object comes back, so the rule dialog is built once and shown again.
        assertSame(dialog, latestDialog())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aboutShowsVersionAndOpensTheLink() {
        activity.findViewById<android.view.View>(R.id.gameAbout).performClick()
        val message = latestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains("版本:1.0"))
        // The negative button of the about dialog is the one that opens the link as a view intent.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data!!.scheme)
    }

    @Test
    fun startSetsTheFirstMoverOnce() {
        startWith(DialogInterface.BUTTON_NEGATIVE) // 蓝方先开
        assertEquals(2, activity.field<Int>("whichPlayer"))
        assertEquals(tinted(Color.BLUE), tint(R.id.gameStartPlayerChess))
        assertEquals(tinted(Color.BLUE), tint(R.id.gameCurrentPlayerChess))
        activity.findViewById<android.view.View>(R.id.gameStartGame).performClick()
        assertEquals("游戏已经开始了!", snackText(activity).toString())
    }

    @Test
    fun tapBeforeStartChangesNothing() {
        tap(activity, 4)
        assertEquals("咱们,先点开始游戏,确定谁先走?", snackText(activity).toString())
        assertEquals(-1, activity.field<Int>("checkPos"))
        assertEquals(emptyList<Int>(), targets(activity))
    }

    @Test
    fun moveHighlightsMovesAndPassesTheTurn() {
        startWith(DialogInterface.BUTTON_POSITIVE) // 红方先开
        tap(activity, 5) // a red walk: its empty neighbours
        // Cell 5 is row 1, column 2 of the three-column grid; a walk reaches its empty neighbours,
        // here 7 and 8, while the others, 1, 2 and 4, hold red pieces.
        assertEquals(listOf(7, 8), targets(activity))
        val root = board(activity).findViewHolderForAdapterPosition(8)!!.itemView
        assertEquals(R.drawable.bg_item_root_red, shadowOf(root.background).createdFromResId)
        tap(activity, 5)
        assertEquals(emptyList<Int>(), targets(activity))
        tap(activity, 5)
        tap(activity, 8)
        assertEquals(1, pieces(activity)[8]) // the walk became a fly
        assertEquals(0, pieces(activity)[5])
        assertEquals(2, activity.field<Int>("whichPlayer"))
        assertEquals("已进行: 1 步", activity.findViewById<TextView>(R.id.gameStepCount).text.toString())
        // Red is not on turn: its pieces can be selected but not moved.
        tap(activity, 3)
        tap(activity, 6)
        assertEquals(0, pieces(activity)[6])
        assertEquals(2, pieces(activity)[3])
    }

    @Test
    fun walkAndFlyTargets() {
        startWith(DialogInterface.BUTTON_POSITIVE)
        setPieces(3 to 2) // a walk on the left edge reaches no cell of the row above or below
        tap(activity, 3)
        assertEquals(listOf(0, 1, 4, 6, 7), targets(activity))
        // A fly in column 0: up over a run of two, down over one, sideways and diagonally over
        // the middle column; never onto an adjacent empty cell.
        setPieces(15 to 1, 12 to 4, 9 to 2, 18 to 3, 16 to 2, 13 to 4)
        tap(activity, 15)
        // Traced from 15, row 5 column 0: up, 12 and 9 are filled so the fly lands on 6; down, 18
        // is filled so 21; right over 16 to 17; up-right over 13 to 11; 19, down-right but empty,
        // is not a target.
        assertEquals(listOf(6, 11, 17, 21), targets(activity))
        setPieces(14 to 1, 13 to 4, 10 to 2) // and from column 2 the other way
        tap(activity, 14)
        // From 14, row 4 column 2: left over 13 to 12, up-left over 10 to 6.
        assertEquals(listOf(6, 12), targets(activity))
    }

    @Test
    fun redTakingBluesRowsWins() {
        startWith(DialogInterface.BUTTON_POSITIVE)
        setPieces(18 to 1, 19 to 2, 21 to 2, 22 to 1, 23 to 2, 17 to 2)
        tap(activity, 17)
        // Moving 17 to 20 leaves cells 18 to 23, blue's two home rows, all red.
        tap(activity, 20)
        assertEquals("恭喜红方获胜!", latestDialog().findViewById<TextView>(R.id.dialogText).text.toString())
    }

    @Test
    fun blueTakingRedsRowsWins() {
        startWith(DialogInterface.BUTTON_NEGATIVE)
        setPieces(0 to 3, 1 to 4, 2 to 3, 3 to 4, 4 to 1, 8 to 4)
        tap(activity, 8)
        // The walk from 8 into 5 fills cells 0 to 5, red's home rows, with blue.
        tap(activity, 5)
        assertTrue(activity.field<Boolean>("gameOver"))
        val dialog = latestDialog()
        assertEquals("恭喜蓝方获胜!", dialog.findViewById<TextView>(R.id.dialogText).text.toString())
        val anim = dialog.findViewById<LottieAnimationView>(R.id.dialogWinnerAnim)
        // The animation's composition loads off the main thread, so the test waits for it before
        // reading the progress.
        waitFor { anim.composition != null }
        assertTrue(anim.progress > 0f) // it played
        tap(activity, 0)
        assertEquals("游戏已经结束!", snackText(activity).toString())
    }

    @Test
    fun resetAsksThenRestoresTheBoard() {
        startWith(DialogInterface.BUTTON_POSITIVE)
        tap(activity, 5)
        tap(activity, 8)
        activity.findViewById<android.view.View>(R.id.gameRestart).performClick()
        // The neutral button confirms the reset.
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(start, pieces(activity))
        assertEquals(-1, activity.field<Int>("whichPlayer"))
        assertEquals("已进行: 0 步", activity.findViewById<TextView>(R.id.gameStepCount).text.toString())
    }
}
