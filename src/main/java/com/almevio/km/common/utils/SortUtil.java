/*
 * Sorts a map's entries by value from largest to smallest and returns them in a new LinkedHashMap.
 * The input map is left unchanged.
 */
package com.almevio.km.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 排序工具类
 */
public class SortUtil {

    private SortUtil() {
    }

    /**
     * 按值降序排列 Map
     * <p>
     * 返回新的 LinkedHashMap，迭代顺序为值从大到小；值相同时保持原迭代顺序，null 值排在最后。
     *
     * @param map
     *            待排序的 Map（为 null 时返回空 Map）
     * @return 按值降序排列的 LinkedHashMap
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueDescending(Map<K, V> map) {
        Map<K, V> result = new LinkedHashMap<K, V>();
        if (map == null || map.isEmpty()) {
            return result;
        }
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        // List.sort 为稳定排序
        Collections.sort(entries, (a, b) -> {
            V va = a.getValue();
            V vb = b.getValue();
            // Null values compare as larger than any value, so they sort to the end; two nulls
            // count as equal.
            if (va == null) {
                return vb == null ? 0 : 1;
            }
            if (vb == null) {
                return -1;
            }
            // The operands are swapped to get descending order. For example, {a=1, b=3, c=null,
            // d=3} becomes b=3, d=3, a=1, c=null, and b stays before d because the sort is stable.
            return vb.compareTo(va);
        });
        for (Map.Entry<K, V> entry : entries) {
            // The LinkedHashMap keeps the sorted insertion order when iterated.
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
