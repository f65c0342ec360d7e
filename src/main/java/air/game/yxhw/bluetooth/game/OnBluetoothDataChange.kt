package air.game.yxhw.bluetooth.game

/**
 * onChange never receives role messages; bluetoothStatus receives the state codes 0 to 3.
 */
interface OnBluetoothDataChange {
    /**
     * @param originalData
     * @param what 1:功能 2:数据
     * @param req 请求类型
     * @param ext 附带信息
     */
    fun onChange(originalData: String, what: Int, req: Int, ext: String, btData: BtData)

    /**
     * 蓝牙配置状态改变
     *
     * @param status 状态值
     */
    fun bluetoothStatus(status: Int, msg: String)
}
