package com.garlalix.thatsmyshirt;

public final class R {
    public static final class anim {
        public static final int linear_interpolator=0x7f040000;
        public static final int popup_hide=0x7f040001;
        public static final int popup_show=0x7f040002;
        public static final int slidefromtop_show=0x7f040003;
        public static final int slidetotop_hide=0x7f040004;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010001;
        public static final int isGoneWithoutAd=0x7f010005;
        /**  Set of keywords 
         */
        public static final int keywords=0x7f010003;
        /**  Integer refreshInterval - frequency of ads refresh 
         */
        public static final int refreshInterval=0x7f010004;
        public static final int testing=0x7f010000;
        /**  Text color of the ad 
         */
        public static final int textColor=0x7f010002;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back1=0x7f020001;
        public static final int background1=0x7f020002;
        public static final int black=0x7f020035;
        public static final int cameracapture=0x7f020003;
        public static final int cameracapturebutton=0x7f020004;
        public static final int cameracapturepressed=0x7f020005;
        public static final int capture_button_background=0x7f020006;
        public static final int capture_button_background_horizontal=0x7f020007;
        public static final int categories=0x7f020008;
        public static final int comments=0x7f020009;
        public static final int commentsadd=0x7f02000a;
        public static final int cyan=0x7f020033;
        public static final int fav=0x7f02000b;
        public static final int garlalix_noconnection=0x7f02000c;
        public static final int gray=0x7f020036;
        public static final int gray1=0x7f020039;
        public static final int gray2=0x7f02003a;
        public static final int home=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int lefttwosiderounded=0x7f02000f;
        public static final int lightcyan=0x7f020038;
        public static final int lightgrey=0x7f02003b;
        public static final int lightgreyfb=0x7f02003c;
        public static final int lightyellow=0x7f02003d;
        public static final int log=0x7f020010;
        public static final int log1=0x7f020011;
        public static final int login=0x7f020012;
        public static final int mainfav=0x7f020013;
        public static final int navig=0x7f020014;
        public static final int next=0x7f020015;
        public static final int next11=0x7f020016;
        public static final int prev=0x7f020017;
        public static final int prev11=0x7f020018;
        public static final int progress=0x7f020019;
        public static final int progressicon=0x7f02001a;
        public static final int progressicon1=0x7f02001b;
        public static final int purple=0x7f02003e;
        public static final int righttwosiderounded=0x7f02001c;
        public static final int rounded_border=0x7f02001d;
        public static final int rounded_border1=0x7f02001e;
        public static final int rounded_border2=0x7f02001f;
        public static final int rounded_border3=0x7f020020;
        public static final int rounded_border4=0x7f020021;
        public static final int royalblue=0x7f020037;
        public static final int search=0x7f020022;
        public static final int selectedshouts=0x7f020023;
        public static final int selectedtab=0x7f020024;
        public static final int settings=0x7f020025;
        public static final int share=0x7f020026;
        public static final int shareback=0x7f020027;
        public static final int shareback1=0x7f020028;
        public static final int shouts=0x7f020029;
        public static final int shouts1=0x7f02002a;
        public static final int shouts11=0x7f02002b;
        public static final int shoutscomments=0x7f02002c;
        public static final int shoutscommentsi=0x7f02002d;
        public static final int shoutscommentsii=0x7f02002e;
        public static final int shoutstab=0x7f02002f;
        public static final int splashscreen=0x7f020030;
        public static final int tabback=0x7f020031;
        public static final int tabback1=0x7f020032;
        public static final int white=0x7f020034;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f070029;
        public static final int ProgressBar01=0x7f070023;
        public static final int ad=0x7f070017;
        public static final int adlayout=0x7f070014;
        public static final int admob=0x7f070015;
        public static final int adview_layout=0x7f070018;
        public static final int animationlayout=0x7f070022;
        public static final int aricle_toolbar=0x7f07001d;
        public static final int articletoolbar=0x7f070000;
        public static final int backicon=0x7f070009;
        public static final int buttonlayout=0x7f070024;
        public static final int buzztab=0x7f07003b;
        public static final int cancel=0x7f07000f;
        public static final int capture_button_background_layout=0x7f070020;
        public static final int capture_image=0x7f070021;
        public static final int categoriestab=0x7f070041;
        public static final int cattext=0x7f070043;
        public static final int commentscancel=0x7f070026;
        public static final int commentsclear=0x7f070027;
        public static final int commentspost=0x7f070028;
        public static final int commentsshouts=0x7f070012;
        public static final int commentsshoutslayout=0x7f070011;
        public static final int commentstext=0x7f070025;
        public static final int commentstop=0x7f07000e;
        public static final int done=0x7f07000b;
        public static final int email=0x7f070036;
        public static final int facebook=0x7f070038;
        public static final int fbbutton=0x7f07002d;
        public static final int fbbuttonlayout=0x7f07002c;
        public static final int fbdonebutton=0x7f07002f;
        public static final int fbdonelayout=0x7f07002e;
        public static final int fbheaderlayout=0x7f07002a;
        public static final int fbheadertext=0x7f07002b;
        public static final int footer=0x7f07001b;
        public static final int gallerylayout=0x7f070030;
        public static final int genwiad=0x7f070019;
        public static final int header=0x7f070006;
        public static final int headerleftlayout=0x7f070008;
        public static final int headerrightlayout=0x7f07000d;
        public static final int hometab=0x7f07003e;
        public static final int hometext=0x7f070040;
        public static final int imagegallery=0x7f070031;
        public static final int imgcat=0x7f070042;
        public static final int imghome=0x7f07003f;
        public static final int imgsearch=0x7f070045;
        public static final int imgsettings=0x7f07004b;
        public static final int imgshout=0x7f070048;
        public static final int login=0x7f07000a;
        public static final int main_toolbar=0x7f07001c;
        public static final int mainlabel=0x7f07000c;
        public static final int mainlayout=0x7f070007;
        public static final int maintoolbar=0x7f07003d;
        public static final int mapview=0x7f070033;
        public static final int market_app_link_textview=0x7f07001a;
        public static final int moretext=0x7f07004c;
        public static final int progressbar=0x7f070034;
        public static final int searchtab=0x7f070044;
        public static final int searchtext=0x7f070046;
        public static final int settingstab=0x7f07004a;
        public static final int sharedialog=0x7f070035;
        public static final int shouts_toolbar=0x7f070010;
        public static final int shoutstext=0x7f070049;
        public static final int shoutstoolbar=0x7f070039;
        public static final int shouttab=0x7f070047;
        public static final int shouttoptab=0x7f07003c;
        public static final int splashlogo=0x7f070032;
        public static final int surface_camera=0x7f07001f;
        public static final int surfaceview_layout=0x7f07001e;
        public static final int text1=0x7f070001;
        public static final int text2=0x7f070002;
        public static final int text3=0x7f070003;
        public static final int text4=0x7f070004;
        public static final int text5=0x7f070005;
        public static final int tweetstab=0x7f07003a;
        public static final int twitter=0x7f070037;
        public static final int vidopia_ad_layout=0x7f070016;
        public static final int weblayout=0x7f070013;
    }
    public static final class layout {
        public static final int articletoolbar=0x7f030000;
        public static final int browsepage=0x7f030001;
        public static final int camera_layout=0x7f030002;
        public static final int comments=0x7f030003;
        public static final int facebooklogin=0x7f030004;
        public static final int imageviewer=0x7f030005;
        public static final int internetnotavailable=0x7f030006;
        public static final int main=0x7f030007;
        public static final int map=0x7f030008;
        public static final int progresslayout=0x7f030009;
        public static final int sharing=0x7f03000a;
        public static final int shouts=0x7f03000b;
        public static final int toolbar=0x7f03000c;
    }
    public static final class string {
        public static final int about=0x7f06003c;
        public static final int add_isites=0x7f060006;
        public static final int addtofavorites=0x7f06000d;
        public static final int all_updates=0x7f060007;
        public static final int app_id=0x7f060000;
        public static final int app_name=0x7f060003;
        public static final int browse=0x7f06000a;
        public static final int buzz=0x7f06003a;
        public static final int camera_not_available_error_message=0x7f060048;
        public static final int camera_not_available_error_tilte=0x7f060047;
        public static final int cancel=0x7f060029;
        public static final int categories=0x7f06001e;
        public static final int channels=0x7f06000b;
        public static final int comments=0x7f060040;
        public static final int connectionerror=0x7f06002b;
        public static final int determineloc=0x7f060035;
        public static final int done=0x7f06002a;
        public static final int dontallow=0x7f060027;
        public static final int download_link_msg=0x7f06004a;
        public static final int edit=0x7f060012;
        public static final int email=0x7f060016;
        public static final int emailcontent=0x7f060031;
        public static final int emailsentfrom=0x7f060032;
        public static final int emailsubject=0x7f060030;
        public static final int entertextmsg=0x7f060043;
        public static final int favoriteaddedmsg=0x7f060015;
        public static final int favorites=0x7f06000c;
        public static final int fblogin=0x7f06001a;
        public static final int feedback=0x7f06003f;
        public static final int garlalix_logout_msg=0x7f060044;
        public static final int google_analytic_post_to_fb=0x7f06004c;
        public static final int google_analytic_post_twitter=0x7f06004d;
        public static final int google_analytic_send_email=0x7f06004b;
        public static final int gpslocdisabled=0x7f060036;
        public static final int home=0x7f060009;
        public static final int home_name=0x7f060004;
        public static final int internetnotavailable_page=0x7f060005;
        public static final int loadingmsg=0x7f060013;
        public static final int locationalert=0x7f060026;
        public static final int login=0x7f060008;
        public static final int login1=0x7f060028;
        public static final int loginaddtocomments=0x7f060023;
        public static final int loginaddtofav=0x7f060024;
        public static final int logincomments=0x7f060025;
        public static final int loginshouts=0x7f060022;
        public static final int mailconent=0x7f06001c;
        public static final int mailsubject=0x7f06001b;
        public static final int map=0x7f060033;
        public static final int more=0x7f06003b;
        public static final int net_id=0x7f060001;
        public static final int next=0x7f060011;
        public static final int post_to_facebook=0x7f060042;
        public static final int posttofaceboook=0x7f060018;
        public static final int previous=0x7f060010;
        public static final int search=0x7f060037;
        public static final int select_from_gallery=0x7f060046;
        public static final int sentfrommydevice=0x7f06001d;
        public static final int settings=0x7f06000e;
        public static final int share=0x7f06000f;
        public static final int sharepost=0x7f06002f;
        public static final int shouts=0x7f060038;
        public static final int signup=0x7f06002e;
        public static final int submit_news=0x7f060049;
        public static final int take_picture=0x7f060045;
        public static final int toggle=0x7f060014;
        public static final int tryagain=0x7f06002d;
        public static final int turnon=0x7f060034;
        public static final int tweet_posted_msg=0x7f060041;
        public static final int tweets=0x7f060039;
        public static final int twitterlogin=0x7f060019;
        public static final int twitterthis=0x7f060017;
        public static final int unabletoconnect=0x7f06002c;
        public static final int version=0x7f060002;
        public static final int whoscheckedin=0x7f06003e;
        public static final int whosontheapp=0x7f06003d;
        public static final int youneedtologin=0x7f06001f;
        public static final int youneedtologin_to_fbpost=0x7f060021;
        public static final int youneedtologin_to_tweet=0x7f060020;
    }
    public static final class style {
        public static final int CustomDialogTheme=0x7f050001;
        public static final int CustomProgressDialog=0x7f050000;
    }
    public static final class styleable {
        public static final int com_admob_android_ads_AdView_backgroundColor = 1;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd = 5;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_testing = 0;
        public static final int com_admob_android_ads_AdView_textColor = 2;
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
    }
}
