/*
 * Lists the user's tasks in a spinner and starts or hangs up a call on the chosen one through
 * CallEngine. On create it builds the layout in code, reads any requested task from the launch
 * intent, then fetches the task list on a background thread. Once the list arrives, applyWanted
 * picks the selection and may start the call. CallEngine keeps the call state across activity
 * instances, and while started this activity registers as CallEngine.ui to mirror its status, log
 * lines and active flag. The last task called is saved under "last_task" in the "call"
 * preferences.
 */
package com.ixsator.supai.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * 通话界面。只列出你自己的 task,在列表里选一个就通话。
 */
class CallActivity : Activity(), CallEngine.Ui {
  private lateinit var spinner: Spinner
  private lateinit var button: Button
  private lateinit var status: TextView
  private lateinit var log: TextView
  private lateinit var scroll: ScrollView

  // 列表拉下来前暂存,由 applyWanted() 消费
  private var wantedTask = 0
  /**
   * Set only when the intent named a task, and cleared by applyWanted after a single attempt.
   */
  private var autoStart = false
  /**
   * Kept in the same order as the spinner adapter, so toggle can map the spinner position straight
   * to an index here.
   */
  private var tasks = listOf<TaskItem>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Auth.init(this)
    val pad = (16 * resources.displayMetrics.density).toInt()

    spinner = Spinner(this)
    button = Button(this).apply {
      text = "开始通话"; setOnClickListener { toggle() }
    }
    status = TextView(this).apply { textSize = 18f; gravity = Gravity.CENTER; text = "正在加载 Task…" }
    log = TextView(this).apply { textSize = 15f }
    scroll = ScrollView(this).apply { addView(log) }

    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad, pad, pad)
      addView(TextView(context).apply { text = "选择要通话的 Task（只列出你自己的，含主控）" })
      addView(spinner)
      addView(button)
      addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = pad })
      // Height 0 with weight 1 lets the log take all remaining vertical space.
      addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = pad })
    })

    // This permission is requested at runtime only from API 33, and onRequestPermissionsResult
    // ignores its result.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
    }
    readIntent(intent)
    loadTasks()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent); setIntent(intent); readIntent(intent)
    // If the list hasn't loaded yet, loadTasks calls applyWanted once it arrives.
    if (tasks.isNotEmpty()) applyWanted()
  }

  override fun onStart() {
    super.onStart()
    CallEngine.ui = this
    // Replays the lines the engine buffered while no UI was attached, adding a trailing newline
    // when non-empty so later onLine appends start on a fresh line.
    synchronized(CallEngine.lines) { log.text = CallEngine.lines.joinToString("\n", postfix = if (CallEngine.lines.isEmpty()) "" else "\n") }
    status.text = CallEngine.status
    onActive(CallEngine.active)
  }

  override fun onStop() {
    // The identity check keeps a newer instance that has already registered from being
    // unregistered.
    if (CallEngine.ui === this) CallEngine.ui = null
    super.onStop()
  }

  // 从 extra 或 URI 的 task 参数取要通话的 task;取到就在列表加载后自动开通
  private fun readIntent(i: Intent?) {
    i ?: return
    // The extra wins over the URI query, and a non-numeric or missing value leaves the current
    // state untouched.
    val t = i.getStringExtra(EXTRA_TASK)?.toIntOrNull()
      ?: i.data?.getQueryParameter("task")?.toIntOrNull() ?: return
    wantedTask = t; autoStart = true
    // Stripped so reading the same intent again does not retrigger auto-start.
    i.removeExtra(EXTRA_TASK); i.data = null
  }

  private fun lastTask() = getSharedPreferences("call", MODE_PRIVATE).getInt("last_task", 0)

  private fun loadTasks() = thread {
    try {
      val list = Api.tasks()
      runOnUiThread {
        tasks = list
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list)
        // Leaves the engine's status alone while a call is running.
        if (!CallEngine.active) status.text = if (list.isEmpty()) "没有可用的 Task" else "未通话"
        applyWanted()
      }
    } catch (e: ApiException) {
      // A 401 response drops the stored credentials and sends the user to login.
      if (e.status == 401) { Auth.clear(); runOnUiThread { startActivity(Intent(this, LoginActivity::class.java)); finish() } }
      else runOnUiThread { status.text = e.message }
    } catch (e: Exception) {
      runOnUiThread { status.text = "加载失败：" + e.javaClass.simpleName }
    }
  }

  // 选中该选的那条(引擎在跑→选中跑着的;有要去的 task→选它;否则→上次用的)。
  // 要去的 task 不在列表里 → 明说,且不自动开通。
  private fun applyWanted() {
    // Example: engine idle, no requested task and last_task 5 selects the entry with no 5 if it is
    // listed.
    val want = if (CallEngine.active) CallEngine.taskNo else wantedTask.takeIf { it != 0 } ?: lastTask()
    val i = tasks.indexOfFirst { it.no == want }
    if (i >= 0) spinner.setSelection(i)
    else if (wantedTask != 0 && !CallEngine.active) {
      status.text = "Task #$wantedTask 不在可通话的列表里（已完成 / 已清空 / 不是你的；主控只在你自己的账号下可选）"
      autoStart = false
    }
    wantedTask = 0
    if (autoStart && !CallEngine.active && i >= 0) toggle()
    autoStart = false
  }

  private fun toggle() {
    if (CallEngine.active) { CallEngine.hangup(); return }
    // Once the permission is granted, onRequestPermissionsResult calls toggle again.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC); return
    }
    // With an empty list or no selection the position is invalid, getOrNull returns null and
    // nothing starts.
    val task = tasks.getOrNull(spinner.selectedItemPosition) ?: return
    getSharedPreferences("call", MODE_PRIVATE).edit().putInt("last_task", task.no).apply()
    CallEngine.begin(this, task.no)
  }

  override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
    if (code == REQ_MIC) {
      if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) toggle()
      else Toast.makeText(this, "需要麦克风权限才能通话", Toast.LENGTH_LONG).show()
    }
  }

  // —— CallEngine.Ui ——
  override fun onStatus(text: String) { status.text = text }
  override fun onLine(text: String) {
    log.append(text + "\n")
    // Posted so the scroll runs after the appended text is laid out.
    scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
  }
  override fun onActive(active: Boolean) {
    button.text = if (active) "挂断" else "开始通话"
    spinner.isEnabled = !active
    if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  companion object {
    private const val REQ_MIC = 1
    private const val REQ_NOTIFY = 2
    const val EXTRA_TASK = "task"
  }
}
