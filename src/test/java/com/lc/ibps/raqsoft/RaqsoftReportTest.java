/*
 * Drives each report servlet and the engine builder end to end against a throwaway web root. setUp
 * makes the temporary folder the web root by swapping the context class loader and writes one
 * two-page report under WEB-INF/reportFiles; each test calls a servlet through call or error and
 * checks the response, files on disk or the exception message.
 */
package com.lc.ibps.raqsoft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert.AssertException;
import com.lc.ibps.raqsoft.constants.ExportType;
import com.lc.ibps.raqsoft.engine.RaqsoftEngine;
import com.lc.ibps.raqsoft.servlet.RaqsoftDisplayReportTreeServlet;
import com.lc.ibps.raqsoft.servlet.RaqsoftDisplayServlet;
import com.lc.ibps.raqsoft.servlet.RaqsoftExportServlet;
import com.lc.ibps.raqsoft.servlet.RaqsoftOperateFileServlet;
import com.lc.ibps.raqsoft.servlet.RaqsoftPageCountServlet;
import com.lc.ibps.raqsoft.servlet.RaqsoftUploadServlet;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.raqsoft.report.cache.CacheManager;
import com.raqsoft.report.cache.ReportEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 报表模块各 servlet 与 RaqsoftEngine 的测试，web 根目录为临时目录
 *
 */
public class RaqsoftReportTest {

    /**
     * Two pages split by the --- line: a header row plus a row with region and amount, then a
     * Total row repeating region. Tests pass only region=North, so amount renders empty and the
     * words read Region Amount North Total North.
     */
    private static final String REPORT = "Region\tAmount\n${region}\t${amount}\n---\nTotal\t${region}\n";

