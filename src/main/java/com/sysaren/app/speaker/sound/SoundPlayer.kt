/*
 * Turns a fixed sound name or a payment amount into a list of spoken word names, queues it, and
 * plays queued items one after another through one shared SoundPool. playSound and playPayment
 * build the list and call enqueue, which posts message 1 only when the queue is empty and nothing
 * is playing. For each message the handler joins the words' MP3 assets into one cached file, reads
 * its length and loads it. On load completion it plays the clip and posts the next message 1 after
 * that length. The queue and isPlaying are shared by enqueue and the handler.
 */
package com.sysaren.app.speaker.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.Log
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.bean.SoundBean
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * 声音播放管理
 */
class SoundPlayer private constructor() {

    companion object {

        private val TAG = SoundPlayer::class.java.simpleName
        /**
         * Created when the companion is first loaded, and its init block assigns the shared
         * soundPool, so the pool exists before getInstance returns.
         */
        private val INSTANCE = SoundPlayer()

        fun getInstance(): SoundPlayer {
            return INSTANCE
        }

        private lateinit var soundPool: SoundPool
    }

    //千位，百位，十位名称
    private val units = arrayOf("qian", "bai", "shi")

    /** 待播报的列表  */
    private val queue = LinkedList<SoundBean>()

    /** 处理播报消息  */
    private val handler: Handler = PlayerHandler(this)

    /** 是否播放中  */
    private var isPlaying = false


