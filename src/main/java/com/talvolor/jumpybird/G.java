/*
 * Holds global game settings and shared state as static fields: screen sizes, game-state codes,
 * movement constants, sound and ad flags, and the shared MediaPlayer instances. A static
 * initializer fills a string table with English entries under plain keys and Serbian entries under
 * the same keys plus "_rs". translate appends the suffix that getLanguage picks once, so lookups
 * follow the device country. showShare and showLogin combine the loggedIn flag, the showAdsTime
 * timestamp and the Fb.getInstance(TAG) checks to decide which offer the caller presents.
 */
package com.talvolor.jumpybird;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

import com.talvolor.fb.Fb;

import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.types.CGPoint;

@SuppressWarnings("deprecation")
public class G
{
	/**
	 * Log tag, also passed as the argument to every Fb.getInstance call in this class.
	 */
	private static final String TAG = "jumpyBirdLog";

	public static float display_w;
    public static float display_h;
    public static float width;
    public static float height;
    public static float scale;
    /**
     * Returns the midpoint of width and height, not of display_w and display_h; e.g. width 480 and
     * height 800 give (240, 400). A new point is built on each call.
     */
    public static CGPoint displayCenter()
    {
        return CGPoint.ccp(width / 2f, height / 2f);
    }

    /**
     * Game-state codes: paused 0, ready 1, running 2.
     */
    public static int gsPause = 0;
    public static int gsReady = 1;
    public static int gsRun = 2;

    /**
     * Horizontal speed 3.5·2 = 7; fastVx doubles it to 14.
     */
    public static float normalVx = 3.5f * 2f;
    public static float fastVx = 2f * normalVx;
    /**
     * Equals 432·vx²/180², so with normalVx = 7 it is 432·49/32400 ≈ 0.6533; it scales with the
     * square of normalVx, so changing that speed also rescales gravity and jumpVy.
     */
    public static float gravity = 432f * normalVx * normalVx / 180f / 180f;
    /**
     * (0.6533·180 + 0.1) / 7 = 117.7 / 7 ≈ 16.81. Under constant gravity the rise lasts
     * jumpVy/gravity ≈ 25.7 steps, during which normalVx moves it 180 + 0.1/gravity ≈ 180.15
     * units. The apex height is about 16.81²/(2·0.6533) ≈ 216 = 432/2, whatever normalVx is.
     */
    public static float jumpVy = (gravity * 180f + 0.1f) / normalVx;

    /**
     * Keyed by message name plus language suffix; filled once by the static initializer and read
     * only through translate.
     */
    private static final HashMap<String, String> translations = new HashMap<>();

    public static boolean showAds = true;
    public static boolean sound;
    public static boolean music;

    /**
     * Read by showShare and showLogin; starts false.
     */
    public static boolean loggedIn = false;

    /**
     * Millisecond timestamp compared in showShare; starting at 0 means the 24-hour wait is already
     * over at launch.
     */
    public static long showAdsTime = 0;

    /**
     * Language suffix cached by getLanguage; null means not chosen yet, and any non-null value
     * stored here is used as is.
     */
    public static String lang;

    public static MediaPlayer bgSound;
    public static MediaPlayer soundMenu;
    public static MediaPlayer soundClick;
    public static MediaPlayer soundGame;
    public static MediaPlayer soundSpeedDown;
    public static MediaPlayer soundSpeedUp;
    public static MediaPlayer soundDirection;
    public static MediaPlayer soundJump;
    public static MediaPlayer soundLongJump;
    public static MediaPlayer soundCollect;
    public static MediaPlayer soundCollide;

