package org.jalvator.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int mdb_danger = 0x7f020004;
        public static int mdb_danger_dark = 0x7f020005;
        public static int mdb_dark_bg = 0x7f020006;
        public static int mdb_dark_on_bg = 0x7f020007;
        public static int mdb_dark_on_surface_variant = 0x7f020008;
        public static int mdb_dark_outline = 0x7f020009;
        public static int mdb_dark_surface = 0x7f02000a;
        public static int mdb_dark_surface_variant = 0x7f02000b;
        public static int mdb_info = 0x7f02000c;
        public static int mdb_info_dark = 0x7f02000d;
        public static int mdb_light_bg = 0x7f02000e;
        public static int mdb_light_on_bg = 0x7f02000f;
        public static int mdb_light_on_surface_variant = 0x7f020010;
        public static int mdb_light_outline = 0x7f020011;
        public static int mdb_light_surface = 0x7f020012;
        public static int mdb_light_surface_variant = 0x7f020013;
        public static int mdb_on_primary = 0x7f020014;
        public static int mdb_on_primary_container = 0x7f020015;
        public static int mdb_on_primary_container_dark = 0x7f020016;
        public static int mdb_on_primary_dark = 0x7f020017;
        public static int mdb_on_secondary = 0x7f020018;
        public static int mdb_on_secondary_dark = 0x7f020019;
        public static int mdb_primary = 0x7f02001a;
        public static int mdb_primary_container = 0x7f02001b;
        public static int mdb_primary_container_dark = 0x7f02001c;
        public static int mdb_primary_dark = 0x7f02001d;
        public static int mdb_secondary = 0x7f02001e;
        public static int mdb_secondary_dark = 0x7f02001f;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_placeholder = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {
        }
    }

    public static final class plurals {
        public static int moderation_age_days = 0x7f080000;

        private plurals() {
        }
    }

    public static final class string {
        public static int age_notice = 0x7f090000;
        public static int app_name = 0x7f090002;
        public static int block_dialog_body = 0x7f090003;
        public static int block_dialog_confirm = 0x7f090004;
        public static int block_dialog_title = 0x7f090005;
        public static int business_label = 0x7f090006;
        public static int chat_back = 0x7f09000e;
        public static int chat_e2ee_state_unreadable = 0x7f09000f;
        public static int chat_e2ee_unavailable = 0x7f090010;
        public static int chat_keys_changed = 0x7f090011;
        public static int chat_line_mine = 0x7f090012;
        public static int chat_line_theirs = 0x7f090013;
        public static int chat_message_label = 0x7f090014;
        public static int chat_photo_report_hint = 0x7f090015;
        public static int chat_photos_note = 0x7f090016;
        public static int chat_refresh_matches = 0x7f090017;
        public static int chat_select_match = 0x7f090018;
        public static int chat_send = 0x7f090019;
        public static int chat_send_error = 0x7f09001a;
        public static int chat_session_not_ready = 0x7f09001b;
        public static int chat_unlock_status = 0x7f09001c;
        public static int data_notice = 0x7f09001f;
        public static int filter_age = 0x7f090023;
        public static int filter_button = 0x7f090024;
        public static int filter_distance = 0x7f090025;
        public static int filter_gender = 0x7f090026;
        public static int filter_unlimited = 0x7f090027;
        public static int gender_diverse = 0x7f090028;
        public static int gender_man = 0x7f090029;
        public static int gender_non_binary = 0x7f09002a;
        public static int gender_woman = 0x7f09002b;
        public static int language_de = 0x7f09002e;
        public static int language_en = 0x7f09002f;
        public static int language_system = 0x7f090030;
        public static int match_block = 0x7f09006a;
        public static int match_block_error = 0x7f09006b;
        public static int match_blocked = 0x7f09006c;
        public static int match_dialog_body = 0x7f09006d;
        public static int match_dialog_keep_swiping = 0x7f09006e;
        public static int match_dialog_open_chat = 0x7f09006f;
        public static int match_dialog_title = 0x7f090070;
        public static int match_discover_error = 0x7f090071;
        public static int match_interest_error = 0x7f090072;
        public static int match_interest_sent = 0x7f090073;
        public static int match_interested = 0x7f090074;
        public static int match_location_off = 0x7f090075;
        public static int match_mutual = 0x7f090076;
        public static int match_no_location = 0x7f090077;
        public static int match_pass = 0x7f090078;
        public static int match_passed = 0x7f090079;
        public static int match_request_post_mvp = 0x7f09007a;
        public static int messages_e2ee_note = 0x7f09007b;
        public static int messages_empty = 0x7f09007c;
        public static int messages_unread = 0x7f09007d;
        public static int moderation_eligible = 0x7f09007e;
        public static int moderation_filter_title = 0x7f09007f;
        public static int moderation_ineligible = 0x7f090080;
        public static int moderation_ineligible_detail = 0x7f090081;
        public static int moderation_no_tasks = 0x7f090082;
        public static int moderation_unavailable = 0x7f090083;
        public static int mood_adventure_ally = 0x7f090084;
        public static int mood_any = 0x7f090085;
        public static int mood_bang_buddy = 0x7f090086;
        public static int mood_casual_chemistry = 0x7f090087;
        public static int mood_chaotic_creator = 0x7f090088;
        public static int mood_cocktail_companion = 0x7f090089;
        public static int mood_filter = 0x7f09008a;
        public static int mood_foodie_friend = 0x7f09008b;
        public static int mood_friendly_fellowship = 0x7f09008c;
        public static int mood_heading = 0x7f09008d;
        public static int mood_lasting_love = 0x7f09008e;
        public static int mood_lonely_lightseekers = 0x7f09008f;
        public static int mood_sporty_sweetheart = 0x7f090090;
        public static int mood_traveling_teammate = 0x7f090091;
        public static int mood_unspecified = 0x7f090092;
        public static int onboarding_body = 0x7f090095;
        public static int onboarding_go_to_profile = 0x7f090096;
        public static int onboarding_title = 0x7f090097;
        public static int people_title = 0x7f090098;
        public static int photo_add = 0x7f090099;
        public static int photo_remove = 0x7f09009a;
        public static int profile_add_match_only = 0x7f09009b;
        public static int profile_add_photo = 0x7f09009c;
        public static int profile_adult = 0x7f09009d;
        public static int profile_adult_confirmed = 0x7f09009e;
        public static int profile_adult_missing = 0x7f09009f;
        public static int profile_age = 0x7f0900a0;
        public static int profile_art9 = 0x7f0900a1;
        public static int profile_art9_confirmed = 0x7f0900a2;
        public static int profile_art9_heading = 0x7f0900a3;
        public static int profile_art9_missing = 0x7f0900a4;
        public static int profile_consents_heading = 0x7f0900a5;
        public static int profile_create_account = 0x7f0900a6;
        public static int profile_delete_body = 0x7f0900a7;
        public static int profile_delete_button = 0x7f0900a8;
        public static int profile_delete_cancel = 0x7f0900a9;
        public static int profile_delete_confirm = 0x7f0900aa;
        public static int profile_delete_dialog_title = 0x7f0900ab;
        public static int profile_delete_failed = 0x7f0900ac;
        public static int profile_delete_heading = 0x7f0900ad;
        public static int profile_delete_local_failed = 0x7f0900ae;
        public static int profile_delete_pending_body = 0x7f0900af;
        public static int profile_delete_pending_title = 0x7f0900b0;
        public static int profile_delete_retry_local = 0x7f0900b1;
        public static int profile_delete_warning = 0x7f0900b2;
        public static int profile_deleted_body = 0x7f0900b3;
        public static int profile_deleted_title = 0x7f0900b4;
        public static int profile_gender = 0x7f0900b5;
        public static int profile_level_algorithm = 0x7f0900b6;
        public static int profile_level_badge = 0x7f0900b7;
        public static int profile_level_baseline = 0x7f0900b8;
        public static int profile_level_details = 0x7f0900b9;
        public static int profile_level_factor = 0x7f0900ba;
        public static int profile_level_heading = 0x7f0900bb;
        public static int profile_level_hide_details = 0x7f0900bc;
        public static int profile_level_range = 0x7f0900bd;
        public static int profile_level_register_hint = 0x7f0900be;
        public static int profile_load_error_corrupt = 0x7f0900bf;
        public static int profile_load_error_key = 0x7f0900c0;
        public static int profile_load_error_no_overwrite = 0x7f0900c1;
        public static int profile_load_error_title = 0x7f0900c2;
        public static int profile_match_only_heading = 0x7f0900c3;
        public static int profile_name_label = 0x7f0900c4;
        public static int profile_name_required = 0x7f0900c5;
        public static int profile_no_photos = 0x7f0900c6;
        public static int profile_optional_note = 0x7f0900c7;
        public static int profile_photo_error = 0x7f0900c8;
        public static int profile_photo_loading = 0x7f0900c9;
        public static int profile_photo_removed = 0x7f0900ca;
        public static int profile_photo_uploaded = 0x7f0900cb;
        public static int profile_photos_heading = 0x7f0900cc;
        public static int profile_preview_close = 0x7f0900cd;
        public static int profile_preview_heading = 0x7f0900ce;
        public static int profile_preview_open = 0x7f0900cf;
        public static int profile_preview_toggle = 0x7f0900d0;
        public static int profile_profile_saved_error = 0x7f0900d1;
        public static int profile_publish_failed = 0x7f0900d2;
        public static int profile_publish_pending = 0x7f0900d3;
        public static int profile_replace_damaged = 0x7f0900d4;
        public static int profile_replaced_damaged = 0x7f0900d5;
        public static int profile_save_publish = 0x7f0900d6;
        public static int profile_saved_published = 0x7f0900d7;
        public static int profile_server_rejected = 0x7f0900d8;
        public static int profile_setup_error = 0x7f0900d9;
        public static int profile_text_label = 0x7f0900da;
        public static int profile_your_profile = 0x7f0900db;
        public static int report_action = 0x7f0900de;
        public static int report_cancel = 0x7f0900df;
        public static int report_category_harassment_threats = 0x7f0900e0;
        public static int report_category_hate_speech_discrimination = 0x7f0900e1;
        public static int report_category_inappropriate_offensive_behaviour = 0x7f0900e2;
        public static int report_category_label = 0x7f0900e3;
        public static int report_category_other = 0x7f0900e4;
        public static int report_category_sexual_content_nudity = 0x7f0900e5;
        public static int report_category_spam_scam_fake_profile = 0x7f0900e6;
        public static int report_category_under_18_suspected = 0x7f0900e7;
        public static int report_dialog_title = 0x7f0900e8;
        public static int report_failed = 0x7f0900e9;
        public static int report_note_limit = 0x7f0900ea;
        public static int report_note_optional = 0x7f0900eb;
        public static int report_note_required = 0x7f0900ec;
        public static int report_sent = 0x7f0900ed;
        public static int report_submit = 0x7f0900ee;
        public static int server_address_debug = 0x7f0900f0;
        public static int server_debug_only = 0x7f0900f1;
        public static int server_label = 0x7f0900f2;
        public static int server_rejected = 0x7f0900f3;
        public static int server_save = 0x7f0900f4;
        public static int server_saved = 0x7f0900f5;
        public static int settings_language = 0x7f0900f6;
        public static int settings_moderation_status = 0x7f0900f7;
        public static int settings_notifications = 0x7f0900f8;
        public static int settings_notifications_placeholder = 0x7f0900f9;
        public static int settings_privacy_legal = 0x7f0900fa;
        public static int settings_privacy_legal_text = 0x7f0900fb;
        public static int settings_theme = 0x7f0900fc;
        public static int tab_matching = 0x7f090103;
        public static int tab_messages = 0x7f090104;
        public static int tab_moderation = 0x7f090105;
        public static int tab_profile = 0x7f090106;
        public static int tab_settings = 0x7f090107;
        public static int theme_dark = 0x7f090109;
        public static int theme_light = 0x7f09010a;
        public static int theme_system = 0x7f09010b;
        public static int unmatch_body = 0x7f09010e;
        public static int unmatch_confirm = 0x7f09010f;
        public static int unmatch_title = 0x7f090110;
        public static int retry_connection = 0x7f090111;
        public static int refresh_decoys = 0x7f090112;
        public static int report_button = 0x7f090113;
        public static int chat_hint = 0x7f090114;
        public static int onboarding_cta = 0x7f090115;
        public static int moderation_task_review = 0x7f090116;
        public static int moderation_task_review_decrypted = 0x7f090117;
        public static int moderation_task_report = 0x7f090118;
        public static int moderation_task_dismiss = 0x7f090119;
        public static int deletion_succeeded = 0x7f09011a;
        public static int deletion_local_wipe_pending = 0x7f09011b;
        public static int profile_delete_pending_retry = 0x7f09011c;
        public static int profile_delete_action = 0x7f09011d;
        public static int profile_delete_confirm_title = 0x7f09011e;
        public static int profile_delete_confirm_body = 0x7f09011f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Jalvator = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int locales_config = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
