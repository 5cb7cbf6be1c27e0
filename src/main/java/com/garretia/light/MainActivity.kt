/*
 * Drives a single-button voice screen: a tap enters or leaves a full-screen call mode, a long
 * press records one manual utterance, and the XiaozhiService instance does the connecting and
 * recording. The current mode lives in the isPhone, isRecord and isVideo flags, and the entry
 * points check these before they change the UI or the service. Service callbacks move onto the UI
 * thread, append to a short rolling transcript and update the hint. In call mode the end of a
 * spoken reply restarts automatic recording, so a call loops through listen, reply and listen.
 * Service actions go through connectThen and the main-thread handler, and onDestroy clears that
 * handler before it disconnects.
 */
package com.garretia.light

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.util.LinkedList

class MainActivity : Activity() {

    /**
     * Created with the activity and disconnected in onDestroy; every connect, record and interrupt
     * call goes through this one instance.
     */
    private val xz = XiaozhiService()

    private var isPhone = false
    private var isRecord = false
    private var isVideo = false
    private var connected = false

    private lateinit var btn: ImageView
    private lateinit var txt: TextView
    private lateinit var hint: TextView
    private var root: View? = null

    /**
     * Rolling transcript shown in txt; add() keeps it at most LINES entries long.
     */
    private val lines = LinkedList<String>()
    private val h = Handler(Looper.getMainLooper())

