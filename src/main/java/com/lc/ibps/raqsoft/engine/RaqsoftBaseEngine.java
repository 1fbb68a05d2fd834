/*
 * Holds the state the display and export engines share: the computed report, its name, cache id,
 * cache flag and the servlet request and response. The generic Builder writes straight into the
 * fields of the single engine instance it was constructed with and returns that same instance from
 * raqsoftEngine(), so subclasses only supply the new engine. write runs a writer callback and
 * rethrows any failure unchecked.
 */
package com.lc.ibps.raqsoft.engine;

import cn.hutool.core.lang.func.VoidFunc0;

import com.raqsoft.report.usermodel.IReport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 展示引擎与导出引擎共有的报表信息，以及它们的 Builder
 *
 */
public abstract class RaqsoftBaseEngine {

    /** 报表名称 */
    protected String reportName;
    /** 计算后的报表 */
    protected IReport report;
    /** 缓存id */
    protected String cacheId;
    /** 是否缓存计算后的报表 */
    protected boolean cachable;

    protected HttpServletRequest httpServletRequest;
    protected HttpServletResponse httpServletResponse;

    /**
     * 写出报表，出错时抛出运行时异常
     */
    protected void write(VoidFunc0 writer) {
        try {
            writer.call();
        } catch (Exception e) {
            // RuntimeExceptions are wrapped as well, so a caller always gets a RuntimeException
            // whose cause is the original failure, for example an IOException from the response
            // stream.
            throw new RuntimeException(e);
        }
    }

    public static class Builder<E extends RaqsoftBaseEngine> {
        /**
         * Created once in the constructor and never replaced; setters called after raqsoftEngine()
         * still change the engine already handed out.
         */
        private E raqsoftEngine;

        protected Builder(E raqsoftEngine) {
            this.raqsoftEngine = raqsoftEngine;
        }

        public Builder<E> reportName(String reportName) {
            raqsoftEngine.reportName = reportName;
            return this;
        }

        public Builder<E> report(IReport report) {
            raqsoftEngine.report = report;
            return this;
        }

        public Builder<E> cacheId(String cacheId) {
            raqsoftEngine.cacheId = cacheId;
            return this;
        }

        public Builder<E> cachable(boolean cachable) {
            raqsoftEngine.cachable = cachable;
            return this;
        }

        public Builder<E> httpServletRequest(HttpServletRequest httpServletRequest) {
            raqsoftEngine.httpServletRequest = httpServletRequest;
            return this;
        }

        public Builder<E> httpServletResponse(HttpServletResponse httpServletResponse) {
            raqsoftEngine.httpServletResponse = httpServletResponse;
            return this;
        }

        public E raqsoftEngine() {
            return raqsoftEngine;
        }
    }
}
