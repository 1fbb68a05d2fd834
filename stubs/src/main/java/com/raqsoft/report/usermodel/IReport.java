/*
 * 润乾报表引擎（com.raqsoft.report）IReport 的替身：计算后的报表。
 */
package com.raqsoft.report.usermodel;

import java.util.List;

public interface IReport {

    /** 各页的行，每行为单元格 */
    List<List<String[]>> getPages();
}
