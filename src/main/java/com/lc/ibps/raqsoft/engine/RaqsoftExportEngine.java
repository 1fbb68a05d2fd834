/*
 * Writes the computed report into a named file in one of seven formats, each export method picking
 * a ReportWriter call and its flags. The private write opens a hutool file output stream for the
 * name, hands it to the callback and closes it; the inherited write then turns any failure into a
 * RuntimeException.
 */
package com.lc.ibps.raqsoft.engine;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.func.VoidFunc1;

import com.raqsoft.report.view.ReportWriter;

import java.io.OutputStream;

/**
 * Raqsoft导出报表引擎，把计算后的报表写到给定的文件
 *
 */
public class RaqsoftExportEngine extends RaqsoftBaseEngine {

    private RaqsoftExportEngine() {}

    /**
     * 打开文件输出流写出报表，写完关闭
     */
    private void write(String fileName, VoidFunc1<OutputStream> writer) {
        write(() -> {
            // Try-with-resources closes the file stream even when the writer throws.
            try (OutputStream out = FileUtil.getOutputStream(fileName)) {
                writer.call(out);
            }
        });
    }

    public void exportToExcel(String fileName) {
        // Both flags false: the older Excel format with all pages together. The ForPage methods
        // set the second flag for one sheet per page, the 2007 methods the first flag.
        write(fileName, out -> ReportWriter.toExcel(report, false, false, out));
    }

    /**
     * 分页导出，每页一个工作表
     */
    public void exportToExcelForPage(String fileName) {
        write(fileName, out -> ReportWriter.toExcel(report, false, true, out));
    }

    public void exportToExcel2007(String fileName) {
        write(fileName, out -> ReportWriter.toExcel(report, true, false, out));
    }

    /**
     * 分页导出，每页一个工作表
     */
    public void exportToExcel2007ForPage(String fileName) {
        write(fileName, out -> ReportWriter.toExcel(report, true, true, out));
    }

    public void exportToWord(String fileName) {
        write(fileName, out -> ReportWriter.toWord(report, out));
    }

    public void exportToPdf(String fileName) {
        write(fileName, out -> ReportWriter.toPdf(report, out));
    }

    public void exportToHtml(String fileName) {
        write(fileName, out -> ReportWriter.toHtml(report, out));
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
