/*
 * 润乾报表引擎（com.raqsoft.report）ParamMetaData 的替身：报表定义中的参数，每个只列一次。
 */
package com.raqsoft.report.usermodel;

import java.util.ArrayList;
import java.util.List;

public class ParamMetaData {

    private final List<Param> params = new ArrayList<>();

    public void addParam(String paramName) {
        for (Param param : params) {
            if (param.getParamName().equals(paramName)) {
                return;
            }
        }
        params.add(new Param(paramName));
    }

    public int getParamCount() {
        return params.size();
    }

    public Param getParam(int index) {
        return params.get(index);
    }

    public static class Param {

        private final String paramName;

        Param(String paramName) {
            this.paramName = paramName;
        }

        public String getParamName() {
            return paramName;
        }
    }
}