    init {
        // At most 3 streams play at once, and both branches route sound to the music stream.
        soundPool = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SoundPool(3, AudioManager.STREAM_MUSIC, 1)
        } else {
            val attrBuild = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            SoundPool.Builder()
                    .setAudioAttributes(attrBuild.build())
                    .setMaxStreams(3)
                    .build()
        }
    }

    /**
     * 数字转中文汉字，若数值范围超出千百十，则直接返回
     */
    private fun toChineseWords(number: String): List<String> {
        val outs = LinkedList<String>()
        val count = number.length
        // A two-digit number starting with 1 drops the leading one: "15" gives shi 5, and "10"
        // gives only shi.
        if (count == 2 && '1' == number[0]) {
            outs.add("shi")
            if ('0' != number[1]) {
                outs.add(number[1].toString())
            }
            return outs
        }
        // wasZero starts true for a group with leading zeros, so "0012" (a group after wan) reads
        // 0 1 shi 2. A run of zeros before a non-zero digit becomes one "0", as in "1205" giving 1
        // qian 2 bai 0 5. An all-zero group such as "0000" or "0" gives an empty list.
        var wasZero = '0' == number[0]
        for (i in 0 until count) {
            // A string longer than four digits adds nothing, so the result is empty.
            if (number.length <= 4) {
                if (number[i] != '0') {
                    if (wasZero) {
                        outs.add("0")
                    }
                    outs.add(number[i].toString())
                    if (i != count - 1) {
                        // units[4 - count + i] picks the place for digit i: in "305" (count 3), i
                        // = 0 gives units[1], bai, and the last digit takes no unit, giving 3 bai
                        // 0 5.
                        outs.add(units[4 - count + i])
                    }
                    wasZero = false
                } else {
                    wasZero = true
                }
            }
        }
        return outs
    }

    private fun enqueue(list: List<String>, fileName: String) {
        Log.i(TAG, "size: ${queue.size} isPlaying: $isPlaying fileName: $fileName")
        // Message 1 is posted only to start an idle player. While the handler is working through
        // the queue or waiting on a clip, isPlaying stays true and the new item is just appended,
        // to be polled by a later message 1.
        if (queue.size == 0 && !isPlaying) {
            queue.add(SoundBean(list.toTypedArray(), fileName))
            handler.sendEmptyMessage(1)
        } else {
            queue.add(SoundBean(list.toTypedArray(), fileName))
        }
    }

    /** 播报固定语音文件  */
    fun playSound(sound: String) {
        val list = LinkedList<String>()
        list.add(sound)
        // The sound name is both the single asset word and the cache file name.
        enqueue(list, sound)
    }

    //校验金额
    private fun isValidAmount(code: String): Boolean {

        var isValid = true
        var i = 0
        while (i < code.length) {
            // Any character other than a digit or '.' fails the amount, so "12a" is rejected.
            if (!Character.isDigit(code[i]) && code[i] != '.') {
                isValid = false
                break
            }
            i++
        }
        val parts = code.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // One to twelve integer digits, so each group split at yii and wan stays within the four
        // digits toChineseWords can read: "", "." and ".5" fail.
        if (parts.isEmpty() || parts[0].isEmpty() || parts[0].length > 12) {
            isValid = false
        }

        // A leading zero is allowed only before the point: "0.5" passes, "05" fails.
        if (code.length >= 2 && code[0] == '0' && code[1] != '.') {
            isValid = false
        }
        return isValid
    }

    //添加金额的语音片段
    private fun appendAmountWords(list: MutableList<String>, amount: String) {
        var trimmedAmount = amount
        var parts = trimmedAmount.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Trailing zero decimals are not spoken: ".0" and ".00" drop the decimal part, and ".50"
        // becomes ".5". ".05", ".5" and longer decimals are kept as written.
        if (parts.size == 2) {
            if (parts[1].length == 1 && "0" == parts[1]) {
                // 小数部分为0时不读
                trimmedAmount = parts[0]
            } else if (parts[1].length == 2) {

                val decimalDigits = parts[1].toCharArray()
                if (decimalDigits[0] == '0' && decimalDigits[1] == '0') {
                    trimmedAmount = parts[0]
                } else if (decimalDigits[0] != '0' && decimalDigits[1] == '0') {
                    parts[1] = decimalDigits[0].toString()
                    trimmedAmount = parts[0] + "." + decimalDigits[0]
                }
            }
        }

        // Split again so parts matches the trimmed amount: "8.00" leaves only "8", so no dian is
        // read below.
        parts = trimmedAmount.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val intStr = parts[0]
        var position = 0
        // The integer part is read in groups of four from the right: digits above the eighth go
        // before yii, and the next four go before wan. Trace "123456789": "1" yii, then "2345" as
        // 2 qian 3 bai 4 shi 5 wan, then "6789".
        if (intStr.length > 8) {
            list.addAll(toChineseWords(intStr.substring(0, intStr.length - 8)))
            list.add("yii")
            position = intStr.length - 8
        }
        if (intStr.length > 4) {
            val wanWords = toChineseWords(intStr.substring(position, intStr.length - 4))
            list.addAll(wanWords)
            // An all-zero group after yii ("100000000") speaks no wan, only the "0" that a
            // following group not starting with 0 needs: "100001234" gives 1 yii 0 1 qian ...
            if (wanWords.isNotEmpty()) {
                list.add("wan")
            } else if (intStr[intStr.length - 4] != '0') {
                list.add("0")
            }
            position = intStr.length - 4
        }
        val lastPart = intStr.substring(position, intStr.length)
        // A lone "0" needs its own word because toChineseWords returns nothing for it, so "0.5"
        // reads 0 dian 5. An all-zero last group adds nothing, so "10000" reads 1 wan.
        if ("0" == lastPart) {
            list.add("0")
        } else {
            list.addAll(toChineseWords(lastPart))
        }

        if (parts.size == 2) {
            list.add("dian")
            val decimalStr = parts[1]
            // Each decimal digit is read singly: "3.14" gives 3 dian 1 4.
            for (decimalChar in decimalStr) {
                list.add(decimalChar.toString())
            }
        }
    }

    /** 加[金额]并播报金额  */
    fun playPayment(amount: String, payType: String) {
        Log.i(TAG, "amount: $amount")
        if (!isValidAmount(amount)) return
        val list = LinkedList<String>()

        // An unknown payType adds no leading word, so the list starts with the amount words.
        when (payType) {
            "default_pay" -> list.add("pay")//支付
            "deposit_increase" -> list.add("deposit_increase")//入账
            "deposit_reduce" -> list.add("deposit_reduce")//出账
        }
        appendAmountWords(list, amount)
        list.add("yuan")
        // The file name is the first word plus the amount as given, for example "pay12.5".
        // concatSounds returns an existing file of that name, so a repeated type and amount are
        // joined only once.
        enqueue(list, list[0] + amount)
    }

    private class PlayerHandler(soundPlayer: SoundPlayer) : Handler() {

        private val playerRef: WeakReference<SoundPlayer> = WeakReference(soundPlayer)

        /**
         * 通过读取文件流的方式，把多个声音文件连接成一个文件，以便连贯地播放
         */
        @Throws(IOException::class)
        private fun concatSounds(soundBean: SoundBean): String {
            val filePath = ManagerApplication.appContext.filesDir
                .toString() + "/" + soundBean.fileName
            val destinationFile = File(filePath)
            // Files go under the app's files directory keyed by fileName, and an existing file is
            // returned as is without checking its content.
            if (destinationFile.exists()) {
                Log.d(TAG, "audio file already exists: ${destinationFile.path}")
                return destinationFile.path
            }
            Log.d(TAG, "prepare to concat audio files to ${destinationFile.path}")
            val out = FileOutputStream(destinationFile)
            // MP3 assets are joined by appending their raw bytes, each asset named by its word
            // plus ".mp3". A failed join leaves no file, which the cache above would return.
            try {
                // Assets are appended in list order, so the words play in the order they were
                // added.
                for (soundName in soundBean.sounds) {
                    val stream = ManagerApplication.appContext.assets.open("$soundName.mp3")
                    out.write(stream.use { it.readBytes() })
                }
            } catch (e: IOException) {
                out.close()
                destinationFile.delete()
                throw e
            }
            out.close()
            Log.d(TAG, "audio file concat finished")
            return destinationFile.path
        }

        /**
         * 合成声音文件并读取其时长；读取时长失败时仍返回已合成的文件
         */
        private fun prepareSound(soundBean: SoundBean): SoundFileDescription? {
            var soundFile: SoundFileDescription? = null
            // An empty word list or a failed join gives null, which handleMessage treats as an
            // item to skip.
            if (soundBean.sounds.isNotEmpty()) {
                try {
                    soundFile = SoundFileDescription("TEMP", concatSounds(soundBean))
                    // 在设备上某个本地文件的路径或类似URL的网络地址传给setDataSource()
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.apply {
                            setDataSource(soundFile.path)
                        }.also {
                            // The duration metadata is in milliseconds and later sets the delay
                            // before the next item. If reading it fails, duration stays 0, and the
                            // unload and the next item are scheduled with no delay.
                            val time = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            soundFile.duration = time.toLong()
                        }
                    } finally {
                        retriever.release()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "failed to concat sound files", e)
                }
            }
            return soundFile
        }

        override fun handleMessage(msg: Message) {
            // Runs on the looper of the thread that built the handler, and message 1 means play
            // the next queued item.
            val player: SoundPlayer = playerRef.get()!!
            when (msg.what) {
                1 -> {
                    if (player.queue.size == 0) {
                        // 已全部播报完毕
                        player.isPlaying = false
                        return
                    }
                    player.isPlaying = true
                    var soundFile: SoundFileDescription? = null
                    // Items that cannot be prepared are polled and dropped until one succeeds or
                    // the queue runs out.
                    while (player.queue.isNotEmpty()) { // 从队列读取一个任务
                        soundFile = prepareSound(player.queue.poll()!!)
                        if (soundFile != null) {
                            break
                        }
                    }
                    if (soundFile == null) { // 任务列表已经空了
                        // 已全部播报完毕
                        player.isPlaying = false
                        return
                    }
                    // Loading is asynchronous, and playback starts in the load-complete listener
                    // set below. That listener is replaced on each message and captures this
                    // soundFile.
                    when (soundFile.type) { //开始播报语音
                        "TEMP" -> soundPool.load(soundFile.path, 1)
                        "ASSETS" -> soundPool.load(soundFile.assetFileDescriptor, 1)
                    }
                    soundPool.setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener {
                        override fun onLoadComplete(sp: SoundPool, sampleId: Int, status: Int) {
                            // Status 0 is success; on failure the item is dropped and the next one
                            // is tried, as for items that cannot be prepared.
                            if (status == 0) {
                                // Plays at full left and right volume with priority 1, loop 0 so
                                // the clip plays once, and normal rate.
                                val streamId = sp.play(sampleId, 1f, 1f, 1, 0, 1f)
                                Log.i(TAG, "duration: ${soundFile.duration} code: $streamId")
                                // The sample is unloaded once its clip has played.
                                player.handler.postDelayed({ sp.unload(sampleId) }, soundFile.duration)
                                // The next message 1 waits for this clip's duration, so clips do
                                // not overlap. isPlaying stays true until a message finds the
                                // queue empty.
                                player.handler.sendEmptyMessageDelayed(1, soundFile.duration)
                            } else {
                                // 播放出现异常，跳过此条，继续后续播放
                                sp.unload(sampleId)
                                player.handler.sendEmptyMessage(1)
                            }
                        }
                    })
                }
                else -> // 播放出现异常，终止之后的播放。
                    player.isPlaying = false
            }
        }
    }
}
