/*
 * Plays the other phone of a Bluetooth match: the test connects MainActivity's BluetoothService to
 * a Robolectric socket, writes BtData packets into the socket's input as the peer, and reads what
 * this phone wrote from its output. connectAsHost and connectAsClient set up the two roles, sent
 * drains and decodes the outgoing packets, and receive feeds one packet in. Work arrives through
 * the service's threads and Handler, so checks that depend on it go through waitFor. The service
 * and its threads are reached by reflection on their private fields.
 */
package air.game.yxhw.bluetooth.game

import air.game.device.GameMapBean
import air.game.device.R
import air.game.device.board
import air.game.device.clickDialog
import air.game.device.field
import air.game.device.latestDialog
import air.game.device.launch
import air.game.device.pieces
import air.game.device.snackText
import air.game.device.tap
import air.game.device.waitFor
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The Bluetooth battle through MainActivity and its BluetoothActivity, with the test playing the
 * other phone on the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BluetoothBattleTest {
    private val bluetooth: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val peer = bluetooth.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Peer") }
    private val controller = launch()
    private val activity = controller.get()
    private lateinit var socket: BluetoothSocket

    /**
     * Bluetooth on, fine location granted and GPS on are the three conditions the connect button
     * checks, as connectNeedsBluetoothPermissionAndGps shows one at a time.
     */
    private fun ready() {
        shadowOf(bluetooth).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun service(): Any = activity.field("bluetoothService")

    private fun linkState() = service().field<Int>("state")

    private fun chooseRole(button: Int) {
        activity.findViewById<View>(R.id.gameBluetooth).performClick()
        clickDialog(button)
    }

    /** This phone hosts; the test's phone connects to it. */
    private fun connectAsHost() {
        ready()
        chooseRole(DialogInterface.BUTTON_POSITIVE)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).nextStartedActivity.action)
        controller.pause().resume() // back from the discoverable request: onResume listens
        // The test waits for state 1 so the AcceptThread and its server socket exist before they
        // are read.
        waitFor { linkState() == 1 }
        val server = service().field<Any>("acceptThread").field<BluetoothServerSocket>("serverSocket")
        // deviceConnected makes the shadow server socket's accept return a socket for peer; that
        // socket's streams then stand for the peer's side.
        socket = shadowOf(server).deviceConnected(peer)
        waitFor { activity.bleConnected }
    }

    /** This phone is the client: it picks the test's phone from DeviceListActivity. */
    private fun connectAsClient() {
        ready()
        chooseRole(DialogInterface.BUTTON_NEGATIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        // Picking the client role opens DeviceListActivity for a result; the test answers for it
        // with peer's address, as a tap in that list would.
        assertEquals(DeviceListActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, peer.address))
        waitFor { activity.bleConnected }
        // The client dials, so its socket is taken from the ConnectedThread that the service
        // started.
        socket = service().field<Any>("connectedThread").field("socket")
    }

    /** What this phone sent to the peer since the last call. */
    private fun sent(): List<String> {
        val sink = shadowOf(socket).outputStreamSink
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        // Packets travel as brace-delimited text; each is decoded and shortened to
        // what/request/extData, for example "-2/1/" for the host's role announcement.
        return Regex("\\{[^}]*\\}").findAll(String(bytes)).map {
            BtData.fromString(it.value).run { "$what/$request/$extData" }
        }.toList()
    }

    private fun receive(what: Int, request: Int, ext: String) {
        // Bytes written to the feeder are what this phone's reading thread gets from the socket.
        shadowOf(socket).inputStreamFeeder.write(BtData(what, request, ext).toByteArray())
    }

    private fun status() = activity.findViewById<TextView>(R.id.gameBluetooth).text.toString()

    private fun whichPlayer() = activity.field<Int>("whichPlayer")

    @Test
    fun connectNeedsBluetoothPermissionAndGps() {
        activity.findViewById<View>(R.id.gameBluetooth).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // With Bluetooth still off, the dialog's positive button ends in the please_open_blue
        // toast.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast())
        shadowOf(bluetooth).setEnabled(true)
        chooseRole(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        chooseRole(DialogInterface.BUTTON_POSITIVE)
        val message = latestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals(activity.getString(R.string.gpsNotifyMsg), message.toString())
    }

    @Test
    fun hostConnectsAndAnnouncesItsRole() {
        connectAsHost()
        assertEquals("蓝牙对战(主机)\n已连接: Peer", status())
        // The host announces itself with request 1; the client does so with request 0.
        assertEquals(listOf("-2/1/"), sent())
    }

    @Test
    fun clientPicksTheHostAndTwoClientsAreRefused() {
        connectAsClient()
        assertEquals("蓝牙对战(客户)\n已连接: Peer", status())
        assertEquals(listOf("-2/0/"), sent())
        // The peer answers the client's announcement with REQ_NO, which this side takes as two
        // clients; it toasts and the link drops to state 0.
        receive(-2, BtData.REQ_NO, "")
        waitFor { ShadowToast.getTextOfLatestToast() == "必须一个客户端,一个主机端" }
        assertEquals(0, linkState())
    }

    @Test
    fun startIsPutToThePeer() {
        connectAsHost()
        sent()
        activity.findViewById<View>(R.id.gameStartGame).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE) // 红方先开
        // The start proposal goes out as what 2 with request 2 and a prompt for the peer, which
        // begins with 对方.
        assertEquals("2/2/", sent().single().substringBefore("对方"))
        receive(2, BtData.REQ_YES, "yes")
        // Once the peer agrees, this phone tells it the first mover as what 3: 1 for the red side
        // chosen above.
        waitFor { sent() == listOf("3/2/1") }
        // The peer proposes next: agreeing answers yes, and its BLE_START_PLAYER sets the turn.
        receive(2, 2, "对方打算开始游戏了")
        waitFor { latestDialog().isShowing && latestDialog().findViewById<TextView>(android.R.id.message)?.text == "对方打算开始游戏了" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("2/1/yes"), sent())
        receive(3, 2, "2")
        waitFor { whichPlayer() == 2 }
    }

    @Test
    fun refusedStartResets() {
        connectAsHost()
        activity.findViewById<View>(R.id.gameStartGame).performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        receive(2, BtData.REQ_NO, "no")
        // A refusal puts whichPlayer back to -1, the value before any start.
        waitFor { whichPlayer() == -1 }
        assertEquals("对方拒绝开始游戏!", snackText(activity).toString())
    }

    @Test
    fun movesAreReplayedOnlyOnOnesTurn() {
        connectAsClient()
        sent()
        receive(3, 2, "1") // red, the client's side, moves first
        // what 3 from the peer sets the turn directly: "1" makes whichPlayer 1.
        waitFor { whichPlayer() == 1 }
        tap(activity, 5)
        tap(activity, 8)
        // Each tap is sent as what 1: the tapped cell, then the cell moved from, with -1 for a
        // first tap that only selects.
        assertEquals(listOf("1/2/5,-1", "1/2/8,5"), sent())
        assertTrue((board(activity).layoutManager as GridLayoutManager).reverseLayout)
        tap(activity, 3) // blue's turn now: the client's taps do nothing
        // The tap on 3 did not change the selection, which is still the moved piece on 8, and sent
        // nothing.
        assertEquals(8, activity.field<Int>("checkPos"))
        assertEquals(emptyList<String>(), sent())
        receive(1, 2, "18,-1")
        receive(1, 2, "15,18")
        // The peer's two taps replay its move from 18 to 15; the blue walk from 18 arrives as a
        // fly, 3, as moves turn walks into flies.
        waitFor { pieces(activity)[15] == 3 }
        assertEquals(0, pieces(activity)[18])
    }

    @Test
    fun resetWaitsForThePeer() {
        connectAsHost()
        sent()
        activity.findViewById<View>(R.id.gameStartGame).performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        sent()
        activity.findViewById<View>(R.id.gameRestart).performClick()
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("0/2/对方想要重置游戏,同意?"), sent())
        // Until the peer answers, the turn stays as it was: blue, 2, to move.
        assertEquals(2, whichPlayer())
        receive(0, BtData.REQ_YES, "yes")
        waitFor { whichPlayer() == -1 }
    }

    @Test
    fun runningGameIsSyncedAndBadDataRefused() {
        activity.findViewById<View>(R.id.gameStartGame).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        tap(activity, 5)
        tap(activity, 8)
        connectAsHost()
        // Playing alone before connecting leaves a game to share, so connecting offers to sync it.
        assertEquals("同步数据", (latestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val data = sent().last().substringAfter("5/2/")
        // Six header values and then the 24 cells, each in the "status:flag" form of GameMapBean.
        assertEquals(30, data.removeSurrounding("[", "]").split(",").size)
        // The fifth header value is the step count: 1 after the one move played, and 7 in the
        // reply below sets stepCount to 7.
        assertTrue(data, data.startsWith("[-1,2,8,5,1,1,"))
        // The peer's board comes back: loaded, with this phone now the client.
        val cells = data.removeSurrounding("[", "]").split(",").drop(6).toMutableList()
        // Cell 20 is emptied in the reply, so its arrival shows the peer's board replaced this
        // one.
        cells[20] = GameMapBean().apply { mapStatus = 0 }.toDataString()
        receive(5, 2, "[1,1,-1,-1,7,1," + cells.joinToString(",") + "]")
        waitFor { activity.field<Int>("stepCount") == 7 }
        assertEquals(0, pieces(activity)[20])
        assertEquals(false, activity.server)
        // Three fields instead of thirty fail the length check; text without brackets fails to
        // parse.
        receive(5, 2, "[1,1,-1]")
        waitFor { snackText(activity) == "数据长度异常!同步失败!" }
        receive(5, 2, "1,1")
        waitFor { snackText(activity) == "同步数据有误!" }
    }

    @Test
    fun disconnectStopsTheLink() {
        connectAsHost()
        chooseRole(DialogInterface.BUTTON_NEUTRAL)
        // The neutral button disconnects: the link goes to state 0, while the status text keeps
        // the last peer's name.
        assertEquals(0, linkState())
        assertTrue(status().endsWith("已连接: Peer"))
        activity.sendBluetoothMessage(1, 2, "x")
        assertEquals("蓝牙未连接?", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readerSplitsAndJoinsPackets() {
        connectAsHost()
        activity.sendBluetoothMessage(BtData(-1, 2, ""))
        assertEquals("what取值应大于0", ShadowToast.getTextOfLatestToast())
        val feeder = shadowOf(socket).inputStreamFeeder
        // Two packets in one write are both handled in order, so the second, "2", sets the turn
        // last.
        feeder.write(BtData(4, 2, "1").toByteArray() + BtData(4, 2, "2").toByteArray())
        waitFor { whichPlayer() == 2 }
        // The flush wakes the reader, so the first part comes in a read of its own.
        fun readFirst(part: ByteArray) {
            feeder.write(part)
            feeder.flush()
            waitFor { activity.field<StringBuilder>("tmpString").isNotEmpty() }
        }
        val packet = BtData(4, 2, "1").toByteArray()
        // The first seven bytes wait in tmpString; the turn changes only once the rest arrives.
        readFirst(packet.copyOfRange(0, 7))
        assertEquals(2, whichPlayer())
        feeder.write(packet.copyOfRange(7, packet.size))
        waitFor { whichPlayer() == 1 }
        // Braces in the text, and a character cut between two reads, come out whole.
        val text = BtData(2, 2, "对方} {先行").toByteArray()
        readFirst(text.copyOfRange(0, 19))
        feeder.write(text.copyOfRange(19, text.size))
        waitFor { latestDialog().findViewById<TextView>(android.R.id.message)?.text == "对方} {先行" }
    }

    @Test
    fun deviceListHandsBackThePairedDevice() {
        shadowOf(bluetooth).setEnabled(true)
        shadowOf(bluetooth).setBondedDevices(setOf(peer))
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val view = list.findViewById<ListView>(R.id.deviceList)
        assertEquals("Peer\n00:11:22:33:44:55", view.adapter.getItem(0))
        // A click on row 0 cancels the scan and hands back the address taken from the row's end.
        view.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(peer.address, shadowOf(list).resultIntent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS))
        assertTrue(list.isFinishing)
    }
}
