/*
 * Formats the time left until a future moment as a countdown string.
 */
package com.torsano.visitor.utils;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 距离指定时间还剩多久，格式 mm:ss（超过一小时为 HH:mm:ss），已过去的时间为 00:00
     * @param time 将来的时间点（毫秒）
     */
    public static String formatTime(long time) {
        // Adding 999 rounds partial seconds up: 1500 ms left gives 2 s, "00:02". Any time already
        // past clamps to 0, and 3661 s gives "01:01:01".
        long seconds = Math.max(0, (time - System.currentTimeMillis() + 999) / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
