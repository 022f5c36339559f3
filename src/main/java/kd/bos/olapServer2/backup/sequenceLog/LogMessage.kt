/*
 * Builds one sequence-log entry: a prefix line of lowercase hex fields (id, optional extension
 * fields, data length) separated by commas and ended by a newline, followed by the body. Each
 * setCommand overload fills the shared numberCache through writePrefix and output16Long, then
 * reassigns _cmdData with the buffer RecycledByteArrayOutputStream.writeTo returns. The
 * CommandInfo overload writes a fixed-width placeholder length and patches it once the JSON size
 * is known. For a BigStreamCache body only the prefix goes into _cmdData and the body parts are
 * queued in _logData, so callers read logData rather than cmdData.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.ByteBuffer
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream
import kd.bos.olapServer2.tools.Res

/**
 * 日志消息：由前缀行（id、扩展字段、数据长度）及其后追加的数据组成。
 */
class LogMessage {
    /**
     * log的第一行，我们需要添加上ID，以及一些附加内容
     */
    private var _cmdData: ByteBuffer = BigStreamCache.getOrCreateByteBuffer()

    /**
     * 前缀数字输出的缓存
     */
    private val numberCache = ByteArray(72)

    /**
     * Read it after setCommand, because every overload reassigns _cmdData.
     */
    val cmdData: ByteBuffer
        get() = _cmdData

    /**
     * A single ByteBuffer for inline bodies, or a list holding the prefix buffer, then File or
     * ByteBuffer parts, when a BigStreamCache body was attached.
     */
    val logData : Any
        get() = _logData ?: _cmdData

    private var _logData : MutableList<Any>? = null


