/*
 * 润乾报表引擎（com.raqsoft.report）展示与导出部分的替身：把计算后的报表写成 HTML、PDF、Excel 或 Word，
 * 每页一个表格，写完关闭输出流。
 */
package com.raqsoft.report.view;

import cn.hutool.http.HtmlUtil;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.raqsoft.report.usermodel.IReport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

public class ReportWriter {

    public static void toHtml(IReport report, OutputStream out) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        for (List<String[]> page : report.getPages()) {
            html.append("<table border=\"1\">");
            for (String[] row : page) {
                html.append("<tr>");
                for (String cell : row) {
                    html.append("<td>").append(HtmlUtil.escape(cell)).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        try (OutputStream stream = out) {
            stream.write(html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void toPdf(IReport report, OutputStream out) {
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (List<String[]> page : report.getPages()) {
            PdfPTable table = new PdfPTable(columns(page));
            for (String[] row : page) {
                for (String cell : row) {
                    table.addCell(cell);
                }
                table.completeRow();
            }
            document.add(table);
            document.newPage();
        }
        document.close();
    }

    /**
     * @param xlsx 是否 Excel2007
     * @param sheetPerPage 是否每页一个工作表
     */
    public static void toExcel(IReport report, boolean xlsx, boolean sheetPerPage, OutputStream out) throws IOException {
        try (OutputStream stream = out; Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            Sheet sheet = null;
            for (List<String[]> page : report.getPages()) {
                if (sheet == null || sheetPerPage) {
                    sheet = workbook.createSheet();
                }
                for (String[] cells : page) {
                    Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                    for (int i = 0; i < cells.length; i++) {
                        row.createCell(i).setCellValue(cells[i]);
                    }
                }
            }
            workbook.write(stream);
        }
    }

    public static void toWord(IReport report, OutputStream out) throws IOException {
        try (OutputStream stream = out; XWPFDocument document = new XWPFDocument()) {
            for (List<String[]> page : report.getPages()) {
                if (!document.getTables().isEmpty()) {
                    document.createParagraph().setPageBreak(true);
                }
                XWPFTable table = document.createTable(page.size(), columns(page));
                for (int i = 0; i < page.size(); i++) {
                    for (int j = 0; j < page.get(i).length; j++) {
                        table.getRow(i).getCell(j).setText(page.get(i)[j]);
                    }
                }
            }
            document.write(stream);
        }
    }

    private static int columns(List<String[]> page) {
        return page.stream().mapToInt(row -> row.length).max().orElse(1);
    }
}