    /**
     * JUnit gives every test a fresh folder and deletes it afterwards, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassLoader classLoader;
    private File reportFiles;

    @Before
    public void setUp() throws Exception {
        // FileUtil.getWebRoot() 为上下文类加载器的 classpath 根目录向上两级
        URL classes = FileUtil.mkdir(new File(folder.getRoot(), "WEB-INF/classes")).toURI().toURL();
        classLoader = Thread.currentThread().getContextClassLoader();
        // Only the empty resource name, the classpath root, is answered with the temporary classes
        // folder; every other lookup goes to the parent, so library resources still load.
        Thread.currentThread().setContextClassLoader(new ClassLoader(classLoader) {
            @Override
            public URL getResource(String name) {
                return name.isEmpty() ? classes : super.getResource(name);
            }
        });
        reportFiles = new File(folder.getRoot(), "WEB-INF/reportFiles");
        FileUtil.writeUtf8String(REPORT, new File(reportFiles, "sales/x.rpx"));
    }

    @After
    public void tearDown() {
        // The loader is set per thread, and the runner may reuse the thread for other tests.
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    private static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request, String... params) throws Exception {
        // Params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated name keeps the last value because setParameter replaces.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // service dispatches by HTTP method, so the default GET reaches doGet and multipart's POST
        // reaches doPost.
        servlet.service(request, response);
        return response;
    }

    private static MockHttpServletResponse call(HttpServlet servlet, String... params) throws Exception {
        return call(servlet, new MockHttpServletRequest("GET", ""), params);
    }

    private static String error(HttpServlet servlet, MockHttpServletRequest request, String... params) {
        // Any exception escaping the servlet passes and only its message is returned; a call that
        // does not throw fails the test.
        return assertThrows(Exception.class, () -> call(servlet, request, params)).getMessage();
    }

    private static String error(HttpServlet servlet, String... params) {
        return error(servlet, new MockHttpServletRequest("GET", ""), params);
    }

    @Test
    public void reportTree() throws Exception {
        // A non-report file in the folder; the size check below shows it is left out of the tree.
        FileUtil.touch(new File(reportFiles, "sales/notes.txt"));
        HttpServlet servlet = new RaqsoftDisplayReportTreeServlet();
        JSONArray tree = JSONUtil.parseArray(call(servlet).getContentAsString());
        assertEquals("报表中心", tree.getByPath("[0].name"));
        // Paths are relative to reportFiles with a leading slash; the file leaf's name drops .rpx
        // while its path keeps it.
        assertEquals("/sales", tree.getByPath("[0].children[0].path"));
        assertEquals(1, tree.getByPath("[0].children[0].children", JSONArray.class).size());
        assertEquals("x", tree.getByPath("[0].children[0].children[0].name"));
        assertEquals("/sales/x.rpx", tree.getByPath("[0].children[0].children[0].path"));
        assertEquals("file", tree.getByPath("[0].children[0].children[0].type"));
        assertEquals("report center", JSONUtil.parseArray(call(servlet, "lang", "en").getContentAsString()).getByPath("[0].name"));
        // 其他语言为中文
        assertEquals("报表中心", JSONUtil.parseArray(call(servlet, "lang", "fr").getContentAsString()).getByPath("[0].name"));
    }

    @Test
    public void operateFile() throws Exception {
        HttpServlet servlet = new RaqsoftOperateFileServlet();
        // add creates the folder given by name inside reportPath, here the report root.
        call(servlet, "operateType", "add", "reportPath", "/", "name", "finance");
        assertTrue(new File(reportFiles, "finance").isDirectory());
        // remove takes both an empty folder and a single report file.
        call(servlet, "operateType", "remove", "reportPath", "/finance");
        call(servlet, "operateType", "remove", "reportPath", "/sales/x.rpx");
        assertFalse(new File(reportFiles, "finance").exists());
        assertFalse(new File(reportFiles, "sales/x.rpx").exists());
    }

    @Test
    public void operateFileErrors() {
        HttpServlet servlet = new RaqsoftOperateFileServlet();
        assertEquals("name cannot be empty!", error(servlet, "operateType", "add", "reportPath", "/", "name", " ", "lang", "en"));
        // 不带 lang 的请求仍为中文
        assertEquals("目录名称不能为空！", error(servlet, "operateType", "add", "reportPath", "/"));
        // /sales still holds x.rpx, so removing it is refused.
        assertEquals("只能删除空目录，请先删除文件！", error(servlet, "operateType", "remove", "reportPath", "/sales"));
        assertEquals("目录名称不能为空！", error(servlet, "operateType", "add", "reportPath", "/", "lang", "fr"));
        assertEquals("只能删除空目录，请先删除文件！", error(servlet, "operateType", "remove", "reportPath", "/sales", "lang", "fr"));
        assertEquals("无效路径！", error(servlet, "operateType", "remove", "reportPath", "/none"));
        // This request has no name yet fails on the path, so reportPath is checked before name.
        assertEquals("Invalid path!", error(servlet, "operateType", "add", "reportPath", "/../..", "lang", "en"));
        // Escaping through name is caught even when reportPath is valid.
        assertEquals("无效路径！", error(servlet, "operateType", "add", "reportPath", "/", "name", "../../x"));
    }

    /**
     * Builds a multipart body by hand with boundary b: one part named file carrying REPORT under
     * the given filename, CRLF line ends and the closing --b-- marker.
     */
    private static MockHttpServletRequest multipart(String fileName) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/raqsoft/upload");
        request.setContentType("multipart/form-data; boundary=b");
        request.setContent(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n"
                + REPORT + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    public void upload() throws Exception {
        HttpServlet servlet = new RaqsoftUploadServlet();
        // The upload lands in the reportPath folder under its original name, byte for byte.
        call(servlet, multipart("y.rpx"), "reportPath", "/sales");
        assertEquals(REPORT, FileUtil.readUtf8String(new File(reportFiles, "sales/y.rpx")));
        assertEquals("Invalid path!", error(servlet, multipart("../../y.rpx"), "reportPath", "/sales"));
        assertEquals("无效路径！", error(servlet, multipart("y.rpx"), "reportPath", "/none"));
        assertEquals("无效路径！", error(servlet, multipart("y.rpx"), "reportPath", "/none", "lang", "fr"));
        // The failed upload to /none must not create that folder.
        assertFalse(new File(reportFiles, "none").exists());
    }

    @Test
    public void display() throws Exception {
        HttpServlet servlet = new RaqsoftDisplayServlet();
        // region=North fills ${region}; amount is not sent, so its cell is empty, and the two
        // pages become two tables.
        String html = call(servlet, "reportPath", "/sales/x.rpx", "displayType", "html", "region", "North").getContentAsString();
        assertTrue(html, html.contains("<tr><td>North</td><td></td></tr></table><table border=\"1\"><tr><td>Total</td><td>North</td></tr>"));
        MockHttpServletResponse pdf = call(servlet, "reportPath", "/sales/x.rpx", "displayType", "pdf", "region", "North");
        assertTrue(pdf.getContentType().startsWith("application/pdf"));
        assertEquals(Arrays.asList("Region", "Amount", "North", "Total", "North"), words(ExportType.PDF, pdf.getContentAsByteArray()));
        // A path with no file behind it fails with the missing-file text.
        assertEquals(StateEnum.ERROR_REPORT_FILE_CANNOT_NULL.getText(), error(servlet, "reportPath", "/sales/none.rpx"));
    }

    @Test
    public void pageCount() throws Exception {
        // The --- line splits REPORT into two pages, hence "2".
        assertEquals("2", call(new RaqsoftPageCountServlet(), "reportPath", "/sales/x.rpx").getContentAsString());
    }

    @Test
    public void export() throws Exception {
        HttpServlet servlet = new RaqsoftExportServlet();
        for (ExportType type : ExportType.values()) {
            MockHttpServletResponse response = call(servlet, "reportPath", "/sales/x.rpx", "exportType", type.getValue(), "fileName", "销售", "region", "North");
            // Each export is saved as WEB-INF/exportFiles/<exportType value>/<fileName>, with no
            // extension added, and the response must carry exactly those bytes.
            byte[] file = FileUtil.readBytes(new File(folder.getRoot(), "WEB-INF/exportFiles/" + type.getValue() + "/销售"));
            assertArrayEquals(file, response.getContentAsByteArray());
            // The header must mark an attachment and carry the name encoded rather than as raw
            // Chinese characters.
            assertTrue(response.getHeader("Content-Disposition").startsWith("attachment;filename=\"%E9%94%80%E5%94%AE\""));
            assertEquals(type.getValue(), Arrays.asList("Region", "Amount", "North", "Total", "North"), words(type, file));
        }
        // csv is not an ExportType value, so it fails with the unsupported-type text.
        assertEquals(StateEnum.ERROR_REPORT_EXPORT_TYPE_NOT_SUPPORTED.getText(), error(servlet, "reportPath", "/sales/x.rpx", "exportType", "csv", "fileName", "a"));
        assertEquals("Invalid path!", error(servlet, "reportPath", "/sales/x.rpx", "exportType", "pdf", "fileName", "../../a"));
    }

    /** 用各自的程序打开导出的文件，取出其中的文字 */
    private static List<String> words(ExportType type, byte[] file) throws Exception {
        StringBuilder text = new StringBuilder();
        if (type == ExportType.PDF) {
            PdfReader reader = new PdfReader(file);
            // PdfReader numbers pages from 1, so the loop runs 1 to getNumberOfPages inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append(' ');
            }
        } else if (type == ExportType.WORD) {
            text.append(new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file))).getText());
        } else if (type == ExportType.HTML) {
            // Tags become spaces rather than vanishing, so adjacent cells such as North and Total
            // stay separate words.
            text.append(new String(file, StandardCharsets.UTF_8).replaceAll("<[^>]+>", " "));
        } else {
            Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file));
            // The Page variants give one sheet per report page, 2 here; the others put both pages
            // on a single sheet.
            assertEquals(type.getValue().endsWith("Page") ? 2 : 1, workbook.getNumberOfSheets());
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        text.append(cell.getStringCellValue()).append(' ');
                    }
                }
            }
        }
        // Splitting on runs of whitespace drops empty cells, so every format reduces to the same
        // five words.
        return Arrays.asList(text.toString().trim().split("\\s+"));
    }

    @Test
    public void engineCache() throws Exception {
        // rpxPath is relative to WEB-INF, where setUp put the report; cachable keeps the computed
        // report in the cache and releaseCache lets finalize remove it.
        RaqsoftEngine engine = RaqsoftEngine.Builder.builder().rpxPath("reportFiles/sales/x.rpx").dataSourceName("demo")
                .cachable(true).releaseCache(true)
                .httpServletRequest(new MockHttpServletRequest()).httpServletResponse(new MockHttpServletResponse())
                .raqsoftEngine();
        // The fields are private, so they are read by reflection; these names must match the
        // engine's fields.
        String cacheId = ReflectUtil.getFieldValue(engine, "cacheId").toString();
        // The cache entry is keyed by the file name x.rpx, not the full path.
        ReportEntry reportEntry = CacheManager.getInstance().getReportEntry("x.rpx");
        // The cached report is the very instance the engine holds.
        assertSame(ReflectUtil.getFieldValue(engine, "report"), reportEntry.getReportCache(cacheId).getReport());
        assertEquals(cacheId, ReflectUtil.getFieldValue(ReflectUtil.getFieldValue(engine, "raqsoftDisplayEngine"), "cacheId"));
        assertEquals(cacheId, ReflectUtil.getFieldValue(ReflectUtil.getFieldValue(engine, "raqsoftExportEngine"), "cacheId"));
        assertEquals("demo", ReflectUtil.getFieldValue(ReflectUtil.getFieldValue(engine, "context"), "defDataSourceName"));
        // finalize is invoked directly because garbage collection timing cannot be relied on;
        // afterwards the cache id no longer resolves.
        ReflectUtil.invoke(engine, "finalize");
        assertNull(reportEntry.getReportCache(cacheId));
    }

    @Test
    public void engineErrors() throws Exception {
        AssertException e = assertThrows(AssertException.class, () -> RaqsoftEngine.Builder.builder().rpxPath(" ").raqsoftEngine());
        // A blank rpxPath fails in the builder with the path-required code, before any file is
        // read.
        assertEquals(StateEnum.ERROR_REPORT_PATH_REQUIRED.getCode(), e.getCode());
        // 报表须在 WEB-INF 下
        FileUtil.writeUtf8String(REPORT, new File(folder.getRoot(), "x.rpx"));
        HttpServlet servlet = new RaqsoftDisplayServlet();
        // The file written above exists at the web root, yet reaching it through /../.. fails as
        // missing.
        assertEquals(StateEnum.ERROR_REPORT_FILE_CANNOT_NULL.getText(), error(servlet, "reportPath", "/../../x.rpx"));
        // /sales exists but is a folder, so reading it as a definition gives the definition error
        // instead.
        assertEquals(StateEnum.ERROR_REPORTDEFINE_CANNOT_NULL.getText(), error(servlet, "reportPath", "/sales"));
    }
}
