/*
 * Runs MainActivity under Robolectric against a VoiceServer on a free local port, with the mic fed
 * loudReads loud buffers and then silence, and every byte the speaker is given collected in
 * played. Each test drives the screen by clicks and touches, then polls with waitFor, which sleeps
 * real time for the socket threads and advances the main looper, until the transcript or hint
 * shows the expected state. The last tests use RawWebSocket directly, or hand-made servers, to
 * check framing both ways, the handshake check and which server messages the service drops.
 */
package com.garretia.light

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import stubs.VoiceServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * freePort() closes its probe socket, so the VoiceServer can bind that port when setUp starts
     * it.
     */
    private val stub = VoiceServer(freePort())
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val btn get() = activity.findViewById<View>(R.id.mainBtn)
    private val lines get() = activity.findViewById<TextView>(R.id.streamTxt).text.toString()
    private val hint get() = activity.findViewById<TextView>(R.id.hintTxt).text.toString()

    // The mic: loudReads reads of loud samples, then silence. The speaker: every byte written.
    private var loudReads = 5
    /**
     * Counts every mic read; a count that stops rising shows recording has stopped.
     */
    private val reads = AtomicInteger()
    private val played = ByteArrayOutputStream()

    /**
     * The server is up, XiaozhiService's static host and port point at it, and the mic and speaker
     * hooks are set, all before setup() builds and resumes the activity.
     */
    @Before fun setUp() {
        stub.start()
        stub.started.await(5, SECONDS)
        XiaozhiService.WS_HOST = "127.0.0.1"
        XiaozhiService.WS_PORT = stub.port
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // A loud buffer is all 0x20 bytes, so each little-endian 16-bit sample is 0x2020 =
                // 8224, far over the VoiceServer's speech level of 500.
                data.fill(if (reads.getAndIncrement() < loudReads) 0x20 else 0, offset, offset + size)
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun tearDown() = stub.stop(1000)

    private fun freePort() = ServerSocket(0).use { it.localPort }

    // Lets real time pass, running what the socket threads post and what is due on the main looper.
    private fun waitFor(what: () -> Boolean) {
        // Gives up after 10 s of real time, naming the transcript and hint.
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; lines: $lines; hint: $hint" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * The first sleep lets a read already under way finish; after it, no read may happen for 300
     * ms.
     */
    private fun assertRecordingStopped() {
        Thread.sleep(150)
        val n = reads.get()
        Thread.sleep(300)
        assertEquals(n, reads.get())
    }

    /**
     * Assumes the decor view's background is a ColorDrawable; the cast throws otherwise.
     */
    private fun background() = (activity.window.decorView.background as ColorDrawable).color

    @Test fun launchShowsScreenAndAsksPermissions() {
        assertTrue(btn.isShown && activity.findViewById<View>(R.id.streamTxt).isShown)
        assertEquals("轻点通话·长按语音", hint)
        assertEquals(0xff1a1a2e.toInt(), background())
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            asked.requestedPermissions)
        // Mic denied and camera granted: the toast must be the one about the recording permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("需要录音权限", ShadowToast.getTextOfLatestToast())
    }

    @Test fun tapEntersCallAndTheReplyIsShownAndPlayed() {
        btn.performClick()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(0xff0f0f23.toInt(), background())
        // In a call the button moves up and its background is under 148 dp wide.
        assertTrue(btn.translationY < 0 && btn.background.intrinsicWidth < 148 * activity.resources.displayMetrics.density)
        assertTrue("--- 通话模式 ---" in lines)
        waitFor { "已连接" in lines }
        assertEquals("通话中", hint)
        waitFor { "AI: " in lines && hint == "通话中" }
        assertTrue(stub.received.any { "\"hello\"" in it } && stub.received.any { "\"abort\"" in it })
        assertTrue(stub.received.any { "\"listen_mode\":\"auto\"" in it })
        // Five loud reads of 2048 samples at 16 kHz.
        assertTrue("你: 640毫秒的语音" in lines)
        // The played bytes must equal tone() of the last reply line exactly, so all of its audio
        // played and nothing else did; each 2048-sample loud read counts 2048 * 1000 / 16000 = 128
        // ms, and five make the 640 ms checked above.
        val sentence = lines.lines().last().removePrefix("AI: ")
        assertArrayEquals(VoiceServer.tone(sentence), synchronized(played) { played.toByteArray() })
        val heard = stub.audioBytes
        // Mic audio still reaches the server after the reply, so the call keeps listening.
        waitFor { stub.audioBytes > heard }
    }

    @Test fun secondTapLeavesCall() {
        btn.performClick()
        btn.performClick()
        // Leaving before any read: a second of looper time plus a real sleep with zero reads shows
        // the mic never read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        assertEquals(0, reads.get())
        btn.performClick()
        waitFor { stub.audioBytes > 0 }
        btn.performClick()
        assertTrue(lines.endsWith("--- 通话结束 ---"))
        assertEquals("轻点通话·长按语音", hint)
        assertEquals(0xff1a1a2e.toInt(), background())
        assertEquals(0f, btn.translationY)
        assertRecordingStopped()
    }

    @Test fun windowTapTogglesCameraInCallOnly() {
        // Outside a call, a window tap adds no camera line.
        activity.window.decorView.performClick()
        assertFalse("摄像头" in lines)
        btn.performClick()
        activity.window.decorView.performClick()
        assertTrue(lines.endsWith("摄像头开启") && hint == "视频通话中")
        activity.window.decorView.performClick()
        assertTrue(lines.endsWith("摄像头关闭") && hint == "通话中")
    }

    private fun touch(action: Int) =
        btn.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))

    @Test fun longPressRecordsAndReleaseSends() {
        // The mic never goes quiet, so the VoiceServer ends the speech only when frames stop for
        // 500 ms after release.
        loudReads = Int.MAX_VALUE
        touch(MotionEvent.ACTION_DOWN)
        // Advancing the looper past the long-press timeout fires the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        waitFor { stub.audioBytes > 0 }
        assertEquals("松手发送", hint)
        assertTrue(stub.received.any { "\"abort\"" in it } && stub.received.any { "\"manual\"" in it })
        touch(MotionEvent.ACTION_UP)
        assertEquals("处理中...", hint)
        assertRecordingStopped()
        waitFor { "你: " in lines && "AI: " in lines }
        // Down and up with no time between make a tap, not a long press.
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("通话中", hint)
    }

    @Test fun connectionStateLines() {
        // Nothing listens on a fresh free port, so connecting fails and an error line shows.
        XiaozhiService.WS_PORT = freePort()
        btn.performClick()
        waitFor { "错误: " in lines }
        btn.performClick()
        XiaozhiService.WS_PORT = stub.port
        btn.performClick()
        waitFor { "已连接" in lines }
        // Stopping with a reason sends a close frame whose reason appears in the disconnect line.
        stub.stop(1000, "维护")
        waitFor { "断连: 维护" in lines }

        // The old server is stopped, so a new one on another port serves the rest of the test.
        val next = VoiceServer(freePort()).apply { start(); started.await(5, SECONDS) }
        XiaozhiService.WS_PORT = next.port
        btn.performClick()
        btn.performClick()
        waitFor { "已连接" in lines && next.connections.isNotEmpty() }
        // Destroying the activity must close its connection and stop the mic.
        controller.pause().stop().destroy()
        waitFor { next.connections.isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertRecordingStopped()
        next.stop(1000)
    }

    @Test fun typedMessageGetsAReplyAndBlankAnError() {
        // Reads the activity's private xz field to drive the service without the screen.
        val xz = MainActivity::class.java.getDeclaredField("xz").apply { isAccessible = true }
            .get(activity) as XiaozhiService
        xz.connect()
        waitFor { "已连接" in lines }
        xz.sendText("你好")
        waitFor { "AI: 你说的是: 你好" in lines }
        assertTrue("""{"type":"message","text":"你好"}""" in stub.received)
        // A blank message gets the VoiceServer's empty-message error back.
        xz.sendText(" ")
        waitFor { "错误: 消息为空" in lines }
    }

    // ---- RawWebSocket and XiaozhiService edge cases ----

    private class Events : RawWebSocket.Listener {
        /**
         * Records open, each text message and each failure in arrival order; binary data and
         * closes are ignored.
         */
        val q = LinkedBlockingQueue<String>()
        override fun onOpen() { q += "open" }
        override fun onMessage(text: String) { q += text }
        override fun onMessage(data: ByteArray) {}
        override fun onClosing() {}
        override fun onClosed(code: Int, reason: String) {}
        override fun onFailure(ex: Exception) { q += "failure" }
    }

    @Test fun rawWebSocketCarriesEachLengthFormBothWays() {
        val ev = Events()
        val ws = RawWebSocket("127.0.0.1", stub.port, "/ws").apply { setListener(ev); connect() }
        assertEquals("open", ev.q.poll(5, SECONDS))
        for (n in listOf(20, 1000, 70000)) { // 7-bit, 16-bit and 64-bit lengths, out and back
            val text = "x".repeat(n)
            // JSON wrapping adds a few bytes but keeps each size in its length form: 20 stays
            // under 126, 1000 under 65536 and 70000 over it; the reply echoes the text, so frames
            // coming back take the same forms.
            ws.sendText(JSONObject().put("type", "message").put("text", text).toString())
            // Skips tts and other text messages until the one carrying the sentence.
            val sentence = generateSequence { ev.q.poll(5, SECONDS) }.first { "sentence" in it }
            assertEquals("你说的是: $text", JSONObject(sentence).getString("text"))
        }
        ws.destroy()
    }

    @Test fun handshakeAnswerOtherThan101WithItsAcceptFails() {
        // A wrong status, then a 101 whose accept value is wrong: both must fail.
        for (answer in listOf("HTTP/1.1 404 Not Found", "HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: x")) {
            val server = ServerSocket(0)
            // Reads the request once, answers with the header end and closes.
            thread { server.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("$answer\r\n\r\n".toByteArray()) } }
            val ev = Events()
            RawWebSocket("127.0.0.1", server.localPort, "/ws").apply { setListener(ev); connect() }
            assertEquals("failure", ev.q.poll(5, SECONDS))
            server.close()
        }
    }

    @Test fun serviceDropsAudioOutsideTtsAndIgnoresBlankStt() {
        val up = CountDownLatch(1)
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", freePort())) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                // Audio before tts start and after tts stop, and a blank stt, must be dropped;
                // only the 3, 4 sent during tts is played.
                conn.send(byteArrayOf(1, 2))
                conn.send("""{"type":"stt","text":" "}""")
                conn.send("""{"type":"tts","state":"start"}""")
                conn.send(byteArrayOf(3, 4))
                conn.send("""{"type":"tts","state":"stop"}""")
                conn.send(ByteBuffer.wrap(byteArrayOf(5, 6)))
                // Sent last, so its error line shows that every earlier message has arrived.
                conn.send("""{"type":"error","message":"完"}""")
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() = up.countDown()
        }
        server.start()
        up.await(5, SECONDS)
        XiaozhiService.WS_PORT = server.port
        btn.performClick()
        waitFor { "错误: 完" in lines }
        assertFalse("你: " in lines)
        assertArrayEquals(byteArrayOf(3, 4), synchronized(played) { played.toByteArray() })
        server.stop(1000)
    }
}
