/*
 * Holds one board cell: a piece code and whether the selected piece may land there, written as
 * "status:flag" text and read back, so status 2 with canMove true travels as "2:1".
 */
package air.game.device

/**
 * One cell of the 8x3 board: the piece on it and whether the selected piece may move there.
 */
class GameMapBean {
    var mapStatus = 0 // 0:空 1:红飞 2:红走 3:蓝飞 4:蓝走
    var canMove = false

    /**
     * The cell as it travels inside the sync string "[...]": no comma and no bracket.
     */
    fun toDataString() = "$mapStatus:${if (canMove) 1 else 0}"

    /**
     * Reads what toDataString wrote; anything else throws, so loadGameDataString drops it.
     */
    fun readDataString(data: String) {
        val parts = data.split(":")
        mapStatus = parts[0].toInt()
        canMove = parts[1].toInt() == 1
    }
}
