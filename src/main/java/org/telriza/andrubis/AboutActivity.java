/*
 * Displays the About screen: three justified text blocks, an underlined mail link that opens an
 * email with a preset subject and body, and four logos that each open their URL. Every text and
 * URL comes from an injected string resource and every view from the injected layout, and they are
 * used only after super.onCreate. The activity records itself as the application's current
 * activity in onCreate and onResume. It clears that record in onPause and onDestroy, but only
 * while the record still points to this instance.
 */
package org.telriza.andrubis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

import org.telriza.andrubis.utils.UIUtils;
import org.telriza.andrubis.utils.Utils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_about)
public class AboutActivity extends RoboSherlockActivity {

    @InjectView(R.id.about)
    private WebView aboutView;
    @InjectResource(R.string.about)
    private String aboutViewTxt;
    @InjectView(R.id.disclaimer_text)
    private WebView disclaimerView;
    @InjectResource(R.string.disclaimer_text)
    private String disclaimerViewTxt;
    @InjectView(R.id.acknowledgement_text)
    private WebView acknowledgementsView;
    @InjectResource(R.string.acknowledgement_text)
    private String acknowledgementsViewTxt;
    @InjectResource(R.string.mail_body)
    private String mailBodyTxt;
    @InjectResource(R.string.mail_subject)
    private String mailSubjectTxt;
    @InjectView(R.id.more_info_mail)
    private TextView mailTextView;
    @InjectResource(R.string.more_info_mail)
    private String mailTextViewTxt;
    @InjectView(R.id.telriza_logo)
    private ImageView telrizaLogoView;
    @InjectResource(R.string.telriza_logo_url)
    private String telrizaLogoUrl;
    @InjectView(R.id.syssec_logo)
    private ImageView syssecLogoView;
    @InjectResource(R.string.syssec_logo_url)
    private String syssecLogoUrl;
    @InjectView(R.id.sba_logo)
    private ImageView sbaLogoView;
    @InjectResource(R.string.sba_logo_url)
    private String sbaLogoUrl;
    @InjectView(R.id.usmile_logo)
    private ImageView usmileLogoView;
    @InjectResource(R.string.usmile_logo_url)
    private String usmileLogoUrl;
    @InjectResource(R.string.about_title)
    private String title;

    /**
     * Holds the application context, cast once, used to set and clear the current-activity
     * reference across the lifecycle callbacks.
     */
    private AndrubisApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AndrubisApplication) getApplicationContext();
        application.setCurrentActivity(this);

        getSupportActionBar().setTitle(title);

        // All three blocks go through the same helper with the value 12, so they are laid out
        // alike; change the number in all three calls to keep them matching.
        UIUtils.justifyText(aboutView, aboutViewTxt, 12);
        UIUtils.justifyText(disclaimerView, disclaimerViewTxt, 12);
        UIUtils.justifyText(acknowledgementsView, acknowledgementsViewTxt, 12);

        // Html.fromHtml turns the u tags into an underline span so the address reads as a link;
        // the click listener below is what actually starts the email.
        mailTextView.setText(Html.fromHtml("<u>" + mailTextViewTxt + "</u>"));
        mailTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.sendEmail(AboutActivity.this, mailSubjectTxt, mailBodyTxt);
            }
        });

        addLink(telrizaLogoView, telrizaLogoUrl);
        addLink(syssecLogoView, syssecLogoUrl);
        addLink(sbaLogoView, sbaLogoUrl);
        addLink(usmileLogoView, usmileLogoUrl);

        // Shows the Up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves exactly like Back here: it returns to whatever screen opened this one
                // instead of going to a fixed parent.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        // Clears the reference only when it still points to this instance, so an activity that
        // became current in the meantime stays registered. The null check keeps equals from being
        // called on a missing reference.
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    /**
     * Gives the logo a click handler that opens url with an ACTION_VIEW intent in the BROWSABLE
     * category, so any app that can show web links may handle it. url is final so the anonymous
     * listener can capture it.
     */
    private void addLink(ImageView img, final String url) {
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));

                startActivity(intent);
            }
        });
    }
}
