/*
 * Backs the app list: it fills rows from App items and shows each app's submission status as an
 * icon, a text and an optional queue or time line. A row click either opens a report or easter-egg
 * screen, or sends a submit command to AndrubisService. Progress for an app arrives through
 * SubmissionTrackingBroadcastReceiver, which stores per-md5 metadata in md5HashToSubmissionStat
 * and asks the cache to redraw; getView then reads that map. Both click listeners share
 * clickedViews under MUTEX to ignore repeat taps on a view for 500 ms. The filter copies appList,
 * so addObjects must have run before any filtering.
 */
package org.telriza.andrubis.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telriza.andrubis.DetailsFragmentActivity;
import org.telriza.andrubis.EasterEggLiteActivity;
import org.telriza.andrubis.R;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.UIUtils;
import org.telriza.andrubis.utils.Utils;
import org.telriza.andrubis.xml.XMLParser;

import roboguice.inject.InjectResource;

public class ListViewAdapter extends ArrayAdapter<App> {

	@Inject
	private LayoutInflater inflater;
	@Inject
	Resources resources;
	@Inject
	private AppsCache cache;
	@InjectResource(R.string.timeout)
	private String timeoutTxt;
	@InjectResource(R.string.jobs_in_queue)
	private String jobsInQueueTxt;
	@InjectResource(R.string.too_big_for_submission)
	private String tooBigForSubmissionTxt;
	@InjectResource(R.string.megabyte_short)
	private String megabyteTxt;
	private Context context;
	/**
	 * Full list handed to addObjects; the filter always searches this, not the rows currently
	 * shown.
	 */
	private List<App> appList;
	private Filter listFilter;
	/**
	 * Last filter result, which publishResults re-adds to the adapter.
	 */
	private List<App> itemsClone;
	/**
	 * Keyed by app md5. The receiver writes it and getView reads it; addObjects seeds one
	 * DO_NOT_DISPLAY entry per app so a lookup before any broadcast still finds a value.
	 */
	private Map<String, SubmissionMetaData> md5HashToSubmissionStat;
	/**
	 * Window after a click during which further clicks on the same view are dropped.
	 */
	private static final int CLICK_LOCK_RELEASE_DELAY_MS = 500;
	private static final Object MUTEX = new Object();
	/**
	 * Keyed by view hashCode; holds true while a click on that view is inside its lock window.
	 * Only read or changed under MUTEX.
	 */
	private SparseBooleanArray clickedViews;

	@Inject
	public ListViewAdapter(Context context) {
		super(context, R.id.list);
		this.context = context;
		this.md5HashToSubmissionStat = new HashMap<String, SubmissionMetaData>();
		this.clickedViews = new SparseBooleanArray();
	}

