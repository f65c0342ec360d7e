/*
 * Checks, under Robolectric, code other classes call: the BtData packet format, T, the screen,
 * version and gatt-logging functions, and GameView's drawing. Each test calls that code directly
 * and compares what comes out: bytes, toasts, log lines or the circles a canvas recorded.
 */
package air.game.yxhw

import air.game.device.getAppVersionName
import air.game.device.getScreenHeight
import air.game.device.getScreenWidth
import air.game.device.launch
import air.game.yxhw.bluetooth.game.BtData
import air.game.yxhw.gameview.GameView
import air.game.yxhw.utils.T
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.Toast
import air.game.device.printBtGatt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The classes other code calls: BtData, T, Ext and GameView. */
@RunWith(RobolectricTestRunner::class)
class CalledCodeTest {

    @Test
    fun btDataRoundTripsAndWrapsPlainText() {
        // The text holds quotes, a comma and brackets, so the round trip shows they survive
        // encoding both from bytes and from a string.
        val data = BtData(BtData.WHAT_DATA, BtData.REQ_YES, "say \"hi\", [1,2]")
        val back = BtData.fromByteArray(data.toByteArray())
        assertEquals(data.toString(), back.toString())
        assertEquals(data.toString(), BtData.fromString(String(data.toByteArray())).toString())
        // Text that is not a packet is still accepted: both codes come back as the NONE values and
        // the whole text becomes extData, whose integer value is 0 when it is not a number.
        val plain = BtData.fromString("hello")
        assertEquals(listOf(BtData.WHAT_NONE, BtData.REQ_NONE), listOf(plain.what, plain.request))
        assertEquals("hello", plain.extData)
        assertEquals(0, plain.extDataAsInt)
        assertEquals(42, BtData(1, 1, "42").extDataAsInt)
    }

    @Test
    fun toastIsReusedAndItsLengthPicksTheDuration() {
        // Clearing the static toast field by reflection makes the first show here build a new
        // toast rather than reuse one from an earlier test.
        T::class.java.getDeclaredField("toast").apply { isAccessible = true }.set(null, null)
        T.initT(RuntimeEnvironment.getApplication())
        T.show("123456789")
        val toast = ShadowToast.getLatestToast()
        // A nine-character text gets LENGTH_LONG here and an eight-character one LENGTH_SHORT
        // below, so the switch lies between those lengths.
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        T.show("12345678")
        assertSame(toast, ShadowToast.getLatestToast())
        assertEquals("12345678", ShadowToast.getTextOfLatestToast())
        T.hide()
        assertTrue(shadowOf(toast).isCancelled)
        T::class.java.getDeclaredField("toast").apply { isAccessible = true }.set(null, null)
        T.show("12345678")
        assertNotSame(toast, ShadowToast.getLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun extMeasuresTheScreenAndLogsGatt() {
        val activity = launch().get()
        val insets = activity.windowManager.currentWindowMetrics.windowInsets
            .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.systemBars())
        // At Robolectric's default density a dp is one pixel, so the expected sizes are the
        // qualifier's 320 by 470 less the system-bar insets.
        assertEquals(320 - insets.left - insets.right, getScreenWidth(activity))
        assertEquals(470 - insets.top - insets.bottom, getScreenHeight(activity))
        assertEquals("1.0", getAppVersionName(activity))

        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.randomUUID(), 0))
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        // Discovery makes the service added to the shadow part of the gatt's service list before
        // it is logged.
        gatt.discoverServices()
        ShadowLog.clear()
        printBtGatt(gatt)
        // Only the text before " UUID" is compared, since the UUIDs are random; one, five and nine
        // '>' mark the service, characteristic and descriptor lines.
        val lines = ShadowLog.getLogsForTag("Jorin:|").map { it.msg.substringBefore(" UUID") }
        assertEquals(listOf("1>", "2>>>>>", "3>>>>>>>>>"), lines)
    }

    @Test
    fun gameViewDrawsARingAndADot() {
        val view = GameView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 200, 300)
        val canvas = Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val ring = shadowOf(canvas).getDrawnCircle(0)
        val dot = shadowOf(canvas).getDrawnCircle(1)
        // For the 200 by 300 view the ring is centred at (100, 100) with radius 100, half the
        // width.
        assertEquals(listOf(100f, 100f, 100f), listOf(ring.centerX, ring.centerY, ring.radius))
        assertEquals(Paint.Style.STROKE, ring.paint.style)
        assertEquals(45f, dot.radius)
        assertEquals(listOf(Color.RED, Color.RED), listOf(ring.paint.color, dot.paint.color))
    }
}
