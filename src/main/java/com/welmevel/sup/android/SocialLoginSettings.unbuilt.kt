/*
 * Holds one untyped target and a busy flag, and each method casts target to the type it needs, so
 * a method works only on an instance whose target has the matching type. The menu callbacks a and
 * g forward open and close events to the target's b field, and busy guards the close path against
 * re-entry. b joins indices into a StringBuilder, with busy marking the first item.
 * checkDirectionality returns busy as its default answer, and logToFile uses busy to choose
 * between minimal and full logging. The write methods append text to a q_2 writer, and
 * writeQuotedString escapes characters by table.
 */
package com.welmevel.sup.android

import android.util.Log
import androidx.appcompat.widget.ActionMenuView
import java.io.File
import java.io.FileOutputStream

public class SocialLoginSettings() : n.x_2, pb.k {


    constructor(target: Any?) : this() {
        this.target = target
    }

    constructor(writer: com.facebook.appevents.q_2) : this() {
        this.target = writer
        this.busy = true
    }

    /**
     * Passes the heuristic as the target and stores defaultIsRtl in busy, which
     * checkDirectionality returns when the heuristic is null or the text has no strong character.
     */
    constructor(
        heuristic: q0.e_2?,
        defaultIsRtl: Boolean
    ) : this(heuristic as Any?) {
        this.busy = defaultIsRtl
    }

    override fun a(
        menu: n.l_2,
        allMenusAreClosing: Boolean
    ) {
        val actionBar = this.target as i.g0_2
        // A call that arrives while an earlier one is still running returns at once, so the close
        // steps run once per outer call.
        if (this.busy) {
            return
        }
        this.busy = true
        // Walks the chain a.a.a to reach the menu view; a null at any optional step skips the
        // dismissal, but the panel is still reported closed below.
        val menuView: ActionMenuView? = actionBar.a.a.a
        if (menuView != null) {
            val presenter: o.k? = menuView.t
            if (presenter != null) {
                presenter.j()
                val overflowPopup: n.w_2? = presenter.t
                // The popup is dismissed only when its b() reports true.
                if (overflowPopup != null && overflowPopup.b()) {
                    overflowPopup.i.dismiss()
                }
            }
        }
        // Runs even when there is no menu view, and busy is cleared after it so the next close can
        // proceed; 108 is the same id that g passes to onMenuOpened.
        actionBar.b.onPanelClosed(108, menu)
        this.busy = false
    }

    override fun b(
        descriptor: pb.j,
        index: Int
    ) {
        val builder = this.target as StringBuilder
        // While busy is set, no index has been written yet: the first call clears it and writes
        // just the index, and later calls prefix a comma and a space, so indices 3 then 5 give "3,
        // 5".
        if (this.busy) {
            this.busy = false
        } else {
            builder.append(", ")
        }
        builder.append(index)
    }

    fun isBusy(): Boolean {
        return this.busy
    }

