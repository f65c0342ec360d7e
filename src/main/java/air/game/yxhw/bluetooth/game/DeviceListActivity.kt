/*
 * Shows paired Bluetooth devices and those found by a scan as "name, newline, address" rows, and
 * returns the tapped row's address as the activity result before finishing. The scan starts in
 * onCreate and is cancelled on a tap or on destroy; its receiver lives from onCreate to onDestroy.
 */
package air.game.yxhw.bluetooth.game

import air.game.device.R
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/**
 * 列出已配对和搜索到的设备(名称和地址), 点选后把地址交回 BluetoothActivity.
 */
@SuppressLint("MissingPermission")
class DeviceListActivity : AppCompatActivity() {
    /**
     * Null when the device has no Bluetooth; every use below is null-safe, so the list simply
     * stays empty.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private lateinit var devices: ArrayAdapter<String>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND ->
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let { addDevice(it) }
                // The end of the scan only swaps the title back from the scanning text.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> setTitle(R.string.select_device)
            }
        }
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        devices = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.deviceList).apply {
            adapter = devices
            setOnItemClickListener { _, _, position, _ ->
                bluetoothAdapter?.cancelDiscovery()
                // Each entry ends with the 17-character address.
                val address = devices.getItem(position)!!.takeLast(17)
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_DEVICE_ADDRESS, address))
                finish()
            }
        }
        registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        })
        // Paired devices are listed before the scan starts, and addDevice skips equal entries, so
        // one found again by the scan is not added twice.
        bluetoothAdapter?.bondedDevices?.forEach { addDevice(it) }
        setTitle(R.string.scanning)
        bluetoothAdapter?.startDiscovery()
    }

    private fun addDevice(device: BluetoothDevice) {
        // A device without a name gives an entry that starts with the newline; the address is
        // still last, which the tap handler relies on.
        val entry = "${device.name ?: ""}\n${device.address}"
        if (devices.getPosition(entry) < 0) devices.add(entry)
    }

    override fun onDestroy() {
        super.onDestroy()
        bluetoothAdapter?.cancelDiscovery()
        unregisterReceiver(receiver)
    }
}
