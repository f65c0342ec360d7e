/*
 * Runs one RFCOMM link for the game on background threads and reports every event to the given
 * Handler. start makes an AcceptThread wait on a server socket, and connect makes a ConnectThread
 * dial a device. Whichever gets a socket first calls connected, which stops the other and starts a
 * ConnectedThread that reads until the link ends. The thread fields and state are changed under
 * the service's lock. A failed dial or a lost link posts a toast message and goes back to
 * listening.
 */
package air.game.yxhw.bluetooth

import air.game.yxhw.bluetooth.game.BT_UUID
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Bundle
import android.os.Handler
import java.io.Closeable
import java.io.IOException
import java.util.UUID

/**
 * 蓝牙(RFCOMM)连接: 主机端等待连接, 客户端连接主机, 连接后收发数据.
 * Every change is told to the handler: 1 state (arg1), 2 bytes read (arg1 count, obj bytes),
 * 3 bytes written (obj), 4 connected device name ("device_name"), 5 a message ("toast").
 */
@SuppressLint("MissingPermission")
class BluetoothService(context: Context, private val handler: Handler) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var acceptThread: AcceptThread? = null
    private var connectThread: ConnectThread? = null
    private var connectedThread: ConnectedThread? = null

    /** 0 未连接, 1 等待连接, 2 连接中, 3 已连接 */
    @Volatile
    var state = STATE_NONE
        /**
         * State is read by AcceptThread's loop outside the lock, hence the volatile field; each
         * assignment, even of an unchanged value, posts MESSAGE_STATE_CHANGE with the value in
         * arg1.
         */
        private set(value) {
            field = value
            handler.obtainMessage(MESSAGE_STATE_CHANGE, value, -1).sendToTarget()
        }

    /**
     * 等待对方连接(主机端)
     */
    @Synchronized
    fun start() {
        // Drops any outgoing attempt or live link but keeps an existing AcceptThread, so calling
        // start twice leaves one listener.
        cancelConnecting()
        if (acceptThread == null) {
            acceptThread = AcceptThread().apply { start() }
        }
        state = STATE_LISTEN
    }

    /**
     * 连接到选定的设备(客户端)
     */
    @Synchronized
    fun connect(device: BluetoothDevice?, secure: Boolean) {
        if (device == null) return
        // A second connect closes the first attempt's socket and replaces it, so that attempt's
        // failure is not reported.
        cancelConnecting()
        connectThread = ConnectThread(device, secure).apply { start() }
        state = STATE_CONNECTING
    }

    @Synchronized
    private fun connected(socket: BluetoothSocket, device: BluetoothDevice) {
        // ConnectThread clears connectThread before calling here, so this does not close the
        // socket just handed in; an accepted socket instead closes any dial still pending.
        cancelConnecting()
        acceptThread?.cancel()
        acceptThread = null
        connectedThread = ConnectedThread(socket).apply { start() }
        // The name goes out before the CONNECTED state, so the handler has the peer's name when
        // the state message arrives; a device without a name is shown by its address.
        handler.obtainMessage(MESSAGE_DEVICE_NAME).apply {
            data = Bundle().apply { putString(DEVICE_NAME, device.name ?: device.address) }
        }.sendToTarget()
        state = STATE_CONNECTED
    }

    @Synchronized
    fun stop() {
        // Closing the live socket ends ConnectedThread's read; since connectedThread is already
        // null, no lost-link toast follows.
        cancelConnecting()
        acceptThread?.cancel()
        acceptThread = null
        state = STATE_NONE
    }

    fun write(out: ByteArray) {
        // Only the lookup is locked; the blocking socket write runs outside it. Nothing is sent
        // unless the state is CONNECTED.
        val thread = synchronized(this) {
            if (state != STATE_CONNECTED) return
            connectedThread
        }
        thread?.write(out)
    }

    private fun cancelConnecting() {
        connectThread?.cancel()
        connectThread = null
        connectedThread?.cancel()
        connectedThread = null
    }

    /**
     * A connection failed or was lost: say so, then listen again.
     */
    private fun restart(message: String) {
        handler.obtainMessage(MESSAGE_TOAST).apply {
            data = Bundle().apply { putString(TOAST, message) }
        }.sendToTarget()
        synchronized(this) {
            state = STATE_NONE
            start()
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }

    private inner class AcceptThread : Thread("BluetoothAccept") {
        /**
         * If the server socket cannot be opened this stays null, accept below yields null and the
         * thread ends at once.
         */
        private val serverSocket: BluetoothServerSocket? = try {
            adapter.listenUsingRfcommWithServiceRecord(NAME, UUID.fromString(BT_UUID))
        } catch (e: IOException) {
            null
        }

        override fun run() {
            while (this@BluetoothService.state != STATE_CONNECTED) {
                val socket = try {
                    serverSocket?.accept()
                } catch (e: IOException) {
                    null
                } ?: break
                // An accepted socket is kept only while listening or dialing; in any other state
                // it is closed and the loop waits again.
                synchronized(this@BluetoothService) {
                    when (this@BluetoothService.state) {
                        STATE_LISTEN, STATE_CONNECTING -> connected(socket, socket.remoteDevice)
                        else -> socket.close()
                    }
                }
            }
        }

        fun cancel() = closeQuietly(serverSocket)
    }

    private inner class ConnectThread(private val device: BluetoothDevice, secure: Boolean) :
        Thread("BluetoothConnect") {
        private val socket: BluetoothSocket? = try {
            val uuid = UUID.fromString(BT_UUID)
            if (secure) device.createRfcommSocketToServiceRecord(uuid)
            else device.createInsecureRfcommSocketToServiceRecord(uuid)
        } catch (e: IOException) {
            null
        }

        override fun run() {
            adapter.cancelDiscovery()
            try {
                // A null socket throws here too and, caught as Exception, is handled like a
                // refused connection.
                socket!!.connect()
            } catch (e: Exception) {
                cancel()
                if (connectThread === this) restart("无法连接设备")
                return
            }
            synchronized(this@BluetoothService) {
                // connect or stop may have replaced this attempt while it was connecting;
                // cancelConnecting then already closed its socket, and nothing more is done.
                if (connectThread !== this) return
                connectThread = null
                connected(socket, device)
            }
        }

        fun cancel() = closeQuietly(socket)
    }

    private inner class ConnectedThread(private val socket: BluetoothSocket) : Thread("BluetoothConnected") {
        private val input = socket.inputStream
        private val output = socket.outputStream

        override fun run() {
            val buffer = ByteArray(1024)
            while (true) {
                val count = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    -1
                }
                if (count < 0) {
                    // Only a link that was not closed on purpose is reported as lost.
                    if (connectedThread === this) restart("设备连接已断开")
                    return
                }
                // The buffer is reused by the next read, so the handler gets a copy trimmed to
                // count bytes.
                handler.obtainMessage(MESSAGE_READ, count, -1, buffer.copyOf(count)).sendToTarget()
            }
        }

        fun write(bytes: ByteArray) {
            try {
                output.write(bytes)
                handler.obtainMessage(MESSAGE_WRITE, -1, -1, bytes).sendToTarget()
            } catch (e: IOException) {
            }
        }

        fun cancel() = closeQuietly(socket)
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_LISTEN = 1
        const val STATE_CONNECTING = 2
        const val STATE_CONNECTED = 3

        const val MESSAGE_STATE_CHANGE = 1
        const val MESSAGE_READ = 2
        const val MESSAGE_WRITE = 3
        const val MESSAGE_DEVICE_NAME = 4
        const val MESSAGE_TOAST = 5

        const val DEVICE_NAME = "device_name"
        const val TOAST = "toast"
        private const val NAME = "BluetoothGame"
    }
}