    // Returns true for right-to-left text, decided by the first strong directional character.
    fun checkDirectionality(
        count: Int,
        text: CharSequence?
    ): Boolean {
        // count must fit in text: count 5 on a 3-character text gives 3 - 5 < 0 and throws, while
        // count 0 skips the loop and returns the default.
        if (text == null || count < 0 || text.length - count < 0) {
            throw IllegalArgumentException()
        }
        val heuristic = this.target as q0.e_2?
        if (heuristic == null) return isBusy()
        // state 2 means undecided, 1 left-to-right and 0 right-to-left; the loop ends at the first
        // character that sets 1 or 0, so in "ab" the 'a' decides and the result is false.
        var state = 2
        for (index in 0..<count) {
            if (state != 2) break
            val directionality = Character.getDirectionality(text[index])
            val defaultHeuristic = q0.f_2.a
            when (directionality) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> {
                    state = 1
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> {
                    state = 0
                }
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING, Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> {
                    state = 1
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING, Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> {
                    state = 0
                }
                else -> {
                    // Weak and neutral characters, such as digits and spaces, leave the text
                    // undecided and the scan moves on.
                    state = 2
                }
            }
        }
        when (state) {
            0 -> {
                return true
            }
            1 -> {
                return false
            }
            else -> {
                return isBusy()
            }
        }
    }

    fun clearBusy() {
        this.busy = false
    }

    fun logToFile(
        tag: String?,
        level: Int,
        message: String?,
        throwable: Throwable?
    ) {
        val line = oe.f_2.f(tag, " : ", message)
        // With busy false, only level 3 is logged, as an error line with the throwable's message
        // appended (nothing when throwable is null); other levels are dropped and nothing reaches
        // the collector.
        if (!this.busy) {
            if (level == 3) {
                Log.e("Helpshift", y.f_2.c(line, " ").append(if (throwable == null) "" else throwable.message).toString())
                return
            }
        } else {
            // With busy set, y.f_2.d maps the level to 0, 1 or 2 for debug, warn or error; any
            // other result writes no logcat line but the entry still goes to the collector.
            when (y.f_2.d(level)) {
                0 -> {
                    Log.d("Helpshift", line, throwable)
                }
                1 -> {
                    Log.w("Helpshift", line, throwable)
                }
                2 -> {
                    Log.e("Helpshift", line, throwable)
                }
            }
            val collector = this.target as he.b_2?
            if (collector != null) {
                val logFile: File = collector.c
                // Time and thread id are taken here, on the calling thread, so the submitted
                // he.a_2 task gets the moment and thread of the call rather than of its own run.
                val currentTimeMillis = System.currentTimeMillis()
                val threadId = Thread.currentThread().id
                // The append stream is opened on first use and kept in collector.b for later
                // calls; if opening fails, the error is logged and this entry is dropped, and
                // since b stays null the next call tries again.
                if (collector.b == null) {
                    try {
                        collector.b = FileOutputStream(logFile, true)
                    } catch (error: Exception) {
                        android.support.v4.media.session.a_2.l("Heplshift_LogCollector", "Error opening debug log file: " + logFile.absolutePath, error)
                        return
                    }
                }
                try {
                    // A failing submit is logged and the entry is lost; nothing is rethrown.
                    collector.a.submit(he.a_2(collector, currentTimeMillis, threadId, level, line, throwable))
                    return
                } catch (error: Exception) {
                    android.support.v4.media.session.a_2.l("Heplshift_LogCollector", "Error submitting to executor", error)
                    return
                }
            }
        }
    }

    fun close() {
    }

    fun flush() {
    }

    override fun g(
        menu: n.l_2
    ): Boolean {
        (this.target as i.g0_2).b.onMenuOpened(108, menu)
        // Reports the menu as open to the target's b with the same id 108 that a uses on close.
        return true
    }

    /**
     * Byte, Int and Short values are widened to Long before being turned into text, so every
     * integer write ends in the same n call as writeLong.
     */
    fun writeByte(value: Byte) {
        (this.target as com.facebook.appevents.q_2).n(value.toLong().toString())
    }

    fun writeChar(value: Char) {
        // b is the next free index in the char array c: the char is stored there and b moves past
        // it.
        val writer = this.target as com.facebook.appevents.q_2
        writer.e(writer.b, 1)
        (writer.c as CharArray)[writer.b++] = value
    }

    fun writeInt(value: Int) {
        (this.target as com.facebook.appevents.q_2).n(value.toLong().toString())
    }

    fun writeLong(value: Long) {
        (this.target as com.facebook.appevents.q_2).n(value.toString())
    }

    fun writeRaw(value: String) {
        (this.target as com.facebook.appevents.q_2).n(value)
    }

    fun writeShort(value: Short) {
        (this.target as com.facebook.appevents.q_2).n(value.toLong().toString())
    }

    // Writes the value in quotes, escaping characters that the escape table marks.
    fun writeQuotedString(value: String) {
        val writer = this.target as com.facebook.appevents.q_2
        // Two extra slots hold the quotes: for "ab" written at b = 10, the quote goes to 10, the
        // chars to 11 and 12, the closing quote to 13, and b ends at 14.
        val required = value.length + 2
        writer.e(writer.b, required)
        val buffer = writer.c as CharArray
        val start = writer.b
        val contentStart = start + 1
        buffer[start] = '"'
        val length = value.length
        // The whole value is copied first and then scanned in place, so text with nothing to
        // escape costs one copy and one pass.
        value.toCharArray(buffer, contentStart, 0, length)
        val end = length + contentStart
        for (index in contentStart until end) {
            val ch = buffer[index]
            val escapeTable = uh.z_2.b
            // A char stays as is when its code lies beyond the table or its entry is 0; any other
            // entry sends the rest of the value down the slow path.
            if (ch.code < escapeTable.size && escapeTable[ch.code] != 0.toByte()) {
                // Slow path: rewrite the rest of the value with escapes.
                var position = index
                val valueLength = value.length
                // index - contentStart maps the buffer slot back into the value, so chars before
                // the first marked one stay where the fast copy put them and rewriting starts at
                // that slot.
                for (charIndex in index - contentStart until valueLength) {
                    // e is called for two slots before every char, the most a backslash pair
                    // needs; entry 1 calls it again with the replacement's length.
                    writer.e(position, 2)
                    val current = value[charIndex]
                    val table = uh.z_2.b
                    val next: Int
                    if (current.code < table.size) {
                        val marker = table[current.code]
                        if (marker != 0.toByte()) {
                            // Entry 1 writes the whole string from uh.z_2.a for that char; any
                            // other nonzero entry writes a backslash followed by the entry read as
                            // a char.
                            if (marker == 1.toByte()) {
                                val escaped = uh.z_2.a[current.code]!!
                                writer.e(position, escaped.length)
                                val chars = writer.c as CharArray
                                escaped.toCharArray(chars, position, 0, escaped.length)
                                writer.b = escaped.length + position
                                position = writer.b
                                continue
                            }
                            val chars = writer.c as CharArray
                            chars[position] = '\\'
                            chars[position + 1] = marker.toInt().toChar()
                            position += 2
                            writer.b = position
                            continue
                        }
                        // Unmarked chars are copied one for one; b moves only on escaped chars and
                        // is set once at the end.
                        val chars = writer.c as CharArray
                        next = position + 1
                        chars[position] = current
                    } else {
                        val chars = writer.c as CharArray
                        next = position + 1
                        chars[position] = current
                    }
                    position = next
                }
                // The closing quote goes after the last rewritten char, and b moves past it.
                writer.e(position, 1)
                (writer.c as CharArray)[position] = '"'
                writer.b = position + 1
                return
            }
        }
        // Fast path: nothing needed escaping, so the closing quote follows the copied text.
        buffer[end] = '"'
        writer.b = end + 1
    }
}
