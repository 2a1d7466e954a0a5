package com.ixviria.majk;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int audiodial=0x7f040000;
        public static final int audiotext=0x7f040001;
        public static final int calendarday=0x7f040002;
        public static final int calendarhiday=0x7f040003;
        public static final int calendarmonth=0x7f040004;
        public static final int detailstext=0x7f040005;
        public static final int exhibtext=0x7f040006;
        public static final int exhibtitle=0x7f040007;
        public static final int maptext=0x7f040008;
        public static final int menubutton=0x7f040009;
        public static final int menushadow=0x7f04000a;
        public static final int menutitle=0x7f04000b;
        public static final int rowtext=0x7f04000c;
        public static final int rowtitle=0x7f04000d;
        public static final int toolbar=0x7f04000e;
    }
    public static final class drawable {
        public static final int audio_button=0x7f020000;
        public static final int audio_button_nr=0x7f020001;
        public static final int audio_button_sel=0x7f020002;
        public static final int audio_control=0x7f020003;
        public static final int audio_dial=0x7f020004;
        public static final int audio_exhibition=0x7f020005;
        public static final int audio_number=0x7f020006;
        public static final int audio_number_sel=0x7f020007;
        public static final int audio_pause=0x7f020008;
        public static final int audio_play=0x7f020009;
        public static final int audio_progress=0x7f02000a;
        public static final int audio_progress_sel=0x7f02000b;
        public static final int audio_qr=0x7f02000c;
        public static final int audio_rewind=0x7f02000d;
        public static final int calendar_bottom=0x7f02000e;
        public static final int calendar_day=0x7f02000f;
        public static final int calendar_image=0x7f020010;
        public static final int calendar_left=0x7f020011;
        public static final int calendar_right=0x7f020012;
        public static final int calendar_top=0x7f020013;
        public static final int common_arrow=0x7f020014;
        public static final int common_bg=0x7f020015;
        public static final int common_footer=0x7f020016;
        public static final int common_line=0x7f020017;
        public static final int common_title=0x7f020018;
        public static final int exhibition_bg=0x7f020019;
        public static final int exhibition_darkbutton=0x7f02001a;
        public static final int exhibition_lightbutton=0x7f02001b;
        public static final int exhibition_text=0x7f02001c;
        public static final int header=0x7f02001d;
        public static final int header_default=0x7f02001e;
        public static final int ic_launcher=0x7f02001f;
        public static final int lang_download=0x7f020020;
        public static final int lang_open=0x7f020021;
        public static final int lang_progress=0x7f020022;
        public static final int lang_progressline=0x7f020023;
        public static final int list_date=0x7f020024;
        public static final int list_field=0x7f020025;
        public static final int list_find=0x7f020026;
        public static final int list_findbg=0x7f020027;
        public static final int list_findbutton=0x7f020028;
        public static final int list_image=0x7f020029;
        public static final int map_popup=0x7f02002a;
        public static final int menu_audio=0x7f02002b;
        public static final int menu_bg=0x7f02002c;
        public static final int menu_calendar=0x7f02002d;
        public static final int menu_dot=0x7f02002e;
        public static final int menu_dot_sel=0x7f02002f;
        public static final int menu_exhibition=0x7f020030;
        public static final int menu_info=0x7f020031;
        public static final int menu_intro=0x7f020032;
        public static final int menu_language=0x7f020033;
        public static final int menu_maps=0x7f020034;
        public static final int menu_music=0x7f020035;
        public static final int menu_news=0x7f020036;
        public static final int music_pause=0x7f020037;
        public static final int music_play=0x7f020038;
        public static final int news_bg=0x7f020039;
        public static final int news_left=0x7f02003a;
        public static final int news_left_nr=0x7f02003b;
        public static final int news_left_sel=0x7f02003c;
        public static final int news_right=0x7f02003d;
        public static final int news_right_nr=0x7f02003e;
        public static final int news_right_sel=0x7f02003f;
        public static final int piece_audioicon=0x7f020040;
        public static final int piece_date=0x7f020041;
        public static final int piece_exhibition=0x7f020042;
        public static final int piece_exhibitionicon=0x7f020043;
        public static final int piece_map=0x7f020044;
        public static final int piece_mapicon=0x7f020045;
        public static final int piece_name=0x7f020046;
        public static final int piece_nav=0x7f020047;
        public static final int piece_next=0x7f020048;
        public static final int piece_prev=0x7f020049;
        public static final int piece_share=0x7f02004a;
        public static final int row_bg=0x7f02004b;
        public static final int search_bg=0x7f02004c;
        public static final int search_button=0x7f02004d;
        public static final int search_field=0x7f02004e;
        public static final int search_icon=0x7f02004f;
        public static final int separator=0x7f020050;
        public static final int splash=0x7f020051;
        public static final int splashmajk=0x7f020052;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int nolang=0x7f030001;
        public static final int novideos=0x7f030002;
        public static final int search=0x7f030003;
        public static final int share=0x7f030004;
        public static final int sharetitle=0x7f030005;
    }
}
