package com.miriria.m.util;

/**
 * Heap figures.
 */
public class MemoryUtil {

    /**
     * Bytes the heap can still grow by: the maximum heap less what is in use now.
     */
    public static long getFreeAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
