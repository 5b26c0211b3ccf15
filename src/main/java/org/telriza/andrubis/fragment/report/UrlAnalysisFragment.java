/*
 * Lists the URLs found by the analysis and colours them by a Google Safe Browsing verdict obtained
 * through AndrubisService. On the first view creation it merges the static and dynamic URL lists
 * from the arguments, in that order and without duplicates, into a set, shows one text view per
 * URL, and, when online, posts a request for the service to check the whole set. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy takes the reply and updates the
 * status label. For a 200 reply it colours each URL view whose position matches a line of the
 * reply. The URL set, the views keyed by position and the status text are fields that outlive the
 * view, so a recreated view is rebuilt from them instead of sending a new request.
 */
package org.telriza.andrubis.fragment.report;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telriza.andrubis.R;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.intent.SafeBrowsingResponse;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.UIUtils;
import org.telriza.andrubis.utils.Utils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * This class wraps a tab which displays the URL analysis information.
 *
 */
public class UrlAnalysisFragment extends RoboSherlockFragment {

    private static final int PADDING_LEFT_RIGHT_DP = 12;

    @Inject
    private Resources resources;

    @InjectView(R.id.url_lin_layout)
    private LinearLayout linLayout;
    @InjectView(R.id.google_safe_browsing_status)
    private TextView statusTextView;
    @InjectView(R.id.google_safe_browsing_text)
    private WebView safeBrowsingView;

    @InjectResource(R.string.url_offline)
    private String offlineText;
    @InjectResource(R.string.url_online)
    private String onlineText;
    @InjectResource(R.string.url_status)
    private String urlStatusText;
    @InjectResource(R.string.url_request_sent)
    private String urlRequestSentText;
    @InjectResource(R.string.url_response_code_200)
    private String gsbCode200Text;
    @InjectResource(R.string.url_response_code_204)
    private String gsbCode204Text;
    @InjectResource(R.string.url_response_code_400)
    private String gsbCode400Text;
    @InjectResource(R.string.url_response_code_401)
    private String gsbCode401Text;
    @InjectResource(R.string.url_response_code_403)
    private String gsbCode403Text;
    @InjectResource(R.string.url_response_code_503)
    private String gsbCode503Text;
    @InjectResource(R.string.url_response_unknown_error)
    private String gsbUnknownErrorText;
    @InjectResource(R.string.url_nourls)
    private String noUrlText;
    @InjectResource(R.string.url_status)
    private String gsbUrlSatusText;
    @InjectResource(R.string.url_google_safe_browsing)
    private String googleSafeBrowsingText;

    private BroadcastReceiver googleBroadcastReceiver;
    /**
     * Set to true once the request has been posted to the service.
     */
    private AtomicBoolean requestSent = new AtomicBoolean(false);

    /**
     * Holds the last status message so a recreated view can show it again.
     */
    private String statusViewText;
    /**
     * LinkedHashSet drops duplicate URLs and keeps insertion order, and that order defines the
     * positions used to match reply lines to text views.
     */
    private Set<String> urls;

    /* index is a count, TextView is a text view with the URL */
    private Map<Integer, TextView> urlTextViews;