    static {
        // Local (en) text
        translations.put("ok", "Ok");
        // Every key in this block has an "_rs" twin in the Serbian block below. A key added to
        // only one block makes translate return null for the other language.
        translations.put("cancel", "Cancel");
        translations.put("yes", "Yes");
        translations.put("no", "No");

        translations.put("link_share_title", "Share your achievement!");
        translations.put("link_share_text", "Oh, this level was tough! Share this achievement with friends on Facebook?");
        translations.put("link_share_upload", "Please wait...\nUploading achievement...");
        translations.put("link_share_title_online", "I just completed a level in Jumpy Bird!");
        translations.put("link_share_desc_online", "Play Jumpy Bird on your Android phone and have some fun!");
        translations.put("link_share_error", "Something went wrong! We couldn't share your achievement. :(");

        translations.put("wait", "Please wait...");
        translations.put("server_login", "Logging onto game server...");
        translations.put("fb_login_success", "Facebook loggedIn successful!");
        translations.put("fb_login_error", "Facebook loggedIn failed! Please try again!");

        translations.put("app_share_title", "I found this great game for Android!");
        translations.put("app_share_desc", "Play Jumpy Bird with me and have some fun!");
        translations.put("app_share_link", "http://game.example");
        translations.put("app_share_ok_title", "Thanks for sharing!");
        translations.put("app_share_ok_desc", "The ads between levels are disabled for this play session. You will be able to share app again in one day.");

        translations.put("reg_error_title", "Error!");
        translations.put("reg_error_desc", "Communication with game server failed. Please check your data connection or WiFi.");
        translations.put("reg_error_try", "Try again");
        translations.put("reg_error_close", "Exit");

        translations.put("conn_error_title", "Error!");
        translations.put("conn_error_desc", "Communication with game server failed.\nWithout internet connection you will only be able to play levels that you have already completed.");
        translations.put("conn_error_try", "Ok");
        translations.put("conn_error_close", "Exit");

        translations.put("ping_error_title", "Error!");
        translations.put("ping_error_desc", "Communication with game server failed.\nYou can only play previous levels while offline.");
        translations.put("ping_error_try", "Ok");

        translations.put("ad_info_title", "Did you know?");
        translations.put("ad_info_reg_desc", "You can register this game using Facebook and not be interrupted by Ads while you play!");
        translations.put("ad_info_share_desc", "You can share this game with your friends and not be interrupted by Ads while you play!");

        translations.put("top_error_title", "Error!");
        translations.put("top_error_desc", "Rankings page cannot be opened. Please check your internet connection.");

        translations.put("ach_load_title", "Load achievements?");
        translations.put("ach_load_desc", "Would you like to load your previous achievements in this game?");
        translations.put("ach_load_success", "Achievements loaded successfully");
        translations.put("ach_load_fail", "Achievement load failed!");

        translations.put("notif_title", "Hey, Jumpy misses you!");
        translations.put("notif_desc", "You haven't played Jumpy Bird in a while. Can you help Jumpy eat more cherries?");

        // Serbian (rs) text
        translations.put("ok_rs", "Ok");
        translations.put("cancel_rs", "Nazad");
        translations.put("yes_rs", "Da");
        translations.put("no_rs", "Ne");

        translations.put("link_share_title_rs", "Podeli uspeh!");
        translations.put("link_share_text_rs", "Uhhh, ovaj nivo je bio ba\u0161 te\u017eak. Podeli uspeh sa prijateljima?");
        translations.put("link_share_upload_rs", "Molim sa\u010dekajte...\nPostavljanje uspeha...");
        translations.put("link_share_title_online_rs", "Pre\u0111en nivo u igrici Jumpy Bird!");
        translations.put("link_share_desc_online_rs", "Igraj igricu Jumpy Bird na svom Android telefonu i zabavi se!");
        translations.put("link_share_error_rs", "Nismo uspeli da podelimo tvoj uspeh. :(");

        translations.put("wait_rs", "Molim sa\u010dekajte...");
        translations.put("server_login_rs", "Povezivanje sa serverom za igru...");
        translations.put("fb_login_success_rs", "Facebook loggedIn uspe\u0161an!");
        translations.put("fb_login_error_rs", "Facebook loggedIn gre\u0161ka! Poku\u0161ajte ponovo!");

        translations.put("app_share_title_rs", "Super igrica... Igraj je i takmi\u010di se sa mnom!");
        translations.put("app_share_desc_rs", "Igraj Jumpy Bird i zabavi se!");
        translations.put("app_share_link_rs", "http://game.example");
        translations.put("app_share_ok_title_rs", "Hvala!");
        translations.put("app_share_ok_desc_rs", "Reklame izme\u0111u nivoa se ne\u0107e pojavljivati sve dok je igrica uklju\u010dena. Mo\u0107i \u0107ete igru da podelite ponovo za jedan dan.");

        translations.put("reg_error_title_rs", "Gre\u0161ka!");
        translations.put("reg_error_desc_rs", "Komunikacija sa serverom za igru nije uspela. Proverite svoju internet konekciju.");
        translations.put("reg_error_try_rs", "Poku\u0161aj ponovo");
        translations.put("reg_error_close_rs", "Iza\u0111i");

        translations.put("conn_error_title_rs", "Gre\u0161ka!");
        translations.put("conn_error_desc_rs", "Komunikacija sa serverom za igru nije uspela.\nBez internet konekcije mo\u017eete igrati samo nivoe koje ste ve\u0107 pre\u0161li.");
        translations.put("conn_error_try_rs", "Ok");
        translations.put("conn_error_close_rs", "Iza\u0111i");

        translations.put("ping_error_title_rs", "Gre\u0161ka!");
        translations.put("ping_error_desc_rs", "Komunikacija sa serverom za igru nije uspela.\nMo\u017eete igrati samo prethodne nivoe dok ste offline.");
        translations.put("ping_error_try_rs", "Ok");

        translations.put("ad_info_title_rs", "Da li ste znali?");
        translations.put("ad_info_reg_desc_rs", "Mo\u017eete se registrovati preko Facebook-a i isklju\u010diti reklame izme\u0111u nivoa dok igrate!");
        translations.put("ad_info_share_desc_rs", "Mo\u017eete podeliti igru sa prijateljima i isklju\u010diti reklame izme\u0111u nivoa!");

        translations.put("top_error_title_rs", "Gre\u0161ka!");
        translations.put("top_error_desc_rs", "Top lista ne mo\u017ee biti u\u010ditana. Molimo proverite svoju internet konekciju.");

        translations.put("ach_load_title_rs", "U\u010ditaj dostignu\u0107a?");
        translations.put("ach_load_desc_rs", "\u017delite li da vratite svoja prethodna dostignu\u0107a u ovoj igrici?");
        translations.put("ach_load_success_rs", "U\u010ditavanje je uspelo");
        translations.put("ach_load_fail_rs", "U\u010ditavanje nije uspelo!");

        translations.put("notif_title_rs", "Hej, potrebni ste Jumpy-ju!");
        translations.put("notif_desc_rs", "Niste igrali Jumpy Bird dugo. Mo\u017eete li pomo\u0107i Jumpy-ju da pojede jo\u0161 vi\u0161anja?");
    }

