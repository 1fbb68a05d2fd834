/*
 * 润乾报表引擎（com.raqsoft.report）CacheManager 的替身：在内存中按报表名称缓存计算后的报表。
 */
package com.raqsoft.report.cache;

import com.raqsoft.report.usermodel.IReport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, ReportEntry> reportEntries = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public ReportCache cacheReport(String reportName, IReport report) {
        ReportCache reportCache = new ReportCache(report);
        reportEntries.computeIfAbsent(reportName, name -> new ReportEntry()).put(reportCache);
        return reportCache;
    }

    public ReportEntry getReportEntry(String reportName) {
        return reportEntries.get(reportName);
    }
}
