/*
 * Keeps an EditText formatted as its unseparated text with one separator inserted after the first
 * separatorPosition characters, and adds it as soon as that many characters are present.
 * beforeTextChanged records the prior text and cursor and notes when a backspace removes the
 * separator. afterTextChanged then strips the separator, reformats, and places the cursor through
 * the raw-to-formatted position helpers. Every programmatic edit is wrapped in isFormatting, so
 * the watcher's own changes do not re-enter the callbacks. The setters change the separator or its
 * position and reformat the existing text immediately.
 */
package egnc.moh.obdetia.login.adpter

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * 格式化输入的TextWatcher
 * 可自定义分隔符和插入位置
 *
 * @param editText 目标EditText
 * @param initialSeparator 分隔符，默认为 "-"
 * @param initialSeparatorPosition 分隔符插入位置，默认为 2
 */
class FormattingTextWatcher(
    private val editText: EditText,
    initialSeparator: String = "-",
    initialSeparatorPosition: Int = 2
) : TextWatcher {

    // 当前使用的分隔符
    private var separator: String = initialSeparator

    // 分隔符插入位置（在第几位之后插入分隔符）
    private var separatorPosition: Int = initialSeparatorPosition.coerceAtLeast(1)

    /**
     * Set around every programmatic edit, so the watcher's own setText, delete and setSelection
     * calls return early from both callbacks instead of reformatting again.
     */
    private var isFormatting = false
    private var beforeText: String = ""
    private var beforeCursor = 0
    private var deleteStart = 0
    /**
     * Passes state from beforeTextChanged to afterTextChanged: it is set when a backspace removes
     * the separator, with deleteStart the index of the character before it, and cleared once it
     * has been used.
     */
    private var shouldDeleteSeparator = false

    /**
     * 设置分隔符
     * @param newSeparator 新的分隔符
     */
    fun setSeparator(newSeparator: String) {
        // 先去掉旧分隔符
        editText.text?.toString()?.let { current ->
            isFormatting = true
            editText.setText(current.replace(separator, ""))
            isFormatting = false
        }
        separator = newSeparator
        // 重新格式化当前文本
        reformatText()
    }

    /**
     * 设置分隔符插入位置
     * @param newPosition 新的插入位置
     */
    fun setSeparatorPosition(newPosition: Int) {
        // Kept at least 1 so formatWithSeparator never puts the separator in front of empty text
        // and its substring bounds stay valid.
        separatorPosition = newPosition.coerceAtLeast(1)
        // 重新格式化当前文本
        reformatText()
    }

    /**
     * 重新格式化当前文本
     */
    private fun reformatText() {
        val currentText = editText.text?.toString() ?: return
        val unformatted = currentText.replace(separator, "")
        val formatted = formatWithSeparator(unformatted)

        // Text that is already formatted is left alone, so the cursor is not moved.
        if (formatted != currentText) {
            isFormatting = true
            editText.setText(formatted)
            val cursor = mapRawCursorToFormatted(unformatted, editText.selectionStart)
            editText.setSelection(cursor.coerceIn(0, formatted.length))
            isFormatting = false
        }
    }

    /**
     * 文本变化前
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (isFormatting) return
        beforeText = s?.toString() ?: ""
        beforeCursor = editText.selectionStart

        // count=1, after=0: 表示有1个字符被删除（退格或删除）
        // count=1, after=1: 表示有1个字符被替换（选中字符后输入新字符）
        if (count == 1 && after == 0 && beforeCursor > 0) {
            val deletedChar = s?.getOrNull(beforeCursor - 1)?.toString()
            if (deletedChar == separator) {
                // 删除的是分隔符，去掉前一个字符
                shouldDeleteSeparator = true
                deleteStart = maxOf(0, beforeCursor - 2)
            }
        } else {
            shouldDeleteSeparator = false
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * 文本变化后，重新格式化
     */
    override fun afterTextChanged(s: Editable?) {
        if (isFormatting) return
        isFormatting = true

        val text = s?.toString() ?: ""

        // 去掉分隔符后的原始文本
        val digits = text.replace(separator, "")

        // 如果需要删除分隔符
        if (shouldDeleteSeparator) {
            shouldDeleteSeparator = false

            // 删除前一个字符和分隔符
            val editable = editText.editableText
            // Clamped to the current length so the delete stays in range; in the example, '123'
            // loses index 1, leaving '13', which is shown as '13-' with the cursor after '1'.
            val deleteEnd = minOf(deleteStart + 1, editable.length)

            if (deleteStart < deleteEnd) {
                editable.delete(deleteStart, deleteEnd)
            }

            // 重新格式化剩余的数字
            val remainingDigits = editable.toString().replace(separator, "")
            val formatted = formatWithSeparator(remainingDigits)

            editText.setText(formatted)

            // 将光标定位到删除字符的位置（现在在新格式中的对应位置）
            val newCursor = mapRawCursorToFormatted(remainingDigits, deleteStart)
            editText.setSelection(newCursor.coerceIn(0, formatted.length))

            isFormatting = false
            return
        }

        // 格式化文本
        val formatted = formatWithSeparator(digits)

        // 如果格式改变了，更新EditText
        if (formatted != text) {
            // 计算新光标位置
            val oldDigits = beforeText.replace(separator, "")
            // The raw lengths decide the case; a same-length replacement takes the deletion path.
            val newCursorPos = if (digits.length > oldDigits.length) {
                // 插入操作
                calculateInsertionCursor(oldDigits, digits, beforeCursor, formatted)
            } else {
                // 删除操作
                calculateDeletionCursor(oldDigits, digits, beforeCursor, formatted)
            }

            editText.setText(formatted)
            editText.setSelection(newCursorPos.coerceIn(0, formatted.length))
        } else {
            // 格式没变，保持当前光标位置
            val currentCursor = editText.selectionStart
            editText.setSelection(currentCursor.coerceIn(0, text.length))
        }

        isFormatting = false
    }

    /**
     * 插入字符时计算光标位置
     */
    private fun calculateInsertionCursor(
        oldDigits: String,
        newDigits: String,
        oldCursor: Int,
        formatted: String
    ): Int {
        // 计算原光标在纯数字串中的位置
        val oldRawCursor = getRawCursorPosition(beforeText, oldCursor)

        // 检查输入后是否刚好达到分隔符位置
        // 例如：分隔符位置为2时，1 输入 2 变成 12-
        val expectedOldLength = separatorPosition - 1 // 不带分隔符时的长度
        // With position 2, '1' becoming '12' returns 3, which places the cursor after the
        // separator that formatWithSeparator just appended.
        if (oldDigits.length == expectedOldLength && newDigits.length == separatorPosition) {
            // 刚好填满一个组，光标要跳到分隔符后面
            return separatorPosition + separator.length
        }

        // 正常插入：光标向前移动插入的字符数
        val insertedCount = newDigits.length - oldDigits.length
        // In '12-3' with the cursor after '1', typing '9' gives '192-3', formatted as '19-23';
        // oldRawCursor 1 becomes 2 and maps to 3, just before '2'.
        val newRawCursor = (oldRawCursor + insertedCount).coerceAtMost(newDigits.length)

        return mapRawCursorToFormatted(newDigits, newRawCursor)
    }

    /**
     * 删除字符时计算光标位置
     */
    private fun calculateDeletionCursor(
        oldDigits: String,
        newDigits: String,
        oldCursor: Int,
        formatted: String
    ): Int {
        // 计算原光标在纯数字串中的位置
        val oldRawCursor = getRawCursorPosition(beforeText, oldCursor)

        // 删除操作：光标向前移动1位（退格时）
        val newRawCursor = (oldRawCursor - 1).coerceAtLeast(0)

        // In '12-34' with the cursor after '2', backspace leaves '1-34', reformatted as '13-4';
        // oldRawCursor 2 becomes 1 and maps to 1, right after '1'.
        return mapRawCursorToFormatted(newDigits, newRawCursor)
    }

    /**
     * 获取光标在纯数字串中的位置
     * @param text 带分隔符的字符串
     * @param cursor 光标位置
     * @return 光标在纯数字串中的位置
     */
    private fun getRawCursorPosition(text: String, cursor: Int): Int {
        // Counts the characters before the cursor that differ from separator, comparing one
        // character at a time; '12-3' with cursor 4 gives 3.
        var rawCursor = 0
        for (i in 0 until cursor.coerceAtMost(text.length)) {
            if (text.substring(i, i + 1) != separator) {
                rawCursor++
            }
        }
        return rawCursor
    }

    /**
     * 将纯数字串中的位置映射到带分隔符格式的位置
     * @param rawText 纯数字字符串
     * @param rawCursor 在纯数字串中的位置
     * @return 在带分隔符格式中的位置
     */
    private fun mapRawCursorToFormatted(rawText: String, rawCursor: Int): Int {
        // 在分隔符位置，光标应该跳到分隔符后面
        return if (rawCursor >= separatorPosition) {
            // Positions at or past the separator shift by its length: with position 2, raw 1 stays
            // 1 and raw 2 becomes 3, just after '12-'.
            rawCursor + separator.length
        } else {
            rawCursor
        }
    }

    /**
     * 使用自定义分隔符和位置格式化文本
     */
    private fun formatWithSeparator(digits: String): String {
        return when {
            // Only one separator is ever inserted: with position 2, '1' stays '1', '12' becomes
            // '12-' and '12345' becomes '12-345'.
            digits.length <= separatorPosition -> {
                if (digits.length == separatorPosition) {
                    digits + separator
                } else {
                    digits
                }
            }
            else -> {
                // 根据分隔符位置格式化
                val part1 = digits.substring(0, separatorPosition)
                val part2 = digits.substring(separatorPosition)
                "$part1$separator$part2"
            }
        }
    }
}
