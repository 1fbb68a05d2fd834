/*
 * 润乾报表引擎（com.raqsoft.report）ReportCache 的替身：一份缓存的计算后报表。
 */
package com.raqsoft.report.cache;

import cn.hutool.core.util.IdUtil;

import com.raqsoft.report.usermodel.IReport;

public class ReportCache {

    private final String id = IdUtil.fastSimpleUUID();
    private final IReport report;

    ReportCache(IReport report) {
        this.report = report;
    }

    public String getId() {
        return id;
    }

    public IReport getReport() {
        return report;
    }
}
