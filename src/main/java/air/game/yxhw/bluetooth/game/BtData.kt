/*
 * Models one game packet. toByteArray writes a compact JSON object with keys w, r and e.
 * fromString and fromByteArray read that form back, and any text not starting with {"w": is
 * wrapped as WHAT_NONE/REQ_NONE with the text as extData.
 */
package air.game.yxhw.bluetooth.game

import org.json.JSONException
import org.json.JSONObject

class BtData(var what: Int, var request: Int, var extData: String) {
    /**
     * Returns 0 for anything that is not an integer. Example: "12" gives 12, and "a" gives 0.
     */
    val extDataAsInt inline get() = try{extData.toInt()}catch (e: Exception) {0}

    override fun toString(): String {
        return "BtData{" +
                "what=" + what +
                ", request=" + request +
                ", extData='" + extData + '\'' +
                '}'
    }

    /**
     * JSONObject.quote escapes quotes and backslashes, which keeps the receiver's quote tracking
     * accurate. Example: BtData(2,1,"a\"b") gives {"w":2,"r":1,"e":"a\"b"} as UTF-8 bytes.
     */
    fun toByteArray() = "{\"w\":$what,\"r\":$request,\"e\":${JSONObject.quote(extData)}}".toByteArray()

    companion object{
        const val WHAT_NONE = 0
        const val WHAT_FUN = 1
        const val WHAT_DATA = 2

        const val REQ_SEND = 2
        const val REQ_RECEIVE = 2
        const val REQ_NO = 0
        const val REQ_YES = 1
        const val REQ_NONE = 3

        @Throws(JSONException::class)
        fun fromByteArray(byteArray: ByteArray): BtData {
            // Kotlin's String(ByteArray) decodes as UTF-8, matching how toByteArray encodes.
            val data = String(byteArray)
            return if (data.startsWith("{\"w\":")){
                val src = JSONObject(data)
                BtData(src.getInt("w"), src.getInt("r"),src.getString("e"))
            }else{
                BtData(WHAT_NONE, REQ_NONE, data)
            }
        }

        fun fromString(data: String): BtData {
            return if (data.startsWith("{\"w\":")){
                val src = JSONObject(data)
                BtData(src.getInt("w"), src.getInt("r"),src.getString("e"))
            }else{
                BtData(WHAT_NONE, REQ_NONE, data)
            }
        }
    }

}
