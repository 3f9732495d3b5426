package com.garnevo.cniu;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_gray = 2131034169;

    public static int ic_launcher_background = 2131034234;

    public static int navy_deep = 2131034931;

    public static int qxar_blue = 2131034946;

    public static int qxar_blue_deep = 2131034947;

    public static int qxar_gold = 2131034948;

    public static int qxar_gold_deep = 2131034949;

    public static int qxar_gold_hi = 2131034950;

    public static int qxar_ink = 2131034951;

    public static int qxar_ink_deep = 2131034952;

    public static int qxar_ink_on_blue = 2131034953;

    public static int qxar_ink_soft = 2131034954;

    public static int qxar_mist = 2131034955;

    public static int qxar_page = 2131034956;

    public static int qxar_pale = 2131034957;

    public static int qxar_red = 2131034958;

    public static int qxar_red_dark = 2131034959;

    public static int qxar_sky = 2131034960;

    public static int text_main = 2131034996;

    public static int text_sub = 2131034997;

    public static int white = 2131035008;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_announcement_btn = 2131165443;

    public static int bg_announcement_card = 2131165444;

    public static int bg_announcement_content = 2131165445;

    public static int bg_announcement_header = 2131165446;

    public static int bg_bubble = 2131165447;

    public static int bg_invite_btn = 2131165449;

    public static int bg_invite_popup_transparent = 2131165450;

    public static int bg_login_button = 2131165451;

    public static int bg_login_ghost = 2131165452;

    public static int bg_login_input = 2131165453;

    public static int bg_login_page = 2131165454;

    public static int bg_main_54000000 = 2131165455;

    public static int bg_red_envelope_chat = 2131165456;

    public static int bg_reward_loading_progress = 2131165457;

    public static int bg_splash = 2131165458;

    public static int bg_splash_window = 2131165459;

    public static int ic_launcher_foreground = 2131165493;
  }

  public static final class id {
    private id() {}

    public static int btnAnnounceConfirm = 2131230957;

    public static int btnCancel = 2131230958;

    public static int btnDeviceLogin = 2131230959;

    public static int btnInviteAction = 2131230960;

    public static int btnInviteClose = 2131230961;

    public static int btnReceiveKxsx = 2131230962;

    public static int btnReceiveLqjl = 2131230963;

    public static int btnReceiveTgjl = 2131230964;

    public static int btnSmallWithdrawal = 2131230965;

    public static int btnUpdateLater = 2131230966;

    public static int btnUpdateNow = 2131230967;

    public static int btnWechatLogin = 2131230968;

    public static int cbAgree = 2131230989;

    public static int etInviteCode = 2131231084;

    public static int flAd = 2131231102;

    public static int flBanner = 2131231103;

    public static int flBannerAd = 2131231104;

    public static int flNativeAd = 2131231105;

    public static int hongbaoStream = 2131231128;

    public static int ivAvatar = 2131231152;

    public static int ivBg = 2131231153;

    public static int ivGoldNum = 2131231154;

    public static int ivGoldNumCash = 2131231155;

    public static int ivInvitePoster = 2131231156;

    public static int ivLogo = 2131231157;

    public static int ivRedClick = 2131231158;

    public static int ivSplash = 2131231159;

    public static int layoutAd = 2131231874;

    public static int layoutInviteCode = 2131231875;

    public static int layoutRoot = 2131231876;

    public static int layoutTop = 2131231877;

    public static int layoutUser = 2131231878;

    public static int leftStack = 2131231887;

    public static int llAd = 2131231899;

    public static int llButtons = 2131231900;

    public static int llContent = 2131231901;

    public static int llExtra = 2131231902;

    public static int llLoadingCommon = 2131231903;

    public static int llNotice = 2131231904;

    public static int ll_container = 2131231905;

    public static int rightCluster = 2131232304;

    public static int rlGoldNum = 2131232332;

    public static int rlRedEnvelope = 2131232333;

    public static int rlSplash = 2131232334;

    public static int rootView = 2131232336;

    public static int scrollView = 2131232353;

    public static int spb_horizontal = 2131232759;

    public static int tvAccountTip = 2131232868;

    public static int tvAnnounceContent = 2131232869;

    public static int tvAnnounceTitle = 2131232870;

    public static int tvAppName = 2131232871;

    public static int tvCoinLabel = 2131232872;

    public static int tvCount = 2131232873;

    public static int tvDesc = 2131232874;

    public static int tvFootTip = 2131232875;

    public static int tvGoldNum = 2131232876;

    public static int tvHbReceiveCount = 2131232877;

    public static int tvInviteSubtitle = 2131232878;

    public static int tvInviteTitle = 2131232879;

    public static int tvName = 2131232880;

    public static int tvNotice = 2131232881;

    public static int tvTimer = 2131232882;

    public static int tvTip = 2131232883;

    public static int tvUpdateNote = 2131232884;

    public static int tvUpdateVersion = 2131232885;

    public static int webView = 2131232917;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_splash = 2131427362;

    public static int dialog_announcement = 2131427429;

    public static int dialog_invite_share = 2131427433;

    public static int dialog_update = 2131427434;

    public static int pop_ad_reward = 2131427759;

    public static int pop_ad_reward_loading = 2131427760;

    public static int view_item_red_envelope = 2131427938;

    public static int view_page_red_envelope = 2131427939;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int bg_hbq = 2131558400;

    public static int bg_pop_reward = 2131558401;

    public static int bg_reward_loading_1 = 2131558402;

    public static int bg_reward_loading_2 = 2131558403;

    public static int btn_kxsx = 2131558404;

    public static int btn_lqjl = 2131558405;

    public static int btn_tgjl = 2131558406;

    public static int btn_xetx = 2131558407;

    public static int ic_hb_notice = 2131558408;

    public static int ic_launcher = 2131558409;

    public static int ic_launcher_foreground = 2131558410;

    public static int ic_launcher_round = 2131558411;

    public static int ic_tx_new = 2131558412;

    public static int icon_gold_new = 2131558413;

    public static int icon_red_envelope_receive = 2131558414;

    public static int icon_red_envelope_received = 2131558415;

    public static int logo = 2131558418;

    public static int pop_ad_reward_cancel = 2131558420;
  }

  public static final class raw {
    private raw() {}

    public static int cs = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755070;
  }

  public static final class style {
    private style() {}

    public static int RewardDialogTheme = 2131820892;

    public static int ShapeAppearance_Circle = 2131820915;

    public static int Theme_Qxar = 2131821209;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951620;

    public static int network_security_config = 2131951624;
  }
}
