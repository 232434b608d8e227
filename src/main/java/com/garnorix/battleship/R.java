package com.garnorix.battleship;

public final class R {
    public static final class array {
        public static final int scoreRange=0x7f060000;
    }
    public static final class attr {
        public static final int keywords=0x7f010003;
        public static final int backgroundColor=0x7f010000;
        public static final int refreshInterval=0x7f010004;
        public static final int primaryTextColor=0x7f010001;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class color {
        /** Color values for Yellow */
        public static final int yellow=0x7f070006;
        public static final int netResponseFAIR=0x7f070003;
        public static final int netResponsePOOR=0x7f070004;
        public static final int green=0x7f070005;
        /** Color values for Red */
        public static final int red=0x7f070007;
        /** Color values for Network Quality Icon */
        public static final int netResponseGOOD=0x7f070002;
        /** Color values for Title */
        public static final int titlebackgroundcolor=0x7f070000;
        public static final int titletextcolor=0x7f070001;
    }
    public static final class drawable {
        public static final int monitor=0x7f020011;
        public static final int settingsbtn=0x7f020020;
        public static final int settingsbtndown=0x7f020021;
        public static final int networkgreen=0x7f020017;
        public static final int submarine=0x7f02002a;
        public static final int aircraftcarrier=0x7f020000;
        public static final int timerbg=0x7f02002c;
        public static final int statsselector=0x7f020029;
        public static final int explosion=0x7f02000c;
        public static final int destroyer=0x7f020009;
        public static final int twoplayerselector=0x7f020032;
        public static final int aircraftcarrierselected=0x7f020001;
        public static final int soloselector=0x7f020025;
        public static final int radar=0x7f02001c;
        public static final int battleship=0x7f020003;
        public static final int radarblue=0x7f02001d;
        public static final int btbuttondown=0x7f020008;
        public static final int toasticon=0x7f02002d;
        public static final int splash=0x7f020026;
        public static final int graytrans=0x7f02000d;
        public static final int icon=0x7f02000f;
        public static final int redtext=0x7f02001e;
        public static final int solobuttondown=0x7f020024;
        public static final int torpedo_comp=0x7f02002e;
        public static final int networkbtndown=0x7f020015;
        public static final int statsbtndown=0x7f020028;
        public static final int twoplayerbtndown=0x7f020031;
        public static final int bluetoothselector=0x7f020005;
        public static final int solobutton=0x7f020023;
        public static final int rotate=0x7f02001f;
        public static final int transmit=0x7f02002f;
        public static final int patrol=0x7f02001a;
        public static final int battleshipselected=0x7f020004;
        public static final int watermap1=0x7f020033;
        public static final int bsicon=0x7f020006;
        public static final int patrolselected=0x7f02001b;
        public static final int statsbtn=0x7f020027;
        public static final int settingsselector=0x7f020022;
        public static final int networkselector=0x7f020019;
        public static final int twoplayerbtn=0x7f020030;
        public static final int mini_icon=0x7f020010;
        public static final int networkbtn=0x7f020014;
        public static final int help=0x7f02000e;
        public static final int divider=0x7f02000b;
        public static final int andbattleship=0x7f020002;
        public static final int networkredbtn=0x7f020018;
        public static final int btbutton=0x7f020007;
        public static final int destroyerselected=0x7f02000a;
        public static final int netchatbtndown=0x7f020013;
        public static final int networkchatselector=0x7f020016;
        public static final int netchatbtn=0x7f020012;
        public static final int submarineselected=0x7f02002b;
    }
    public static final class id {
        public static final int ibNetwork=0x7f0a0015;
        public static final int fired=0x7f0a0035;
        public static final int hdAvgHits=0x7f0a0024;
        public static final int drawer=0x7f0a0009;
        public static final int ad=0x7f0a0019;
        public static final int btnCancel=0x7f0a004c;
        public static final int tvHitPct=0x7f0a0038;
        public static final int etpassword=0x7f0a0047;
        public static final int ivLogo=0x7f0a0011;
        public static final int ivNetwork=0x7f0a0001;
        public static final int lvUserList=0x7f0a000b;
        public static final int oppFired=0x7f0a0039;
        public static final int hdName=0x7f0a0020;
        public static final int etgameCode=0x7f0a004a;
        public static final int chatBackground=0x7f0a0033;
        public static final int ibNetworkChat=0x7f0a0017;
        public static final int tvAvgShots=0x7f0a0029;
        public static final int tvPassword=0x7f0a0045;
        public static final int oppPct=0x7f0a003b;
        public static final int tvStatus=0x7f0a0002;
        public static final int etusername=0x7f0a0044;
        public static final int tvOppFired=0x7f0a003a;
        public static final int btnAgain=0x7f0a003d;
        public static final int radarLabel=0x7f0a0031;
        public static final int ibSettings=0x7f0a0016;
        public static final int hdAvgLosses=0x7f0a0022;
        public static final int TableRow01=0x7f0a0034;
        public static final int pageLayout=0x7f0a001a;
        public static final int headerLayout=0x7f0a001b;
        public static final int tvNetResponse=0x7f0a0003;
        public static final int hitPct=0x7f0a0037;
        public static final int btnConnect=0x7f0a004b;
        public static final int ibStats=0x7f0a0018;
        public static final int chatText=0x7f0a0032;
        public static final int tvGameCode=0x7f0a0048;
        public static final int edit_text_out=0x7f0a0005;
        public static final int tvFired=0x7f0a0036;
        public static final int gameViewSelf=0x7f0a002d;
        public static final int hdAvgShots=0x7f0a0023;
        public static final int tvLosses=0x7f0a0028;
        public static final int in=0x7f0a0008;
        public static final int hdRank=0x7f0a001f;
        public static final int btnHelpUserName=0x7f0a0043;
        public static final int tvUsername=0x7f0a0026;
        public static final int hdAvgWins=0x7f0a0021;
        public static final int btnquit=0x7f0a003e;
        public static final int ibBluetooth=0x7f0a0014;
        public static final int button_scan=0x7f0a0010;
        public static final int ibSolo=0x7f0a0012;
        public static final int tvWins=0x7f0a0027;
        public static final int new_devices=0x7f0a000f;
        public static final int discoverable=0x7f0a004e;
        public static final int mainChat=0x7f0a0007;
        public static final int text=0x7f0a0041;
        public static final int tvOppHitPct=0x7f0a003c;
        public static final int tvTitle=0x7f0a001c;
        public static final int btnRotate=0x7f0a0030;
        public static final int scan=0x7f0a004d;
        public static final int adChat=0x7f0a0000;
        public static final int btnSwitchViews=0x7f0a002f;
        public static final int btnHelpGameCode=0x7f0a0049;
        public static final int btnHelpPassword=0x7f0a0046;
        public static final int llchat=0x7f0a0004;
        public static final int TableLayout01=0x7f0a001e;
        public static final int gameViewOpponent=0x7f0a002e;
        public static final int handle=0x7f0a000a;
        public static final int mainLayout=0x7f0a002b;
        public static final int tvAvgHits=0x7f0a002a;
        public static final int toast_layout_root=0x7f0a003f;
        public static final int tvRank=0x7f0a0025;
        public static final int button_send=0x7f0a0006;
        public static final int paired_devices=0x7f0a000d;
        public static final int title_paired_devices=0x7f0a000c;
        public static final int RelativeLayout02=0x7f0a0013;
        public static final int adHighScores=0x7f0a001d;
        public static final int image=0x7f0a0040;
        public static final int ptTimer=0x7f0a002c;
        public static final int title_new_devices=0x7f0a000e;
        public static final int tvUserName=0x7f0a0042;
    }
    public static final class layout {
        public static final int wordlist=0x7f03000d;
        public static final int usernamedialog=0x7f03000c;
        public static final int playagain=0x7f030009;
        public static final int message=0x7f030008;
        public static final int userlist=0x7f03000b;
        public static final int iuserstat=0x7f030005;
        public static final int device_name=0x7f030003;
        public static final int iuserstatline=0x7f030006;
        public static final int chatline=0x7f030001;
        public static final int bchat=0x7f030000;
        public static final int main=0x7f030007;
        public static final int homescreen=0x7f030004;
        public static final int toast_layout=0x7f03000a;
        public static final int device_list=0x7f030002;
    }
    public static final class menu {
        public static final int option_menu=0x7f090000;
    }
    public static final class raw {
        public static final int miss=0x7f050001;
        public static final int hit=0x7f050000;
    }
    public static final class string {
        public static final int none_paired=0x7f080013;
        public static final int not_connected=0x7f08000c;
        public static final int bt_not_enabled_leaving=0x7f08000d;
        public static final int passworddescription=0x7f080005;
        public static final int select_device=0x7f080012;
        public static final int username=0x7f080002;
        public static final int button_scan=0x7f080017;
        public static final int none_found=0x7f080014;
        public static final int app_name=0x7f080001;
        public static final int gameCode=0x7f080004;
        public static final int title_other_devices=0x7f080016;
        public static final int password=0x7f080003;
        public static final int connect=0x7f080018;
        public static final int playAgain=0x7f080009;
        public static final int title_connected_to=0x7f08000f;
        public static final int title_not_connected=0x7f080010;
        public static final int hello=0x7f080000;
        public static final int quit=0x7f080008;
        public static final int status=0x7f08000b;
        public static final int title_connecting=0x7f08000e;
        public static final int alertConnect=0x7f080007;
        public static final int title_paired_devices=0x7f080015;
        public static final int alertCancel=0x7f080006;
        public static final int send=0x7f08000a;
        public static final int discoverable=0x7f080019;
        public static final int scanning=0x7f080011;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004 };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    }
    public static final class xml {
        public static final int bspreferences = 0x7f040000;
    }
}