    @SuppressLint("UseSparseArrays")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated so that URLs and their coloured views survive
        // view recreation while the fragment lives.
        urls = new LinkedHashSet<String>();
        urlTextViews = new LinkedHashMap<Integer, TextView>();
        googleBroadcastReceiver = new GoogleBroadcastReceiver();
        // The receiver is tied to the fragment lifetime, not the view lifetime, so a reply can
        // arrive while no view is shown.
        getActivity().registerReceiver(
                googleBroadcastReceiver,
                new IntentFilter(
                        AndrubisIntent.GoogleSafeBrowsing.ACTION));
    }

    @Override
    public void onDestroy() {
        // Unregisters against the same activity used in onCreate, balancing the registration made
        // there.
        getActivity().unregisterReceiver(googleBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (container == null) {
            // without a container there is no view to create
            return null;
        }

        View view = inflater.inflate(R.layout.tab_url_anal_frag_layout,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty set means the URLs have not been loaded yet; when the arguments hold no URLs
        // the set stays empty, so each view creation repeats this branch.
        boolean firstExecution = urls.isEmpty();
        int i = 0;
        UIUtils.justifyText(safeBrowsingView, googleSafeBrowsingText,
                PADDING_LEFT_RIGHT_DP);

        if (firstExecution) {
            // do this only once
            Bundle args = getArguments();

            // Both lists are copied before use, and they are read only on this first pass.
            List<String> staticURLs = new ArrayList<String>(
                    args.getStringArrayList(AndrubisIntent.CommandKey.KEY_STATIC_URLS));
            List<String> dynamicURLs = new ArrayList<String>(
                    args.getStringArrayList(AndrubisIntent.CommandKey.KEY_DYNAMIC_URLS));

            // With no URLs at all, only the "no URLs" status is shown and no request is made.
            if ((staticURLs == null || staticURLs.isEmpty())
                    && (dynamicURLs == null || dynamicURLs.isEmpty())) {
                statusViewText = noUrlText;
                statusTextView.setText(Html.fromHtml("<b>" + urlStatusText
                        + ": </b>" + statusViewText));
                return;
            }

            // The online check decides which status word is shown before the URL views are built.
            statusViewText = !Utils.isOnline(getActivity(),
                    Utils.OnlineAction.GOOGLE_SAFE_BROWSING) ? offlineText
                    : onlineText;
            statusTextView.setText(Html.fromHtml("<b>" + urlStatusText
                    + ": </b>" + statusViewText));

            // Static URLs are added before dynamic ones, so they take the lower positions.
            urls.addAll(staticURLs);
            urls.addAll(dynamicURLs);

            for (String url : urls) {
                if (url.indexOf("\\\"") != -1) {
                    url = url.substring(0, url.indexOf("\\\""));
                }
                TextView textView = UIUtils.getNormalTextView(getActivity(),
                        url);
                // The key is the iteration position, which is also the line index of the reply
                // handled in the receiver.
                urlTextViews.put(i++, textView);
                linLayout.addView(textView);
            }

            // check if there is Internet connection and send the intent
            if (!Utils.isOnline(getActivity(),
                    Utils.OnlineAction.GOOGLE_SAFE_BROWSING)) {
                // When offline, a no-connection broadcast is sent instead of a request, and the
                // URLs stay uncoloured.
                Utils.sendNotOnlineBroadcast(getActivity(),
                        AndrubisIntent.NoConnection.GOOGLE_SAFE_BROWSING);
                return;
            }
            // Reached only on the first pass and only when online, so one request is made per
            // loaded URL set.
            startSafeBrowsing();
        } else {
            statusTextView.setText(Html.fromHtml("<b>" + urlStatusText
                    + ": </b>" + statusViewText));
            // On a new view the old views are removed from the layout and replaced by fresh ones
            // copying each old text and colour, and the map then points at the new views for later
            // colouring.
            linLayout.removeAllViews();
            for (String url : urls) {
                TextView textView = UIUtils.getNormalTextView(getActivity(),
                        urlTextViews.get(i).getText().toString());
                textView.setTextColor(urlTextViews.get(i)
                        .getCurrentTextColor());
                urlTextViews.put(i++, textView);
                linLayout.addView(textView);
            }
        }
    }

    /**
     * Any verdict containing malware maps to red, otherwise phishing maps to orange and
     * unwanted-only maps to yellow; OK, any other value and null get the default text colour.
     */
    private int getURLTextColor(SafeBrowsingResponse v) {
        if (v != null) {
            switch (v) {
            case PHISHING:
                return resources.getColor(R.color.orange);
            case MALWARE:
                return resources.getColor(R.color.red);
            case UNWANTED:
                return resources.getColor(R.color.yellow);
            case PHISHING_MALWARE:
                return resources.getColor(R.color.red);
            case UNWANTED_MALWARE:
                return resources.getColor(R.color.red);
            case UNWANTED_PHISHING:
                return resources.getColor(R.color.orange);
            case UNWANTED_PHISHING_MALWARE:
                return resources.getColor(R.color.red);
            default:
                break;
            }
        }
        // return the default
        return resources.getColor(R.color.default_text_color);
    }

    /**
     * Positions without a stored view are ignored, so extra reply lines beyond the number of URLs
     * change nothing.
     */
    private void setURLTextColor(SafeBrowsingResponse v, int index) {
        if (urlTextViews.get(index) != null) {
            TextView textView = urlTextViews.get(index);
            textView.setTextColor(getURLTextColor(v));
        }
    }

    void startSafeBrowsing() {
        // A Handler created on the calling thread posts to that thread's looper, so the request
        // runs after onViewCreated has returned.
        Handler uiHandler = new Handler();
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                /* Ask the service to check the URLs */
                Intent intent = new Intent(getActivity(),
                        AndrubisService.class);
                intent.putExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND,
                        AndrubisIntent.ServiceCommand.COMMAND_GOOGLE_SAFE_BROWSING);
                // The list is built from the same set that produced the view positions, in the
                // same order, so reply line i refers to view i.
                intent.putStringArrayListExtra(AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST,
                        new ArrayList<String>(urls));
                getActivity().startService(intent);

                requestSent.set(true);
                if (statusTextView != null) {
                    statusTextView.setText(Html.fromHtml("<b>"
                            + urlStatusText + ": </b>" + urlRequestSentText));
                }
            }
        });
    }

    /**
     * Inner class so it can write statusViewText and recolour the URL views of the enclosing
     * fragment.
     */
    class GoogleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status code reads as -1 and is reported as an unknown error.
            int statusCode = intent.getIntExtra(
                    AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST_STATUS_CODE, -1);
            String response = intent
                    .getStringExtra(AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST_ANALYSIS);

            if (statusCode == -1) {
                statusViewText = gsbUnknownErrorText;
            } else {
                switch (statusCode) {
                case 200:
                    // The reply holds one verdict per line, in the order of the URLs sent, for
                    // example "ok\nmalware" colours only the second URL red.
                    String[] responses = response.split("\n");
                    for (int i = 0; i < responses.length; i++) {
                        // Each line is upper-cased with the preference locale to match a
                        // SafeBrowsingResponse constant name, and a line that matches no constant
                        // makes valueOf throw IllegalArgumentException.
                        SafeBrowsingResponse val = SafeBrowsingResponse
                                .valueOf(responses[i].toUpperCase(Preferences.GeneralPrefs.LOCALE));
                        // OK lines are skipped, so those views keep whatever colour they already
                        // have.
                        if (!SafeBrowsingResponse.OK.equals(val)) {
                            setURLTextColor(val, i);
                        }
                    }
                    // A status code not listed here keeps the previous status text, which is shown
                    // again below.
                    statusViewText = gsbCode200Text;
                    break;
                case 204:
                    statusViewText = gsbCode204Text;
                    break;
                case 400:
                    statusViewText = gsbCode400Text;
                    break;
                case 401:
                    statusViewText = gsbCode401Text;
                    break;
                case 403:
                    statusViewText = gsbCode403Text;
                    break;
                case 503:
                    statusViewText = gsbCode503Text;
                    break;
                }
            }
            // The label is only written when the view field is set, since the reply can come in
            // without a view.
            if (statusTextView != null) {
                statusTextView.setText(Html.fromHtml("<b>"
                        + gsbUrlSatusText + ": </b>"
                        + statusViewText));
            }
        }
    }
}