    /**
     * Set by the long-click listener so the touch listener can tell that a release ends a long
     * press rather than a tap.
     */
    private var didLong = false

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_main)

        btn = findViewById(R.id.mainBtn)
        txt = findViewById(R.id.streamTxt)
        hint = findViewById(R.id.hintTxt)
        root = window.decorView

        // 圆形按钮背景
        btn.background = circleBg(148f, "#e94560", "#c0392b")

        // 通话模式：点击切换摄像头
        root?.setOnClickListener {
            if (isPhone) toggleCam()
        }

        // 按钮点击：进入或退出通话模式
        btn.setOnClickListener {
            btnLogic()
        }

        // 长按录音
        btn.setOnLongClickListener {
            // Returning true consumes the long press, so the release that follows does not also
            // fire the tap handler. In call mode didLong is still set, but stopRecord returns
            // early because isRecord stays false.
            didLong = true
            if (!isPhone) startRecord()
            true
        }

        // 松手结束长按录音；不消费事件，点击和长按照常
        btn.setOnTouchListener { _, e ->
            if (didLong && (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL)) {
                didLong = false
                stopRecord()
            }
            // Returning false leaves the event to the view, so click and long-click detection
            // still run.
            false
        }

        checkPerms()
        setupXz()
    }

    // ========== 权限 ==========
    private fun checkPerms() {
        // Camera is only requested together with audio; if audio is already granted, the camera is
        // not asked for here.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA), 100)
        }
    }

    override fun onRequestPermissionsResult(
        r: Int, p: Array<out String>, g: IntArray
    ) {
        // Only the first result, RECORD_AUDIO, is checked; an empty result array, as on a
        // cancelled dialog, maps to -1 and also shows the toast.
        if (r == 100 && (g.getOrNull(0) ?: -1) != PackageManager.PERMISSION_GRANTED)
            toast("需要录音权限")
    }

    // ========== 小智 ==========
    private fun setupXz() {
        xz.setCallback(object : XiaozhiService.Callback {
            override fun onConnected() { runOnUiThread {
                // The hint is reset only when idle, so it does not overwrite the call or recording
                // hints.
                connected = true; add("已连接"); if (!isPhone && !isRecord) setHint("轻点通话·长按语音")
            }}
            override fun onDisconnected(r: String) { runOnUiThread {
                connected = false; add("断连: $r"); setHint("轻点通话·长按语音")
            }}
            override fun onStt(t: String) { runOnUiThread {
                add("你: $t"); setHint(t)
            }}
            override fun onAiSentence(t: String) { runOnUiThread {
                add("AI: $t"); setHint(t)
            }}
            override fun onTtsAudio(d: ByteArray) {}
            override fun onTtsStarted() { runOnUiThread { setHint("AI回复中...") }}
            override fun onTtsFinished() { runOnUiThread {
                setHint(if (isPhone) "通话中" else "轻点通话·长按语音")
                // Restarting auto recording here closes the call loop; outside call mode the user
                // starts the next turn.
                if (isPhone) xz.startRecording("auto")
            }}
            override fun onError(m: String) { runOnUiThread {
                add("错误: $m"); setHint(m)
            }}
        })
    }

    // ========== 短按逻辑 ==========
    private fun btnLogic() {
        if (isPhone) exitPhone()
        else enterPhone()
    }

    // ========== 长按录音 ==========
    private fun startRecord() {
        if (isRecord) return
        isRecord = true
        btn.setImageResource(android.R.drawable.ic_btn_speak_now)
        setHint("松手发送")
        connectThen {
            xz.interrupt()
            // The 150 ms gap follows interrupt(), and the isRecord recheck drops the start if the
            // button was released in the meantime. When not yet connected the wait totals 800 +
            // 150 = 950 ms.
            h.postDelayed({ if (isRecord) xz.startRecording("manual") }, 150)
        }
    }

    private fun stopRecord() {
        // Ignores a release after a long press that never started recording, such as one made in
        // call mode.
        if (!isRecord) return
        isRecord = false
        btn.setImageResource(android.R.drawable.ic_media_play)
        setHint("处理中...")
        xz.stopRecording()
    }

    // ========== 通话模式 ==========
    private fun enterPhone() {
        if (isPhone) return
        isPhone = true

        // 隐藏状态栏 / 导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        hideSystemUi()

        // 深色背景
        root?.setBackgroundColor(Color.parseColor("#0f0f23"))

        // 按钮缩小并上移
        btn.background = circleBg(88f, "#e94560", "#c0392b")
        btn.setImageResource(android.R.drawable.ic_btn_speak_now)
        // Example: at density 2.0, dp(80) is 160 px, so the button moves 160 px up.
        btn.translationY = -dp(80).toFloat()

        setHint("通话中")
        add("--- 通话模式 ---")

        connectThen {
            xz.interrupt()
            // The isPhone recheck skips the start if the call was ended before the delay ran.
            h.postDelayed({ if (isPhone) xz.startRecording("auto") }, 150)
        }
    }

    private fun exitPhone() {
        if (!isPhone) return
        isPhone = false
        // Camera state does not carry over once call mode is left.
        isVideo = false

        // 恢复系统 UI
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        showSystemUi()
        root?.setBackgroundColor(Color.parseColor("#1a1a2e"))

        btn.background = circleBg(148f, "#e94560", "#c0392b")
        btn.setImageResource(android.R.drawable.ic_media_play)
        btn.translationY = 0f

        setHint("轻点通话·长按语音")
        add("--- 通话结束 ---")
        xz.stopRecording()
    }

    // ========== 摄像头 ==========
    private fun toggleCam() {
        // Only flips the flag and changes the text; no camera is opened here.
        isVideo = !isVideo
        if (isVideo) {
            add("摄像头开启")
            setHint("视频通话中")
        } else {
            add("摄像头关闭")
            setHint("通话中")
        }
    }

    // ========== 辅助 ==========
    private fun connectThen(a: () -> Unit) {
        // When not connected, the action is not tied to onConnected; it runs once 800 ms have
        // passed after connect().
        if (xz.isConnected) { a(); return }
        xz.connect()
        h.postDelayed({ a() }, 800)
    }

    private fun add(s: String) {
        lines.add(s)
        // Example: with LINES = 8, the ninth add leaves 9 entries, and one removeFirst brings the
        // list back to 8 by dropping the oldest.
        while (lines.size > LINES) lines.removeFirst()
        txt.text = lines.joinToString("\n")
    }

    private fun setHint(s: String) {
        hint.text = s
        hint.visibility = View.VISIBLE
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
            // A swipe from an edge shows the bars briefly, and then they hide again.
            window.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            // Keeps the layout flags but drops the hide flags, so the bars return while the
            // content keeps its full-screen layout.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    private fun circleBg(sizeDp: Float, c1: String, c2: String): GradientDrawable {
        // Example: 148 dp at density 3.0 gives 444 px, used as both width and height.
        val s = sizeDp * resources.displayMetrics.density
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor(c1), Color.parseColor(c2)))
        .apply {
            shape = GradientDrawable.OVAL
            setSize(s.toInt(), s.toInt())
        }
    }

    /**
     * Pending delayed starts are removed first, so none of them can call into the service after
     * disconnect.
     */
    override fun onDestroy() { h.removeCallbacksAndMessages(null); xz.disconnect(); super.onDestroy() }

    companion object {
        private const val LINES = 8
        private const val LONG_PRESS_MS = 350L
        private const val TAG = "EvoLight"
    }
}
