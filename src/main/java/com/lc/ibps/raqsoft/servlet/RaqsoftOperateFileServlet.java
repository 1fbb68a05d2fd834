/*
 * Creates a subdirectory, or deletes a file or an empty directory, under WEB-INF/reportFiles.
 * operateType selects "add" or "remove". The target comes from reportPath appended directly to
 * that directory's absolute path. The target must resolve inside reportFiles and must exist before
 * either operation runs. Any other operateType does nothing. lang chooses the language of the
 * error messages.
 */
package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaqsoftOperateFileServlet extends HttpServlet {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 5930345877247226002L;

    /** 报表文件夹目录 */
    private static final String MAIN_DIR = "reportFiles";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        operate(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        operate(request, response);
    }

    private void operate(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String operateType = request.getParameter("operateType");
        if (logger.isDebugEnabled()) {
            logger.debug("operateType => {}", operateType);
        }
        String reportPath = request.getParameter("reportPath");
        if (logger.isDebugEnabled()) {
            logger.debug("reportPath => {}", reportPath);
        }
        String lang = request.getParameter("lang");
        if (logger.isDebugEnabled()) {
            logger.debug("lang => {}", lang);
        }

        // Any value other than "en" is stored as "zh-CN", so later checks on getLang() only ever
        // see these two values. That is why the two-way branches below cover every case.
        if ("en".equals(lang)) {
            setLang(lang);
        } else {
            setLang("zh-CN");
        }

        response.setContentType("text/html;charset=utf-8");
        // No separator is inserted, so reportPath must start with one: "/sales" resolves to
        // ".../reportFiles/sales", and an empty value gives reportFiles itself. A null value
        // yields ".../reportFilesnull", which fails the containment check.
        File target = FileUtil.file(reportDir().getAbsolutePath() + reportPath);

        if (!isWithin(reportDir(), target)) {
            throw new ServletException("en".equals(getLang()) ? "Invalid path!" : "无效路径！");
        }

        // lang is always "en" or "zh-CN" here, so one of the two branches throws for a missing
        // target.
        if (!target.exists()) {
            if ("zh-CN".equals(getLang())) {
                throw new ServletException("无效路径！");
            } else if ("en".equals(getLang())) {
                throw new ServletException("Invalid path!");
            }

        }

        if ("add".equals(operateType)) {
            String name = request.getParameter("name");
            add(name, target);
        } else if ("remove".equals(operateType)) {
            remove(target);
        }
    }

    /**
     * Creates a directory called name inside target. A blank name is rejected in the current
     * language.
     */
    private void add(String name, File target) throws ServletException {
        // 判断目录名称是否为空
        if (StrUtil.isBlank(name)) {
            if ("zh-CN".equals(getLang())) {
                logger.error("name不能为空！");
                throw new ServletException("目录名称不能为空！");
            } else if ("en".equals(getLang())) {
                logger.error("name cannot be empty!");
                throw new ServletException("name cannot be empty!");
            }

        }

        // name may contain separators or "..", so the combined path is checked against reportFiles
        // again.
        File file = FileUtil.file(target.getAbsolutePath() + File.separator + name);

        if (!isWithin(reportDir(), file)) {
            throw new ServletException("en".equals(getLang()) ? "Invalid path!" : "无效路径！");
        }

        // 相同文件已经存在，不进行处理
        if (! file.exists()) {
            file.mkdir();
        }
    }

    /**
     * A file or an empty directory is deleted. A directory that still has entries is refused with
     * a message in the current language.
     */
    private void remove(File target) throws ServletException {
        // 判断是否是空的目录或者文件
        if ((target.isDirectory() && target.listFiles().length == 0) || target.isFile()) {
            target.delete();
        } else {
            if ("zh-CN".equals(getLang())) {
                logger.error("只能删除空目录，请先删除文件！");
                throw new ServletException("只能删除空目录，请先删除文件！");
            }  else if ("en".equals(getLang())) {
                logger.error("Only empty directories can be deleted, please delete files first!");
                throw new ServletException("Only empty directories can be deleted, please delete files first!");
            }
        }
    }




    /**
     * Rebuilt from the web root on every call, giving WEB-INF/reportFiles.
     */
    private File reportDir() {
        File webRoot = FileUtil.getWebRoot();
        return FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR);
    }

    /**
     * Canonical comparison in which the base itself counts as inside, so reportPath "" targets
     * reportFiles directly, for example to add a top-level folder.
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
     * Default "zh-CN". It is overwritten at the start of every operate call.
     */
    private String lang = "zh-CN";

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
