/*
 * 润乾报表引擎（com.raqsoft.report）ReportEntry 的替身：一个报表的各个缓存，按缓存id。
 */
package com.raqsoft.report.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportEntry {

    private final Map<String, ReportCache> reportCaches = new ConcurrentHashMap<>();

    void put(ReportCache reportCache) {
        reportCaches.put(reportCache.getId(), reportCache);
    }

    public ReportCache getReportCache(String id) {
        return reportCaches.get(id);
    }

    public void deleteReportCache(String id) {
        reportCaches.remove(id);
    }
}
