/*
 * Streams microphone audio to a voice server over a RawWebSocket and plays the server's speech
 * replies, with every Callback event posted through a main-looper Handler. connect() must open the
 * socket before recorded frames are sent; until then the record thread reads and discards them.
 * Text frames are parsed as JSON events that drive the isTtsPlaying flag. Binary frames are played
 * as PCM only while that flag is set. stopRecording, stopTts and disconnect share the record,
 * track and thread fields and set them back to null, so a later start rebuilds them.
 */
package com.garretia.light

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

/**
 * 小智 AI 语音服务 — 基于 RawWebSocket，回调经 Handler 投递到主线程
 */
class XiaozhiService {

    companion object {
        private const val TAG = "XiaozhiService"
        /**
         * Host, port and path are read on each connect() call, so changing them affects only the
         * next connection.
         */
        var WS_HOST = "203.0.113.10"
        var WS_PORT = 8000
        var WS_PATH = "/ws"
        private const val SAMPLE_RATE = 16000
        private const val BUFFER_FRAMES = 2048
        private const val SEND_MS = 60L  // 每 60ms 发一帧
        /**
         * Read only when the playback track is first created, so a change applies from the next
         * TTS stream onward.
         */
        var TTS_SAMPLE_RATE = 24000
    }

    interface Callback {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onTtsStarted()
        fun onTtsFinished()
        fun onStt(text: String)
        fun onAiSentence(text: String)
        fun onTtsAudio(data: ByteArray)
        fun onError(msg: String)
    }

    private var callback: Callback? = null
    fun setCallback(cb: Callback) { callback = cb }

    private var ws: RawWebSocket? = null
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var isRecording = false
    private var recordThread: Thread? = null
    var isConnected = false; private set
    var isTtsPlaying = false; private set

    private val ui = Handler(Looper.getMainLooper())

    fun connect() {
        // A second call while open is ignored; otherwise any previous socket is destroyed before a
        // new one replaces it.
        if (isConnected) return
        Log.d(TAG, "Connecting to $WS_HOST:$WS_PORT$WS_PATH")
        ws?.destroy()
        ws = RawWebSocket(WS_HOST, WS_PORT, WS_PATH).also { w ->
            w.setListener(object : RawWebSocket.Listener {
                // The hello is sent before the UI hears of the connection, so the server gets the
                // audio parameters first.
                override fun onOpen() {
                    isConnected = true
                    sendHello("manual")
                    ui.post { callback?.onConnected() }
                }
                override fun onMessage(text: String) = handleText(text)
                override fun onMessage(data: ByteArray) = handleBinary(data)
                override fun onClosing() { Log.d(TAG, "WS closing") }
                // A closed socket also stops recording, because frames could no longer be sent.
                override fun onClosed(code: Int, reason: String) {
                    isConnected = false
                    stopRecording()
                    ui.post { callback?.onDisconnected(reason) }
                }
                override fun onFailure(ex: Exception) {
                    isConnected = false
                    val msg = ex.message.toString()
                    ui.post { callback?.onError(msg) }
                }
            })
            w.connect()
        }
    }

    private fun sendHello(mode: String) {
        val json = JSONObject().apply {
            put("type", "hello")
            put("listen_mode", mode)
            put("audio_params", JSONObject().apply {
                put("sample_rate", SAMPLE_RATE)
                put("channels", 1)
                put("format", "pcm")
            })
        }
        ws?.sendText(json.toString())
    }

