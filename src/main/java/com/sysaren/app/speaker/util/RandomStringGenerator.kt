/*
 * Builds strings of the requested length from one shared SecureRandom, choosing each character by
 * coin flips. On average half the characters are digits and a quarter each are upper- or
 * lower-case letters, so the 62 symbols are not equally likely. A length of zero or less gives an
 * empty string.
 */
package com.sysaren.app.speaker.util

import java.security.SecureRandom

/**
 * 随机字符串生成器，从大小写字母和数字中随机生成指定长度的字符串。
 */
object RandomStringGenerator {

    private val random = SecureRandom()

    /**
     * 随机生成字符串，长度可控。随机策略：先用[SecureRandom]随机生成0或1，
     * 偶数代表使用字母填充，奇数代表使用数字填充，如果是字母再使用[SecureRandom]
     * 随机得到0或1，偶数代表大写字母，奇数代表小写字母。
     *
     * @param length 字符串长度
     * @return 随机生成的字符串
     */
    fun randomString(length: Int): String {
        val result = StringBuilder()

        for (i in 0 until length) {
            if (random.nextInt(2) % 2 == 0) {// 随机生成字母还是数字
                if (random.nextInt(2) % 2 == 0) {// 随机生成大写字母还是小写字母，0-大写，1-小写
                    // 65 plus 0 to 25 covers 'A' to 'Z' in ASCII, and 97 likewise covers 'a' to
                    // 'z'.
                    result.append((65 + random.nextInt(26)).toChar())// 随机生成大写字母
                } else {
                    result.append((97 + random.nextInt(26)).toChar())// 随机生成小写字母
                }
            } else {
                result.append(random.nextInt(10))// 随机生成数字
            }
        }
        return result.toString()
    }
}