	/**
	 * Only acts while the adapter is empty, so later calls are ignored. appList keeps the caller's
	 * list itself, while itemsClone is a separate copy.
	 */
	public void addObjects(final List<App> objects) {
		if (getCount() == 0) {
			for (App app : objects) {
				add(app);
				this.md5HashToSubmissionStat.put(app.md5Hash, new SubmissionMetaData(AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY, 0, 0));
			}
			this.appList = objects;
			this.itemsClone = new ArrayList<App>(objects);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each call inflates a fresh row and ignores convertView, so the listener and animation
		// set below belong to this position alone.
		final App app = getItem(position);
		final SubmissionStat submissionStat = SubmissionStat.valueOf(app.getStatus());
		final View vi = inflater.inflate(R.layout.row_app_list_view, null);

		final ImageView listAppIcon = (ImageView) vi.findViewById(R.id.list_app_icon);
		listAppIcon.setImageDrawable(app.icon);
		final TextView appName = (TextView) vi.findViewById(R.id.app_name);
		appName.setText(app.applicationLabel);
		final ImageView listAppStatusIcon = (ImageView) vi.findViewById(R.id.list_app_status_icon);
		final TextView listAppStatusText = (TextView) vi.findViewById(R.id.list_app_status_text);
		final TextView submissionInfoView = (TextView) vi.findViewById(R.id.app_jobs_in_queue);

		// The listener is chosen before the visual branches, so FILE_TOO_BIG rows still get a
		// detail listener.
		registerOnClickListener(vi, listAppStatusIcon, listAppStatusText, submissionStat, app);

		// Too-big apps hide the status icon and text and use the info line for the size message
		// instead of queue data.
		if (SubmissionStat.FILE_TOO_BIG.equals(submissionStat)) {

			appName.setTextColor(resources.getColor(R.color.dark_gray));
			listAppStatusIcon.setVisibility(View.INVISIBLE);
			listAppStatusText.setVisibility(View.INVISIBLE);
			submissionInfoView.setVisibility(View.VISIBLE);
			submissionInfoView.setText(tooBigForSubmissionTxt);
			submissionInfoView.setTextColor(resources.getColor(R.color.dark_gray));

		} else {

			listAppStatusText.setText(Utils.getText(context, submissionStat));

			// CHECKING and ANALYZING both show the spinning ANALYZING drawable and keep whatever
			// queue metadata the receiver stored.
			if (SubmissionStat.CHECKING.equals(submissionStat) || SubmissionStat.ANALYZING.equals(submissionStat)) {

				listAppStatusIcon.invalidate();
				listAppStatusIcon.setImageDrawable(Utils.getDrawable(context, SubmissionStat.ANALYZING));
				listAppStatusIcon.startAnimation(UIUtils.getRotateAnimation());

			} else {

				// Any settled status stops the spinner and resets the metadata to DO_NOT_DISPLAY,
				// so the queue line disappears once a result exists.
				listAppStatusIcon.clearAnimation();
				listAppStatusIcon.setImageDrawable(Utils.getDrawable(context, submissionStat));
				md5HashToSubmissionStat.put(app.md5Hash, new SubmissionMetaData(AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY, 0, 0));
			}

			final SubmissionMetaData submissionTime = md5HashToSubmissionStat.get(app.md5Hash);
			handleSubmissionInfoView(submissionInfoView, submissionTime);
		}

		return vi;
	}

	/**
	 * Chooses the info text from the metadata state. For example, INFO_AVAILABLE with 3 jobs gives
	 * "<time> (3 <jobs text>)" when DISPLAY_SUBMISSION_TIME is on, and "3 <jobs text>" when it is
	 * off. A negative count makes the view visible without setting its text, and an unknown state
	 * changes nothing.
	 */
	private void handleSubmissionInfoView(final TextView submissionInfoView,
			final SubmissionMetaData submissionTime) {

		if (AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY.equals(submissionTime.info)) {

			submissionInfoView.setVisibility(View.INVISIBLE);
			submissionInfoView.setText("");

		} else if (AndrubisIntent.SubmissionTracking.STATE_INFO_AVAILABLE.equals(submissionTime.info)) {

			submissionInfoView.setVisibility(View.VISIBLE);

			final int jobsInQueue = submissionTime.jobsInQueue;
			final String timeLeft = Utils.getTopLevelTimeUnit(context, submissionTime.estimatedTimeInMs);

			if (jobsInQueue > 0) {

				if (Preferences.UIPrefs.DISPLAY_SUBMISSION_TIME)
					submissionInfoView.setText(timeLeft + " (" + jobsInQueue + " " + jobsInQueueTxt + ")");
				else
					submissionInfoView.setText(jobsInQueue + " " + jobsInQueueTxt);

				submissionInfoView.setTextColor(resources.getColor(R.color.dark_gray));

			} else if (jobsInQueue == 0) {

				if (Preferences.UIPrefs.DISPLAY_SUBMISSION_TIME)
					submissionInfoView.setText(timeLeft);
				else
					submissionInfoView.setText(jobsInQueue + " " + jobsInQueueTxt);

				submissionInfoView.setTextColor(resources.getColor(R.color.dark_gray));
			}

		} else if (AndrubisIntent.SubmissionTracking.STATE_TIMEOUT.equals(submissionTime.info)) {

			submissionInfoView.setVisibility(View.VISIBLE);
			submissionInfoView.setText(this.timeoutTxt);
		}
	}

	/**
	 * Created on first request and reused afterwards.
	 */
	@Override
	public Filter getFilter() {
		if (listFilter == null)
			listFilter = new AndrubisListFilter();
		return listFilter;
	}

	/**
	 * SUBMIT and RETRY start a submission, and every other listed status opens details. CHECKING
	 * and ANALYZING reach the default case and get no listener, so a row that is being analysed
	 * ignores taps.
	 */
	private void registerOnClickListener(final View listAppView,
			final ImageView listAppStatusIcon, final TextView listAppStatusText,
			final SubmissionStat stat, final App app) {

		switch (stat) {

		case GOOD:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case NOTICEABLE:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case SUSPICIOUS:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case OBTRUSIVE:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case MALICIOUS:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case SUBMIT:
			listAppView.setOnClickListener(new SubmissionListener(
					app, listAppStatusIcon, listAppStatusText));
			break;
		case RETRY:
			listAppView.setOnClickListener(new SubmissionListener(
					app, listAppStatusIcon, listAppStatusText));
			break;
		case ERROR:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case ERROR_ANDRUBIS_BACKEND:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case FILE_TOO_BIG:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		case INCOMPATIBLE_API_LEVEL:
			listAppView.setOnClickListener(new DetailClickListener(app));
			break;
		default:
			break;
		}
	}

	private class AndrubisListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			final FilterResults results = new FilterResults();
			// A query such as "MAIL" becomes "mail" and keeps each app whose lowercased toString
			// contains it as a substring.
			final String searchString = constraint.toString().toLowerCase(Preferences.GeneralPrefs.LOCALE);

			if (searchString == null || searchString.length() == 0) {

				// An empty query restores a copy of the whole list.
				final ArrayList<App> list = new ArrayList<App>(appList);
				results.values = list;
				results.count = list.size();

			} else {

				final ArrayList<App> completeList = new ArrayList<App>(appList);
				final ArrayList<App> resultList = new ArrayList<App>();
				final int count = completeList.size();

				for (int i = 0; i < count; i++) {
					App app = completeList.get(i);
					String value = app.toString().toLowerCase(Preferences.GeneralPrefs.LOCALE);
					if (value.contains(searchString))
						resultList.add(app);
				}

				results.values = resultList;
				results.count = resultList.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {

			// Replaces the adapter's contents with the matches, in the order of appList.
			itemsClone = (ArrayList<App>) results.values;

			// re-fill the list adapter objects
			clear();

			final int count = itemsClone.size();

			for (int i = 0; i < count; i++) {

				App app = itemsClone.get(i);
				add(app);
			}
		}
	}

	/**
	 * Opens the report screen for one app, debounced per view through clickedViews.
	 */
	private class DetailClickListener implements View.OnClickListener {

		private App row;

		public DetailClickListener(App row) {
			this.row = row;
		}

		@Override
		public void onClick(final View v) {

			// The first click marks the view; a second click on the same view before the release
			// runs returns here.
			synchronized (MUTEX) {
				if (clickedViews.get(v.hashCode())) {
					return;
				} else {
					clickedViews.put(v.hashCode(), true);
				}
			}

			// Posted to a handler on the clicking thread's looper, so the activity starts after
			// onClick returns.
			new Handler().post(new Runnable() {

				@Override
				public void run() {

					Intent i = null;

					// A row whose label equals this app's own name opens EasterEggLiteActivity
					// instead of a report.
					if (row.applicationLabel.equals(context.getResources().getString(R.string.app_name))) {

						i = new Intent(context, EasterEggLiteActivity.class);

					} else {

			    		Report report;
			    		// These two error markers stored in xmlReport are not XML. A placeholder
			    		// Report is built from them, with a NaN score and the app's md5, instead
			    		// of parsing.
			    		if (AndrubisService.ERROR_NO_EXECUTABLE_FILE.equals(row.xmlReport) ||
			    			AndrubisService.ERROR_INTERNAL_ANUBIS_ERROR.equals(row.xmlReport)) {

			    			report = new Report();
			    			report.rating.score = Double.NaN;
			    			report.analysis.md5 = row.md5Hash;

			    		} else {

			    			report = XMLParser.getReport(row.xmlReport);
			    		}

						i = new Intent(context, DetailsFragmentActivity.class);
						i.putExtra(AndrubisIntent.CommandKey.KEY_REPORT, report);
					}

					context.startActivity(i);
				}
			});

			// Clears the mark after CLICK_LOCK_RELEASE_DELAY_MS so the view takes clicks again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					synchronized (MUTEX) {
						if (clickedViews.get(v.hashCode()))
							clickedViews.delete(v.hashCode());
					}
				}

			}, CLICK_LOCK_RELEASE_DELAY_MS);
		}
	}

	/**
	 * Keeps the row's icon and text views so it can switch them to the analysing look at once,
	 * before the list redraws.
	 */
	private class SubmissionListener implements View.OnClickListener {

		private App row;
		private TextView listAppStatusText;
		private ImageView listAppStatusIcon;

		public SubmissionListener(App row, ImageView listAppStatusIcon, TextView listAppStatusText) {
			this.row = row;
			this.listAppStatusIcon = listAppStatusIcon;
			this.listAppStatusText = listAppStatusText;
		}

		@Override
		public void onClick(final View v) {

			synchronized (MUTEX) {
				if (clickedViews.get(v.hashCode())) {
					return;
				} else {
					clickedViews.put(v.hashCode(), true);
				}
			}

			new Handler().post(new Runnable() {

				@Override
				public void run() {

					// When offline, only a no-connection broadcast is sent and the app's status is
					// left unchanged.
					if (!Utils.isOnline(context, Utils.OnlineAction.SUBMIT)) {

						Utils.sendNotOnlineBroadcast(context, AndrubisIntent.NoConnection.SUBMISSION);

					} else {

						// The model is set to ANALYZING first, so the redraw from
						// notifyDataSetChanged shows the spinner and gives the row no click
						// listener.
						row.setStatus(SubmissionStat.ANALYZING);
						listAppStatusIcon.invalidate();
						listAppStatusIcon.setImageDrawable(Utils.getDrawable(context, SubmissionStat.ANALYZING));
						listAppStatusIcon.startAnimation(UIUtils.getRotateAnimation());
						listAppStatusText.setText(Utils.getText(context, SubmissionStat.ANALYZING));
						notifyDataSetChanged();

						// The md5 tells the service which app to submit.
						Intent i = new Intent(context, AndrubisService.class);
						i.putExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND, AndrubisIntent.ServiceCommand.COMMAND_SUBMIT);
						i.putExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH, row.md5Hash);
						context.startService(i);
					}
				}
			});

			// Same release step as in DetailClickListener.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					synchronized (MUTEX) {
						if (clickedViews.get(v.hashCode()))
							clickedViews.delete(v.hashCode());
					}
				}

			}, CLICK_LOCK_RELEASE_DELAY_MS);
		}
	}

	/**
	 * An inner class because it writes this adapter's md5 map. After each update it triggers a
	 * redraw so getView picks up the new state.
	 */
	public class SubmissionTrackingBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String info = intent.getStringExtra(AndrubisIntent.SubmissionTracking.KEY_STATE);
			final String md5Hash = intent.getStringExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH);
			SubmissionMetaData metaData = null;

			if (AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY.equals(info)) {

				metaData = new SubmissionMetaData(AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY, 0, 0);

			} else if (AndrubisIntent.SubmissionTracking.STATE_INFO_AVAILABLE.equals(info)) {

				// Missing extras default to 0 jobs and 0 ms.
				final int jobsInQueue = intent.getIntExtra(AndrubisIntent.SubmissionTracking.KEY_JOBS_IN_QUEUE, 0);
				final long estimatedTimeInMs = intent.getLongExtra(AndrubisIntent.SubmissionTracking.KEY_ESTIMATED_TIME_IN_MS, 0);
				metaData = new SubmissionMetaData(AndrubisIntent.SubmissionTracking.STATE_INFO_AVAILABLE, jobsInQueue, estimatedTimeInMs);

			} else if (AndrubisIntent.SubmissionTracking.STATE_TIMEOUT.equals(info)) {

				metaData = new SubmissionMetaData(AndrubisIntent.SubmissionTracking.STATE_TIMEOUT, 0, 0);
			}

			md5HashToSubmissionStat.put(md5Hash, metaData);
			// The redraw goes through the cache, after which getView reads the entry stored above.
			cache.triggerListRedraw();
		}
	}

	/**
	 * info holds one of the tracking state strings. jobsInQueue and estimatedTimeInMs are only set
	 * from a broadcast for STATE_INFO_AVAILABLE and are 0 otherwise.
	 */
	private class SubmissionMetaData {

		int jobsInQueue;
		String info;
		long estimatedTimeInMs;

		SubmissionMetaData(String info, int jobsInQueue, long estimatedTime) {
			this.info = info;
			this.jobsInQueue = jobsInQueue;
			this.estimatedTimeInMs = estimatedTime;
		}
	}
}
