package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子报表设计文件上传
 * 
 */
public class RaqsoftUploadServlet extends HttpServlet {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = 5930345877247226002L;
	private static final String MAIN_DIR = "reportFiles";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		uploadFile(request, response);
	}

	/**
	 * 文件上传
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	private void uploadFile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String lang = request.getParameter("lang");

		if (logger.isDebugEnabled()) {
			logger.debug("lang => {}", lang);
		}

		response.setContentType("text/html");
		// 创建文件项目工厂
		FileItemFactory factory = new DiskFileItemFactory();
		// 创建文件上传的解析（处理）
		ServletFileUpload fileUpload = new ServletFileUpload(factory);
		// 判断表单项目的数据类型，必须是"multipart/form-data"

		if (!ServletFileUpload.isMultipartContent(request)) {
			// Any lang other than "en", including none, gets the Chinese message.
			if (!"en".equals(lang)) {
				response.getWriter().println("表单的enctype属性不是multipart/form-data类型");
			} else {
				response.getWriter().println("The enctype attribute of the form is not of type multipart/form-data");
			}
		}

		OutputStream out = null;
		InputStream fileStream = null;
		try {
			// 解析请求的参数
			String reportPath = request.getParameter("reportPath");

			if (logger.isDebugEnabled()) {
				logger.debug("reportPath => {}", reportPath);
			}

			File webRoot = FileUtil.getWebRoot();
			// baseDir is the root that every written file must stay under; the prefix check below
			// adds a separator, so a sibling such as "reportFiles2" does not match.
			File baseDir = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR);
			// reportPath is appended without a separator, so it is expected to start with one:
			// "/sales" gives ".../WEB-INF/reportFiles/sales". A missing reportPath becomes
			// "reportFilesnull".
			File target = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR + reportPath);
			// 判断报表目录是否存在
			if (!target.exists()) {
				if (!"en".equals(lang)) {
					throw new ServletException("无效路径！");
				} else {
					throw new ServletException("Invalid path!");
				}
			}

			// Form fields are only logged; every file item is written under target.
			List<FileItem> fileItems = fileUpload.parseRequest(request);
			for (FileItem fileItem : fileItems) {
				if (!fileItem.isFormField()) {
					String fileName = fileItem.getName();

					String parentDir = target.getAbsolutePath();

					File file = new File(parentDir, fileName);
					// 目标文件必须位于报表根目录内
					if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
						// Thrown before any output is opened for this item; items written earlier
						// in the same request stay on disk.
						throw new ServletException("Invalid path!");
					}

					// 获得文件输入流
					fileStream = fileItem.getInputStream();

					// 创建父目录
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					// 创建文件输出流
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = fileStream.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				} else {
					String fieldName = fileItem.getFieldName();
					String fieldValue = fileItem.getString();
					if (logger.isDebugEnabled()) {
						logger.debug("fieldName==>{}, fieldValue==>{}", fieldName, fieldValue);
					}
				}
			}

		} catch (FileUploadException | IOException e) {
			// Only the message is kept when wrapping as ServletException.
			logger.error(e.getMessage());
			throw new ServletException(e.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}
}
