/*
 * Lists the report export formats by the string a request sends for each.
 */
package com.lc.ibps.raqsoft.constants;

/**
 * 报表导出的文件类型
 *
 */
public enum ExportType {

    EXCEL("excel"),
    EXCEL_PAGE("excelPage"),
    EXCEL2007("excel2007"),
    EXCEL2007_PAGE("excel2007Page"),
    WORD("word"),
    PDF("pdf"),
    HTML("html");

    /** 请求中的导出类型 */
    private final String value;

    ExportType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否支持的导出类型，不区分大小写
     */
    public static boolean isValid(String exportType) {
        for (ExportType type : values()) {
            // Case is ignored, so "PDF" or "Excel2007Page" pass; a null argument matches nothing,
            // since equalsIgnoreCase returns false for null, and the method gives false.
            if (type.value.equalsIgnoreCase(exportType)) {
                return true;
            }
        }
        return false;
    }
}
