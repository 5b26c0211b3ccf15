/*
 * Fills the overview tab of an analysis report from the fragment arguments (the analysis and its
 * score) and from the app found in the injected cache under the analysis md5. onViewCreated reads
 * those arguments and picks an error or success verdict text for the WebView. On success it sets
 * up a read-only coloured score bar, and when the app has a task ID it shows a link that asks
 * AndrubisService to open the web report. It then fills the install directory, last-modified and
 * file-size lines. The NumberFormat built in onCreate must exist before onViewCreated, because
 * both the score and the file size are formatted with it.
 */
package org.telriza.andrubis.fragment.report;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.telriza.andrubis.R;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.model.report.Analysis;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.UIUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * This class displays a tab which holds the overview information about the
 * analysis with Andrubis, like the analysis result and some additional
 * information about the application.
 * 
 */
public class OverviewFragment extends RoboSherlockFragment {

    /**
     * Horizontal padding in dp, used for the justified verdict text and, converted to pixels, for
     * the width and padding of the score bar.
     */
    private static final int PADDING_LEFT_RIGHT_DP = 12;
    /**
     * Five gradient stops that run from green through yellow to red along the score bar, so low
     * scores sit on green and high scores on red.
     */
    private static final int SEEK_BAR_COLORS[] = { Color.rgb(41, 170, 32),
            Color.rgb(173, 209, 63), Color.rgb(251, 255, 40),
            Color.rgb(255, 123, 0), Color.rgb(255, 0, 4) };

    @Inject
    Resources resources;

    @Inject
    private AppsCache cache;

    @InjectView(R.id.overview_rel_layout)
    private RelativeLayout relativeLayout;
    @InjectView(R.id.overview_seekbar)
    private SeekBar seekbarView;
    @InjectView(R.id.overview_app_icon)
    private ImageView appIconImageView;
    @InjectView(R.id.overview_app_name)
    private TextView applicationLabelView;
    @InjectView(R.id.overview_result_text)
    private WebView analysisTextView;
    @InjectView(R.id.overview_additional_info_src_dir)
    private TextView installDirView;
    @InjectView(R.id.overview_additional_info_last_modified)
    private TextView lastModifiedView;
    @InjectView(R.id.overview_additional_info_filesize)
    private TextView fileSizeView;
    @InjectView(R.id.overview_link_to_report)
    private TextView linkToReport;

    @InjectResource(R.string.overview_file_directory)
    private String installDirLabel;
    @InjectResource(R.string.overview_last_modified)
    private String lastModifiedLabel;
    @InjectResource(R.string.overview_file_size)
    private String fileSizeLabel;
    @InjectResource(R.string.overview_link_to_report)
    private String linkToReportLabel;
    @InjectResource(R.string.overview_generic_success_text)
    private String genericSuccessTxt;
    @InjectResource(R.string.overview_generic_error_text)
    private String genericErrorTxt;
    @InjectResource(R.string.overview_specific_success_text_good)
    private String successGoodTxt;
    @InjectResource(R.string.overview_specific_success_text_noticeable)
    private String successNoticeableTxt;
    @InjectResource(R.string.overview_specific_success_text_suspicious)
    private String successSuspiciousTxt;
    @InjectResource(R.string.overview_specific_success_text_obtrusive)
    private String successObtrusiveTxt;
    @InjectResource(R.string.overview_specific_success_text_malicious)
    private String successMaliciousTxt;
    @InjectResource(R.string.overview_error_andrubis_backend)
    private String errorAndrubisBackend;
    @InjectResource(R.string.overview_incompatible_api_level)
    private String errorIncompatibelApiLevel;
    @InjectResource(R.string.overview_file_too_big)
    private String errorFileTooBig;
    @InjectResource(R.string.overview_file_size_MB)
    private String fileSizeMBTxt;
    @InjectResource(R.string.overview_file_size_kB)
    private String fileSizeKBTxt;

