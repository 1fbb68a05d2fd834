/*
 * Writes an already computed report to the HTTP response as a page count, HTML or PDF; instances
 * come only from its Builder, which must set report and httpServletResponse first.
 */
package com.lc.ibps.raqsoft.engine;

import com.raqsoft.report.view.ReportWriter;

/**
 * Raqsoft展示报表引擎，把计算后的报表写到响应
 *
 */
public class RaqsoftDisplayEngine extends RaqsoftBaseEngine {

    private RaqsoftDisplayEngine() {}

    /**
     * 报表的页数
     */
    public void pageCount() {
        // Prints the number as plain text, for example "2" for a two-page report.
        write(() -> httpServletResponse.getWriter().print(report.getPages().size()));
    }

    /**
     * 展示成HTML格式的报表
     */
    public void displayToHtml() {
        write(() -> ReportWriter.toHtml(report, httpServletResponse.getOutputStream()));
    }

    /**
     * 展示成PDF格式的报表
     */
    public void displayToPdf() {
        // The content type is set before the body is written, because headers can no longer change
        // once the response is committed.
        httpServletResponse.setContentType("application/pdf");
        write(() -> ReportWriter.toPdf(report, httpServletResponse.getOutputStream()));
    }

    public static class Builder extends RaqsoftBaseEngine.Builder<RaqsoftDisplayEngine> {

        private Builder() {
            super(new RaqsoftDisplayEngine());
        }

        public static Builder builder() {
            return new Builder();
        }
    }
}
