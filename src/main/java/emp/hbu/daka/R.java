package emp.hbu.daka;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_down_activated=0x7f020000;
        public static final int arrow_down_active=0x7f020001;
        public static final int arrow_down_disabled=0x7f020002;
        public static final int arrow_left_activated=0x7f020003;
        public static final int arrow_left_active=0x7f020004;
        public static final int arrow_left_disabled=0x7f020005;
        public static final int arrow_right_activated=0x7f020006;
        public static final int arrow_right_active=0x7f020007;
        public static final int arrow_right_disabled=0x7f020008;
        public static final int arrow_up_activated=0x7f020009;
        public static final int arrow_up_active=0x7f02000a;
        public static final int arrow_up_disabled=0x7f02000b;
        public static final int bottomslice=0x7f02000c;
        public static final int flip_activated=0x7f02000d;
        public static final int flip_active=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int inbox=0x7f020011;
        public static final int logo=0x7f020012;
        public static final int search_cross_activated=0x7f020013;
        public static final int search_cross_active=0x7f020014;
        public static final int search_cross_disabled=0x7f020015;
        public static final int seek_activated=0x7f020016;
        public static final int seek_active=0x7f020017;
        public static final int seek_disabled=0x7f020018;
        public static final int splash=0x7f020019;
        public static final int topslice=0x7f02001a;
    }
    public static final class id {
        public static final int appIcon=0x7f060000;
        public static final int description=0x7f060006;
        public static final int paused_text=0x7f060007;
        public static final int progress_bar=0x7f060005;
        public static final int progress_bar_frame=0x7f060004;
        public static final int progress_text=0x7f060001;
        public static final int time_remaining=0x7f060003;
        public static final int title=0x7f060002;
    }
    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar=0x7f030000;
    }
    public static final class string {
        public static final int about1=0x7f04001f;
        public static final int about2=0x7f040020;
        public static final int about3=0x7f040021;
        public static final int about4=0x7f040022;
        public static final int about5=0x7f040023;
        public static final int app_name=0x7f040017;
        public static final int base1=0x7f04001a;
        public static final int base2=0x7f04001b;
        public static final int base_direction=0x7f040019;
        public static final int base_sound=0x7f04001c;
        public static final int change_base=0x7f040018;
        public static final int kilobytes_per_second=0x7f040014;
        public static final int load_error=0x7f04001e;
        public static final int notification_download_complete=0x7f040000;
        public static final int notification_download_failed=0x7f040001;
        public static final int settings=0x7f04001d;
        public static final int state_completed=0x7f040007;
        public static final int state_connecting=0x7f040005;
        public static final int state_downloading=0x7f040006;
        public static final int state_failed=0x7f040013;
        public static final int state_failed_cancelled=0x7f040012;
        public static final int state_failed_fetching_url=0x7f040010;
        public static final int state_failed_sdcard_full=0x7f040011;
        public static final int state_failed_unlicensed=0x7f04000f;
        public static final int state_fetching_url=0x7f040004;
        public static final int state_idle=0x7f040003;
        public static final int state_paused_by_request=0x7f04000a;
        public static final int state_paused_need_cellular_permission=0x7f04000b;
        public static final int state_paused_network_setup_failure=0x7f040009;
        public static final int state_paused_network_unavailable=0x7f040008;
        public static final int state_paused_roaming=0x7f04000d;
        public static final int state_paused_sdcard_unavailable=0x7f04000e;
        public static final int state_paused_wifi_disabled=0x7f04000c;
        public static final int state_unknown=0x7f040002;
        public static final int time_remaining=0x7f040015;
        public static final int time_remaining_notification=0x7f040016;
    }
    public static final class style {
        public static final int ButtonBackground=0x7f050003;
        public static final int NotificationText=0x7f050000;
        public static final int NotificationTextShadow=0x7f050001;
        public static final int NotificationTitle=0x7f050002;
    }
}