    /**
     * NaN marks "no score"; onViewCreated overwrites it with the score taken from the arguments.
     */
    private double score = Double.NaN;

    /**
     * Locale-bound formatter with at most one fraction digit, shared by the score text and the
     * file size text.
     */
    private NumberFormat nf;

    private Analysis analysis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale comes from the app preferences rather than the device default, so decimal
        // separators follow that setting.
        nf = DecimalFormat.getInstance(Preferences.GeneralPrefs.LOCALE);
        nf.setMaximumFractionDigits(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a parent container no view is inflated, and onViewCreated is not reached with a
        // view.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.tab_overview_frag_layout,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The analysis md5 read here is the key used to look up the cached App.
        analysis = args.getParcelable(AndrubisIntent.CommandKey.KEY_ANALSYIS);
        // Bundle.getDouble returns 0.0 when the key is missing, so a missing score is treated as a
        // score of zero, not as NaN.
        score = args.getDouble(AndrubisIntent.CommandKey.KEY_SCORE);

        // The view code below dereferences app directly, so the cache is expected to hold an entry
        // for this md5.
        final App app = cache.getCache().get(analysis.md5);

        applicationLabelView.setText(app.applicationLabel);
        appIconImageView.setImageDrawable(app.icon);

        // Double.equals treats NaN as equal to NaN, unlike ==, so this comparison does detect a
        // missing score; the text becomes the generic error plus a status-specific reason, or an
        // empty reason for other statuses.
        if (Double.valueOf(score).equals(Double.NaN)) {
            // no score available, show an error text
            UIUtils.justifyText(
                    analysisTextView,
                    genericErrorTxt + " "
                            + getSpecificErrorText(app.getStatus()),
                    PADDING_LEFT_RIGHT_DP);
        } else {
            // A zero score together with the ERROR status is shown as a plain error, with no
            // specific reason and no score bar.
            if (score == 0
                    && SubmissionStat.ERROR.name().equals(app.getStatus())) {
                UIUtils.justifyText(analysisTextView, genericErrorTxt,
                        PADDING_LEFT_RIGHT_DP);
            } else {
                UIUtils.justifyText(
                        analysisTextView,
                        genericSuccessTxt
                                + " "
                                + getSpecificSuccessText(app.getStatus(), score),
                        PADDING_LEFT_RIGHT_DP);
                // The score bar is shown only in this success branch.
                prepareSeekBar();
            }

            // link to the web report
            if (app.taskID != null && app.taskID.length() != 0) {
                // The link stays hidden unless the app has a non-empty task ID, and in the NaN
                // branch it is never set up.
                linkToReport.setVisibility(View.VISIBLE);
                linkToReport.setText(Html.fromHtml("<u>" + linkToReportLabel
                        + "</u>"));
                linkToReport.setTextColor(getResources().getColor(
                        R.color.link_color));
                // The click hands the task ID to AndrubisService with the open-web-report command,
                // so the service decides how to open the report.
                linkToReport.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                AndrubisService.class);
                        intent.putExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND,
                                AndrubisIntent.ServiceCommand.COMMAND_OPEN_WEB_REPORT);
                        intent.putExtra(AndrubisIntent.CommandKey.KEY_TASK_ID,
                                app.taskID);
                        getActivity().startService(intent);
                    }
                });
            }
        }

        // show some additional information about the app
        installDirView.setText(UIUtils.getMixedStyleText(installDirLabel + " ",
                app.publicSourceDir, true));
        // app.lastModified is formatted with the default short date-time pattern of DateFormat.
        lastModifiedView.setText(UIUtils.getMixedStyleText(lastModifiedLabel
                + " ", DateFormat.getInstance()
                .format(Long.valueOf(app.lastModified)), true));
        // show the file size either in MB or kB
        double fileSizeInMB = app.fileSizeInKB / 1024d;
        // Sizes of at least 1024 kB are shown in MB, others in kB: 1536 kB gives "1.5" with the MB
        // label, and 512 kB gives "512" with the kB label.
        String fileSizeText = fileSizeInMB >= 1 ? nf.format(fileSizeInMB) + " "
                + fileSizeMBTxt : nf.format(app.fileSizeInKB) + " "
                + fileSizeKBTxt;
        fileSizeView.setText(UIUtils.getMixedStyleText(fileSizeLabel + " ",
                fileSizeText, true));
    }

    /**
     * Maps the status name to its verdict text and appends the score with one fraction digit, so
     * GOOD with score 7.34 yields the good text followed by " 7.3.".
     */
    private String getSpecificSuccessText(String submissionStatus, double score) {
        String txt = "";

        if (SubmissionStat.GOOD.name().equals(submissionStatus)) {
            txt = successGoodTxt;
        } else if (SubmissionStat.NOTICEABLE.name().equals(submissionStatus)) {
            txt = successNoticeableTxt;
        } else if (SubmissionStat.SUSPICIOUS.name().equals(submissionStatus)) {
            txt = successSuspiciousTxt;
        } else if (SubmissionStat.OBTRUSIVE.name().equals(submissionStatus)) {
            txt = successObtrusiveTxt;
        } else if (SubmissionStat.MALICIOUS.name().equals(submissionStatus)) {
            txt = successMaliciousTxt;
        } else {
            // For a status outside the five verdicts the result is empty and no score is appended.
            return txt;
        }

        txt += " " + nf.format(score) + ".";
        return txt;
    }

    /**
     * Gives the reason text for the three known failure statuses; any other status, including
     * null, yields an empty string, which leaves only the generic error text.
     */
    private String getSpecificErrorText(String submissionStatus) {
        if (SubmissionStat.FILE_TOO_BIG.name().equals(submissionStatus)) {
            return errorFileTooBig;
        } else if (SubmissionStat.INCOMPATIBLE_API_LEVEL.name().equals(
                submissionStatus)) {
            return errorIncompatibelApiLevel;
        } else if (SubmissionStat.ERROR_ANDRUBIS_BACKEND.name().equals(
                submissionStatus)) {
            return errorAndrubisBackend;
        }
        return "";
    }

    @SuppressLint("NewApi")
    private void prepareSeekBar() {
        // take padding in account
        float scale = resources.getDisplayMetrics().density;
        // Converts the dp padding to pixels with rounding: at density 2.0, 12 * 2.0 + 0.5 = 24.5,
        // which truncates to 24 px.
        int paddingInPx = (int) (PADDING_LEFT_RIGHT_DP * scale + 0.5f);
        Point size = UIUtils.getDisplaySize(getActivity());
        int displayWidth = size.x;
        // The bar spans the display width minus the padding on both sides, so a 720 px wide
        // display gives 720 - 48 = 672 px.
        int progressWidth = displayWidth - 2 * paddingInPx;

        // With null positions the five colours are spread evenly from x = 0 to the bar width, and
        // CLAMP repeats the edge colours beyond those ends.
        LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f,
                progressWidth, 0.0f, SEEK_BAR_COLORS, null, Shader.TileMode.CLAMP);
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(linearGradient);
        shape.getPaint().setStrokeWidth(2);
        seekbarView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layout = seekbarView.getLayoutParams();
        layout.width = progressWidth;

        seekbarView.setThumb(resources.getDrawable(R.drawable.seekbar_thumb));
        seekbarView.setMax(100);
        // The maximum of 100 and the factor of 10 map a score of 7.3 to progress 73; the cast
        // truncates, so 7.35 also gives 73.
        seekbarView.setProgress((int) (score * 10));
        // Returning true consumes every touch event, so the user cannot drag the thumb and the bar
        // only displays the score.
        seekbarView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Setting the padding after the width lets the gradient start and end where the progress
        // track starts and ends.
        seekbarView.setClickable(false);
        seekbarView.setProgressDrawable(shape);
        seekbarView.setPadding(paddingInPx, 0, paddingInPx, 0);
    }
}