    public static String getLanguage()
    {
        // The country of the default locale decides, not its language: RS, BA, ME and HR map to
        // the "_rs" suffix, and any other country maps to the empty suffix. The result is cached,
        // so a locale change after the first call is not picked up.
        if (lang == null) {
            switch (Locale.getDefault().getCountry()) {
                case "RS":
                case "BA":
                case "ME":
                case "HR":
                    lang = "_rs";
                    break;
                default:
                    lang = "";
                    break;
            }
        }

        return lang;
    }

    public static String translate(String key)
    {
        // Appends the suffix to the key, e.g. "ok" becomes "ok_rs" on a device in one of those
        // countries and stays "ok" otherwise. The key itself becomes part of the format pattern.
        String s = String.format(key + "%s", getLanguage());
        // HashMap.get returns null for a key that has no entry.
        return translations.get(s);
    }

    public static boolean showShare(Activity caller)
    {
        // Debug output only; the logged deadline adds 86400000 ms, the same 24 hours as the check
        // below.
        Log.d(TAG, "loggedIn: " + loggedIn
                + " | canShowDialog: " + Fb.getInstance(TAG).canShowShareDialog()
                + " | showAdsTime: " + (showAdsTime + 86400000) + " < " + System.currentTimeMillis());

        // True only when loggedIn is true or isAppInstalled returns false, and more than
        // 24·60·60·1000 = 86400000 ms have passed since showAdsTime. E.g. showAdsTime set at time
        // T keeps this false until the clock passes T + 86400000.
        return (loggedIn || !Fb.getInstance(TAG).isAppInstalled(caller))
                && showAdsTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis();
    }

    public static boolean showLogin(Activity caller)
    {
        // Complements showShare for a logged-out user. When isAppInstalled returns true and
        // loggedIn is false, this is true while showShare is false. When isAppInstalled returns
        // false, this is false and showShare depends only on the 24-hour wait.
        return !loggedIn && Fb.getInstance(TAG).isAppInstalled(caller);
    }
}
