package kr.co.sysavan.sspatcher;

public final class R {
    private R() {}

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040006;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040007;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040008;

        private bool() {}
    }

    public static final class string {
        public static final int sspatcher_check_update = 0x7f0e0085;
        public static final int sspatcher_dlg_cancel = 0x7f0e0086;
        public static final int sspatcher_dlg_confirm = 0x7f0e0087;
        public static final int sspatcher_dlg_exit = 0x7f0e0088;
        public static final int sspatcher_dlg_retry = 0x7f0e0089;
        public static final int sspatcher_dlg_update = 0x7f0e008a;
        public static final int sspatcher_fatal_dlg_title = 0x7f0e008b;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0e008c;
        public static final int sspatcher_network_airplane = 0x7f0e008d;
        public static final int sspatcher_network_file_invalid = 0x7f0e008e;
        public static final int sspatcher_network_file_not_downloaded = 0x7f0e008f;
        public static final int sspatcher_network_not_available = 0x7f0e0090;
        public static final int sspatcher_network_timeout = 0x7f0e0091;
        public static final int sspatcher_notice_dlg_title = 0x7f0e0092;
        public static final int sspatcher_patcher_updating_now = 0x7f0e0093;

        private string() {}
    }

    public static final class xml {
        public static final int network_security_config = 0x7f110001;

        private xml() {}
    }
}