    /**
     * A null command leaves an empty buffer (limit 0) with no prefix at all.
     */
    fun setCommand(id: Long, cmd: CommandInfo?, expendLong: Array<Long?>? = null) {
        if (cmd == null) {
            _cmdData.limit(0)
        } else {

            // Int.MAX_VALUE prints as 7fffffff, so the placeholder always takes exactly the 8 hex
            // digits that the patch below overwrites.
            var contentLen = Int.MAX_VALUE.toLong()
            val commandBytesLength = writePrefix(id, expendLong, contentLen)

            // 将前缀写到头部
            val newByteBuffer = ByteBuffer.wrap(numberCache, 0, commandBytesLength)
            _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
                stream.write(newByteBuffer.array(), 0, newByteBuffer.limit())
                stream.write(lf)

                JsonHelper.mapper.writeValue(stream, cmd)
                stream.write(lf)
            }

            // 写入数据长度信息
            val dataLenBytes = getDataLenBytes(commandBytesLength);
            // dataLenBytes always has 8 bytes, so startIndex is commandBytesLength - 8 and the
            // loop copies dataLenBytes[i] over the i-th placeholder digit; absolute puts leave
            // position and limit unchanged.
            val startIndex = commandBytesLength - dataLenBytes.size;
            for (i in 0..7) {
                _cmdData.put(
                    commandBytesLength - 8 + i,
                    dataLenBytes[commandBytesLength - 8 + i - startIndex]
                );
            }
        }
    }


    /**
     * Measures the JSON plus its trailing newline: with an 11-byte prefix and 20 bytes of JSON the
     * limit is 33, giving 21, written as 00000015.
     */
    private fun getDataLenBytes(commandBytesLength: Int): ByteArray {

        // -1，去掉前缀行后的换行符号
        val jsonLength = _cmdData.limit() - commandBytesLength - 1;

        val hexPrefix = jsonLength.toString(16).toCharArray();

        // 不足8位进行补0
        val dataLen = CharArray(8)
        { i ->
            val j = i - (8 - hexPrefix.size);
            // Left-pads with '0'; a non-negative Int never has more than 8 hex digits, so no digit
            // is dropped.
            if (j >= 0) hexPrefix[j] else '0';
        }

        return String(dataLen).toByteArray();
    }

    /**
     * Returns the prefix length without the newline. Each output16Long call needs 17 free bytes of
     * the 72, so with maximal-width values only the id, two extension fields and the length fit
     * before require throws.
     */
    private fun writePrefix(id: Long, expendLong: Array<Long?>?, dataLength: Long): Int {
        // 写成16进制
        var offset = output16Long(id, numberCache, 0)
        numberCache[offset] = comma
        offset++

        //  扩展字段，分隔符个数与之前完全一致。
        expendLong?.forEach {
            // A null extension still emits its comma so field positions stay fixed: id 1a with
            // [null, 5] gives 1a,,5,<len>.
            if (it != null) {
                offset = output16Long(it, numberCache, offset)
                numberCache[offset] = comma
                offset++
            } else {
                numberCache[offset] = comma
                offset++
            }
        }

        // 占位符号，用于记录后面追加数据的长度
        offset = output16Long(dataLength, numberCache, offset)
        return offset;
    }

    /**
     * Same prefix layout built as text; the exact length is known before writing, so nothing is
     * patched.
     */
    fun setCommand(id: Long, cmd: String, expendLong: Array<Long?>? = null) {

        _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
            val str = StringBuilder()
            str.append(id.toString(16))
            str.append(",")

            expendLong?.forEach {
                if (it == null) {
                    str.append(",")
                } else {
                    str.append(it.toString(16) + ",")
                }
            }

            // The length counts the UTF-8 bytes of the command plus its newline, the same measure
            // as the JSON overload: "ab" gives 3.
            val command = cmd + "\n"
            val bytesCmd = command.toByteArray()

            str.append(bytesCmd.count().toString(16))
            str.append("\n" + command)

            stream.write(str.toString().toByteArray())
        }
    }


    /**
     * The declared length covers the content plus the two newlines appended to _logData.
     */
    fun setCommand(id: Long, otherData: BigStreamCache, expendLong: Array<Long?>? = null) {

        val buffer = otherData.tryGetInMemoryByteBuffer();
        val content = if (buffer != null) buffer else otherData.tryGetTempFile();

        // 计算内容长度
        val contentLen = getContentLen(content);

        // 生成前缀数据
        val commandBytesLength = writePrefix(id, expendLong, contentLen + twoLF.size)

        // 写前缀行
        _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
            stream.write(numberCache, 0, commandBytesLength)
            stream.write(lf)
        }

        if (content != null) {
            addLogData(content);
            addLogData(twoLF);
        }
    }

    /**
     * Writes only "id," before the writer output, with no length field, and ends with one newline.
     */
    fun setCommand(id: Long, writeCommandFunc: (Writer) -> Unit) {
        _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
            // id
            val offset = output16Long(id, numberCache, 0);
            numberCache[offset] = comma
            // offset + 1 includes the comma placed just after the digits.
            stream.write(numberCache, 0, offset + 1)

            val writer = OutputStreamWriter(stream, Charsets.UTF_8)

            writeCommandFunc(writer);
            // OutputStreamWriter buffers encoded text, so without flush the command bytes could
            // land after the newline.
            writer.flush();
            stream.write(lf)
        }
    }


    /**
     * A missing body counts as 0; File uses its on-disk length and ByteBuffer its limit; any other
     * type throws.
     */
    private fun getContentLen(content: Any?): Long{
        return if (content != null) {
            when(content){
                is File -> content.length()
                is ByteBuffer -> content.limit().toLong()
                else -> {
                    throw Res.getNotSupportedException("not supported content type ：%s", content.javaClass.name)
                }
            }
        }
        else{
            0;
        }
    }

    private fun addLogData(data: Any){
        val buf = _logData
        // The list starts with _cmdData so the prefix line precedes every appended part.
        val list = buf ?: mutableListOf<Any>(_cmdData).also { _logData = it };
        list.add(data);
    }

    companion object {
        private const val separatorString = ","
        const val lfStr : String = "\n";
        private val comma = separatorString.toByteArray()[0]
        private val lf = lfStr.toByteArray()
        private val twoLF = lf + lf;
        val digits = "0123456789abcdef".toByteArray()

        fun inDigitsRange(b: Byte): Boolean {
            return digits.firstOrNull { it == b } != null;
        }

        /**
         * 以16进制的形式，将数据输出到 buffer 中，返回写入后的偏移位置
         */
        fun output16Long(
            num: Long,
            buf: ByteArray,
            off: Int
        ): Int {
            // 17 bytes hold the longest result: 16 hex digits plus a minus sign.
            require(buf.size - off >= 17);
            var intPos = off;
            var i = num;
            // Works on the non-positive value so Long.MIN_VALUE, whose negation overflows, needs
            // no special case.
            val negative = i < 0
            if (!negative) {
                i = -i
            }

            // Kotlin rem and / truncate toward zero, so each remainder is in -15..0: 255 becomes
            // -255, emits f, leaving -15.
            while (i <= -16) {
                buf[intPos] = digits[(-(i.rem(16))).toInt()]
                i /= 16
                intPos++;
            }

            buf[intPos] = digits[(-i).toInt()]
            intPos++

            if (negative) {
                buf[intPos] = '-'.toByte()
                intPos++
            }

            // Digits were written least significant first; reversing gives ff for 255 and -1 for
            // -1.
            buf.reverse(off, intPos)
            return intPos;
        }
    }
}
