/*
 * 润乾报表引擎（com.raqsoft.report）Engine 的替身：以 Context 中的参数值替换报表定义中的 ${name}，没有值时为空。
 */
package com.raqsoft.report.usermodel;

import cn.hutool.core.util.ReUtil;

import com.raqsoft.report.model.ReportDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Engine {

    private final ReportDefine reportDefine;
    private final Context context;

    public Engine(ReportDefine reportDefine, Context context) {
        this.reportDefine = reportDefine;
        this.context = context;
    }

    public IReport calc() {
        List<List<String[]>> pages = new ArrayList<>();
        for (List<String[]> rows : reportDefine.getPages()) {
            List<String[]> page = new ArrayList<>();
            for (String[] row : rows) {
                page.add(Arrays.stream(row).map(this::fill).toArray(String[]::new));
            }
            pages.add(page);
        }
        return () -> pages;
    }

    private String fill(String cell) {
        return ReUtil.replaceAll(cell, ReportDefine.PARAM, matcher -> Objects.toString(context.getParamValue(matcher.group(1)), ""));
    }
}
