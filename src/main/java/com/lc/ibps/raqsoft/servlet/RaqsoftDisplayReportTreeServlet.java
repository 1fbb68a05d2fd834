/*
 * Answers with a JSON tree of the folders and ".rpx" report files under WEB-INF/reportFiles.
 * displayTree chooses the root label from lang and walks the directory through the treeModels
 * overloads. It then prints root.list() as JSON. Each node's path is relative to reportFiles and
 * starts with "/", e.g. "/sales/monthly.rpx". The other servlets take that form as reportPath, and
 * RaqsoftOperateFileServlet needs the leading slash because it appends reportPath directly to the
 * directory path.
 */
package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONUtil;

import com.lc.ibps.raqsoft.model.TreeModel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaqsoftDisplayReportTreeServlet extends HttpServlet {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 5930345877247226002L;

    /** 报表文件夹目录 */
    private static final String MAIN_DIR = "reportFiles";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        displayTree(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        displayTree(request, response);
    }

    private void displayTree(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        String reportPath = request.getParameter("reportPath");
        if (logger.isDebugEnabled()) {
            logger.debug("reportPath => {}", reportPath);
        }

        // displayType is read only so it can be logged. The tree does not depend on it.
        String displayType = request.getParameter("displayType");
        if (logger.isDebugEnabled()) {
            logger.debug("displayType => {}", displayType);
        }

        String lang = request.getParameter("lang");
        if (logger.isDebugEnabled()) {
            logger.debug("lang => {}", lang);
        }

        File webRoot = FileUtil.getWebRoot();
        File reportDir = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator+ MAIN_DIR );


        TreeModel root = null;
        // 默认中文
        if (!"en".equals(lang)) {
            root = new TreeModel("0", "报表中心");
        } else {
            root = new TreeModel("0", "report center");
        }
        treeModels(reportDir, root);

        List<TreeModel> result = root.list();

        JSON json = JSONUtil.parse(result);
        // An indent factor of 0 writes the JSON without line breaks or indentation.
        String jsonStr = json.toJSONString(0);

        response.getWriter().print(jsonStr);
    }

    /**
     * Depth 1 lists only the direct entries of reportDir, keeping directories and names ending in
     * ".rpx" (case-sensitive). Subdirectories are walked by the overloads below.
     */
    private void treeModels(File reportDir, TreeModel root) {
        final String suffix = ".rpx";
        List<File> files = FileUtil.loopFiles(reportDir, 1, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() || pathname.getName().endsWith(suffix);
            }
        });
        treeModels("", root, suffix, files);
    }

    private void treeModels(String parentName, TreeModel root, final String suffix, List<File> files) {
        for (File file : files) {
            if (file.isDirectory()) {
                treeModels(parentName, root, suffix, file);
            } else {
                treeModel(parentName, root, suffix, file);
            }
        }
    }

    /**
     * Adds a node for one directory, then lists that directory's own entries and recurses with the
     * extended path. Ids come from fastUUID, so they differ on every request.
     */
    private void treeModels(String parentName, TreeModel root, final String suffix, File file) {
        String fileName = file.getName();
        String path = parentName + "/" +  fileName;
        TreeModel child = new TreeModel(IdUtil.fastUUID(), fileName, path);

        root.addChildren(child);

        List<File> files = FileUtil.loopFiles(file, 1, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() || pathname.getName().endsWith(suffix);
            }
        });
        treeModels(path, child, suffix, files);

    }

    /**
     * Adds a leaf of type "file". The label drops the suffix but the path keeps it: "monthly.rpx"
     * under "/sales" gets label "monthly" and path "/sales/monthly.rpx".
     */
    private void treeModel(String parentName,TreeModel root, final String suffix, File file) {
        String fileName = file.getName();
        fileName = StrUtil.removeSuffixIgnoreCase(fileName, suffix);
        String path = parentName + "/" +  file.getName();
        TreeModel child = new TreeModel(IdUtil.fastUUID(), fileName, path, "file");
        root.addChildren(child);
    }
}
