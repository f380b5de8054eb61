/*
 * Keeps one cache per directory and process, storing Serializable values or raw bytes as files
 * named after the key's hashCode. put serializes a value to bytes. putBytes can prefix a text
 * header holding the write time and a lifetime in seconds, then writes the file. DiskCache tracks
 * total size, file count and each file's last-use time, and evicts the least recently used file
 * when a write would exceed a limit. getBytes marks the entry as used, deletes it if its header
 * shows it has expired, and otherwise returns the data without the header.
 */
package com.torsano.accesscontrol.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileCache {
    /**
     * Keyed by absolute directory path plus "_" and the process id.
     */
    private static Map<String, FileCache> instances = new HashMap<String, FileCache>();
    private DiskCache diskCache;

    private FileCache(File cacheDir, long sizeLimit, int countLimit) {
        // Fails with a RuntimeException when the directory is missing and cannot be created.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        }
        this.diskCache = new DiskCache(cacheDir, sizeLimit, countLimit);
    }

    /**
     * Returns a Cache instance using default configuration.
     */
    public static FileCache getInstance(Context ctx) {
        return getInstance(ctx, "ACache");
    }

    /**
     * Returns a Cache instance using default configuration.
     */
    public static FileCache getInstance(Context ctx, String cacheName) {
        File diskCacheDir = new File(ctx.getFilesDir(), cacheName);
        // Default limits are 50,000,000 bytes (1000*1000*50) and Integer.MAX_VALUE files, which
        // leaves the count effectively unbounded.
        return openCache(diskCacheDir, 1000 * 1000 * 50, Integer.MAX_VALUE);
    }

    /**
     * Returns a Cache instance.
     *
     * @param cacheDir directory to store cache data
     */
    public static FileCache openCache(File cacheDir, long sizeLimit, int countLimit) {
        // Appending the absolute File gives its path string, the same text used by put below, so
        // repeated calls with one directory in one process return the same instance.
        FileCache manager = instances.get(cacheDir.getAbsoluteFile() + processSuffix());
        if (manager == null) {
            manager = new FileCache(cacheDir, sizeLimit, countLimit);
            instances.put(cacheDir.getAbsolutePath() + processSuffix(), manager);
        }
        return manager;
    }


    private static String processSuffix() {
        // For example, pid 1234 gives "_1234", so each process keeps its own instance and counters
        // for a shared directory.
        return "_" + android.os.Process.myPid();
    }

    /**
     * 保存 Serializable 数据 到 缓存中
     *
     * @param key   保存的key
     * @param value 保存的Serializable 数据
     */
    public void put(String key, Serializable value) {
        // -1 is the marker for no expiry header.
        put(key, value, -1);
    }


    /**
     * 保存 Serializable 数据到 缓存中
     *
     * @param key      保存的key
     * @param value    保存的Serializable 数据
     * @param saveTime 保存的时间，单位：秒
     */
    public void put(String key, Serializable value, int saveTime) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // A value that cannot be serialized is printed and nothing is stored.
            oos.writeObject(value);
            byte[] data = baos.toByteArray();
            // Only -1 skips the header; any other value is written as a lifetime, and 0 expires as
            // soon as the clock moves past the write millisecond.
            if (saveTime != -1) {
                this.putBytes(key, data, saveTime);
            } else {
                this.putBytes(key, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException e) {
            }
        }
    }



    /**
     * 保存 byte数据 到 缓存中
     *
     * @param key   保存的key
     * @param value 保存的数据
     */
    public void putBytes(String key, byte[] value) {
        // File names come from key.hashCode(), so two keys with the same hash share one file.
        File file = this.diskCache.fileFor(key);
        // An earlier value under this key leaves the counters and the eviction order first.
        this.diskCache.removeEntry(key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs in finally, so the file is counted at whatever length it has on disk even when
            // the write failed.
            diskCache.recordEntry(file);
        }
    }


    /**
     * 保存 byte数据 到 缓存中
     *
     * @param key      保存的key
     * @param value    保存的数据
     * @param saveTime 保存的时间，单位：秒
     */
    public void putBytes(String key, byte[] value, int saveTime) {
        // For example, saveTime 60 written at 1469002109211 prepends "1469002109211-60 " to the
        // data.
        this.putBytes(key, CacheDataCodec.withHeader(saveTime, value));
    }


    /**
     * 获取byte数据，如果不过期返回byte数据。此方法兼容其他sdk和app的缓存方式。
     *
     * @return byte[] 数据, 没有则返回null
     */
    public byte[] getBytes(String key) {
        RandomAccessFile RAFile = null;
        boolean removeEntry = false;
        try {
            // touchEntry refreshes both the file's modification time and its eviction timestamp,
            // so a read counts as use.
            File file = this.diskCache.touchEntry(key);
            if (!file.exists())
                return null;
            RAFile = new RandomAccessFile(file, "r");
            // The whole file is read into memory in one array sized from its length.
            byte[] byteArray = new byte[(int) RAFile.length()];
            RAFile.read(byteArray);
            // Data without a header is never considered expired and is returned unchanged, so
            // files written with no lifetime still read back.
            if (!CacheDataCodec.isExpired(byteArray)) {
                return CacheDataCodec.stripHeader(byteArray);
            } else {
                removeEntry = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (RAFile != null) {
                try {
                    RAFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The expired entry is removed after the file is closed, and the counters are adjusted
            // by remove.
            if (removeEntry) {
                this.remove(key);
            }
        }
        return null;
    }

    /**
     * 获取object数据，过期或没有则返回null
     *
     * @return Object 数据, 没有则返回null
     */
    public Object getObject(String key) {
        Object result = null;
        // Null here covers a missing file, an expired entry and a failed read; a failed
        // deserialization also leaves the result null.
        byte[] data = getBytes(key);
        if (data != null) {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            try {
                bais = new ByteArrayInputStream(data);
                ois = new ObjectInputStream(bais);
                result = ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bais != null)
                        bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 根据key删除数据
     *
     * @return 删除成功返回true, 否则返回false
     */
    public boolean remove(String key) {
        // Returns false when the file could not be deleted or did not exist; the counters change
        // only on true.
        return this.diskCache.removeEntry(key);
    }


    /**
     * @title 缓存管理器
     */
    public class DiskCache {
        /**
         * Counters start at zero and are replaced by the background scan's totals when it
         * finishes; recordEntry, removeEntry and eviction adjust them afterwards.
         */
        private final AtomicLong totalSize; //记录总大小
        private final AtomicInteger totalCount; //记录总数量
        private final long sizeLimit;
        private final int countLimit;
        /**
         * Maps each file to its last-use time in milliseconds, and eviction picks the smallest
         * value. Iterating this synchronized map requires holding its lock.
         */
        private final Map<File, Long> fileTimestamps =
                Collections.synchronizedMap(new HashMap<File, Long>());
        protected File cacheDir;

        private DiskCache(File cacheDir, long sizeLimit, int countLimit) {
            this.cacheDir = cacheDir;
            this.sizeLimit = sizeLimit;
            this.countLimit = countLimit;
            totalSize = new AtomicLong();
            totalCount = new AtomicInteger();
            // The scan runs on its own thread, so the constructor returns before the counters are
            // filled.
            this.scanExistingFiles();
        }

        private File touchEntry(String path) {
            File file = fileFor(path);
            Long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            fileTimestamps.put(file, currentTime);
            return file;
        }

        /**
         * 扫描所有已存在的file并初始化totalsize和totalcount
         */
        private void scanExistingFiles() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = cacheDir.listFiles();
                    // These locals shadow the counters of the same name, hence the DiskCache.this
                    // qualifiers below.
                    int totalSize = 0;
                    int totalCount = 0;
                    if (files != null) {
                        for (File file : files) {
                            totalSize += fileSize(file);
                            totalCount++;
                            // Files found at startup are ranked for eviction by their on-disk
                            // modification time.
                            fileTimestamps.put(file, file.lastModified());
                        }
                        DiskCache.this.totalSize.set(totalSize);
                        DiskCache.this.totalCount.set(totalCount);
                    }
                }
            }).start();
        }

        /**
         * 记录新添加的文件，计算总大小和总数量，判断是否超额，对老文件进行删除
         */
        private void recordEntry(File file) {
            //更新数量
            int oldTotalCount = totalCount.get();
            // Example: with countLimit 3 and 3 files recorded, one file is evicted, the count
            // drops to 2, and the new file brings it back to 3.
            while (oldTotalCount + 1 > countLimit) {
                long freedSize = this.evictOldest();
                this.totalSize.addAndGet(-freedSize);
                oldTotalCount = this.totalCount.addAndGet(-1);
            }
            this.totalCount.addAndGet(1);

            long fileSize = fileSize(file);
            long oldTotalSize = totalSize.get();

            // 更新大小
            while (fileSize + oldTotalSize > sizeLimit) {
                long freedSize = evictOldest();
                oldTotalSize = totalSize.addAndGet(-freedSize);
            }
            this.totalSize.addAndGet(fileSize);
            Long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            fileTimestamps.put(file, currentTime);
        }

        /**
         * 删除 最老的文件
         *
         * @return 释放的空间大小
         */
        private long evictOldest() {
            // An empty map frees nothing and reports 0 bytes.
            if (fileTimestamps.isEmpty()) {
                return 0;
            }
            long size = 0;
            File leastRecentlyUsedFile = null;
            Long leastRecentlyUsedTimestamp = null;
            Set<Map.Entry<File, Long>> entries = fileTimestamps.entrySet();
            // Walks the entries for the smallest timestamp, keeping the first one seen on ties.
            synchronized (fileTimestamps) {
                for (Map.Entry<File, Long> entry : entries) {
                    if (leastRecentlyUsedFile == null) {
                        leastRecentlyUsedFile = entry.getKey();
                        leastRecentlyUsedTimestamp = entry.getValue();
                    } else {
                        Long lastValueUsed = entry.getValue();
                        if (lastValueUsed < leastRecentlyUsedTimestamp) {
                            leastRecentlyUsedFile = entry.getKey();
                            leastRecentlyUsedTimestamp = lastValueUsed;
                        }
                    }
                }
            }
            // The size is read before deleting, because a deleted file reports length 0.
            size = fileSize(leastRecentlyUsedFile);
            // The map entry is dropped when the file was deleted or is already gone.
            if (leastRecentlyUsedFile.delete() || !leastRecentlyUsedFile.exists()) {
                fileTimestamps.remove(leastRecentlyUsedFile);
            }

            return size;

        }

        private long fileSize(File file) {
            return file.length();
        }

        private File fileFor(String key) {
            // For example, key "abc" has hashCode 96354 and is stored in a file named "96354".
            return new File(cacheDir, key.hashCode() + "");
        }

        private boolean removeEntry(String key) {
            // touchEntry builds the file handle; its map entry is removed again immediately, and
            // the size is read before deleting so the totals can be reduced.
            File file = this.touchEntry(key);
            long size = fileSize(file);
            fileTimestamps.remove(file);
            if (file.delete()) {
                totalSize.addAndGet(-size);
                totalCount.addAndGet(-1);
                return true;
            }
            return false;
        }
    }


    /**
     * @title 缓存数据编码解码器
     */
    private static class CacheDataCodec {
        /**
         * Builds the header: a millisecond timestamp left-padded with zeros to 13 digits, a '-',
         * the lifetime, then a space, e.g. "1469002109211-5 ".
         */
        private static String makeTimestampPrefix(int saveTime) {
            // 13位时间戳
            String timeStamp = System.currentTimeMillis() + "";
            while (timeStamp.length() < 13) {
                timeStamp = "0" + timeStamp;
            }
            // 存活时间单位为秒
            timeStamp = timeStamp + "-" + saveTime + " ";
            return timeStamp;
        }

        /**
         * Returns the first position of c, or -1 when it does not occur.
         */
        private static int indexOf(byte[] bytes, char c) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == c)
                    return i;
            }
            return -1;
        }

        /**
         * Copies from up to to; when to runs past the end, the extra bytes are left as zero.
         */
        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            byte[] newArray = new byte[newLength];
            System.arraycopy(original, from, newArray, 0,
                    Math.min(original.length - from, newLength));
            return newArray;
        }

        private static byte[] withHeader(int saveTime, byte[] data) {
            byte[] biaoZhi = makeTimestampPrefix(saveTime).getBytes();
            byte[] result = new byte[biaoZhi.length + data.length];
            System.arraycopy(biaoZhi, 0, result, 0, biaoZhi.length);
            System.arraycopy(data, 0, result, biaoZhi.length, data.length);
            return result;
        }

        //判断缓存的String数据是否到期
        private static boolean isExpired(byte[] byteArray) {
            String[] strings = splitHeader(byteArray);
            // Data without a parsable header never expires.
            if (strings == null || strings.length != 2)
                return false;
            String timestamp = strings[0];
            while (timestamp.startsWith("0")) {
                timestamp = timestamp.substring(1, timestamp.length());
            }
            Long saveTimeLong = Long.valueOf(timestamp);
            Long saveTime = Long.valueOf(strings[1]);
            // Example: written at 1469002109211 with lifetime 5, the entry expires once the clock
            // passes 1469002114211.
            if (System.currentTimeMillis() > saveTimeLong + saveTime * 1000)
                return true;
            return false;
        }


        /**
         * @return 获取去掉前缀后的数据
         */
        private static byte[] stripHeader(byte[] byteArray) {
            // Keeps everything after the first space, which ends the header.
            if (hasHeader(byteArray))
                return copyRange(byteArray,
                        indexOf(byteArray, ' ') + 1, byteArray.length);
            else
                return byteArray;
        }

        //判断数据项是否包含时间戳头
        private static boolean hasHeader(byte[] data) {
            // A header needs 13 digits, a '-', at least one lifetime digit and a space, so it is
            // at least 16 bytes. The first space must come after index 14, which leaves room for
            // at least one lifetime digit.
            if (data == null || data.length <= 15)
                return false;
            if (data[13] == '-' && indexOf(data, ' ') > 14) {
                return true;
            }
            return false;

        }

        // 获取数据缓存头，格式为 "时间戳(13)-存活时间(保存时间值的长度) 实际数据。示例 1469002109211-5 
        // 0:时间戳 1:保存时间
        private static String[] splitHeader(byte[] data) {
            if (hasHeader(data)) {
                String time = new String(copyRange(data, 0, 13));
                // The lifetime is read from index 14 up to the first space.
                String saveTime = new String(copyRange(data, 13 + 1, indexOf(data, ' ')));
                return new String[]{time, saveTime};
            } else {
                return null;
            }
        }

    }
}
