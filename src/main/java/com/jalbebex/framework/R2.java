/*
 * Maps string resource names to integer ids, all inside the nested class string. The values rise
 * in the same order as the names are listed, with gaps between some runs. Most fields are
 * compile-time constants. Three blank finals get their values in a static block instead.
 */
package com.jalbebex.framework;

public final class R2 {
   public static final class string {
      /**
       * The abc_ entries form one run of consecutive ids, from 2131623939 through 2131623967, each
       * one more than the previous.
       */
      public static final int abc_action_bar_home_description = 2131623939;
      public static final int abc_action_bar_up_description = 2131623940;
      public static final int abc_action_menu_overflow_description = 2131623941;
      public static final int abc_action_mode_done = 2131623942;
      public static final int abc_activity_chooser_view_see_all = 2131623943;
      public static final int abc_activitychooserview_choose_application = 2131623944;
      public static final int abc_capital_off = 2131623945;
      public static final int abc_capital_on = 2131623946;
      public static final int abc_font_family_body_1_material = 2131623947;
      public static final int abc_font_family_body_2_material = 2131623948;
      public static final int abc_font_family_button_material = 2131623949;
      public static final int abc_font_family_caption_material = 2131623950;
      public static final int abc_font_family_display_1_material = 2131623951;
      public static final int abc_font_family_display_2_material = 2131623952;
      public static final int abc_font_family_display_3_material = 2131623953;
      public static final int abc_font_family_display_4_material = 2131623954;
      public static final int abc_font_family_headline_material = 2131623955;
      public static final int abc_font_family_menu_material = 2131623956;
      public static final int abc_font_family_subhead_material = 2131623957;
      public static final int abc_font_family_title_material = 2131623958;
      public static final int abc_search_hint = 2131623959;
      public static final int abc_searchview_description_clear = 2131623960;
      public static final int abc_searchview_description_query = 2131623961;
      public static final int abc_searchview_description_search = 2131623962;
      public static final int abc_searchview_description_submit = 2131623963;
      public static final int abc_searchview_description_voice = 2131623964;
      public static final int abc_shareactionprovider_share_with = 2131623965;
      public static final int abc_shareactionprovider_share_with_application = 2131623966;
      public static final int abc_toolbar_collapse_description = 2131623967;
      /**
       * After the abc_ run the ids jump from 2131623967 to 2131623984, so neighbouring names here
       * are not always one apart.
       */
      public static final int agree_terms_err_msg = 2131623984;
      public static final int app_name = 2131624015;
      /**
       * The common_ entries are again consecutive, 2131624122 through 2131624139, ending with
       * common_signin_button_text_long.
       */
      public static final int common_google_play_services_enable_button = 2131624122;
      public static final int common_google_play_services_enable_text = 2131624123;
      public static final int common_google_play_services_enable_title = 2131624124;
      public static final int common_google_play_services_install_button = 2131624125;
      public static final int common_google_play_services_install_text = 2131624126;
      public static final int common_google_play_services_install_title = 2131624127;
      public static final int common_google_play_services_notification_channel_name = 2131624128;
      public static final int common_google_play_services_notification_ticker = 2131624129;
      public static final int common_google_play_services_unknown_issue = 2131624130;
      public static final int common_google_play_services_unsupported_text = 2131624131;
      public static final int common_google_play_services_update_button = 2131624132;
      public static final int common_google_play_services_update_text = 2131624133;
      public static final int common_google_play_services_update_title = 2131624134;
      public static final int common_google_play_services_updating_text = 2131624135;
      public static final int common_google_play_services_wear_update_text = 2131624136;
      public static final int common_open_on_phone = 2131624137;
      public static final int common_signin_button_text = 2131624138;
      public static final int common_signin_button_text_long = 2131624139;
      public static final int continue_button = 2131624152;
      public static final int dev_recurly_api = 2131624208;
      public static final int exception_registration_callback_missing = 2131624308;
      public static final int gcm_fallback_notification_channel_label = 2131624344;
      /**
       * Blank final: its value comes from the static block, so it is not a compile-time constant,
       * cannot serve as a switch case label, and is read at run time rather than copied into
       * callers.
       */
      public static final int last_update_test_preferences;
      public static final int marketing_setting_msg = 2131624466;
      public static final int offer_hubble_condition = 2131624614;
      public static final int offer_hubble_opt_out = 2131624615;
      /**
       * Blank final set in the static block, like last_update_test_preferences.
       */
      public static final int please_wait;
      public static final int prod_recurly_api = 2131624697;
      public static final int protecting_your_information = 2131624711;
      public static final int search_menu_title = 2131624786;
      public static final int status_bar_notification_info_overflow = 2131624881;
      public static final int stay_in_touch = 2131624882;
      public static final int terms_condition = 2131624904;
      /**
       * Blank final set in the static block; its id 2131624961 sits just below
       * updated_terms_of_service_msg at 2131624962.
       */
      public static final int update_test;
      public static final int updated_terms_of_service_msg = 2131624962;
      public static final int you_are_not_updated_message = 2131625022;
      public static final int you_are_not_updated_title = 2131625023;
      public static final int you_are_updated_message = 2131625024;
      public static final int you_are_updated_title = 2131625025;

      static {
         // Java requires each blank static final to be assigned exactly once before class
         // initialization ends, which these three assignments satisfy.
         last_update_test_preferences = 2131624420;
         please_wait = 2131624685;
         update_test = 2131624961;
      }
   }
}
