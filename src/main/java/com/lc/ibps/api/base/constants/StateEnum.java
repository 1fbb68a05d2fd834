/*
 * Pairs each numeric report error code with its Chinese message; callers hand getText and getCode
 * to Assert, so a failed check carries both.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及提示信息
 *
 */
public enum StateEnum {

    ERROR_REPORT_PATH_REQUIRED(6120001, "报表路径不能为空！"),
    ERROR_REPORT_FILE_CANNOT_NULL(6120002, "报表文件不存在！"),
    ERROR_REPORTDEFINE_CANNOT_NULL(6120003, "报表定义读取失败！"),
    ERROR_REPORT_EXPORT_TYPE_NOT_SUPPORTED(6120004, "不支持的导出类型！");

    /** 状态码 */
    private final int code;
    /** 提示信息 */
    private final String text;

    StateEnum(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
