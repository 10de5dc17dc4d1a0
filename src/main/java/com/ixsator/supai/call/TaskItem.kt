/*
 * Task entry rendered as a one-line label.
 */
package com.ixsator.supai.call

data class TaskItem(
    val no: Int,
    val title: String,
    val state: String,
    val isMaster: Boolean = false
) {
    override fun toString(): String {
        // Master items omit the title, and blank titles show a placeholder.
        return if (isMaster) "#$no  主控  [$state]"
        else "#$no  ${title.ifBlank { "(无标题)" }}  [$state]"
    }
}
