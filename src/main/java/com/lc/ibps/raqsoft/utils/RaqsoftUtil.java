/*
 * Helpers that read a report definition from disk and stream a stored file back to the client as a
 * download.
 */
package com.lc.ibps.raqsoft.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.servlet.ServletUtil;

import com.raqsoft.report.model.ReportDefine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raqsoft报表工具类
 *
 */
public class RaqsoftUtil {

    /**
     * 读取报表定义文件
     *
     * @param path 报表定义文件路径
     * @return 报表定义，读取失败时为 null
     */
    public static ReportDefine read(String path) {
        try {
            // Read as UTF-8; only hutool's IORuntimeException, raised for a missing or unreadable
            // file, becomes null, so errors thrown by ReportDefine itself still propagate.
            return new ReportDefine(FileUtil.readUtf8String(path));
        } catch (IORuntimeException e) {
            return null;
        }
    }

    /**
     * 以附件下载文件，文件名经过编码，中文名不会乱码
     *
     * @param filePath 文件路径
     * @param fileName 下载的文件名
     */
    public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName) {
        // The MIME type comes from the download name's extension via the servlet context, falling
        // back to a generic binary type when the extension is unknown.
        String contentType = ObjectUtil.defaultIfNull(request.getServletContext().getMimeType(fileName), "application/octet-stream");
        ServletUtil.write(response, FileUtil.getInputStream(filePath), contentType, fileName);
    }
}
