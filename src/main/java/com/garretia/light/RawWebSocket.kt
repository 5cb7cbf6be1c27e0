/*
 * Speaks the client side of WebSocket over a plain socket: connect() starts a daemon thread that
 * opens the socket, sends the upgrade request, checks the answer, then reads frames and hands
 * whole messages to the listener. Frames to send are built and masked on the caller's thread and
 * written by the single sender thread. The volatile done flag, set by destroy() or the first
 * failure, stops all later listener calls, and closing the socket ends the blocked read.
 */
package com.garretia.light

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 极简 WebSocket 客户端（RFC 6455 客户端侧），基于 java.net.Socket。
 * 连接、握手和读取在后台线程，监听器在读线程上回调；发送按顺序在发送线程上进行。
 */
class RawWebSocket(private val host: String, private val port: Int, private val path: String) {

    /**
     * Callbacks come on the read thread, except onFailure, which a failed write raises on the
     * sender thread.
     */
    interface Listener {
        fun onOpen()
        fun onMessage(text: String)
        fun onMessage(data: ByteArray)
        fun onClosing()
        fun onClosed(code: Int, reason: String)
        fun onFailure(ex: Exception)
    }

    private var listener: Listener? = null
    @Volatile private var socket: Socket? = null
    // Set by destroy() and by a failure: no listener call follows it.
    @Volatile private var done = false
    private val random = SecureRandom()
    // At most one sender thread, kept while frames wait, so frames go out in the order sent.
    private val sender = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    fun setListener(l: Listener) { listener = l }

    fun connect() {
        Thread {
            try {
                // If destroy() already ran, the socket is closed at once, so the handshake fails,
                // and with done set it fails silently.
                val s = Socket(host, port).also { socket = it; if (done) it.close() }
                val input = DataInputStream(s.getInputStream().buffered())
                handshake(s, input)
                emit { onOpen() }
                readLoop(input)
            } catch (e: Exception) { fail(e) }
        }.apply { isDaemon = true; start() }
    }

    fun sendText(text: String) = send(0x1, text.toByteArray())
    fun sendBinary(data: ByteArray) = send(0x2, data)

    fun destroy() {
        done = true
        runCatching { socket?.close() }
    }

    private fun handshake(s: Socket, input: DataInputStream) {
        val key = Base64.encodeToString(ByteArray(16).also { random.nextBytes(it) }, Base64.NO_WRAP)
        s.getOutputStream().write(("GET $path HTTP/1.1\r\nHost: $host:$port\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        @Suppress("DEPRECATION")
        val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()), Base64.NO_WRAP)
        // The status must be 101, and some header, its name matched ignoring case, must carry the
        // SHA-1 of the key plus the standard's fixed GUID, Base64-encoded.
        if (head.firstOrNull()?.split(" ")?.getOrNull(1) != "101" || head.none {
                it.substringBefore(':').trim().equals("Sec-WebSocket-Accept", true) &&
                    it.substringAfter(':').trim() == accept })
            throw IOException("握手失败: ${head.firstOrNull()}")
    }

    private fun readLoop(input: DataInputStream) {
        val message = ByteArrayOutputStream()
        var type = 0
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            // A server sends its frames unmasked.
            val len = when (val n = b1 and 0x7f) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> n
            }
            val payload = ByteArray(len).also { input.readFully(it) }
            when (val op = b0 and 0x0f) {
                0x8 -> {
                    // The code is big-endian in the first two bytes, so 0x03 0xE8 gives 1000; an
                    // empty body gives 1005.
                    val code = if (payload.size >= 2)
                        ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff) else 1005
                    val reason = if (payload.size > 2) String(payload, 2, payload.size - 2) else ""
                    emit { onClosing() }
                    send(0x8, payload.copyOf(minOf(payload.size, 2)))
                    emit { onClosed(code, reason) }
                    // Queued behind the echoed close frame on the one sender thread, so the socket
                    // closes only after that frame is written.
                    sender.execute { destroy() }
                    return
                }
                0x9 -> send(0xA, payload)
                0xA -> {}
                else -> {
                    // A data frame starts a message; continuation frames (opcode 0) add to it.
                    if (op != 0) { type = op; message.reset() }
                    message.write(payload)
                    // The FIN bit ends the message, which is delivered as text or bytes according
                    // to the opcode of its first frame.
                    if (b0 and 0x80 != 0) {
                        val data = message.toByteArray()
                        if (type == 0x1) emit { onMessage(String(data)) } else emit { onMessage(data) }
                    }
                }
            }
        }
    }

    private fun send(opcode: Int, payload: ByteArray) {
        // The frame is built and masked here, so the caller may reuse its array at once.
        val mask = ByteArray(4).also { random.nextBytes(it) }
        val n = payload.size
        // Leaves room for 2 header bytes, up to 8 length bytes and the 4-byte mask.
        val frame = ByteArrayOutputStream(n + 14).apply {
            write(0x80 or opcode)
            when {
                n < 126 -> write(0x80 or n)
                // write(Int) keeps only the low 8 bits, so n = 1000 gives 0xFE, 0x03, 0xE8.
                n < 0x10000 -> { write(0x80 or 126); write(n shr 8); write(n) }
                else -> { write(0x80 or 127); for (i in 7 downTo 0) write((n.toLong() shr 8 * i).toInt()) }
            }
            write(mask)
            // Each byte is XORed with the mask byte at its index mod 4.
            payload.forEachIndexed { i, b -> write(b.toInt() xor mask[i % 4].toInt()) }
        }.toByteArray()
        sender.execute {
            // Before connect() sets the socket, the frame is dropped.
            try { socket?.getOutputStream()?.write(frame) } catch (e: IOException) { fail(e) }
        }
    }

    private fun fail(e: Exception) {
        // Only the first failure is reported; later ones, such as reads ended by destroy(), stay
        // silent.
        if (done) return
        destroy()
        listener?.onFailure(e)
    }

    private fun emit(call: Listener.() -> Unit) { if (!done) listener?.call() }
}
