/*
 * Runs a two-player board game on a grid of 3 columns by 8 rows, either on one device or against a
 * second device over Bluetooth. The map list holds every cell's state. Each tap goes through
 * mapMoveCheck, which either selects a piece and marks its legal targets with loadCanMoveMap or
 * makes a move through moveAndSuccess; loadGameView then redraws the RecyclerView from map.
 * whichPlayer, checkPos, lastCheckPos and stepCount are the shared turn state, and whichPlayer
 * stays -1 until a game starts, which blocks taps. Incoming Bluetooth messages are dispatched by
 * their what code: taps are replayed through mapMoveCheck, start and reset use a request/agree
 * exchange, and a full state string can be sent to resynchronise the two boards.
 */
package air.game.device

import air.game.yxhw.bluetooth.BluetoothService
import air.game.yxhw.bluetooth.game.BluetoothActivity
import air.game.yxhw.bluetooth.game.BtData
import air.game.yxhw.bluetooth.game.OnBluetoothDataChange
import air.game.yxhw.utils.SvranDialog
import air.game.yxhw.utils.T

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

import java.util.Collections

import kotlin.random.Random

/**
 * The server, bleConnected and sendBluetoothMessage members come from BluetoothActivity. Over
 * Bluetooth the host (server true) plays blue and the client plays red; the tap guard, the turn
 * animation and the gameMyChess colour all follow that split.
 */
class MainActivity : BluetoothActivity(), OnBluetoothDataChange {

    /**
     * Built once by the first loadGameView call; later calls only refresh it from map.
     */
    private var adapterGame: BaseQuickAdapter<GameMapBean, BaseViewHolder>? = null

    /**
     * Turn reminder played on gameCurrentPlayerChess. It stays null if loading fails, and
     * moveAndSuccess checks for that.
     */
    private var currentAnim: Animation? = null
    /**
     * Set by winner() and cleared only by resetData. While true, the click listener rejects every
     * tap.
     */
    private var gameOver = false
    /**
     * Created once; loadGameView recomputes its reverseLayout flag on each call, because the
     * Bluetooth role can change after the first layout.
     */
    private var layoutManager: GridLayoutManager? = null
    private var ruleDialog: SvranDialog? = null
    private var winnerDialog: SvranDialog? = null

    /**
     * Counts completed moves only. Selecting or deselecting a piece does not change it.
     */
    private var stepCount = 0

    /**
     * Holds 24 cells in row-major order, index = y * columnX + x. For example, index 14 is column
     * 2 of row 4.
     */
    private val map: MutableList<GameMapBean> = mutableListOf()
    private val rowY = 8
    private val columnX = 3
    /**
     * After a move this holds the source cell, otherwise -1. While it is 0 or more, mapMoveCheck
     * treats the next tap as a fresh selection.
     */
    private var lastCheckPos = -1 //上次已经符合要求点击的item
    /**
     * Holds the selected cell; after a move it holds the destination cell instead.
     */
    private var checkPos = -1 //确定移动的item
    /**
     * -1 means no game has started. The click listener and startGame both test for this value.
     */
    private var whichPlayer = -1 //当前玩家 1:红方     2:蓝方
    /**
     * Only drives the colour of gameStartPlayerChess; it is set from a received start message or a
     * loaded sync string.
     */
    private var startPlayer = -1 //开始玩家
    /**
     * Read by the winner dialog to build its text.
     */
    private var winner = "" //获胜一方描述

    /**
     * Each view is looked up on first access, which comes after setContentView in onCreate.
     */
    private val pageRoot: View by lazy { findViewById(R.id.pageRoot) }
    private val gameView: RecyclerView by lazy { findViewById(R.id.gameView) }
    private val gameRule: View by lazy { findViewById(R.id.gameRule) }
    private val gameRestart: View by lazy { findViewById(R.id.gameRestart) }
    private val gameAbout: View by lazy { findViewById(R.id.gameAbout) }
    private val gameStartGame: View by lazy { findViewById(R.id.gameStartGame) }
    private val gameBluetooth: TextView by lazy { findViewById(R.id.gameBluetooth) }
    private val gameStartPlayerChess: ImageView by lazy { findViewById(R.id.gameStartPlayerChess) }
    private val gameCurrentPlayerChess: ImageView by lazy { findViewById(R.id.gameCurrentPlayerChess) }
    private val gameMyChess: ImageView by lazy { findViewById(R.id.gameMyChess) }
    private val gameMyPlayer: TextView by lazy { findViewById(R.id.gameMyPlayer) }
    private val gameStepCount: TextView by lazy { findViewById(R.id.gameStepCount) }

