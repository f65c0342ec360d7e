/*
 * Runs a two-phone Bluetooth game link as a base activity. bluetoothGameStart either asks the user
 * to enable Bluetooth or builds the service, then shows a dialog where the user picks host or
 * client. The pick goes through a location permission check and a GPS check, and then the host
 * asks to be discoverable while the client opens DeviceListActivity, whose result reaches
 * connectDevice. Service callbacks arrive on a Handler that updates bleConnected, reassembles
 * incoming bytes into brace-delimited packets and hands them to the registered
 * OnBluetoothDataChange. Packets with a negative what are internal: they exchange roles right
 * after connecting and cut the link if both phones chose the same role.
 */
package air.game.yxhw.bluetooth.game

import air.game.device.R
import air.game.yxhw.bluetooth.BluetoothService
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.orhanobut.logger.Logger
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

const val BT_UUID = "f9c56eb2-183e-4ce3-9d49-7bc29282cbbc"

/**
 * 使用说明:
 * 1. Activity 继承 BluetoothActivity
 * 2. 蓝牙管理初始化  bluetoothActivity?.run { setOnBluetoothDataChange(this@MainActivity) }
 * 3. 蓝牙尝试连接时  bluetoothActivity?.run { bluetoothGameStart() }
 * 4. 弹出提示 "请选择,当前设备用作主机端还是客户端?" 主机端由用户择一手机确认,其余手机确认为客户端
 */

open class BluetoothActivity : AppCompatActivity() {
    /**
     * Read once in onCreate. It may be null, in which case bluetoothGameStart skips the enable
     * request and goes straight to creating the service.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Created at most once by createBluetoothService. Every send first checks that its state is
     * STATE_CONNECTED.
     */
    private var bluetoothService: BluetoothService? = null
    private var onBluetoothDataChange: OnBluetoothDataChange? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by the role dialog before checkPermissions runs, so startBluetoothGame and the role
     * packet sent on connect both see the user's choice.
     */
    var server = false
    /**
     * Decoded text that has not yet formed a complete packet. Only the span from a { to its
     * closing } is ever removed from it.
     */
    private var tmpString = StringBuilder()
    /**
     * REPLACE turns malformed bytes into replacement characters instead of throwing an exception
     * inside the Handler.
     */
    private val readDecoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
    /**
     * Example: a three-byte UTF-8 character split 2+1 across two reads leaves 2 bytes here, and
     * they are decoded together with the next read.
     */
    private var readRest = ByteArray(0)
    private var connectedBleDevName = ""
    var bleConnected = false
    /**
     * While true, the Handler ignores every message. disConnect sets it, and only choosing a role
     * in the dialog clears it.
     */
    private var disConnected = false

