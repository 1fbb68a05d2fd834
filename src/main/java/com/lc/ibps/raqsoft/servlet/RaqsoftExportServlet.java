/*
 * Calculates the report named by reportPath, writes it in the requested exportType to
 * WEB-INF/exportFiles/<exportType>/<fileName>, and then sends that file back as a download named
 * fileName. The report is calculated first. The target path is checked to lie below the export
 * directory, parent directories are created, and only then is the export written and downloaded.
 */
package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;

import com.lc.ibps.raqsoft.engine.RaqsoftEngine;
import com.lc.ibps.raqsoft.utils.RaqsoftUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raqsoft导出报表servlet
 *
 */
public class RaqsoftExportServlet extends HttpServlet {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 5930345877247226002L;

    /** 报表文件夹目录 */
    private static final String MAIN_DIR = "reportFiles";

    private static final String MAIN_EXPORT_DIR = "exportFiles";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        export(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        export(request, response);
    }

    private void export(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("text/html; charset=utf-8");
        String reportPath = request.getParameter("reportPath");
        if (logger.isDebugEnabled()) {
            logger.debug("reportPath => {}", reportPath);
        }
        String exportType = request.getParameter("exportType");
        if (logger.isDebugEnabled()) {
            logger.debug("exportType => {}", exportType);
        }
        String fileName = request.getParameter("fileName");
        if (logger.isDebugEnabled()) {
            logger.debug("fileName => {}", fileName);
        }
        RaqsoftEngine engine = RaqsoftEngine.Builder.builder().httpServletRequest(request).httpServletResponse(response)
                .rpxPath(MAIN_DIR + "/" + reportPath)
                .raqsoftEngine();


        File webRoot = FileUtil.getWebRoot();
        // Both exportType and fileName come from the request and are joined unchanged. For
        // example, type "t" and name "r.out" give WEB-INF/exportFiles/t/r.out.
        String exportFilePath = webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_EXPORT_DIR + File.separator + exportType + File.separator + fileName;
        File exportDir = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_EXPORT_DIR);
        // The resolved file must lie strictly below exportFiles, so ".." segments that climb out
        // of it are rejected here before any directory is created.
        if (!isWithin(exportDir, FileUtil.file(exportFilePath))) {
            throw new ServletException("Invalid path!");
        }
        // Creates the exportType subfolder if needed so that the export can write the file.
        FileUtil.mkParentDirs(exportFilePath);


        // exportType is validated inside engine.export. An unsupported value fails there as an
        // assertion.
        engine.export(exportType, exportFilePath);

        RaqsoftUtil.downLoadFile(request, response, exportFilePath, fileName);
    }

    /**
     * Unlike the checks in RaqsoftEngine and RaqsoftOperateFileServlet, the base directory itself
     * does not count. Only paths strictly beneath it pass.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
