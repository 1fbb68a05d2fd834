/*
 * Builds and calculates the report named by reportPath under WEB-INF/reportFiles, then calls the
 * engine's pageCount, which passes the request to the display helper. The engine is built fresh on
 * each request.
 */
package com.lc.ibps.raqsoft.servlet;

import com.lc.ibps.raqsoft.engine.RaqsoftEngine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raqsoft页数servlet
 *
 */
public class RaqsoftPageCountServlet extends HttpServlet {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 5930345877247226002L;

    /** 报表文件夹目录 */
    private static final String MAIN_DIR = "reportFiles";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        pageCount(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        pageCount(request, response);
    }

    private void pageCount(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html; charset=utf-8");
        String reportPath = request.getParameter("reportPath");
        if (logger.isDebugEnabled()) {
            logger.debug("reportPath => {}", reportPath);
        }
        // The same builder chain as the display servlet, without a display type. A bad path fails
        // while the engine is being built, before pageCount runs.
        RaqsoftEngine engine = RaqsoftEngine.Builder.builder().httpServletRequest(request).httpServletResponse(response)
                .rpxPath(MAIN_DIR + "/" + reportPath)
                .raqsoftEngine();
        engine.pageCount();
    }
}
