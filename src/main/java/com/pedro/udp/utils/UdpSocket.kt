/*
 * Wraps a UDP stream socket that reads in 188-byte units and writes MPEG-TS packets, passing the
 * connection lifecycle calls straight to that socket.
 */
package com.pedro.udp.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.StreamSocket
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket
import java.io.IOException

class UdpSocket(
  socketType: SocketType, address: String, udpType: UdpType, port: Int, timeout: Long
) {
  /**
   * 188 bytes is the length of one MPEG-TS packet, so the receive size matches a single packet.
   */
  private val socket = StreamSocket.createUdpSocket(socketType, address, port, timeout, receiveSize = 188, udpType = udpType)

  suspend fun close() {
    socket.close()
  }

  @Throws(IOException::class)
  suspend fun connect() {
    socket.connect()
  }

  suspend fun isConnected(): Boolean {
    return socket.isConnected()
  }

  fun isReachable(): Boolean {
    return socket.isReachable()
  }

  @Throws(IOException::class)
  suspend fun readBuffer() = socket.read()

  /**
   * Returns the length of the packet buffer, not a count reported by the socket write.
   */
  suspend fun write(packet: MpegTsPacket): Int {
    val packetBuffer = packet.buffer
    socket.write(packetBuffer)
    return packetBuffer.size
  }
}
