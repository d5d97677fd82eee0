/*
 * Thrown by TijProtocol when a value or component cannot be encoded into a frame.
 */
package kr.co.melvadex.work.data.serial

class TijProtocolException(message: String) : IllegalArgumentException(message)
