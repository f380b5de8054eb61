/*
 * Picks, from a batch of scan results, the group of readings from one address with the strongest
 * average signal, and copies lists. selectStrongest groups items by address and logs each one,
 * then compares the group averages and breaks ties on each group's first item.
 */
package com.torsano.accesscontrol.wifi;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListUtils {
    @SuppressWarnings("unchecked")
    public static  <T extends ScanData> List<T> selectStrongest(List<T> data) {
        // 空列表返回新的空列表，非空列表按地址分组后取平均信号最强的一组
        if (data == null || data.isEmpty())
            return new ArrayList<>();

        HashMap<String, List<T>> sameTypes = new HashMap<>();

        long current = System.currentTimeMillis();
        T item;
        List<T> list;
        StringBuffer buffer = new StringBuffer();
        // Walks the input from the end, so get(0) of each group is the last matching input item. A
        // null address is grouped under the key "null".
        for (int i = data.size() - 1; i >=0; i--) {
            item = data.get(i);
            String key = item.getAddress();
            if (key == null)
                key = "null";
            list = sameTypes.get(key);
            if (list != null && list.isEmpty())
                continue;
            else if (list == null) {
                list = new ArrayList<>();
                sameTypes.put(key, list);
            }
            buffer.append("flag :"+item.getAddress()+"  "+item.getName()+"  "+item.getRssi()+"  "+(current-item.getTime())+"\n");
            list.add(item);
        }
        Log.i("ddd",buffer.toString());
        list = null;
        int rssi = -100000;
        int sum;
        List<T> template;
        for (Map.Entry<String, List<T>> entry : sameTypes.entrySet()) {
            template = entry.getValue();
            if(template.size()==0)continue;
            sum = 0;
            for (int i = 0; i < template.size(); i++) {
                sum += template.get(i).getRssi();
            }
            // Integer division truncates toward zero: readings -61 and -62 sum to -123 and average
            // to -61.
            sum = sum / template.size();
            if (rssi < sum) {
                rssi = sum;
                list = template;
            }
            //平均rssi相等时，取首项rssi更大的一组
            else if (rssi == sum) {
                if (template.get(0).getRssi() > list.get(0).getRssi()) {
                    list = template;
                    rssi = sum;
                }
            }
        }
        if (list == null)
            list = new ArrayList<>();
        // The result is either one of the lists built here or a new empty list, so changing it
        // leaves data untouched.
        return list;
    }

    /**
     * A new, mutable list with the same items: callers may change it without touching the cache.
     */
    public static <T> List<T> copyOf(List<T> data) {
        return new ArrayList<>(data);
    }

    /**
     * Shape of one scan reading. getTime is read here only for the log line.
     */
    public interface ScanData {
        int getRssi();

        String getName();

        long getTime();

        String getAddress();
    }
}
