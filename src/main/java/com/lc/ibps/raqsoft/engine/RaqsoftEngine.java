/*
 * Loads a report definition from under the web root's WEB-INF directory, calculates it with values
 * taken from the HTTP request, and hands the calculated report to a display helper and an export
 * helper. A Builder collects the definition path, an optional default data source, the servlet
 * request and response, and two cache flags. Its raqsoftEngine() then runs initReport, initCalc
 * and initEngine in that order. The definition must be read before parameters can be bound and the
 * report calculated, and both helpers are built from the calculated report and its cache id. After
 * building, pageCount, display and export only delegate to those helpers.
 */
package com.lc.ibps.raqsoft.engine;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.raqsoft.constants.ExportType;
import com.lc.ibps.raqsoft.utils.RaqsoftUtil;
import com.raqsoft.report.cache.CacheManager;
import com.raqsoft.report.cache.ReportCache;
import com.raqsoft.report.cache.ReportEntry;
import com.raqsoft.report.model.ReportDefine;
import com.raqsoft.report.usermodel.Context;
import com.raqsoft.report.usermodel.Engine;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.ParamMetaData;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RaqsoftEngine {

    /** 报表定义文件路径  */
    private String rpxPath;
    /** 报表名称 */
    private String reportName;
    /** 默认数据源名 */
    private String dataSourceName;

    /**
     * Request and response come from the calling servlet. The request supplies report parameter
     * values in initCalc, and both objects are handed on to the display and export helpers.
     */
    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;

    /**
     * 是否缓存计算后的报表
     */
    private boolean cachable;
    /**
     * 释放缓存
     */
    private boolean releaseCache;

    /**
     * This one Context gets the default data source in initReport and is passed to the Engine
     * there. initCalc then fills it with parameter values before calc() runs.
     */
    private Context context = new Context();
    private ReportDefine reportDefine;
    private Engine engine;
    private RaqsoftDisplayEngine raqsoftDisplayEngine;
    private RaqsoftExportEngine raqsoftExportEngine;
    /**
     * Holds the calculated report. It stays null until initCalc has run, and initEngine passes it
     * to both helpers.
     */
    private IReport report;
    /** 缓存id */
    private String cacheId;

    /**
     * Instances come only from Builder, which runs all three init steps before returning the
     * engine.
     */
    private RaqsoftEngine() {}

    /**
     * Resolves rpxPath to a file, checks that it exists inside WEB-INF, reads the report
     * definition and creates the Engine. initCalc depends on both reportDefine and engine being
     * set here.
     */
    private void initReport() {
        if (StrUtil.isNotBlank(dataSourceName)) {
            context.setDefDataSourceName(dataSourceName);
        }

        // This fails only when the builder got no path. The servlets always pass "reportFiles/"
        // plus the parameter, so for them the path is never blank, and the existence check below
        // decides instead.
        Assert.notBlank(rpxPath, StateEnum.ERROR_REPORT_PATH_REQUIRED.getText(), StateEnum.ERROR_REPORT_PATH_REQUIRED.getCode());

        File webRoot = FileUtil.getWebRoot();

        // 获取报表模板定义文件
        File webInf = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF");
        // rpxPath is appended after WEB-INF unchanged, so it may contain ".." segments. The
        // containment check on the next line is what keeps the resolved file under WEB-INF.
        File rpxFile = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + rpxPath);
        // Example: "reportFiles/../../x.rpx" canonicalises to a path outside WEB-INF, so isWithin
        // returns false and the assertion fails before any file is read.
        boolean exist = isWithin(webInf, rpxFile) && FileUtil.exist(rpxFile);
        Assert.isTrue(exist, StateEnum.ERROR_REPORT_FILE_CANNOT_NULL.getText(), StateEnum.ERROR_REPORT_FILE_CANNOT_NULL.getCode());

        // reportName is the bare file name with its extension, e.g. "monthly.rpx" for
        // "reportFiles/sales/monthly.rpx". It is the key used for the report cache.
        reportName = rpxFile.getName();

        reportDefine = RaqsoftUtil.read(rpxFile.getAbsolutePath());
        Assert.notNull(reportDefine, StateEnum.ERROR_REPORTDEFINE_CANNOT_NULL.getText(), StateEnum.ERROR_REPORTDEFINE_CANNOT_NULL.getCode());

        // 创建Engine
        engine = new Engine(reportDefine, context);
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved first. Appending the separator stops
     * a sibling such as "WEB-INF2" from matching on prefix. The base directory itself counts as
     * inside. An IOException counts as outside.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binds each parameter declared in the definition to the request parameter of the same name. A
     * parameter absent from the request is set to null. Anything thrown, Errors included, is
     * rethrown as a RuntimeException.
     */
    private void initCalc() {
        try {
            // 如果有参数，为 Report 对像传入参数
            ParamMetaData paramMetaData = reportDefine.getParamMetaData();
            if (paramMetaData != null) {
                int count = paramMetaData.getParamCount(); // 参数的个数
                for (int i = 0; i < count; i++) {
                    String paramName = paramMetaData.getParam(i).getParamName();
                    context.setParamValue(paramName, httpServletRequest.getParameter(paramName));
                    // 第一个参数为参数名，第二个为参数值
                }
            }
            // 进行计算
            report = engine.calc();
            // Caching runs after calc so that cacheId is set before initEngine hands it on. When
            // cachable is false, cacheId stays null.
            if (cachable) { // 进行缓存
                cacheReport();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both helpers are built every time, whichever action the caller uses afterwards.
     */
    private void initEngine() {
        raqsoftDisplayEngine = RaqsoftDisplayEngine.Builder.builder()
                .reportName(reportName)
                .report(report)
                .cacheId(cacheId)
                .cachable(cachable)
                .httpServletRequest(httpServletRequest)
                .httpServletResponse(httpServletResponse)
                .raqsoftEngine();

        raqsoftExportEngine = RaqsoftExportEngine.Builder.builder()
                .reportName(reportName)
                .report(report)
                .cacheId(cacheId)
                .cachable(cachable)
                .httpServletRequest(httpServletRequest)
                .httpServletResponse(httpServletResponse)
                .raqsoftEngine();
    }

    /**
     * Stores the calculated report under reportName and keeps the id the cache manager assigns.
     */
    private void cacheReport() {
        CacheManager manager = CacheManager.getInstance();
        ReportCache reportCache = manager.cacheReport(reportName, report);
        cacheId = reportCache.getId();
    }

    /**
     * Finds the cache entry by reportName and deletes the report stored under the cacheId saved by
     * cacheReport.
     */
    private void removeReportCache() {
        CacheManager manager = CacheManager.getInstance();
        ReportEntry reportEntry = manager.getReportEntry(reportName);
        reportEntry.deleteReportCache(cacheId);
    }

    /**
     * Runs when the garbage collector finalises this object. Releasing the cache with releaseCache
     * therefore happens at an unspecified time, not at the end of the request.
     */
    @Override
    protected void finalize() throws Throwable {
        if (releaseCache) {
            removeReportCache();
        }

        super.finalize();
    }

    public void pageCount() {
        raqsoftDisplayEngine.pageCount();
    }

    /**
     * Raqsoft展示报表
     *
     * @param displayType 展示报表的格式
     */
    public void display(String displayType) {
        // Only "pdf", in any letter case, selects PDF. Every other value, null included, renders
        // HTML.
        if ("pdf".equalsIgnoreCase(displayType)) {
            displayToPdf();
        } else {
            displayToHtml();
        }
    }

    /**
     * Raqsoft展示报表,使用的展示HTML格式的报表
     *
     */
    public void displayToHtml() {
        raqsoftDisplayEngine.displayToHtml();
    }

    /**
     * Raqsoft展示报表, 使用的是展示成PDF格式的报表
     *
     */
    public void displayToPdf() {
        raqsoftDisplayEngine.displayToPdf();
    }

    /**
     * 需要进行导出时使用
     * 根据导出的文件类型使用对应的方法
     *
     * @param exportType 导出的文件类型
     * @param fileName 文件名称,本地导出时需要提交的文件路径
     */
    public void export(String exportType, String fileName) {
        // An unsupported type fails the assertion before any export. Supported types are then
        // matched case-insensitively, one branch each.
        boolean isValid = ExportType.isValid(exportType);
        Assert.isTrue(isValid, StateEnum.ERROR_REPORT_EXPORT_TYPE_NOT_SUPPORTED.getText(), StateEnum.ERROR_REPORT_EXPORT_TYPE_NOT_SUPPORTED.getCode());
        if (ExportType.EXCEL.getValue().equalsIgnoreCase(exportType)) {
            exportToExcel(fileName);
        } else if (ExportType.EXCEL_PAGE.getValue().equalsIgnoreCase(exportType)) {
            exportToExcelForPage(fileName);
        } else if (ExportType.EXCEL2007.getValue().equalsIgnoreCase(exportType)) {
            exportToExcel2007(fileName);
        } else if (ExportType.EXCEL2007_PAGE.getValue().equalsIgnoreCase(exportType)) {
            exportToExcel2007ForPage(fileName);
        } else if (ExportType.WORD.getValue().equalsIgnoreCase(exportType)) {
            exportToWord(fileName);
        } else if (ExportType.PDF.getValue().equalsIgnoreCase(exportType)) {
            exportToPdf(fileName);
        } else if (ExportType.HTML.getValue().equalsIgnoreCase(exportType)) {
            exportToHtml(fileName);
        }
    }

    /**
     * Raqsoft导出报表
     * 以Excel导出，下载或者本地导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToExcel(String fileName) {
        raqsoftExportEngine.exportToExcel(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以Excel导出，下载或者本地导出
     * 分页导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToExcelForPage(String fileName) {
        raqsoftExportEngine.exportToExcelForPage(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以Excel2007导出，下载或者本地导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToExcel2007(String fileName) {
        raqsoftExportEngine.exportToExcel2007(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以Excel2007导出，下载或者本地导出
     * 分页导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToExcel2007ForPage(String fileName) {
        raqsoftExportEngine.exportToExcel2007ForPage(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以word导出，下载或者本地导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToWord(String fileName) {
        raqsoftExportEngine.exportToWord(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以pdf导出，下载或者本地导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToPdf(String fileName) {
        raqsoftExportEngine.exportToPdf(fileName);
    }

    /**
     * Raqsoft导出报表
     * 以html导出，下载或者本地导出
     *
     * @param fileName 本地导出时需要提交的文件路径
     */
    public void exportToHtml(String fileName) {
        raqsoftExportEngine.exportToHtml(fileName);
    }

    public String getRpxPath() {
        return rpxPath;
    }

    public String getReportName() {
        return reportName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    public boolean isCachable() {
        return cachable;
    }

    public boolean isReleaseCache() {
        return releaseCache;
    }

    private void setRpxPath(String rpxPath) {
        this.rpxPath = rpxPath;
    }

    private void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    private void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    private void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    private void setCachable(boolean cachable) {
        this.cachable = cachable;
    }

    private void setReleaseCache(boolean releaseCache) {
        this.releaseCache = releaseCache;
    }

    /**
     * Each Builder wraps exactly one new engine. The setters are private and can be reached only
     * from this nested class.
     */
    public static class Builder {
        private RaqsoftEngine raqsoftEngine;

        private Builder() {
            raqsoftEngine = new RaqsoftEngine();
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder rpxPath(String rpxPath) {
            raqsoftEngine.setRpxPath(rpxPath);
            return this;
        }

        public Builder dataSourceName(String dataSourceName) {
            raqsoftEngine.setDataSourceName(dataSourceName);
            return this;
        }

        public Builder httpServletRequest(HttpServletRequest httpServletRequest) {
            raqsoftEngine.setHttpServletRequest(httpServletRequest);
            return this;
        }

        public Builder httpServletResponse(HttpServletResponse httpServletResponse) {
            raqsoftEngine.setHttpServletResponse(httpServletResponse);
            return this;
        }

        public Builder cachable(boolean cachable) {
            raqsoftEngine.setCachable(cachable);
            return this;
        }

        public Builder releaseCache(boolean releaseCache) {
            raqsoftEngine.setReleaseCache(releaseCache);
            return this;
        }

        /**
         * The order is required: initReport supplies reportDefine and engine to initCalc, and
         * initCalc supplies report and cacheId to initEngine.
         */
        public RaqsoftEngine raqsoftEngine() {
            raqsoftEngine.initReport();
            raqsoftEngine.initCalc();
            raqsoftEngine.initEngine();
            return raqsoftEngine;
        }
    }
}
