package androidx.core;

public final class R {

    public static final class attr {
        public static final int alpha = 2130903082;
        public static final int font = 2130903169;
        public static final int fontProviderAuthority = 2130903171;
        public static final int fontProviderCerts = 2130903172;
        public static final int fontProviderFetchStrategy = 2130903173;
        public static final int fontProviderFetchTimeout = 2130903174;
        public static final int fontProviderPackage = 2130903175;
        public static final int fontProviderQuery = 2130903176;
        public static final int fontStyle = 2130903177;
        public static final int fontVariationSettings = 2130903178;
        public static final int fontWeight = 2130903179;
        public static final int ttcIndex = 2130903322;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034194;
        public static final int notification_icon_bg_color = 2131034195;
        public static final int ripple_material_light = 2131034205;
        public static final int secondary_text_default_material_light = 2131034207;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099730;
        public static final int compat_button_inset_vertical_material = 2131099731;
        public static final int compat_button_padding_horizontal_material = 2131099732;
        public static final int compat_button_padding_vertical_material = 2131099733;
        public static final int compat_control_corner_material = 2131099734;
        public static final int compat_notification_large_icon_max_height = 2131099735;
        public static final int compat_notification_large_icon_max_width = 2131099736;
        public static final int notification_action_icon_size = 2131099757;
        public static final int notification_action_text_size = 2131099758;
        public static final int notification_big_circle_margin = 2131099759;
        public static final int notification_content_margin_start = 2131099760;
        public static final int notification_large_icon_height = 2131099761;
        public static final int notification_large_icon_width = 2131099762;
        public static final int notification_main_column_padding_top = 2131099763;
        public static final int notification_media_narrow_margin = 2131099764;
        public static final int notification_right_icon_size = 2131099765;
        public static final int notification_right_side_padding_top = 2131099766;
        public static final int notification_small_icon_background_padding = 2131099767;
        public static final int notification_small_icon_size_as_large = 2131099768;
        public static final int notification_subtext_size = 2131099769;
        public static final int notification_top_pad = 2131099770;
        public static final int notification_top_pad_large_text = 2131099771;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165341;
        public static final int notification_bg = 2131165342;
        public static final int notification_bg_low = 2131165343;
        public static final int notification_bg_low_normal = 2131165344;
        public static final int notification_bg_low_pressed = 2131165345;
        public static final int notification_bg_normal = 2131165346;
        public static final int notification_bg_normal_pressed = 2131165347;
        public static final int notification_icon_background = 2131165348;
        public static final int notification_template_icon_bg = 2131165349;
        public static final int notification_template_icon_low_bg = 2131165350;
        public static final int notification_tile_bg = 2131165351;
        public static final int notify_panel_notification_icon_bg = 2131165352;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230733;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int async = 2131230756;
        public static final int blocking = 2131230761;
        public static final int chronometer = 2131230782;
        public static final int forever = 2131230815;
        public static final int icon = 2131230827;
        public static final int icon_group = 2131230828;
        public static final int info = 2131230832;
        public static final int italic = 2131230840;
        public static final int line1 = 2131230848;
        public static final int line3 = 2131230850;
        public static final int normal = 2131230879;
        public static final int notification_background = 2131230883;
        public static final int notification_main_column = 2131230884;
        public static final int notification_main_column_container = 2131230885;
        public static final int right_icon = 2131230898;
        public static final int right_side = 2131230899;
        public static final int tag_transition_group = 2131230937;
        public static final int tag_unhandled_key_event_manager = 2131230938;
        public static final int tag_unhandled_key_listeners = 2131230939;
        public static final int text = 2131230946;
        public static final int text2 = 2131230947;
        public static final int time = 2131230950;
        public static final int title = 2131230951;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361833;
        public static final int notification_action_tombstone = 2131361834;
        public static final int notification_template_custom_big = 2131361835;
        public static final int notification_template_icon_group = 2131361836;
        public static final int notification_template_part_chronometer = 2131361837;
        public static final int notification_template_part_time = 2131361838;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558583;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624174;
        public static final int TextAppearance_Compat_Notification_Info = 2131624175;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624176;
        public static final int TextAppearance_Compat_Notification_Time = 2131624177;
        public static final int TextAppearance_Compat_Notification_Title = 2131624178;
        public static final int Widget_Compat_NotificationActionContainer = 2131624284;
        public static final int Widget_Compat_NotificationActionText = 2131624285;

        private style() {
        }
    }

    private R() {
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, R.attr.alpha};
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