    /**
     * 开始录音并流式发送
     */
    fun startRecording(mode: String = "manual") {
        if (isRecording) return
        // Without a connection the hello is skipped but recording still starts; the loop below
        // then reads frames and drops them until isConnected becomes true.
        if (isConnected) {
            val hello = JSONObject().apply {
                put("type", "hello"); put("listen_mode", mode)
            }
            ws?.sendText(hello.toString())
        }

        val bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (bufSize <= 0) {
            ui.post { callback?.onError("音频参数异常") }
            return
        }
        // The buffer is four times the reported minimum; a SecurityException here means the
        // microphone permission is missing.
        record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 4)
        } catch (e: SecurityException) {
            ui.post { callback?.onError("无录音权限") }
            return
        }
        if (record?.state != AudioRecord.STATE_INITIALIZED) {
            ui.post { callback?.onError("录音初始化失败") }
            return
        }

        // The flag is set before the thread starts so its loop condition holds on the first pass.
        isRecording = true
        record?.startRecording()

        recordThread = Thread {
            // 每 60ms 读取一次录音数据并发送
            val frameSize = BUFFER_FRAMES * 2 // 帧字节数
            val buf = ByteArray(frameSize)
            while (isRecording) {
                val n = record?.read(buf, 0, frameSize) ?: -1
                if (n > 0 && isConnected) {
                    // A short read sends only its n bytes, so stale bytes from the reused buffer
                    // never go out; a full read sends the buffer itself.
                    val payload = if (n < frameSize) buf.copyOf(n) else buf
                    ws?.sendBinary(payload)
                } else if (n < 0) break
                try { Thread.sleep(SEND_MS) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stopRecording() {
        // Clearing the flag first lets the loop exit, and the interrupt wakes it from its sleep
        // before the recorder is stopped and released.
        isRecording = false
        recordThread?.interrupt()
        recordThread = null
        record?.let { if (it.state == AudioRecord.STATE_INITIALIZED) it.stop(); it.release() }
        record = null
    }

    fun interrupt() {
        if (!isConnected) return
        // Local playback stops before the abort is sent, so queued speech ends at once rather than
        // when the server reacts.
        stopTts()
        val json = JSONObject().apply { put("type", "abort"); put("reason", "user_interrupt") }
        ws?.sendText(json.toString())
    }

    fun sendText(text: String) {
        if (!isConnected) return
        val json = JSONObject().apply { put("type", "message"); put("text", text) }
        ws?.sendText(json.toString())
    }

    fun disconnect() {
        recordThread?.interrupt()
        stopRecording()
        stopTts()
        isConnected = false
        ws?.destroy()
        ws = null
    }

    private fun handleText(text: String) {
        try {
            val j = JSONObject(text)
            // Unknown types and unknown tts states are ignored; blank recognised or sentence text
            // is dropped rather than passed to the UI.
            when (j.optString("type")) {
                "asr", "stt" -> {
                    val userText = j.optString("text")
                    if (userText.isNotBlank()) ui.post { callback?.onStt(userText) }
                }
                "tts" -> when (j.optString("state")) {
                    "start" -> { isTtsPlaying = true; ui.post { callback?.onTtsStarted() } }
                    "stop" -> { isTtsPlaying = false; ui.post { callback?.onTtsFinished() } }
                    "sentence" -> {
                        val st = j.optString("text")
                        if (st.isNotBlank()) ui.post { callback?.onAiSentence(st) }
                    }
                }
                "error" -> ui.post { callback?.onError(j.optString("message", "未知错误")) }
            }
        } catch (e: Exception) { Log.w(TAG, "解析失败: ${e.message}") }
    }

    private fun handleBinary(data: ByteArray) {
        // Audio that arrives before a tts start or after a stop event is dropped.
        if (isTtsPlaying) {
            playAudio(data)
            ui.post { callback?.onTtsAudio(data) }
        }
    }

    private fun playAudio(data: ByteArray) {
        // The track is built lazily on the first chunk; with a 1920-byte first chunk the buffer is
        // at least 7680 bytes, or the platform minimum if that is larger.
        if (track == null) {
            val bufSize = AudioTrack.getMinBufferSize(TTS_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(TTS_SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(bufSize, data.size * 4))
                .build()
            track?.play()
        }
        track?.write(data, 0, data.size)
    }

    private fun stopTts() {
        isTtsPlaying = false
        // Flushing discards any queued audio, and releasing then nulling the track makes the next
        // TTS stream build a fresh one.
        track?.let { if (it.playState == AudioTrack.PLAYSTATE_PLAYING) { it.pause(); it.flush() }; it.release() }
        track = null
    }
}
