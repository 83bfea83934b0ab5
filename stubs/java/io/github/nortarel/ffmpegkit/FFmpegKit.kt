// Stand-in for FFmpegKit (io.github.nortarel.ffmpegkit), whose Android native library cannot run on these
// machines: only what StreamRecordingService calls, handing the work to Debian's ffmpeg. Not in the app.
package io.github.nortarel.ffmpegkit

import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object FFmpegKit {
    private val running = ConcurrentHashMap.newKeySet<Process>()

    /** Runs ffmpeg with the command's arguments in the background; the callback gets its exit code. */
    @JvmStatic
    fun executeAsync(command: String, completeCallback: FFmpegSessionCompleteCallback): FFmpegSession {
        val process = ProcessBuilder(listOf("ffmpeg", "-nostdin") + splitArguments(command))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        running += process
        val session = FFmpegSession()
        thread(isDaemon = true) {
            session.returnCode = ReturnCode(process.waitFor())
            running -= process
            completeCallback.apply(session)
        }
        return session
    }

    /** Ends every running ffmpeg, which then exits with 255, a cancel. */
    @JvmStatic
    fun cancel() = running.forEach(Process::destroy)

    // Spaces outside double quotes separate the arguments; \" is a quote.
    private fun splitArguments(command: String): List<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var inArgument = false
        var quoted = false
        var index = 0
        while (index < command.length) {
            val char = command[index]
            when {
                char == '\\' && command.getOrNull(index + 1) == '"' -> {
                    current.append('"')
                    index++
                    inArgument = true
                }
                char == '"' -> {
                    quoted = !quoted
                    inArgument = true
                }
                char == ' ' && !quoted -> {
                    if (inArgument) arguments += current.toString()
                    current.clear()
                    inArgument = false
                }
                else -> {
                    current.append(char)
                    inArgument = true
                }
            }
            index++
        }
        if (inArgument) arguments += current.toString()
        return arguments
    }
}

class FFmpegSession {
    @Volatile
    var returnCode: ReturnCode? = null
        internal set
}

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

class ReturnCode(val value: Int) {
    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0

        @JvmStatic
        fun isCancel(returnCode: ReturnCode?): Boolean = returnCode?.value == 255
    }
}
