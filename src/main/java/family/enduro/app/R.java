package family.enduro.app;

public final class R {
  private R() {}

  public static final class color {
    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f06003c;
    public static int colorPrimaryDark = 0x7f06003d;
    public static int iconBackground = 0x7f060085;
    public static int notification_icon_color = 0x7f06031d;
    public static int splashscreen_background = 0x7f060330;

    private color() {
    }
  }

  public static final class drawable {
    public static int assets_androidiconforeground = 0x7f08007b;
    public static int assets_apps_yandexmaps = 0x7f08007c;
    public static int assets_apps_yandexnavigator = 0x7f08007d;
    public static int assets_brand_canam = 0x7f08007e;
    public static int assets_brand_husqvarna = 0x7f08007f;
    public static int assets_connectiqbadge = 0x7f080080;
    public static int assets_logowordmark = 0x7f080081;
    public static int ic_launcher_background = 0x7f080110;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801b8;
    public static int node_modules_exporouter_assets_error = 0x7f0801b9;
    public static int node_modules_exporouter_assets_file = 0x7f0801ba;
    public static int node_modules_exporouter_assets_forward = 0x7f0801bb;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801bc;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801bd;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801be;
    public static int node_modules_maplibre_maplibrereactnative_lib_commonjs_assets_heading = 0x7f0801bf;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801c0;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801c1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801c2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801c3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801c4;
    public static int notification_icon = 0x7f0801cc;
    public static int rn_edit_text_material = 0x7f0801d9;
    public static int splashscreen_logo = 0x7f0801eb;

    private drawable() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0046;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int assets_sounds_chatin = 0x7f120000;
    public static int assets_sounds_chatout = 0x7f120001;
    public static int keep = 0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120018;
    public static int node_modules_expogooglefonts_blackopsone_400regular_blackopsone_400regular = 0x7f120019;
    public static int node_modules_expogooglefonts_oswald_600semibold_oswald_600semibold = 0x7f12001a;
    public static int node_modules_expogooglefonts_oswald_700bold_oswald_700bold = 0x7f12001b;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f13001d;
    public static int expo_runtime_version = 0x7f1300b2;
    public static int expo_splash_screen_resize_mode = 0x7f1300b3;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300b4;
    public static int expo_system_ui_user_interface_style = 0x7f1300b5;
    public static int gcm_defaultSenderId = 0x7f1300c4;
    public static int google_api_key = 0x7f1300c8;
    public static int google_app_id = 0x7f1300c9;
    public static int google_crash_reporting_api_key = 0x7f1300ca;
    public static int google_storage_bucket = 0x7f1300cb;
    public static int project_id = 0x7f130157;
    public static int react_native_dev_server_ip = 0x7f130159;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140247;

    private style() {
    }
  }
}
