/*
 * Builds small styled views and helpers for the app's screens: bold or mixed-weight TextViews for
 * report, group and category headers, a padded message view for alert dialogs, a WebView loaded
 * with justified HTML text, an endless spinning animation, and the screen size in pixels. Each
 * factory method creates a new view from the given Context and returns it unattached, so the
 * caller must add it to a layout. The methods hold no state and depend on each other only through
 * the shared size and rotation constants.
 */
package org.telriza.andrubis.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telriza.andrubis.preferences.Preferences;

public class UIUtils {
    
    /**
     * Text sizes are scale-independent pixels, because every caller passes them with
     * COMPLEX_UNIT_SP, so they follow the user's font-size setting.
     */
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MIDDLE_TEXT_SIZE = 14;
    
    private static final int BIG_TEXT_SIZE = 16;

    /**
     * The spinner covers 3600 degrees, which is ten full turns, in 10000 ms, so it makes one turn
     * per second.
     */
    private static final int ROTATE_DURATION = 10000;
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = 3600.0f;

    /**
     * Bolds the whole string with one StyleSpan from 0 to its length, and uses the middle text
     * size with no extra padding, so it stands out above the group and category headers.
     */
    public static TextView getReportHeader(Context context,
            String headerString) {
        SpannableString spanString = new SpannableString(headerString);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                spanString.length(), 0);
        TextView txt = new TextView(context);
        txt.setText(spanString);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIDDLE_TEXT_SIZE);
        return txt;
    }

    /**
     * Same bold styling as the report header but smaller, with 10 px top padding to separate
     * groups; the category header differs only in its 5 px top padding.
     */
    public static TextView getGroupHeader(Context context, String headerString) {
        SpannableString spanString = new SpannableString(headerString);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                spanString.length(), 0);
        TextView txt = new TextView(context);
        txt.setText(spanString);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE);
        txt.setPadding(5, 10, 0, 0);
        return txt;
    }

    public static TextView getCategoryHeader(Context context,
            String headerString) {
        SpannableString spanString = new SpannableString(headerString);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                spanString.length(), 0);
        TextView txt = new TextView(context);
        txt.setText(spanString);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE);
        txt.setPadding(5, 5, 0, 0);
        return txt;
    }

    /**
     * The 10 px left padding matches the normal and mixed-style views, so bold and plain lines
     * line up in one list.
     */
    public static TextView getBoldTextView(Context context, String boldString) {
        SpannableString spanString = new SpannableString(boldString);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                spanString.length(), 0);
        TextView txt = new TextView(context);
        txt.setText(spanString);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE);
        txt.setPadding(10, 0, 0, 0);
        return txt;
    }

    public static TextView getMixedStyleTextView(Context context,
            String boldString, String normalString, boolean leftToRight) {

        TextView txt = new TextView(context);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE);
        txt.setPadding(10, 0, 0, 0);
        // Both strings are put into HTML unchanged, so any markup they contain is parsed; e.g.
        // bold "Size: " with normal "2 MB" gives "<b>Size: </b>2 MB", and with leftToRight false
        // gives "2 MB<b>Size: </b>".
        if (leftToRight) {
            txt.setText(Html.fromHtml("<b>" + boldString + "</b>"
                    + normalString));
        } else {
            txt.setText(Html.fromHtml(normalString + "<b>" + boldString
                    + "</b>"));
        }
        return txt;
    }

    /**
     * Same ordering rule as getMixedStyleTextView, but it returns only the Spanned text so callers
     * can put it into a view they already have.
     */
    public static Spanned getMixedStyleText(String boldString,
            String normalString, boolean leftToRight) {
        return leftToRight ? Html.fromHtml("<b>" + boldString + "</b>"
                + normalString) : Html.fromHtml(normalString + "<b>"
                + boldString + "</b>");
    }

    public static TextView getNormalTextView(Context context, String normalString) {
        TextView txt = new TextView(context);
        txt.setText(normalString);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE);
        txt.setPadding(10, 0, 0, 0);
        return txt;
    }

    /**
     * The color is a packed ARGB int and size is read as sp; no padding is set, unlike the other
     * factories.
     */
    public static TextView getColoredTextView(Context context, String text, int color, int size) {
        TextView txt = new TextView(context);
        txt.setText(text);
        txt.setTextColor(color);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        return txt;
    }

    public static View getAlertMessageView(Context context, String messageString) {
        LinearLayout custom = new LinearLayout(context);
        custom.setPadding(15, 5, 5, 15);
        TextView messageTextView = new TextView(context);
        // The text may wrap but stops at three lines; with ellipsize cleared, lines beyond the
        // third are cut off with no ellipsis.
        messageTextView.setSingleLine(false);
        messageTextView.setMaxLines(3);
        messageTextView.setText(messageString);
        messageTextView.setEllipsize(null);
        // White text is set only when standard dialogues are turned off; otherwise the theme's
        // default text color applies.
        if (!Preferences.UIPrefs.USE_STANDARD_DIALOGUES)
            messageTextView.setTextColor(Color.WHITE);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UIUtils.BIG_TEXT_SIZE);
        messageTextView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        custom.addView(messageTextView);
        return custom;
    }

    public static void justifyText(WebView webView, String text, int fontSize) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultFontSize(fontSize);
        // A transparent background lets the parent layout show through behind the justified text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        String summary = String
                .format("<html><body style=\"text-align:justify; margin:0; margin-top:5; padding:0\">%s</body></html>",
                        text);
        // A null base URL and the utf-8 encoding make the WebView treat the string as inline HTML
        // and not as a page to fetch.
        webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
    }

    public static RotateAnimation getRotateAnimation() {
        // Create a new RotateAnimation object rotating around its center
        final RotateAnimation rotateAnimation = new RotateAnimation(
                ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // Use this object to configure the desired time it takes to rotate
        rotateAnimation.setDuration(ROTATE_DURATION);

        // REPEAT
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // RESTART jumps back to 0 degrees after each cycle, which is seamless because 3600 is a
        // multiple of 360.
        rotateAnimation.setRepeatMode(Animation.RESTART);

        return rotateAnimation;
    }

    @SuppressLint("NewApi")
    public static Point getDisplaySize(Activity activity) {
        // Display.getSize fills the Point in place; the catch falls back when that method is not
        // present at runtime.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            // Older platforms lack Display.getSize
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }
}
