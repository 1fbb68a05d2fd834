package com.lc.ibps.raqsoft.engine;

import cn.hutool.core.io.FileUtil;

import com.raqsoft.report.view.ReportWriter;

/**
 * Raqsoft导出报表引擎，把计算后的报表写到给定的文件
 *
 */
public class RaqsoftExportEngine extends RaqsoftBaseEngine {

    private RaqsoftExportEngine() {}

    public void exportToExcel(String fileName) {
        write(() -> ReportWriter.toExcel(report, false, false, FileUtil.getOutputStream(fileName)));
    }

    /**
     * 分页导出，每页一个工作表
     */
    public void exportToExcelForPage(String fileName) {
        write(() -> ReportWriter.toExcel(report, false, true, FileUtil.getOutputStream(fileName)));
    }

    public void exportToExcel2007(String fileName) {
        write(() -> ReportWriter.toExcel(report, true, false, FileUtil.getOutputStream(fileName)));
    }

    /**
     * 分页导出，每页一个工作表
     */
    public void exportToExcel2007ForPage(String fileName) {
        write(() -> ReportWriter.toExcel(report, true, true, FileUtil.getOutputStream(fileName)));
    }

    public void exportToWord(String fileName) {
        write(() -> ReportWriter.toWord(report, FileUtil.getOutputStream(fileName)));
    }

    public void exportToPdf(String fileName) {
        write(() -> ReportWriter.toPdf(report, FileUtil.getOutputStream(fileName)));
    }

    public void exportToHtml(String fileName) {
        write(() -> ReportWriter.toHtml(report, FileUtil.getOutputStream(fileName)));
    }

    public static class Builder extends RaqsoftBaseEngine.Builder<RaqsoftExportEngine> {

        private Builder() {
            super(new RaqsoftExportEngine());
        }

        public static Builder builder() {
            return new Builder();
        }
    }
}
