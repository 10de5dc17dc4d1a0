package com.ixsator.supai.call

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): the stand-in server in-process, then the manifest's launcher activity as the
 * launcher starts it, and what its screen shows. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("server: " + Stand.url)
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, Intent(launch)).setup().get()
        println("screen: " + activity.javaClass.simpleName)
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v is TextView && (v.text.isNotEmpty() || !v.hint.isNullOrEmpty()))
            println("  " + (if (v.text.isNotEmpty()) v.text else "[" + v.hint + "]"))
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
