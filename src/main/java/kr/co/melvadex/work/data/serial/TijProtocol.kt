package kr.co.melvadex.work.data.serial

/**
 * These are the standard ASCII control bytes, private to this file.
 */
private const val STX = 0x02

private const val ETX = 0x03

private const val ESC = 0x1b

private const val ACK = 0x06

private const val NAK = 0x15
