package com.solvalix;

public final class R {
  private R() {}

  public static final class color {
    public static int background_progress_color = 0x7f060022;
    public static int background_video_color = 0x7f060023;
    public static int black = 0x7f060025;
    public static int black_translucent = 0x7f060026;
    public static int colorAccent = 0x7f06003b;
    public static int colorPrimary = 0x7f06003c;
    public static int colorPrimaryDark = 0x7f06003d;
    public static int line_button = 0x7f060086;
    public static int line_color = 0x7f060087;
    public static int progress_color = 0x7f060327;
    public static int red = 0x7f060328;
    public static int shadow_color = 0x7f06032f;
    public static int top_bottom = 0x7f060339;
    public static int trim_color = 0x7f06033a;
    public static int white = 0x7f06033b;

    private color() {
    }
  }

  public static final class drawable {
    public static int airpodsmax = 0x7f080077;
    public static int arrow_trianglehead_left_and_right_righttriangle_left_righttriangle_right = 0x7f080078;
    public static int arrow_uturn_backward = 0x7f080079;
    public static int arrow_uturn_forward = 0x7f08007a;
    public static int chevron_compact_left = 0x7f08008d;
    public static int chevron_compact_right = 0x7f08008e;
    public static int chevron_right_with_bg = 0x7f08008f;
    public static int crop = 0x7f0800a5;
    public static int exclamationmark_triangle_fill = 0x7f0800ae;
    public static int pause_fill = 0x7f0801d3;
    public static int play_fill = 0x7f0801d6;
    public static int rotate_left = 0x7f0801db;
    public static int rounded_progress_indicator = 0x7f0801dc;
    public static int rounded_yellow_left_background = 0x7f0801dd;
    public static int rounded_yellow_right_background = 0x7f0801de;
    public static int speaker_slash_fill = 0x7f0801e9;
    public static int speaker_wave_2_fill = 0x7f0801ea;
    public static int thumb_container_bg = 0x7f0801ed;
    public static int yellow_border = 0x7f0801f0;

    private drawable() {
    }
  }

  public static final class id {
    public static int audioBannerView = 0x7f0a0060;
    public static int cancelBtn = 0x7f0a0078;
    public static int cropBtn = 0x7f0a0098;
    public static int currentTime = 0x7f0a009b;
    public static int endTime = 0x7f0a00c3;
    public static int failToLoadBtn = 0x7f0a00ff;
    public static int flipBtn = 0x7f0a0117;
    public static int headerText = 0x7f0a0126;
    public static int headerView = 0x7f0a0127;
    public static int icon_video_play = 0x7f0a0136;
    public static int layout = 0x7f0a0149;
    public static int leadingChevron = 0x7f0a014a;
    public static int leadingHandle = 0x7f0a014b;
    public static int leadingOverlay = 0x7f0a014c;
    public static int loadingIndicator = 0x7f0a0156;
    public static int muteBtn = 0x7f0a0195;
    public static int progressIndicator = 0x7f0a01cd;
    public static int redoBtn = 0x7f0a01d7;
    public static int rotateBtn = 0x7f0a01e8;
    public static int saveBtn = 0x7f0a01eb;
    public static int speedBtn = 0x7f0a021c;
    public static int startTime = 0x7f0a022a;
    public static int thumbnailContainer = 0x7f0a0258;
    public static int timingStackView = 0x7f0a025a;
    public static int trailingChevron = 0x7f0a0262;
    public static int trailingHandle = 0x7f0a0263;
    public static int trailingOverlay = 0x7f0a0264;
    public static int transformRow = 0x7f0a0266;
    public static int trimmerContainer = 0x7f0a0273;
    public static int trimmerContainerBg = 0x7f0a0274;
    public static int trimmerContainerWrapper = 0x7f0a0275;
    public static int trimmerView = 0x7f0a0276;
    public static int undoBtn = 0x7f0a0278;
    public static int videoContainer = 0x7f0a027e;
    public static int video_loader = 0x7f0a0280;

    private id() {
    }
  }

  public static final class layout {
    public static int video_trimmer_view = 0x7f0d009b;

    private layout() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f13001d;
    public static int cancel = 0x7f13002c;
    public static int compressed_done = 0x7f130063;
    public static int compressing = 0x7f130064;
    public static int open_permission = 0x7f13014d;
    public static int recording = 0x7f13015a;
    public static int save = 0x7f13015c;
    public static int trim_color = 0x7f130171;
    public static int trimmed_done = 0x7f130172;
    public static int video_record_des = 0x7f130173;

    private string() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f160001;

    private xml() {
    }
  }
}
