package org.telriza.external;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020093;
    }
    public static final class id {
        public static final int alertTitle = 0x7f09004e;
        public static final int contentPanel = 0x7f090050;
        public static final int customPanel = 0x7f090052;
        public static final int icon = 0x7f09004d;
        public static final int message = 0x7f090051;
        public static final int parentPanel = 0x7f09004a;
        public static final int title_template = 0x7f09004c;
        public static final int titleDivider = 0x7f09004f;
        public static final int topPanel = 0x7f09004b;
    }
    public static final class layout {
        public static final int qustom_dialog_layout = 0x7f03001a;
    }
    public static final class string {
        public static final int alert_image_content_description = 0x7f0a000e;
        public static final int app_name = 0x7f0a000d;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0059;
        public static final int AppTheme = 0x7f0b005a;
    }
}
