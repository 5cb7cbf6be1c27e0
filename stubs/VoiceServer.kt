/*
 * Stand-in for the voice server (speech recognition, a language model and speech synthesis behind one
 * WebSocket), which cannot be had here. It recognises no words and runs no model: it answers from what
 * it receives. It is compiled with the tests; README.md gives the command that starts it alone.
 */
package stubs

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class VoiceServer(port: Int) : WebSocketServer(InetSocketAddress(port)) {

    companion object {
        /** A frame whose mean absolute sample is over this is speech. */
        const val SPEECH_LEVEL = 500
        const val TTS_RATE = 24000

        /** The reply's audio: a 440 Hz tone, 30 ms a character of the reply (3 s at most). */
        fun tone(sentence: String): ByteArray {
            val samples = TTS_RATE * minOf(sentence.length, 100) * 30 / 1000
            val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) pcm.putShort((8000 * sin(2 * PI * 440 * i / TTS_RATE)).toInt().toShort())
            return pcm.array()
        }
    }

    /** Every text message received, and the bytes of audio received. */
    val received = CopyOnWriteArrayList<String>()
    @Volatile var audioBytes = 0
    val started = CountDownLatch(1)

    private val timer = Executors.newSingleThreadScheduledExecutor()

    // One a connection: the mic's sample rate, the speech heard so far, the end-of-speech timer, the reply.
    private class Session(var rate: Int = 16000, var speechMs: Int = 0) {
        var silence: ScheduledFuture<*>? = null
        var reply: ScheduledFuture<*>? = null
    }

    init { isReuseAddr = true }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(Session())
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onMessage(conn: WebSocket, text: String) {
        received += text
        val s: Session = conn.getAttachment()
        val j = JSONObject(text)
        synchronized(s) {
            when (j.optString("type")) {
                "hello" -> s.rate = j.optJSONObject("audio_params")?.optInt("sample_rate", 16000) ?: 16000
                "abort" -> s.reply?.cancel(false)
                "message" -> j.optString("text").let {
                    if (it.isBlank()) conn.send(json("type" to "error", "message" to "消息为空"))
                    else reply(conn, s, "你说的是: $it")
                }
            }
        }
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        audioBytes += bytes.remaining()
        val s: Session = conn.getAttachment()
        val pcm = bytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val n = pcm.remaining()
        var sum = 0L
        while (pcm.hasRemaining()) sum += abs(pcm.get().toInt())
        synchronized(s) {
            s.silence?.cancel(false)
            if (n > 0 && sum / n > SPEECH_LEVEL) {
                s.speechMs += n * 1000 / s.rate
                // Push-to-talk stops sending when the finger lifts: no frame for 500 ms ends the speech.
                s.silence = timer.schedule({ synchronized(s) { heard(conn, s) } }, 500, MILLISECONDS)
            } else heard(conn, s)
        }
    }

    // After speech, say what was heard (its length alone) and answer it.
    private fun heard(conn: WebSocket, s: Session) {
        if (s.speechMs == 0) return
        val ms = s.speechMs
        s.speechMs = 0
        conn.send(json("type" to "stt", "text" to "${ms}毫秒的语音"))
        reply(conn, s, "我听到了${ms}毫秒的语音")
    }

    // tts start, the sentence, its audio in 100 ms chunks, then tts stop; abort cancels what is left.
    private fun reply(conn: WebSocket, s: Session, sentence: String) {
        s.reply?.cancel(false)
        conn.send(json("type" to "tts", "state" to "start"))
        conn.send(json("type" to "tts", "state" to "sentence", "text" to sentence))
        sendAudio(conn, s, tone(sentence), 0)
    }

    private fun sendAudio(conn: WebSocket, s: Session, audio: ByteArray, at: Int) {
        s.reply = timer.schedule({
            synchronized(s) {
                if (at >= audio.size) conn.send(json("type" to "tts", "state" to "stop"))
                else {
                    conn.send(audio.copyOfRange(at, minOf(at + TTS_RATE / 5, audio.size)))
                    sendAudio(conn, s, audio, at + TTS_RATE / 5)
                }
            }
        }, 50, MILLISECONDS)
    }

    private fun json(vararg kv: Pair<String, String>) =
        JSONObject().apply { kv.forEach { put(it.first, it.second) } }.toString()
}

/** Starts the stand-in alone, on the port given (8000 when none is). */
fun main(args: Array<String>) = VoiceServer(args.firstOrNull()?.toInt() ?: 8000).run()
