package com.example.icecastplayer;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int bg_app_gradient = 2131230841;
    public static int bg_hero_card = 2131230842;
    public static int bg_panel = 2131230843;
    public static int bg_station_badge = 2131230844;
    public static int bg_station_card = 2131230845;
    public static int ic_exit = 2131230949;
    public static int ic_refresh = 2131230958;
    public static int joyfm_logo = 2131230961;
  }

  public static final class style {
    private style() {}

    public static int Theme_IcecastPlayer = 2131886668;
  }

  public static final class string {
    private string() {}

    public static int allow_now = 2131820571;
    public static int app_name = 2131820573;
    public static int app_settings_opened = 2131820574;
    public static int app_subtitle = 2131820575;
    public static int audio_output_headphone = 2131820577;
    public static int audio_output_headphone_summary = 2131820578;
    public static int audio_output_label = 2131820579;
    public static int audio_output_speaker = 2131820580;
    public static int audio_output_speaker_summary = 2131820581;
    public static int audio_output_switched_headphone = 2131820582;
    public static int audio_output_switched_speaker = 2131820583;
    public static int background_data_data_saver = 2131820584;
    public static int background_data_prompt_message = 2131820585;
    public static int background_data_prompt_title = 2131820586;
    public static int background_data_settings_opened = 2131820587;
    public static int background_data_unknown = 2131820588;
    public static int background_data_unrestricted = 2131820589;
    public static int battery_already_unrestricted = 2131820590;
    public static int battery_prompt_message = 2131820591;
    public static int battery_prompt_title = 2131820592;
    public static int battery_request_opened = 2131820593;
    public static int battery_unrestricted_off = 2131820594;
    public static int battery_unrestricted_on = 2131820595;
    public static int delete_recording = 2131820614;
    public static int delete_recording_message = 2131820615;
    public static int delete_recording_title = 2131820616;
    public static int downloading_update_message = 2131820617;
    public static int downloading_update_title = 2131820618;
    public static int exit = 2131820638;
    public static int failed_connect = 2131820694;
    public static int failed_load = 2131820695;
    public static int group_placeholder = 2131820696;
    public static int install_permission_message = 2131820699;
    public static int install_permission_opened = 2131820700;
    public static int install_permission_title = 2131820701;
    public static int installer_failed_open = 2131820702;
    public static int installer_opened = 2131820703;
    public static int latest_version = 2131820705;
    public static int listener_count_loading = 2131820706;
    public static int listener_count_offline = 2131820707;
    public static int listener_count_value = 2131820708;
    public static int listener_refresh_running = 2131820709;
    public static int loaded_count = 2131820710;
    public static int loading_streams = 2131820711;
    public static int monitor_help_text = 2131820756;
    public static int monitor_recipient_hint = 2131820757;
    public static int monitor_save_settings = 2131820758;
    public static int monitor_sender_email_hint = 2131820759;
    public static int monitor_sender_password_hint = 2131820760;
    public static int monitor_settings_saved_disabled = 2131820761;
    public static int monitor_settings_saved_enabled = 2131820762;
    public static int monitor_status_disabled = 2131820763;
    public static int monitor_status_enabled_email_missing = 2131820764;
    public static int monitor_status_enabled_email_ready = 2131820765;
    public static int monitor_title = 2131820766;
    public static int network_permission_ready = 2131820829;
    public static int no_streams = 2131820830;
    public static int not_now = 2131820831;
    public static int nothing_selected = 2131820832;
    public static int now_playing_label = 2131820833;
    public static int open_settings = 2131820834;
    public static int permission_popup_notice = 2131820840;
    public static int permission_status_loading = 2131820841;
    public static int permission_summary_title = 2131820842;
    public static int ready_suffix = 2131820843;
    public static int recording_delete_failed_message = 2131820844;
    public static int recording_deleted_message = 2131820845;
    public static int recording_disabled_android_6 = 2131820846;
    public static int recording_help_text = 2131820847;
    public static int recording_request_storage = 2131820848;
    public static int recording_requires_android_7 = 2131820849;
    public static int recording_requires_stream = 2131820850;
    public static int recording_start = 2131820851;
    public static int recording_started_message = 2131820852;
    public static int recording_status_active = 2131820853;
    public static int recording_status_active_path = 2131820854;
    public static int recording_status_idle = 2131820855;
    public static int recording_status_placeholder = 2131820856;
    public static int recording_stop = 2131820857;
    public static int recording_stopped_message = 2131820858;
    public static int recording_title = 2131820859;
    public static int recordings_empty = 2131820860;
    public static int recordings_refresh = 2131820861;
    public static int recordings_saved_title = 2131820862;
    public static int refresh = 2131820863;
    public static int reloaded_suffix = 2131820864;
    public static int retry = 2131820865;
    public static int settings_not_available = 2131820870;
    public static int stations_label = 2131820873;
    public static int status_buffering = 2131820875;
    public static int status_playing = 2131820876;
    public static int status_ready_playing = 2131820877;
    public static int storage_permission_required = 2131820878;
    public static int storage_settings_opened = 2131820879;
    public static int storage_status_missing = 2131820880;
    public static int storage_status_ready = 2131820881;
    public static int tap_to_pause_or_switch = 2131820882;
    public static int tap_to_play = 2131820883;
    public static int update_check_config_note = 2131820884;
    public static int update_download_failed_message = 2131820885;
    public static int update_download_failed_title = 2131820886;
    public static int update_now = 2131820887;
  }

  public static final class id {
    private id() {}

    public static int appSubtitle = 2131361874;
    public static int appTitle = 2131361875;
    public static int audioOutputLabel = 2131361879;
    public static int audioOutputSummary = 2131361880;
    public static int audioOutputToggleGroup = 2131361881;
    public static int cardRoot = 2131361904;
    public static int deleteRecordingButton = 2131361945;
    public static int exitButton = 2131361985;
    public static int groupText = 2131362066;
    public static int headerCard = 2131362070;
    public static int headerLogo = 2131362071;
    public static int headphoneButton = 2131362073;
    public static int helperText = 2131362074;
    public static int listenerCountText = 2131362109;
    public static int loadingIndicator = 2131362110;
    public static int monitorCard = 2131362142;
    public static int monitorEnabledSwitch = 2131362143;
    public static int monitorRecipientInput = 2131362144;
    public static int monitorSenderEmailInput = 2131362145;
    public static int monitorSenderPasswordInput = 2131362146;
    public static int monitorStatusText = 2131362147;
    public static int nowPlayingCard = 2131362197;
    public static int nowPlayingGroup = 2131362198;
    public static int nowPlayingLabel = 2131362199;
    public static int nowPlayingTitle = 2131362200;
    public static int permissionInfoCard = 2131362233;
    public static int permissionStatusText = 2131362234;
    public static int playerControls = 2131362236;
    public static int recordingCard = 2131362245;
    public static int recordingMeta = 2131362246;
    public static int recordingStatusText = 2131362247;
    public static int recordingStorageStatusText = 2131362248;
    public static int recordingTitle = 2131362249;
    public static int recordingsEmptyText = 2131362250;
    public static int recordingsList = 2131362251;
    public static int refreshButton = 2131362253;
    public static int refreshRecordingsButton = 2131362254;
    public static int requestStorageButton = 2131362256;
    public static int saveMonitorSettingsButton = 2131362264;
    public static int speakerButton = 2131362304;
    public static int startRecordingButton = 2131362319;
    public static int stationsLabel = 2131362324;
    public static int statusText = 2131362325;
    public static int stopRecordingButton = 2131362328;
    public static int streamList = 2131362329;
    public static int titleText = 2131362369;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;
    public static int item_recording = 2131558457;
    public static int item_stream = 2131558458;
  }

  public static final class color {
    private color() {}

    public static int app_background = 2131099677;
    public static int app_on_background = 2131099678;
    public static int app_on_primary = 2131099679;
    public static int app_on_primary_container = 2131099680;
    public static int app_on_secondary = 2131099681;
    public static int app_on_secondary_container = 2131099682;
    public static int app_on_surface = 2131099683;
    public static int app_on_surface_variant = 2131099684;
    public static int app_primary = 2131099685;
    public static int app_primary_container = 2131099686;
    public static int app_secondary = 2131099687;
    public static int app_secondary_container = 2131099688;
    public static int app_surface = 2131099689;
    public static int app_surface_variant = 2131099690;
    public static int card_stroke = 2131099705;
    public static int hero_on_surface = 2131099763;
    public static int hero_subtitle = 2131099764;
    public static int ic_launcher_background = 2131099767;
    public static int seed = 2131100439;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017152;
    public static int network_security_config = 2132017153;
  }
}
