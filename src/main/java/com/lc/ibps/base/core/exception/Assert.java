/*
 * Guard helpers that turn a false condition into an unchecked AssertException carrying the message
 * and a numeric status code; notBlank and notNull both reduce to isTrue.
 */
package com.lc.ibps.base.core.exception;

import cn.hutool.core.util.StrUtil;

/**
 * 断言，不满足时抛出带提示信息和状态码的异常
 *
 */
public class Assert {

    public static void notBlank(String value, String message, int code) {
        // Blank follows hutool's StrUtil: null, empty or whitespace only, so " " fails like null
        // does.
        isTrue(StrUtil.isNotBlank(value), message, code);
    }

    public static void notNull(Object value, String message, int code) {
        isTrue(value != null, message, code);
    }

    public static void isTrue(boolean value, String message, int code) {
        if (!value) {
            throw new AssertException(message, code);
        }
    }

    public static class AssertException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /** 状态码 */
        private final int code;

        public AssertException(String message, int code) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