    companion object {
        /**
         * Cell status for an empty square. checkPointMove and checkCanMove accept only this status
         * as a destination.
         */
        private const val MAP_BG = 0 // 底图
        /**
         * Player ids form a separate scale from the cell codes below, even though both use the
         * numbers 1 and 2.
         */
        private const val PLAYER_1_RED = 1 //红方
        private const val PLAYER_2_BLUE = 2 //蓝方
        /**
         * A fly piece jumps over pieces and a walk piece steps one cell; changeRole swaps the two
         * kinds after every move.
         */
        private const val CHESS_1_FLY = 1 //红方可飞棋子
        private const val CHESS_1_WALK = 2 //红方可走棋子
        private const val CHESS_2_FLY = 3 //蓝方可飞棋子
        private const val CHESS_2_WALK = 4 //蓝方可走棋子
        /**
         * These values travel as the what field of a BtData message, so both devices must use the
         * same numbers.
         */
        private const val BLE_RESET_GAME = 0 //重置游戏
        private const val BLE_GAME = 1 //game move
        private const val BLE_START = 2 //开始游戏
        private const val BLE_START_PLAYER = 3 //开始玩家数据
        private const val BLE_CURRENT_PLAYER = 4 //当前玩家
        private const val BLE_SYNC_DATA = 5 //同步数据
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        T.initT(applicationContext)
        // The adapter's isLoggable returns false, so the Logger.d calls in this class print
        // nothing through it.
        Logger.addLogAdapter(object : AndroidLogAdapter(
            PrettyFormatStrategy
                .newBuilder().methodCount(2).showThreadInfo(false).build()
        ) {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
        // The click listeners are wired first, resetData then fills map, and loadGameView binds
        // the grid to it.
        initView()
        resetData()
        loadGameView()
        // From here on, every incoming message reaches onChange.
        setOnBluetoothDataChange(this)
    }

    /**
     * The same what code is used for the request and for the reply, and req tells them apart. Only
     * the branches listed react; any other pair is ignored.
     */
    override fun onChange(originalData: String, what: Int, req: Int, ext: String, btData: BtData) {
        // req: 0 拒绝, 1 同意, 2 请求
        when (what) {
            BLE_RESET_GAME -> when (req) {
                // The peer asked to reset; the local player answers in a dialog. The requesting
                // device resets when the agreement comes back through the REQ_YES branch below.
                BtData.REQ_RECEIVE -> bleDialogYesNo(btData)
                BtData.REQ_YES -> resetGameAll()
            }
            BLE_SYNC_DATA -> when (req) {
                BtData.REQ_RECEIVE -> {
                    // The peer sent its full game state after reconnecting; see saveGameDataString
                    // for the format.
                    loadGameDataString(ext)
                }
            }
            BLE_GAME -> when (req) {
                BtData.REQ_RECEIVE -> {
                    try {
                        // The payload is "position,lastCheckPos", but only the position is used.
                        // It is replayed as a local tap, so both boards run the same selection and
                        // move logic. A payload that fails to parse is dropped without any
                        // message.
                        val baseList = ext.split(",")
                        mapMoveCheck(baseList[0].toInt())
                    } catch (e: Exception) {
                    }
                }
            }
            BLE_START -> when (req) {
                BtData.REQ_RECEIVE -> bleDialogYesNo(btData)
                // The peer agreed to start, so this device, which chose the first player, now
                // sends that choice.
                BtData.REQ_YES -> sendBluetoothMessage(BLE_START_PLAYER, BtData.REQ_SEND, whichPlayer.toString())
                BtData.REQ_NO -> {
                    // On refusal, the local choice of first player is discarded together with the
                    // board.
                    resetGameAll()
                    Snackbar.make(pageRoot, "对方拒绝开始游戏!", Snackbar.LENGTH_LONG).show()
                }
            }
            BLE_START_PLAYER -> when (req) {
                BtData.REQ_RECEIVE -> {
                    // The receiving side learns who moves first only here; until this message
                    // arrives, its whichPlayer stays -1 and its taps are blocked.
                    whichPlayer = btData.extDataAsInt
                    startPlayer = whichPlayer
                    // The host shows blue and the client red as its own colour, matching the tap
                    // guard.
                    gameMyChess?.setColorFilter(if (server) Color.BLUE else Color.RED)
                    gameStartPlayerChess?.setColorFilter(if (whichPlayer == PLAYER_1_RED) Color.RED else Color.BLUE)
                    gameCurrentPlayerChess?.setColorFilter(if (whichPlayer == PLAYER_1_RED) Color.RED else Color.BLUE)
                }
            }
            BLE_CURRENT_PLAYER -> when (req) {
                BtData.REQ_RECEIVE -> {
                    whichPlayer = btData.extDataAsInt
                }
            }
        }
    }

    /**
     * Reuses the received BtData as the reply and changes only request and extData. The what code
     * therefore returns unchanged, and the sender's onChange routes the reply to the same branch
     * as REQ_YES or REQ_NO.
     */
    private fun bleDialogYesNo(data: BtData) {
        AlertDialog.Builder(this).setTitle("来自对方的请求")
            .setMessage(data.extData)
            .setPositiveButton("同意") { di, which ->
                data.request = BtData.REQ_YES
                data.extData = "yes"
                sendBluetoothMessage(data)
                // Local follow-up after the reply is sent, so both devices act on the same
                // decision.
                bleDialogYes(data)
                di.dismiss()
            }.setNegativeButton("拒绝") { di, which ->
                data.request = BtData.REQ_NO
                data.extData = "no"
                sendBluetoothMessage(data)
                bleDialogNo(data)
                di.dismiss()
            }.show()
    }

    private fun bleDialogNo(data: BtData) {

    }

    /**
     * Only a reset needs local work after agreeing. Agreeing to a start needs none, because
     * whichPlayer arrives later through BLE_START_PLAYER.
     */
    private fun bleDialogYes(data: BtData) {
        when (data.what) {
            BLE_RESET_GAME -> {
                resetGameAll()
                Snackbar.make(pageRoot, "已经重置游戏!", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    override fun bluetoothStatus(status: Int, msg: String) {
        // Connected shows the local colour and may offer a sync.
        if (status == BluetoothService.STATE_CONNECTED) {
            //如果游戏已经进行了
            if (!gameOver && whichPlayer != -1) {
                // A game that was running before the link came up may differ from the peer's
                // board, so the player is offered a sync.
                bleSyncGameData()
            }
        }
        // The own-colour label and icon are visible only while connected, because over Bluetooth
        // each device plays one fixed colour.
        gameMyPlayer?.visibility = if (status == BluetoothService.STATE_CONNECTED) {
            View.VISIBLE
        } else View.GONE
        gameMyChess?.visibility = if (status != BluetoothService.STATE_CONNECTED) {
            View.GONE
        } else View.VISIBLE
        // The label shows whether this device is the host or the client, followed by the status
        // text.
        val host = if (server) "主机" else "客户"
        gameBluetooth?.text = "蓝牙对战($host)\n$msg"
    }

    private fun bleSyncGameData() {
        AlertDialog.Builder(this).setTitle("提醒").setMessage("蓝牙连接成功,但是游戏正在进行中,是否进行同步数据?")
            .setPositiveButton("同步数据") { di, which ->
                val jsonString = saveGameDataString()
                Logger.d("同步数据 --> $jsonString")
                // Sends the whole state in one message; the peer loads it in the BLE_SYNC_DATA
                // branch.
                sendBluetoothMessage(BLE_SYNC_DATA, BtData.REQ_SEND, jsonString)
                di.dismiss()
            }.setNegativeButton("重置数据") { di, which ->
                resetGameDialog()
                di.dismiss()
            }.setNeutralButton("取消", null).show()
    }


    /**
     * 将游戏数据保存为字符串
     */
    private fun saveGameDataString(): String {
        // Writes 6 header fields, then one field per cell, all comma-separated inside brackets. A
        // fresh board on the host begins "[-1,-1,-1,-1,0,1", then 24 cell tokens follow.
        StringBuilder().apply {
            append(
                "[" + startPlayer +
                        "," + whichPlayer +
                        "," + checkPos +
                        "," + lastCheckPos +
                        "," + stepCount +
                        "," + (if (server) 1 else 0)
            )
            // loadGameDataString accepts only 30 comma-separated fields, so each cell's
            // toDataString must add exactly one token with no comma in it.
            for (bean in map) {
                append(",")
                append(bean.toDataString())
            }
            // This return leaves saveGameDataString itself, not just the apply block.
            return append("]").toString()
        }
    }


    /**
     * Rebuilds the board from a string made by saveGameDataString on the peer and redraws it. A
     * malformed string shows a Snackbar, and a number that fails to parse is only printed.
     */
    private fun loadGameDataString(gameData: String) {
        Logger.d("加载同步数据: $gameData")
        if (gameData.startsWith("[") && gameData.endsWith("]")) {
            try {
                //开始加载数据
                val baseSplit = gameData.replace("[", "").replace("]", "")
                val dataSplit = baseSplit.split(",") // 应该有 6+4*6 = 30项
                // whichPlayer checkPos stepCount map
                if (30 == dataSplit.size) {
                    // The fields are read in the same order saveGameDataString writes them.
                    startPlayer = dataSplit[0].toInt()
                    whichPlayer = dataSplit[1].toInt()
                    checkPos = dataSplit[2].toInt()
                    lastCheckPos = dataSplit[3].toInt()
                    stepCount = dataSplit[4].toInt()
                    // Flips the sender's role. If the host sends 1, this device sets server to
                    // false and becomes the client.
                    server = dataSplit[5].toInt() == 0
                    //24个图
                    for (index in 0..23) {
                        // Field 6 onward belongs to cells 0 to 23, one field per cell.
                        map[index].readDataString(dataSplit[index + 6])
                    }

                    // The layout direction depends on server, which may have just changed, so the
                    // grid is rebuilt before the indicators are refreshed.
                    loadGameView()
                    loadGameUi()
                } else {
                    Snackbar.make(pageRoot, "数据长度异常!同步失败!", Snackbar.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Snackbar.make(pageRoot, "同步数据有误!", Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun initView() {
        gameRule?.setOnClickListener {
            showRule()
        }
        gameRestart?.setOnClickListener {
            resetGameDialog()
        }
        gameAbout?.setOnClickListener {
            aboutGame()
        }

        gameStartGame?.setOnClickListener {
            startGame()
        }

        gameBluetooth?.setOnClickListener {
            bluetoothGameStart()
        }
        // Black on both indicators means no player has been chosen yet. resetGameAll and
        // loadGameUi use the same convention.
        gameStartPlayerChess?.setColorFilter(Color.BLACK)
        gameCurrentPlayerChess?.setColorFilter(Color.BLACK)

        //加载动画
        currentAnim = AnimationUtils.loadAnimation(this, R.anim.current_player_remind)?.apply {
            // With a repeat count of 5, the reminder plays six times in all and then stops.
            repeatCount = 5
        }
    }

    /**
     *  关于游戏
     */
    private fun aboutGame() {
        // Shows the version from getAppVersionName and a reference web address; the second button
        // opens the same address with an ACTION_VIEW intent.
        AlertDialog.Builder(this)
            .setTitle("关于游戏")
            .setMessage(
                "Kestrel制作" +
                        "\n版本:${getAppVersionName(this)}" +
                        "\n游戏玩法参考" +
                        "\nhttps://www.bilibili.com/video/BV1tK4y1f7yP"
            )
            .setPositiveButton("好的"
            ) { dialog, which -> dialog.dismiss() }
            .setNegativeButton(
                "访问网址"
            ) { dialog, which ->
                Intent(Intent.ACTION_VIEW).apply {
                    data =
                        Uri.parse("https://www.bilibili.com/video/BV1tK4y1f7yP")
                }.apply(::startActivity)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * 开始游戏
     */
    private fun startGame() {
        // A started game has a player other than -1, so a second start is refused until a reset.
        if (whichPlayer != -1) {
            Snackbar.make(pageRoot, "游戏已经开始了!", Snackbar.LENGTH_LONG).show()
            return
        }
        // The random choice, red and blue each set whichPlayer. The dismiss listener attached
        // after show() then runs for whichever way the dialog closes.
        AlertDialog.Builder(this).setTitle("开始游戏")
            .setMessage("选择哪方先开?")
            .setNeutralButton("随机选择") { di, what ->
                whichPlayer = if (Random.nextBoolean()) {
                    Snackbar.make(pageRoot, "红方先开", Snackbar.LENGTH_LONG).show()
                    PLAYER_1_RED
                } else {
                    Snackbar.make(pageRoot, "蓝方先开", Snackbar.LENGTH_LONG).show()
                    PLAYER_2_BLUE
                }
                di.dismiss()
            }
            .setPositiveButton("红方先开") { dialog, which ->
                whichPlayer = PLAYER_1_RED
                dialog.dismiss()
            }
            .setNegativeButton(
                "蓝方先开"
            ) { dialog, which ->
                whichPlayer =
                    PLAYER_2_BLUE
                dialog.dismiss()
            }
            .show().setOnDismissListener {

                // A start request goes out only when connected and a side was actually picked.
                // Play still waits for the peer's agreement.
                if (bleConnected && whichPlayer != -1) {
                    Snackbar.make(pageRoot, "等待对方玩家确认!", Snackbar.LENGTH_LONG).show()
                    gameMyChess?.setColorFilter(if (server) Color.BLUE else Color.RED)
                    // The text is read on the other device, so "我" means that receiver, and
                    // receiverFirst is true when the receiver's colour moves first. Example: the
                    // host picks red first; the client plays red, so it reads "我先行".
                    val receiverFirst =
                        if (whichPlayer == PLAYER_1_RED) {
                            server
                        } else !server
                    // The receiver shows this text in bleDialogYesNo, where extData becomes the
                    // dialog message.
                    sendBluetoothMessage(
                        BLE_START,
                        BtData.REQ_SEND,
                        "对方打算开始游戏了," + (if (receiverFirst) "我" else "对方") + "先行" + " , 同意开始? "
                    )
                }

                // Colours both indicators as red for red and blue for any other value of
                // whichPlayer.
                gameStartPlayerChess?.setColorFilter(if (whichPlayer == PLAYER_1_RED) Color.RED else Color.BLUE)
                gameCurrentPlayerChess?.setColorFilter(if (whichPlayer == PLAYER_1_RED) Color.RED else Color.BLUE)
            }
    }

    /**
     * 重置游戏
     */
    private fun resetGameDialog() {
        // The Cancel button does nothing; the OK action branches on bleConnected.
        AlertDialog.Builder(this).setTitle("警告!").setMessage("确定重置游戏!?")
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(android.R.string.ok) { d, which ->

                if (bleConnected) {
                    Snackbar.make(pageRoot, "等待对方玩家同意!", Snackbar.LENGTH_LONG).show()
                    // While connected, the board is not reset yet; both devices reset only after
                    // the peer agrees through the BLE_RESET_GAME exchange.
                    sendBluetoothMessage(BLE_RESET_GAME, BtData.REQ_SEND, "对方想要重置游戏,同意?")
                } else {
                    //有一方点击即可
                    resetGameAll()
                    Snackbar.make(pageRoot, "已经重置游戏!", Snackbar.LENGTH_LONG).show()
                    d.dismiss()
                }
            }.show()
    }

    /**
     *  重置游戏到初始状态
     */
    private fun resetGameAll() {
        // Brings the board and indicators back to the pre-game state, and blackens the own-colour
        // icon while connected.
        gameStartPlayerChess?.setColorFilter(Color.BLACK)
        gameCurrentPlayerChess?.setColorFilter(Color.BLACK)
        resetData()
        loadGameView()
        // stepCount was zeroed by resetData, so this shows 0 steps.
        gameStepCount?.text = "已进行: ${stepCount} 步"
        if (bleConnected) {
            gameMyChess?.setColorFilter(Color.BLACK)
        }
    }

    /**
     * Redraws the status area from the current fields, following the same colour rules as
     * elsewhere; loadGameDataString calls it after loading state.
     */
    private fun loadGameUi() {
        gameStepCount?.text = "已进行: ${stepCount} 步"
        if (bleConnected) {
            gameMyChess?.setColorFilter(if (server) Color.BLUE else Color.RED)
        }
        gameCurrentPlayerChess?.setColorFilter(
            when (whichPlayer) {
                PLAYER_1_RED -> {
                    Color.RED
                }
                PLAYER_2_BLUE -> {
                    Color.BLUE
                }
                else -> {
                    Color.BLACK
                }
            }
        )
        gameStartPlayerChess?.setColorFilter(
            when (startPlayer) {
                PLAYER_1_RED -> {
                    Color.RED
                }
                PLAYER_2_BLUE -> {
                    Color.BLUE
                }
                else -> {
                    Color.BLACK
                }
            }
        )
    }

    /**
     * 规则
     */
    private fun showRule() {
        // The rule dialog is built on first use and then reused.
        if (ruleDialog == null) {
            ruleDialog = object : SvranDialog(this, R.layout.dialog_rule) {
                override fun convert(holder: DialogViewHolder) {
                    holder.getView<View>(R.id.dialogClose).setOnClickListener {
                        ruleDialog?.dismiss()
                    }
                }
            }
        }
        ruleDialog!!.showDialog()
    }

    /**
     * 加载游戏布局
     */
    private fun loadGameView() {

        //注意纵坐标取反问题
        if (null == layoutManager) {
            // The grid has columnX spans, so each row holds three cells. The next line reverses it
            // only for a connected client, which makes index 0 draw at the bottom; the client's
            // red pieces, which start in indices 0 to 5, then sit on its own side of the screen.
            layoutManager = GridLayoutManager(this, columnX)
        }
        //如果连上了蓝牙且不是主机,布局需要倒过来
        layoutManager?.reverseLayout = bleConnected && !server
        //如果adapter为null,新建adapter
        if (null == adapterGame) {
            // The adapter shares the map list itself, so changes made to map show up on the next
            // refresh.
            adapterGame = object :
                BaseQuickAdapter<GameMapBean, BaseViewHolder>(R.layout.item_game_map, map) {
                override fun convert(helper: BaseViewHolder, item: GameMapBean?) {
                    val item = item ?: return
                    // The layout position equals the map index, so it can be compared directly
                    // with checkPos and lastCheckPos.
                    val position = helper.layoutPosition
                    //根布局尺寸
                    val itemRoot = helper.getView<View>(R.id.itemRoot)
                    val params = itemRoot.layoutParams
                    //cell宽度为屏幕宽度的2/3再三等分
                    val size = getScreenWidth(this@MainActivity) / 3 * 2
                    val cellWidth = size / 3
                    var cellHeight = getScreenHeight(this@MainActivity) / 10
                    //高度取小
                    if (cellHeight > cellWidth) {
                        // The height is a tenth of the screen height, capped at the cell width.
                        // With 1920 it would be 192, which stays under 240, so 192 is used.
                        cellHeight = cellWidth
                    }
                    params.height = cellHeight
                    itemRoot.layoutParams = params

                    //图
                    val itemChessImg = helper.getView<ImageView>(R.id.itemChessImg)

                    //底图
                    when (item.mapStatus) {
                        // Both colours use the same two drawables; the colour filter set below is
                        // the only thing that tells red from blue.
                        CHESS_1_FLY -> itemChessImg.setImageResource(R.drawable.ic_chess_fly)
                        CHESS_1_WALK -> itemChessImg.setImageResource(R.drawable.ic_chess_walk)
                        CHESS_2_FLY -> itemChessImg.setImageResource(R.drawable.ic_chess_fly)
                        CHESS_2_WALK -> itemChessImg.setImageResource(R.drawable.ic_chess_walk)
                        else -> itemChessImg.setImageResource(R.color.colorNoColor)
                    }

                    //颜色
                    when (item.mapStatus) {
                        CHESS_1_FLY, CHESS_1_WALK -> {
                            itemChessImg.setColorFilter(Color.RED)
                        }
                        CHESS_2_FLY, CHESS_2_WALK -> {
                            itemChessImg.setColorFilter(Color.BLUE)
                        }
                    }

                    //背景图
                    helper.setBackgroundRes(R.id.itemBg, R.color.colorNoColor)
                    //当前选择对应图标 背景颜色
                    if (position == checkPos) {
                        //宫格位置一致
                        helper.setBackgroundRes(R.id.itemBg, R.color.colorChecked)
                    }
                    //展示new flag
                    if (position == lastCheckPos) {
                        // Checked here last, so a cell that is both checkPos and lastCheckPos gets
                        // the moved colour. After a move, the destination shows as checked and the
                        // source as moved.
                        helper.setBackgroundRes(R.id.itemBg, R.color.colorMoved)
                    }
                    //根布局, 检测是否可以移动
                    if (item.canMove) {
                        // A legal target is framed in the colour of the player to move. With no
                        // game started, whichPlayer matches neither case, so no frame is set.
                        when (whichPlayer) {
                            PLAYER_1_RED -> {
                                itemRoot.setBackgroundResource(R.drawable.bg_item_root_red)
                            }
                            PLAYER_2_BLUE -> {
                                itemRoot.setBackgroundResource(R.drawable.bg_item_root_blue)
                            }
                        }
                    } else {
                        itemRoot.setBackgroundResource(R.drawable.bg_item_root_full)
                    }
                }

                // The count is fixed at 24 whatever the list size; resetData keeps map at that
                // size.
                override fun getItemCount(): Int {
                    return rowY * columnX
                }
            }
            // Taps are checked in this order: no game yet, game over, then whose turn it is over
            // Bluetooth.
            adapterGame!!.onItemClickListener =
                BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                    if (whichPlayer == -1) {
                        Snackbar.make(pageRoot, "咱们,先点开始游戏,确定谁先走?", Snackbar.LENGTH_LONG)
                            .show()
                        return@OnItemClickListener
                    }
                    if (gameOver) {
                        Snackbar.make(pageRoot, "游戏已经结束!", Snackbar.LENGTH_LONG).show()
                        return@OnItemClickListener
                    }

                    //蓝牙对战时只能走自己一方
                    if (bleConnected) {
                        // The host may tap only on blue's turn and the client only on red's turn.
                        if (server && PLAYER_2_BLUE != whichPlayer) {
                            return@OnItemClickListener
                        } else if (!server && PLAYER_1_RED != whichPlayer) {
                            return@OnItemClickListener
                        }
                    }

                    // Applied locally first; over Bluetooth the same position is then sent, and
                    // the peer replays it through onChange.
                    mapMoveCheck(position)
                    if (bleConnected) {
                        // Every accepted tap is sent, selections included, so the peer walks
                        // through the same selection states and switches turns at the same time.
                        sendBluetoothMessage(BLE_GAME, BtData.REQ_SEND, position.toString() + "," + lastCheckPos)
                    }
                }
            gameView?.layoutManager = layoutManager
            gameView?.adapter = adapterGame
        } else {
            // Refreshes the existing grid from map; the layout manager and click listener stay as
            // they are.
            adapterGame!!.replaceData(map)
        }

    }

    /**
     * Interprets a tap as deselect, move or select. Example: red selects 0, so checkPos is 0 and
     * cell 6 is marked; the tap on 6 passes checkCanMove, and the piece moves.
     */
    private fun mapMoveCheck(position: Int) {
        if (checkPos == position) {
            // Tapping the selected cell again clears the selection and every marked target.
            checkPos = -1 //取消选择
            lastCheckPos = -1
            clearCanMoveMap()
        } else {
            //走或退后才进入,防止重复点击
            if (checkPos >= 0 && lastCheckPos < 0) {
                //判定同意框内是否能移动
                if (checkPos >= 0) {
                    // A tap on an unmarked or occupied cell becomes a new selection rather than an
                    // error.
                    if (checkCanMove(position)) {
                        moveAndSuccess(position)
                    } else {
                        readyMove(position)
                    }
                }
            } else {
                //起初进入
                readyMove(position)
            }
        }
        // Every path changes map or the selection, so the grid is redrawn once at the end.
        loadGameView()
    }

    //获胜
    private fun winner() {

        // Checks both home areas: blue wins by occupying indices 0 to 5, red by occupying 18 to
        // 23.
        var oneBlue = 0

        var oneRed = 0
        for (index in 0..5) {
            if (isPlayer2BlueChess(index)) oneBlue++
            if (isPlayer1RedChess(index)) oneRed++
            isMap(index)
        }
        // The area counts as taken when it holds six blue pieces, or five blue pieces with one
        // red. With five blue and one empty cell, nobody wins yet.
        if (oneBlue == 6 || (oneBlue >= 5 && oneRed == 1)) {
            gameOver = true
            Snackbar.make(pageRoot, "游戏结束 蓝胜", Snackbar.LENGTH_LONG).show()
            winner = "蓝方" //获胜
            showWinnerDialog()
        }
        oneBlue = 0
        oneRed = 0
        // Same test for red on rows 6 and 7, where blue starts.
        for (index in 18..23) {
            if (isPlayer2BlueChess(index)) oneBlue++
            if (isPlayer1RedChess(index)) oneRed++
            isMap(index)
        }
        if (oneRed == 6 || (oneRed >= 5 && oneBlue == 1)) {
            gameOver = true
            Snackbar.make(pageRoot, "游戏结束 红胜", Snackbar.LENGTH_LONG).show()
            winner = "红方" //获胜
            showWinnerDialog()
        }
    }

    private fun showWinnerDialog() {
        if (winnerDialog == null) {
            winnerDialog = object : SvranDialog(this, R.layout.dialog_winner) {
                @SuppressLint("SetTextI18n")
                override fun convert(holder: DialogViewHolder) {
                    holder.getView<LottieAnimationView>(R.id.dialogWinnerAnim).apply {
                        setAnimation("winner.json")
                        // Merge paths are enabled only when the device runs exactly KitKat; on
                        // other versions the flag is false.
                        enableMergePathsForKitKatAndAbove(Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT)
                        repeatCount = LottieDrawable.INFINITE
                        playAnimation()
                    }
                    holder.getView<View>(R.id.dialogClose).setOnClickListener {
                        winnerDialog?.dismiss()
                    }
                    holder.getView<TextView>(R.id.dialogText).text = "恭喜${winner}获胜!"
                }
            }
        }
        // Built once and reused; the text uses whatever winner holds when convert runs.
        winnerDialog!!.showDialog()
    }

    private fun moveAndSuccess(position: Int) {
        // The selection becomes the source and the tapped cell the destination, which is the pair
        // loadGameView highlights.
        lastCheckPos = checkPos
        checkPos = position
        //交换
        Collections.swap(map, checkPos, lastCheckPos)
        // The piece changes kind after every move, so a flyer that moves must walk next time, and
        // the reverse.
        changeRole(checkPos)
        clearCanMoveMap()
        // Runs before the turn changes, but a win does not stop the turn switch or the step count
        // below.
        winner()
        //换下个人走
        if (whichPlayer == PLAYER_1_RED) {
            // Turns alternate only between 1 and 2; -1 is left unchanged.
            whichPlayer = PLAYER_2_BLUE
        } else if (whichPlayer == PLAYER_2_BLUE) {
            whichPlayer = PLAYER_1_RED
        }
        if (whichPlayer == PLAYER_1_RED) {
            gameCurrentPlayerChess?.setColorFilter(Color.RED)
        } else {
            gameCurrentPlayerChess?.setColorFilter(Color.BLUE)
        }
        stepCount++
        gameStepCount?.text = "已进行: ${stepCount} 步"
        // Over Bluetooth, when the next turn belongs to the peer, the reminder stops and the
        // prompt is skipped.
        if (bleConnected) {
            if (server && PLAYER_2_BLUE != whichPlayer) {
                gameCurrentPlayerChess?.clearAnimation()
                return
            } else if (!server && PLAYER_1_RED != whichPlayer) {
                gameCurrentPlayerChess?.clearAnimation()
                return
            }
        }

        // The reminder plays only over Bluetooth, and only on the device whose colour moves next.
        if (bleConnected && currentAnim != null) {
            gameCurrentPlayerChess?.startAnimation(currentAnim)
            Snackbar.make(pageRoot, "　　　　　　　该你行棋啦!", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Makes any tapped cell the selection, even an empty or enemy cell. Such a selection marks
     * either no targets or targets that checkCanMove will refuse.
     */
    private fun readyMove(position: Int) {
        checkPos = position
        lastCheckPos = -1
        clearCanMoveMap()
        loadCanMoveMap()
    }

    /**
     * 检测各种走法
     */
    private fun loadCanMoveMap() {
        //先计算行棋的各个坐标是什么
        val pointPos = getPointFromPos(checkPos)
        // A walker may step to any of its eight neighbours that is inside the grid and empty.
        if (isWalk(checkPos)) {
            //卒走法
            val bean1 = Point(
                pointPos.x - 1, pointPos.y - 1
            )
            val bean2 = Point(
                pointPos.x, pointPos.y - 1
            )
            val bean3 = Point(
                pointPos.x + 1, pointPos.y - 1
            )
            val bean4 = Point(
                pointPos.x - 1, pointPos.y
            )
            val bean5 = Point(
                pointPos.x + 1, pointPos.y
            )
            val bean6 = Point(
                pointPos.x - 1, pointPos.y + 1
            )
            val bean7 = Point(
                pointPos.x, pointPos.y + 1
            )
            val bean8 = Point(
                pointPos.x + 1, pointPos.y + 1
            )
            // These positions may be wrong for off-grid points. From cell 3 at (0,1), the point
            // (-1,1) maps to 1*3-1 = 2, a real cell in row 0, so checkPoint must pass before a
            // position is used.
            val pos1 = getPosFromPoint(bean1)
            val pos2 = getPosFromPoint(bean2)
            val pos3 = getPosFromPoint(bean3)
            val pos4 = getPosFromPoint(bean4)
            val pos5 = getPosFromPoint(bean5)
            val pos6 = getPosFromPoint(bean6)
            val pos7 = getPosFromPoint(bean7)
            val pos8 = getPosFromPoint(bean8)
            if (checkPoint(bean1)) {
                if (checkPointMove(pos1)) map[pos1].canMove = true
            }
            if (checkPoint(bean2)) {
                if (checkPointMove(pos2)) map[pos2].canMove = true
            }
            if (checkPoint(bean3)) {
                if (checkPointMove(pos3)) map[pos3].canMove = true
            }
            if (checkPoint(bean4)) {
                if (checkPointMove(pos4)) map[pos4].canMove = true
            }
            if (checkPoint(bean5)) {
                if (checkPointMove(pos5)) map[pos5].canMove = true
            }
            if (checkPoint(bean6)) {
                if (checkPointMove(pos6)) map[pos6].canMove = true
            }
            if (checkPoint(bean7)) {
                if (checkPointMove(pos7)) map[pos7].canMove = true
            }
            if (checkPoint(bean8)) {
                if (checkPointMove(pos8)) map[pos8].canMove = true
            }
        }
        // A flyer jumps along its column over one or more pieces in a row, and from an edge column
        // over the middle column, either straight across or diagonally two rows.
        if (isFly(checkPos)) {
            //车走法: 越过连续的棋子, 落到其后的第一个空格
            val x = pointPos.x //列
            val y = pointPos.y //行
            //　① 上方是否能走
            if (y >= 2) {
                // Index 0 is the piece itself and holds a piece, so the scan continues. The first
                // empty cell at index 2 or more becomes the target, and an empty neighbour at
                // index 1 ends the scan. If every cell up to row 0 holds a piece, no upward target
                // exists.
                for (index in 0..y) {
                    val pointBean = Point(x, y - index)
                    if (!haveChess(pointBean)) {
                        // Index 1 is the adjacent cell; if it is empty, there is nothing to jump
                        // over.
                        if (index < 2) {
                            //相邻为空, 不能飞
                            break
                        } else {
                            //飞
                            if (checkPoint(pointBean)) {
                                val pos = getPosFromPoint(pointBean)
                                map[pos].canMove = true
                                break
                            } else {
                                //检测到非法
                                break
                            }
                        }
                    }
                    //发现棋子, 继续检测
                    if (!checkPoint(pointBean)) break
                }
            }
            //　② 下方是否能走
            if (y <= 5) {
                // Jumping down needs at least two rows below, hence y <= 5. The range reaches row
                // 8, which checkPoint rejects. Example: the red flyer at 0 passes the walker at 3
                // and marks cell 6.
                for (index in 0..rowY - y) {
                    val pointBean = Point(x, y + index)
                    if (!checkPoint(pointBean)) break
                    if (!haveChess(pointBean)) {
                        //发现空格
                        if (index < 2) {
                            //相邻为空, 不能飞
                            break
                        } else {
                            //飞
                            if (checkPoint(pointBean)) {
                                val pos = getPosFromPoint(pointBean)
                                map[pos].canMove = true
                                break
                            } else {
                                break
                            }
                        }
                    }
                    //发现棋子, 继续检测
                }
            }

            // From column 2, jumps across the same row to column 0 over column 1; column 1 has no
            // sideways jump.
            if (x == 2) { //车到了左开头位置
                val middleBean = Point(
                    pointPos.x - 1, pointPos.y
                )
                val leftTopBean = Point(
                    pointPos.x - 2, pointPos.y
                )
                if (checkPoint(leftTopBean)) {
                    //中间有棋 左边无棋
                    if (haveChess(middleBean) && !haveChess(leftTopBean)) {
                        val pos = getPosFromPoint(leftTopBean)
                        map[pos].canMove = true
                    }
                }
            }
            // The mirror case: from column 0 to column 2.
            if (x == 0) { //车到了右开头位置
                val middleBean = Point(
                    pointPos.x + 1, pointPos.y
                )
                val rightTopBean = Point(
                    pointPos.x + 2, pointPos.y
                )
                if (checkPoint(rightTopBean)) {
                    //中间有棋 右边无棋
                    if (haveChess(middleBean) && !haveChess(rightTopBean)) {
                        val pos = getPosFromPoint(rightTopBean)
                        map[pos].canMove = true
                    }
                }
            }
            // Diagonal jumps start only from an edge column and cross the middle column. From
            // (2,2), index 8, the flyer passes (1,1), index 4, and lands on (0,0), index 0.
            if (x == 2 && y >= 2) {
                val middleBean = Point(
                    pointPos.x - 1, pointPos.y - 1
                )
                val topLeftBean = Point(
                    pointPos.x - 2, pointPos.y - 2
                )
                if (checkPoint(topLeftBean)) {
                    //中间有棋 左上无棋
                    if (haveChess(middleBean) && !haveChess(topLeftBean)) {
                        val pos = getPosFromPoint(topLeftBean)
                        map[pos].canMove = true
                    }
                }
            }
            // Needs two rows below, so y is at most 5 and the landing row is at most 7.
            if (x == 2 && y <= 5) {
                val middleBean = Point(
                    pointPos.x - 1, pointPos.y + 1
                )
                val downLeftBean = Point(
                    pointPos.x - 2, pointPos.y + 2
                )
                if (checkPoint(downLeftBean)) {
                    //中间有棋 左下无棋
                    if (haveChess(middleBean) && !haveChess(downLeftBean)) {
                        val pos = getPosFromPoint(downLeftBean)
                        map[pos].canMove = true
                    }
                }
            }
            if (x == 0 && y >= 2) {
                val middleBean = Point(
                    pointPos.x + 1, pointPos.y - 1
                )
                val topRightBean = Point(
                    pointPos.x + 2, pointPos.y - 2
                )
                if (checkPoint(topRightBean)) {
                    //中间有棋 右上无棋
                    if (haveChess(middleBean) && !haveChess(topRightBean)) {
                        val pos = getPosFromPoint(topRightBean)
                        map[pos].canMove = true
                    }
                }
            }
            if (x == 0 && y <= 5) {
                val middleBean = Point(
                    pointPos.x + 1, pointPos.y + 1
                )
                val downRightBean = Point(
                    pointPos.x + 2, pointPos.y + 2
                )
                if (checkPoint(downRightBean)) {
                    //中间有棋 右下无棋
                    if (haveChess(middleBean) && !haveChess(downRightBean)) {
                        val pos = getPosFromPoint(downRightBean)
                        map[pos].canMove = true
                    }
                }
            }
        }
    }

    /**
     * A neighbour is a legal step only if it is empty and is not the selected cell.
     */
    private fun checkPointMove(position: Int): Boolean {
        val item = map[position]
        return if (checkPos == position) {
            false
        } else {
            item.mapStatus == MAP_BG
        }
    }

    /**
     * Every marked target is removed; readyMove, deselecting and moves all start from a clean
     * board.
     */
    private fun clearCanMoveMap() {
        for (item in map) {
            item.canMove = false
        }
    }

    /**
     * Toggles the piece kind of one cell. An empty cell is left as it is.
     */
    private fun changeRole(pos: Int) {
        when (map[pos].mapStatus) {
            CHESS_1_FLY -> {
                map[pos].mapStatus = CHESS_1_WALK
            }
            CHESS_1_WALK -> {
                map[pos].mapStatus = CHESS_1_FLY
            }
            CHESS_2_FLY -> {
                map[pos].mapStatus = CHESS_2_WALK
            }
            CHESS_2_WALK -> {
                map[pos].mapStatus = CHESS_2_FLY
            }
        }
    }

    /**
     * 是否是车
     *
     * @param position 位置
     * @return true 是车
     */
    private fun isFly(position: Int): Boolean {
        val item = map[position]
        return item.mapStatus == CHESS_1_FLY || item.mapStatus == CHESS_2_FLY
    }

    /**
     * 是否是兵
     *
     * @param position 位置
     * @return true 是兵
     */
    private fun isWalk(position: Int): Boolean {
        val item = map[position]
        return item.mapStatus == CHESS_1_WALK || item.mapStatus == CHESS_2_WALK
    }


    /**
     * 检测是否是玩家1-红色的棋子
     *
     * @param position 位置
     * @return true 是
     */
    private fun isPlayer1RedChess(position: Int): Boolean {
        val item = map[position]
        return item.mapStatus == CHESS_1_WALK || item.mapStatus == CHESS_1_FLY
    }

    /**
     * 检测是否是地图
     *
     * @param position 位置
     * @return true 是
     */
    private fun isMap(position: Int): Boolean {
        val item = map[position]
        return item.mapStatus == MAP_BG
    }

    /**
     * 检测是否是玩家2-蓝色的棋子
     *
     * @param position 位置
     * @return true 是
     */
    private fun isPlayer2BlueChess(position: Int): Boolean {
        val item = map[position]
        return item.mapStatus == CHESS_2_WALK || item.mapStatus == CHESS_2_FLY
    }

    /**
     * 是否有棋子
     *
     * @param pointBean 某一点
     * @return 是否有棋子
     */
    private fun haveChess(pointBean: Point): Boolean {
        // Converts without checking bounds, so callers check the point with checkPoint first or
        // use points known to be on the grid.
        return haveChess(getPosFromPoint(pointBean))
    }

    private fun haveChess(pos: Int): Boolean {
        //非空
        return isFly(pos) || isWalk(pos)
    }

    /**
     * Checks the move in this order: same cell, occupied target, empty source, wrong colour, then
     * whether loadCanMoveMap marked the target.
     */
    private fun checkCanMove(position: Int): Boolean {
        val fromItem = map[checkPos]
        val toItem = map[position]
        if (checkPos == position) {
            return false
        }
        // The target must be empty; captures do not exist.
        if (toItem.mapStatus != MAP_BG) {
            //目标不可走
            return false
        }
        // Once the line above has passed, the target is known to be empty, so this rejects a
        // selection that is itself an empty cell.
        if (toItem.mapStatus == MAP_BG && fromItem.mapStatus == MAP_BG) {
            //空格子不能走
            return false
        }
        // Selection accepts any cell, so these checks are what stop a player moving the
        // opponent's highlighted piece.
        if ((whichPlayer == PLAYER_1_RED && fromItem.mapStatus == CHESS_2_FLY)
            || (whichPlayer == PLAYER_1_RED && fromItem.mapStatus == CHESS_2_WALK)
        ) {
            //红方不能走蓝方棋子
            return false
        }
        // Mirror of the red check for blue's turn.
        if ((whichPlayer == PLAYER_2_BLUE && fromItem.mapStatus == CHESS_1_FLY)
            || (whichPlayer == PLAYER_2_BLUE && fromItem.mapStatus == CHESS_1_WALK)
        ) {
            //蓝方不能走红方棋子
            return false
        }
        // A target must have been marked by loadCanMoveMap for the current selection.
        if (!toItem.canMove) {
            //不可移动
            return false
        }
        return true
    }

    /**
     * Rebuilds the board in place, keeping the same list object the adapter holds.
     */
    private fun resetData() {
        map.clear()
        // Only twelve cells are set below; indices 6 to 17 keep the status a new GameMapBean
        // starts with.
        repeat(24) {
            map.add(GameMapBean())
        }
        // Red fills rows 0 and 1 in a pattern of fly and walk pieces, and blue mirrors it on rows
        // 7 and 6, so every piece faces the other kind.
        map[0].mapStatus = CHESS_1_FLY
        map[1].mapStatus = CHESS_1_WALK
        map[2].mapStatus = CHESS_1_FLY
        map[3].mapStatus = CHESS_1_WALK
        map[4].mapStatus = CHESS_1_FLY
        map[5].mapStatus = CHESS_1_WALK
        map[23].mapStatus = CHESS_2_FLY
        map[22].mapStatus = CHESS_2_WALK
        map[21].mapStatus = CHESS_2_FLY
        map[20].mapStatus = CHESS_2_WALK
        map[19].mapStatus = CHESS_2_FLY
        map[18].mapStatus = CHESS_2_WALK
        // whichPlayer is reset to -1, so a new game must go through startGame or a start message.
        gameOver = false
        checkPos = -1
        lastCheckPos = -1
        whichPlayer = -1
        stepCount = 0
    }

    /**
     * 根据索引 返回对应行列坐标
     *
     * @param position
     * @return 点坐标
     */
    private fun getPointFromPos(position: Int): Point {
        // Inverse of getPosFromPoint: 14 % 3 = 2 is the column and 14 / 3 = 4 is the row.
        val point = Point()
        point.x = position % columnX //列
        point.y = position / columnX //行
        return point
    }

    /**
     * 根据坐标，返回对应地图的位置索引
     *
     * @param point
     * @return
     */
    private fun getPosFromPoint(point: Point): Int {
        // Example: (2,4) gives 4 * 3 + 2 = 14. Off-grid points can produce a valid-looking index,
        // so the point should go through checkPoint first.
        return point.y * columnX + point.x
    }

    /**
     * 校验点坐标是否合法
     *
     * @param bean
     * @param xOffset 在该点偏移的坐标
     * @param yOffset 在该点偏移的坐标
     * @return true 合法
     */
    private fun checkPoint(bean: Point, xOffset: Int = 0, yOffset: Int = 0): Boolean {
        // The offsets shift the point before the bounds test; with the default of 0, the point
        // must satisfy 0 <= x < 3 and 0 <= y < 8.
        val validWidth = bean.x + xOffset >= 0 //宽位置
        val validHeight = bean.y + yOffset >= 0 //高位置
        val validEndWidth = bean.x + xOffset < columnX
        val validEndHeight = bean.y + yOffset < rowY
        return validWidth && validHeight && validEndWidth && validEndHeight
    }
}
