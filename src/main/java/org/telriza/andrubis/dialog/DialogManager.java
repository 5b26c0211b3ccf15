/*
 * Builds the app's modal alert dialogs for connectivity, server and submission problems and for
 * confirming a submit-all. Each getter uses a plain AlertDialog.Builder on API 10 and below or
 * when standard dialogues are preferred, and otherwise a QustomDialogBuilder tinted with the green
 * color resource. Texts come from string resources injected into fields, and every dialog is made
 * non-cancelable so it closes only through its buttons. Buttons are placed by screen side through
 * setLhsButton and setRhsButton, and the shared listeners that need a context use the one given to
 * the constructor, not the one passed to a getter.
 */
package org.telriza.andrubis.dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import external.com.qustom.dialog.QustomDialogBuilder;

import org.telriza.andrubis.R;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.utils.UIUtils;
import org.telriza.andrubis.utils.Utils;

import roboguice.inject.InjectResource;

/**
 * As a singleton, one set of listeners and one stored context serve every dialog this class
 * builds.
 */
@Singleton
public class DialogManager {
    /**
     * Read only in the custom builder path, to get the green title and divider color.
     */
    @Inject
    Resources resources;
    /**
     * These strings are filled by field injection after the constructor returns, so the
     * constructor cannot use them.
     */
    @InjectResource(R.string.alert_dialog_abort_message)
    private String abortMessageTxt;
    @InjectResource(R.string.alert_dialog_abort_title)
    private String abortTitleTxt;
    @InjectResource(R.string.alert_dialog_cert_message)
    private String alertCertMessageTxt;
    @InjectResource(R.string.alert_dialog_cert_title)
    private String alertCertTitleTxt;
    /**
     * Returned by getMessage when the operation is null or matches none of the known ones.
     */
    @InjectResource(R.string.alert_dialog_wifi_default_message)
    private String alertDefaultTxt;
    @InjectResource(R.string.alert_dialog_wifi_hash_query_message)
    private String alertHashQueryTxt;
    @InjectResource(R.string.alert_dialog_wifi_mass_submission_message)
    private String alertMassSubmissionTxt;
    @InjectResource(R.string.alert_dialog_wifi_safe_browsing_message)
    private String alertSafeBrowsingTxt;
    @InjectResource(R.string.alert_dialog_wifi_submission_message)
    private String alertSubmissionTxt;
    /**
     * Set once by the constructor; the listeners below use it instead of the context passed to
     * each getter.
     */
    private Context context;
    /**
     * Subject and body given to Utils.sendEmail by the certificate dialog's contact button.
     */
    @InjectResource(R.string.alert_dialog_cert_email_message)
    private String emailMessageTxt;
    @InjectResource(R.string.alert_dialog_cert_email_subject)
    private String emailSubjectTxt;
    @InjectResource(R.string.alert_dialog_excessive_usage_message)
    private String excessiveUsageMessageTxt;
    @InjectResource(R.string.alert_dialog_excessive_usage_title)
    private String excessiveUsageTitleTxt;
    @InjectResource(R.string.alert_dialog_invalid_credentials_message)
    private String invalidCredentialsMessageTxt;
    @InjectResource(R.string.alert_dialog_invalid_credentials_title)
    private String invalidCredentialsTitleTxt;
    @InjectResource(R.string.alert_dialog_maintenance_message)
    private String maintenanceMessageTxt;
    @InjectResource(R.string.alert_dialog_maintenance_title)
    private String maintenanceTitleTxt;
    @InjectResource(R.string.alert_dialog_submissionerror_message)
    private String submissionErrorMessageTxt;
    @InjectResource(R.string.alert_dialog_submissionerror_title)
    private String submissionErrorTitleTxt;
    @InjectResource(R.string.alert_dialog_submit_all_message)
    private String submitAllMessageTxt;
    @InjectResource(R.string.alert_dialog_submit_all_positive_button)
    private String submitAllPosButtonTxt;
    @InjectResource(R.string.alert_dialog_submit_all_title)
    private String submitAllTitleTxt;
    @InjectResource(R.string.alert_dialog_wifi_title)
    private String wifiTitleTxt;
    /**
     * Used as the message by getWifiWarningDialog in both paths, while the plain path takes its
     * title from a resource ID instead of the title field.
     */
    @InjectResource(R.string.alert_dialog_wifi_warning_message)
    private String wifiWarningMessage;
    @InjectResource(R.string.alert_dialog_wifi_warning_title)
    private String wifiWarningTitle;
    /**
     * Each listener is created once per manager and reused by every dialog, so they must keep no
     * per-dialog state.
     */
    private OnClickListener sendEmailListener = new SendEmailClickListener();
    private OnClickListener cancelListener = new CancelClickListener();
    private OnClickListener submitAllListener = new SubmitAllClickListener();
    /**
     * Left-side button of both Wi-Fi dialogs; passes the stored context to Utils.enableWifi.
     */
    private OnClickListener wifiEnableListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Utils.enableWifi(DialogManager.this.context);
        }
    };

    class SendEmailClickListener implements OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // Uses the stored context and the injected subject and body, then cancels the dialog.
            Utils.sendEmail(DialogManager.this.context, DialogManager.this.emailSubjectTxt, DialogManager.this.emailMessageTxt);
            dialog.cancel();
        }
    }

    class CancelClickListener implements OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // Set as the right-side dismiss button of every dialog built here; it only cancels.
            dialog.cancel();
        }
    }

    class SubmitAllClickListener implements OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // Starts the submit-all action through Utils with the stored context; the
            // AlertDialog's own button handling dismisses the dialog afterwards.
            Utils.sendSubmitAllIntent(DialogManager.this.context);
        }
    }

    /**
     * This stored context is used by the listeners.
     */
    @Inject
    public DialogManager(Context context) {
        this.context = context;
    }

    /**
     * onlineOperation picks the message through getMessage; for example HASH_QUERY shows the
     * hash-query text, and null shows the default text.
     */
    public AlertDialog getNotOnlineAlertDialog(Context context, String onlineOperation) {
        Builder alertDialogBuilder;
        // GINGERBREAD_MR1 is API 10, so devices up to API 10, or any device when
        // USE_STANDARD_DIALOGUES is set, get the plain builder.
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);

            // The plain path wraps the message in a view from UIUtils and takes the title from a
            // resource ID; setIcon(0) shows no icon.
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, getMessage(context, onlineOperation))).setTitle(R.string.alert_dialog_wifi_title).setIcon(0);
        } else {
            // The custom path sets title, message and a Wi-Fi icon on QustomDialogBuilder and
            // colors the title and divider with the same green.
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.wifiTitleTxt).setMessage(getMessage(context, onlineOperation)).setIcon(R.drawable.wifi_green);
        }
        // Not cancelable, so the back key and outside taps do not close it; one of the buttons
        // must be pressed.
        alertDialogBuilder.setCancelable(false);
        // The enable action sits on the left and dismiss on the right on every API level, whatever
        // role each side maps to.
        setLhsButton(alertDialogBuilder, R.string.alert_dialog_wifi_positive_button, this.wifiEnableListener);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_wifi_negative_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Same layout as the not-online dialog, but with fixed warning text and a no-connection icon
     * instead of a per-operation message.
     */
    public AlertDialog getWifiWarningDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.wifiWarningMessage)).setTitle(R.string.alert_dialog_wifi_warning_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.wifiWarningTitle).setMessage(this.wifiWarningMessage).setIcon(R.drawable.no_connection);
        }
        alertDialogBuilder.setCancelable(false);
        // The string named negative goes on the left and enables Wi-Fi; the one named positive
        // goes on the right and only dismisses.
        setLhsButton(alertDialogBuilder, R.string.alert_dialog_wifi_warning_negative_button, this.wifiEnableListener);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_wifi_warning_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Single-button dialog: only the right-side dismiss button is set, so no enable action is
     * offered.
     */
    public AlertDialog getConnectionAbortionAlertDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            // Plain path shows the abort text in a UIUtils view with the title taken from its
            // resource ID.
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.abortMessageTxt)).setTitle(R.string.alert_dialog_abort_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.abortTitleTxt).setMessage(this.abortMessageTxt).setIcon(R.drawable.no_connection);
        }
        alertDialogBuilder.setCancelable(false);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_abort_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Same single-button pattern, with the submission error texts and the no-connection icon.
     */
    public AlertDialog getSubmissionErrorDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.submissionErrorMessageTxt)).setTitle(R.string.alert_dialog_submissionerror_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.submissionErrorTitleTxt).setMessage(this.submissionErrorMessageTxt).setIcon(R.drawable.no_connection);
        }
        alertDialogBuilder.setCancelable(false);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_submissionerror_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Certificate dialog with a left contact button that sends an email and a right button that
     * dismisses.
     */
    public AlertDialog getCertificateAlertDialog(Context context) {
        Builder certificateProblemDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            certificateProblemDialogBuilder = new Builder(context);
            // Here the title is set before the view; Builder setters store values independently,
            // so the order does not change the dialog.
            certificateProblemDialogBuilder.setTitle(R.string.alert_dialog_cert_title).setView(UIUtils.getAlertMessageView(context, this.alertCertMessageTxt)).setIcon(0);
        } else {
            certificateProblemDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) certificateProblemDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.alertCertTitleTxt).setMessage(this.alertCertMessageTxt).setIcon(R.drawable.certificate);
        }
        certificateProblemDialogBuilder.setCancelable(false);
        setLhsButton(certificateProblemDialogBuilder, R.string.alert_dialog_cert_contact_button, this.sendEmailListener);
        setRhsButton(certificateProblemDialogBuilder, R.string.alert_dialog_cert_positive_button, this.cancelListener);
        return certificateProblemDialogBuilder.create();
    }

    /**
     * Excessive usage notice with one dismiss button and the warning icon.
     */
    public AlertDialog getExcessiveUsageAlertDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.excessiveUsageMessageTxt)).setTitle(R.string.alert_dialog_excessive_usage_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.excessiveUsageTitleTxt).setMessage(this.excessiveUsageMessageTxt).setIcon(R.drawable.warning);
        }
        alertDialogBuilder.setCancelable(false);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_excessive_usage_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Maintenance notice, built the same way as the excessive usage dialog but with its own title
     * and message.
     */
    public AlertDialog getMaintenanceDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.maintenanceMessageTxt)).setTitle(R.string.alert_dialog_maintenance_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.maintenanceTitleTxt).setMessage(this.maintenanceMessageTxt).setIcon(R.drawable.warning);
        }
        alertDialogBuilder.setCancelable(false);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_maintenance_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Submit-all confirmation: the left button sends the submit-all request and the right button
     * cancels.
     */
    public AlertDialog getSubmitAllAlertDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.submitAllMessageTxt)).setTitle(R.string.alert_dialog_submit_all_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.submitAllTitleTxt).setMessage(this.submitAllMessageTxt).setIcon(R.drawable.warning);
        }
        alertDialogBuilder.setCancelable(false);
        setLhsButton(alertDialogBuilder, R.string.alert_dialog_submit_all_positive_button, this.submitAllListener);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_cert_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Declared to return Dialog, though create still builds an AlertDialog from the chosen
     * builder.
     */
    public Dialog getInvalidCredentialsAlertDialog(Context context) {
        Builder alertDialogBuilder;
        if ((VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) || Preferences.UIPrefs.USE_STANDARD_DIALOGUES ) {
            alertDialogBuilder = new Builder(context);
            alertDialogBuilder.setView(UIUtils.getAlertMessageView(context, this.invalidCredentialsMessageTxt)).setTitle(R.string.alert_dialog_invalid_credentials_title).setIcon(0);
        } else {
            alertDialogBuilder = new QustomDialogBuilder(context);
            ((QustomDialogBuilder) alertDialogBuilder).setTitleColor(this.resources.getColor(R.color.andrubis_green)).setDividerColor(this.resources.getColor(R.color.andrubis_green)).setTitle(this.invalidCredentialsTitleTxt).setMessage(this.invalidCredentialsMessageTxt).setIcon(R.drawable.warning);
        }
        alertDialogBuilder.setCancelable(false);
        setRhsButton(alertDialogBuilder, R.string.alert_dialog_invalid_credentials_positive_button, this.cancelListener);
        return alertDialogBuilder.create();
    }

    /**
     * Tests the operation against four NoConnection constants in turn; the first equal one selects
     * its text, and any other value, null included, yields the default text.
     */
    private String getMessage(Context context, String onlineOperation) {
        if (onlineOperation != null) {
            if (AndrubisIntent.NoConnection.GOOGLE_SAFE_BROWSING.equals(onlineOperation)) {
                return this.alertSafeBrowsingTxt;
            }
            if (AndrubisIntent.NoConnection.HASH_QUERY.equals(onlineOperation)) {
                return this.alertHashQueryTxt;
            }
            if (AndrubisIntent.NoConnection.SUBMISSION.equals(onlineOperation)) {
                return this.alertSubmissionTxt;
            }
            if (AndrubisIntent.NoConnection.MASS_SUBMISSION.equals(onlineOperation)) {
                return this.alertMassSubmissionTxt;
            }
        }
        return this.alertDefaultTxt;
    }

    // Button order is swapped from API 14 on, so the buttons are placed by side, not by role
    private void setLhsButton(Builder builder, int resID, OnClickListener listener) {
        // Worked case: on API 10 the left button is set as positive; on API 14 or later it is set
        // as negative, which those versions draw on the left.
        if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setPositiveButton(resID, listener);
        } else {
            builder.setNegativeButton(resID, listener);
        }
    }

    /**
     * Mirror of setLhsButton: negative before API 14 and positive from API 14 on, so this button
     * stays on the right either way.
     */
    private void setRhsButton(Builder builder, int resID, OnClickListener listener) {
        if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setNegativeButton(resID, listener);
        } else {
            builder.setPositiveButton(resID, listener);
        }
    }
}
