/*
 * 润乾报表引擎（com.raqsoft.report）Context 的替身：计算报表时的默认数据源名与参数值。
 */
package com.raqsoft.report.usermodel;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private String defDataSourceName;
    private final Map<String, Object> paramValues = new HashMap<>();

    public void setDefDataSourceName(String defDataSourceName) {
        this.defDataSourceName = defDataSourceName;
    }

    public void setParamValue(String paramName, Object value) {
        paramValues.put(paramName, value);
    }

    public Object getParamValue(String paramName) {
        return paramValues.get(paramName);
    }
}
