package air.game.yxhw.bluetooth.game

/**
 * Fixed 128-bit UUID in the standard 8-4-4-4-12 hex form.
 */
const val BT_UUID = "f9c56eb2-183e-4ce3-9d49-7bc29282cbbc"