    companion object {
        private const val REQUEST_CONNECT_DEVICE_SECURE = 1
        private const val REQUEST_CONNECT_DEVICE_INSECURE = 2
        private const val REQUEST_ENABLE_BT = 3
        private const val REQUEST_CODE_OPEN_GPS = 0
        private const val REQUEST_CODE_PERMISSION_LOCATION = 2

        /**
         * Negative what values mark internal packets. The public send methods reject what < 0, and
         * sendMessage refuses what >= 0, so the two kinds never mix.
         */
        private const val BLE_FUN_CONFIG = -2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取本地蓝牙适配器。
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Both branches hand control to the system or another activity. A device picked in
     * DeviceListActivity comes back through onActivityResult.
     */
    private fun startBluetoothGame() {
        if (server) {
            // 请求本机蓝牙可被发现
            val discoverableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
            startActivity(discoverableIntent)
        } else {
            // 启动 DeviceListActivity，以查看设备
            val serverIntent = Intent(this, DeviceListActivity::class.java)
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Reached when the user returns from location settings. The game starts only if GPS is
            // now on.
            REQUEST_CODE_OPEN_GPS -> if (checkGPSIsOpen()) startBluetoothGame()
            // A null Intent means DeviceListActivity closed without picking a device, so nothing
            // is connected.
            REQUEST_CONNECT_DEVICE_SECURE -> if (data == null) {
                return
            } else if (resultCode == Activity.RESULT_OK) {
                //当 DeviceListActivity 返回与设备连接
                connectDevice(data, true)
            }
            REQUEST_CONNECT_DEVICE_INSECURE -> if (data == null) {
                return
            } else if (resultCode == Activity.RESULT_OK) {
                //当 DeviceListActivity 返回与设备连接
                connectDevice(data, false)
            }
            // When Bluetooth has just been enabled, the service is created here rather than in
            // bluetoothGameStart.
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                createBluetoothService()
            } else {
                Toast.makeText(this, "你没开蓝牙!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun connectDevice(data: Intent, secure: Boolean) {
        //获取设备蓝牙地址
        val address = data.extras?.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
        //获取蓝牙设备的对象
        val device: BluetoothDevice? = bluetoothAdapter?.getRemoteDevice(address)
        //试图连接设备
        bluetoothService?.connect(device, secure)
    }

    /**
     * Looper.myLooper()!! throws on a thread without a looper, so this must run on the main
     * thread, as activity callbacks do. All Handler work then runs there too.
     */
    private fun createBluetoothService() {
        if (bluetoothService != null) {
            return
        }
        bluetoothService = BluetoothService(this, Handler(Looper.myLooper()!!) { msg ->
            if (disConnected) {
                // Returning false drops state changes and data alike, so the listener hears
                // nothing after disConnect.
                return@Handler false
            }
            when (msg.what) {
                // 连接状态改变
                BluetoothService.MESSAGE_STATE_CHANGE -> when (msg.arg1) {
                    // 已连接
                    BluetoothService.STATE_CONNECTED -> {
                        progressDialog?.dismiss()
                        onBluetoothDataChange?.bluetoothStatus(msg.arg1, "已连接: $connectedBleDevName")
                        // As soon as it connects, each side announces its role: REQ_YES for host,
                        // REQ_NO for client. The peer checks this in readBluetoothData.
                        sendMessage(BLE_FUN_CONFIG, if (server) BtData.REQ_YES else BtData.REQ_NO, "")
                        bleConnected = true
                    }
                    // 连接中
                    BluetoothService.STATE_CONNECTING -> {
                        bleConnected = false
                        onBluetoothDataChange?.bluetoothStatus(msg.arg1, "连接中...")
                    }
                    // 等待连接, 未连接
                    BluetoothService.STATE_LISTEN, BluetoothService.STATE_NONE -> {
                        progressDialog?.dismiss()
                        bleConnected = false
                        onBluetoothDataChange?.bluetoothStatus(msg.arg1, if (msg.arg1 == BluetoothService.STATE_LISTEN) "等待连接..." else "蓝牙未连接")
                    }
                }
                // 已发送数据
                BluetoothService.MESSAGE_WRITE -> {
                    val writeBuf = msg.obj as ByteArray
                    val writeMessage = String(writeBuf)
                    Logger.d("蓝牙发送 --> : $writeMessage")
                }
                // 已读取数据
                BluetoothService.MESSAGE_READ -> {

                    val readBuf = msg.obj as ByteArray
                    // 构造从缓冲区的字节数组的字符串
                    // The bytes of a character cut off at the end of a read wait in readRest
                    // for the next read.
                    val bytes = ByteBuffer.allocate(readRest.size + msg.arg1).put(readRest).put(readBuf, 0, msg.arg1)
                    // UTF-8 never yields more UTF-16 chars than input bytes, so the byte count is
                    // always enough capacity.
                    val chars = CharBuffer.allocate(bytes.position())
                    // Because endOfInput is false, the decoder stops before an incomplete trailing
                    // sequence instead of replacing it.
                    readDecoder.decode(bytes.flip() as ByteBuffer, chars, false)
                    // Whatever the decoder did not consume is saved for the next read.
                    readRest = ByteArray(bytes.remaining()).also { bytes.get(it) }
                    val readMessage = chars.flip().toString()
                    tmpString.append(readMessage)
                    // 截取阅读数据
                    var start = tmpString.indexOf("{")
                    var end = packetEnd(start)
                    while (start >= 0 && end >= 0) {
                        Logger.d("读取到: $readMessage , 截取范围 (start: $start , end: $end )")
                        // The packet runs from start to end inclusive and is deleted before
                        // parsing, so the next indexOf starts past it.
                        val read = tmpString.substring(start, end + 1)
                        tmpString.delete(start, end + 1)
                        readBluetoothData(read)
                        start = tmpString.indexOf("{")
                        end = packetEnd(start)
                    }
                }
                // 已连接设备名称
                BluetoothService.MESSAGE_DEVICE_NAME -> {
                    // 保存连接的设备的名称
                    connectedBleDevName = msg.data.getString(BluetoothService.DEVICE_NAME) ?: ""
                    Toast.makeText(this@BluetoothActivity, "成功连接到: $connectedBleDevName ", Toast.LENGTH_SHORT).show()
                }
                BluetoothService.MESSAGE_TOAST ->
                    //显示Toast Message
                    Toast.makeText(this@BluetoothActivity, msg.data.getString(BluetoothService.TOAST), Toast.LENGTH_SHORT).show()
            }
            return@Handler true
        })
    }

    // The } that closes the packet opened at start; braces inside its quoted text, where a
    // backslash escapes the next character, don't count. -1 until that } has arrived.
    private fun packetEnd(start: Int): Int {
        // The scan stops at the first unquoted }, so nested objects are not tracked. BtData never
        // produces nested objects.
        var quoted = false
        var i = start
        // When indexOf found no {, start is -1 and the loop is skipped, so the method returns -1.
        while (start >= 0 && i < tmpString.length) {
            when (tmpString[i]) {
                '\\' -> i++
                '"' -> quoted = !quoted
                '}' -> if (!quoted) return i
            }
            i++
        }
        return -1
    }

    //读取发送的数据
    private fun readBluetoothData(readMessage: String) {
        Logger.d("成功获取蓝牙传递数据: $readMessage 剩余数据: $tmpString")
        if (readMessage.isNotEmpty()) {
            if (!readMessage.endsWith("}")) {
                Logger.d("有问题,不是 } 结尾!")
            }
            // Text that does not start with {"w": becomes a WHAT_NONE/REQ_NONE packet carrying the
            // raw text.
            val data = BtData.fromString(readMessage)
            // Role packets are used up here and never reach the listener.
            if (data.what == BLE_FUN_CONFIG) {
                // 如果两个都是主机端 或 客户端
                if (data.request == BtData.REQ_YES && server || data.request == BtData.REQ_NO && !server) {
                    Toast.makeText(this, "必须一个客户端,一个主机端", Toast.LENGTH_SHORT).show()
                    disConnect()
                }
                return
            }
            // The listener gets the raw packet text as well as the parsed fields.
            onBluetoothDataChange?.onChange(readMessage, data.what, data.request, data.extData, data)
        }
    }

    /**
     * 发送 BtData 蓝牙数据
     */
    fun sendBluetoothMessage(btData: BtData) {
        if (bluetoothService?.state != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, "蓝牙未连接?", Toast.LENGTH_SHORT).show()
            return
        }
        // Negative what is reserved for internal packets sent by sendMessage.
        if (btData.what < 0) {
            Toast.makeText(this, "what取值应大于0", Toast.LENGTH_LONG).show()
            return
        }
        val bytes = btData.toByteArray()
        bluetoothService?.write(bytes)
        Logger.d("发送数据长度: ${bytes.size}")
    }

    /**
     * 按 what / req / message 发送蓝牙数据
     */
    fun sendBluetoothMessage(what: Int, req: Int, message: String) {
        if (bluetoothService?.state != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, "蓝牙未连接?", Toast.LENGTH_SHORT).show()
            return
        }
        if (what < 0) {
            Toast.makeText(this, "what取值应大于0", Toast.LENGTH_LONG).show()
            return
        }
        val bytes = BtData(what, req, message).toByteArray()
        bluetoothService?.write(bytes)
        Logger.d("发送数据长度: ${bytes.size}")
    }

    private fun sendMessage(what: Int, req: Int, message: String) {
        if (bluetoothService?.state != BluetoothService.STATE_CONNECTED) {
            return
        }
        // Internal-only path: it sends only negative what values, and it fails silently when not
        // connected.
        if (what >= 0) {
            Logger.d("防止内部交互数据外露")
            return
        }
        val bytes = BtData(what, req, message).toByteArray()
        bluetoothService?.write(bytes)
        Logger.d("内部 -> 发送数据长度: ${bytes.size}")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Each granted permission is handled on its own, and denied ones are simply ignored.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (results.isNotEmpty()) {
                for (i in results.indices) {
                    if (results[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i])
                    }
                }
            }
        }
    }

    private fun checkPermissions() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // When Bluetooth is off, this only shows a toast. It does not ask the user to enable it.
        if (!bluetoothAdapter.isEnabled) {
            Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show()
            return
        }
        val permissionArray = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val reqPermissions = ArrayList<String>()
        for (permission in permissionArray) {
            // A permission that is already granted proceeds straight away without a request round
            // trip.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission)
            } else {
                reqPermissions.add(permission)
            }
        }
        if (reqPermissions.isNotEmpty()) {
            //请求权限方法
            val permissions = reqPermissions.toTypedArray()
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION_LOCATION)
        }
    }

    private fun onPermissionGranted(permission: String) {
        when (permission) {
            // On API 23 and above GPS must be on. Cancel finishes the activity. Setting opens
            // location settings, and the result comes back as REQUEST_CODE_OPEN_GPS to be checked
            // again.
            Manifest.permission.ACCESS_FINE_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                    .setPositiveButton(R.string.setting) { _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, REQUEST_CODE_OPEN_GPS)
                    }
                    .setCancelable(false)
                    .show()
            } else {
                startBluetoothGame()
            }
        }
    }

    private fun checkGPSIsOpen(): Boolean {
        // If the location service is missing, this returns false, which counts as GPS off.
        val service = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return false
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onResume() {
        super.onResume()
        if (bluetoothService != null) {
            // 只有状态为未启动时，才需要启动服务
            if (bluetoothService?.state == BluetoothService.STATE_NONE) {
                // 启动蓝牙服务
                bluetoothService?.start()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disConnect()
    }

    /**
     * disConnected is set together with stop, so the state changes that stop causes are ignored by
     * the Handler.
     */
    private fun disConnect() {
        bluetoothService?.stop()
        bleConnected = false
        disConnected = true
    }

    fun bluetoothGameStart() {
        // 如果蓝牙未开启，请求启用。
        if (bluetoothAdapter?.isEnabled == false) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
        } else {
            // 否则，设置服务
            if (bluetoothService == null) createBluetoothService()
        }
        androidx.appcompat.app.AlertDialog.Builder(this).setTitle("连接端").setMessage("请选择,当前设备用作主机端还是客户端?")
            .setNeutralButton("断开连接") { di, _ ->
                disConnect()
                di.dismiss()

            }
            .setPositiveButton("主机端") { di, _ ->
                server = true
                di.dismiss()
                disConnected = false
                checkPermissions()
            }
            .setNegativeButton("客户端") { di, _ ->
                //原始客户端
                server = false
                disConnected = false
                checkPermissions()
                di.dismiss()
            }
            .show()
    }

    fun setOnBluetoothDataChange(listener: OnBluetoothDataChange) {
        this.onBluetoothDataChange = listener
    }
}
