package com.ixmeno.lib.exchange.base;

public final class R {
    public static final class string {
        public static final int exch_logger_file_disabled = 0x7f090065;
        public static final int exch_logger_file_enabled = 0x7f090066;
    }
}
