/*
 * 润乾报表引擎（com.raqsoft.report）ReportDefine 的替身，只有本模块调用的成员。
 * 替身的 .rpx 为 UTF-8 文本：一行为报表的一行，单元格以 Tab 分隔；
 * 单元格中的 ${name} 为参数；只有 --- 的一行开始新的一页。
 */
package com.raqsoft.report.model;

import com.raqsoft.report.usermodel.ParamMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportDefine {

    /** 参数 ${name} */
    public static final Pattern PARAM = Pattern.compile("\\$\\{([^}]+)}");

    /** 各页的行，每行为单元格 */
    private final List<List<String[]>> pages = new ArrayList<>();
    private final ParamMetaData paramMetaData = new ParamMetaData();

    public ReportDefine(String text) {
        List<String[]> page = new ArrayList<>();
        pages.add(page);
        for (String line : text.split("\r?\n")) {
            if ("---".equals(line.trim())) {
                page = new ArrayList<>();
                pages.add(page);
                continue;
            }
            page.add(line.split("\t", -1));
            Matcher matcher = PARAM.matcher(line);
            while (matcher.find()) {
                paramMetaData.addParam(matcher.group(1));
            }
        }
    }

    public ParamMetaData getParamMetaData() {
        return paramMetaData;
    }

    public List<List<String[]>> getPages() {
        return pages;
    }
}
