package com.ixsator.supai.call;

public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static int file_paths         = 0x7f0b0000;
        public static int no_backup          = 0x7f0b0002;
        public static int network_security_config = 0x7f0b0001;
    }
}
