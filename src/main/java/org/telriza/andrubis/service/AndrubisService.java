/*
 * Runs as a started, unbound Android service that works with a remote malware-analysis backend for
 * the apps held in a shared AppsCache. onStartCommand reads a command from the intent, and each
 * networking command first runs createHttpClient in an AsyncTask; on success a plain worker thread
 * logs in, queries hashes, uploads an app file and polls for its report, or sends URLs to Google
 * Safe Browsing. Results are written into the cached App objects, turned into a SubmissionStat by
 * computeAppStatus, stored through AppDatasource, and announced with broadcasts and
 * cache.triggerListRedraw. All tasks share the one lazily built httpclient, and hashQueryExecuted
 * stops the hash query from being started twice until an error clears it.
 */
package org.telriza.andrubis.service;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.telriza.andrubis.R;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.db.AppDatasource;
import org.telriza.andrubis.html.HTMLParser;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.log.LogConst;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.preferences.GoogleSafeBrowsingKey;
import org.telriza.andrubis.security.AdditionalKeyStoresSSLSocketFactory;
import org.telriza.andrubis.security.SSLUtils;
import org.telriza.andrubis.utils.Utils;
import org.telriza.andrubis.xml.XMLParser;

import roboguice.inject.InjectResource;
import roboguice.service.RoboService;

public class AndrubisService extends RoboService {

	/**
	 * The response handlers match these markers as substrings of a response body and then return
	 * the bare constant in place of the body, so computeAppStatus and the submit code can compare
	 * App.xmlReport or the response with equals.
	 */
	public static final String ERROR_NO_EXECUTABLE_FILE = "Error - No Executable File";
	public static final String ERROR_INTERNAL_ANUBIS_ERROR = "Internal Anubis Error";
	public static final String ERROR_EXCESSIVE_USAGE = "Excessive Usage Detected";
	/**
	 * A submission or progress response that ends with this suffix is a URL pointing at the XML
	 * report, which is then fetched with getXmlReport(String).
	 */
	public static final String PROGRESS_URL_XML_SUFFIX = "&format=xml";
	/**
	 * SubmitResponseHandler returns this constant when the upload response contains it, and submit
	 * treats that as rejected credentials.
	 */
	public static final String ERROR_SUBMIT = "You did submit an user and password but this combination does not";
	/**
	 * login reports rejected credentials when the login page contains this text.
	 */
	public static final String ERROR_LOGIN = "The user name/ password, you specified cannot be verified.";
	/**
	 * SubmitResponseHandler returns this exact constant, so the startsWith check in submit matches
	 * it.
	 */
	public static final String ERROR_MAINTENANCE = "We are down for maintenance.";

	@Inject
	AppsCache cache;

	/**
	 * Appended to the password sent by submit and login.
	 */
	@InjectResource(org.telriza.andrubis.R.string.it)
	private String it;

	@Inject
	private AppDatasource appDatasource;

	/**
	 * Null until createHttpClient succeeds and set back to null in onDestroy; every request in
	 * this service goes through this one instance.
	 */
	private HttpClient httpclient;

	/**
	 * Set once a hash query has been started and cleared only by handleError(), so a failed query
	 * can be started again by a later HASH_QUERY command.
	 */
	private AtomicBoolean hashQueryExecuted = new AtomicBoolean(false);

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A command that matches none of the branches below is ignored.
		String command = intent.getStringExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND);
		if (AndrubisIntent.ServiceCommand.COMMAND_SUBMIT.equals(command)) {
			new SubmitTask(intent.getStringExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH))
					.execute();
		} else if (AndrubisIntent.ServiceCommand.COMMAND_HASH_QUERY.equals(command)) {
			executeHashQuery();
		} else if (AndrubisIntent.ServiceCommand.COMMAND_GOOGLE_SAFE_BROWSING.equals(command)) {
			new GoogleSafeBrowsingTask(
					intent.getStringArrayListExtra(AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST))
					.execute();
		} else if (AndrubisIntent.ServiceCommand.COMMAND_SUBMIT_ALL.equals(command)) {
			// The status of each cached app is stored as the name of a SubmissionStat constant, so
			// it is compared with name().
			boolean updateList = false;
			for (App app : cache.getCache().values()) {
				if (SubmissionStat.SUBMIT.name().equals(app.getStatus())
						|| SubmissionStat.RETRY.name().equals(app.getStatus())) {
					new SubmitTask(app.md5Hash).execute();
					// The app is marked ANALYZING as soon as its task is queued, so a second
					// SUBMIT_ALL arriving before the task finishes no longer sees it as SUBMIT or
					// RETRY.
					app.setStatus(SubmissionStat.ANALYZING);
					updateList = true;
				}
			}

			// UI should be updated only once
			if (updateList) {
				cache.triggerListRedraw();
			}
		} else if (AndrubisIntent.ServiceCommand.COMMAND_OPEN_WEB_REPORT.equals(command)) {
			new OpenWebReportTask(
					intent.getStringExtra(AndrubisIntent.CommandKey.KEY_TASK_ID)).execute();
		}
		// The system does not restart this service after killing it, so running submissions or
		// polls are lost and apps keep whatever status they had.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only used through startService intents.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database helper injected for this service.
		appDatasource.close();
		httpclient = null;
	}

	/**
	 * The cache is synced from the database first so that the hash query started next sees stored
	 * reports and statuses.
	 */
	public void init() {
		syncCacheWithDB();
		executeHashQuery();
	}

	/**
	 * The check of the flag and its setting happen inside one synchronized method, so two callers
	 * cannot both start a HashQueryTask.
	 */
	private synchronized void executeHashQuery() {
		if (Utils.isOnline(this, Utils.OnlineAction.HASH_QUERY)
				&& !hashQueryExecuted.get()) {
			new HashQueryTask().execute();
			this.hashQueryExecuted.set(true);
		}
	}

	/**
	 * Maps a stored report to a status: the two error markers get their own statuses, otherwise
	 * XMLParser.getScore decides, with -1.0 meaning no score. For example 3.0 gives GOOD, 4.2
	 * gives NOTICEABLE, 8.0 gives OBTRUSIVE and 9.5 gives MALICIOUS. An app without any report
	 * goes back to SUBMIT.
	 */
	private synchronized void computeAppStatus(App app) {
		if (app.xmlReport != null) {
			if (AndrubisService.ERROR_NO_EXECUTABLE_FILE.equals(app.xmlReport)) {
				app.setStatus(SubmissionStat.INCOMPATIBLE_API_LEVEL);
			} else if (AndrubisService.ERROR_INTERNAL_ANUBIS_ERROR
					.equals(app.xmlReport)) {
				app.setStatus(SubmissionStat.ERROR_ANDRUBIS_BACKEND);
			} else {
				double score = XMLParser.getScore(app.xmlReport);
				if (score == -1.0) {
					app.setStatus(SubmissionStat.ERROR);
				} else if (score <= 3.0d) {
					app.setStatus(SubmissionStat.GOOD);
				} else if (score > 3.0d && score <= 5.0d) {
					app.setStatus(SubmissionStat.NOTICEABLE);
				} else if (score > 5.0d && score <= 7.0d) {
					app.setStatus(SubmissionStat.SUSPICIOUS);
				} else if (score > 7.0d && score <= 9.0d) {
					app.setStatus(SubmissionStat.OBTRUSIVE);
				} else {
					app.setStatus(SubmissionStat.MALICIOUS);
				}
			}
		} else {
			app.setStatus(SubmissionStat.SUBMIT);
		}
	}

	/**
	 * Copies status, report and task ID from each database row to the cached app with the same MD5
	 * hash; rows for apps that are no longer cached are ignored. SubmissionStat.valueOf throws for
	 * a stored status that is not a constant name.
	 */
	private void syncCacheWithDB() {
		Map<String, App> appsOnDevice = this.cache.getCache();
		if (appsOnDevice != null) {
			boolean change = false;
			List<App> appsInDB = this.appDatasource.getAllApps();
			for (App appInDB : appsInDB) {
				App appOnDevice = appsOnDevice.get(appInDB.md5Hash);

				if (appOnDevice != null) {
					appOnDevice.setStatus(SubmissionStat.valueOf(appInDB
							.getStatus()));
					appOnDevice.xmlReport = appInDB.xmlReport;
					appOnDevice.taskID = appInDB.taskID;
					change = true;
				}
			}

			// set "unterminated" submissions to resubmit
			if (!Utils.isOnline(this, Utils.OnlineAction.GENERAL)) {
				for (App app : appsOnDevice.values()) {
					if (SubmissionStat.CHECKING.name().equals(app.getStatus())) {
						app.setStatus(SubmissionStat.SUBMIT);
						change = true;
					}
				}
			}

			// One redraw covers all the changes made above.
			if (change) {
				this.cache.triggerListRedraw();
			}
		} else {
			Log.e(LogConst.ERROR, "Failed to get cached apps");
		}
	}

	/**
	 * Synchronized on the service, so report downloads from different threads run one at a time;
	 * the handler reduces the body to an error marker, the XML text or null.
	 */
	private synchronized String getXmlReport(String reportXmlURL)
			throws ClientProtocolException, IOException {
		HttpPost httppost = new HttpPost(reportXmlURL);
		return httpclient.execute(httppost, new XMLReportResponseHandler());
	}

	/**
	 * Returns true at once when a client already exists. Otherwise it checks, in order, that the
	 * device is online, that the backend host name resolves, that Wi-Fi is enabled and that a key
	 * store can be built. Each failure sends its own broadcast and leaves httpclient null, so the
	 * next task runs the whole setup again.
	 */
	private synchronized Boolean createHttpClient() {
		Boolean success = true;

		if (httpclient != null) {
			return true;
		} else {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(params, true);

			SchemeRegistry schReg = new SchemeRegistry();
			// Plain HTTP on port 80 is always registered; HTTPS on 443 is added only once a key
			// store exists.
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// check if there is an Internet connection available
			if (!Utils.isOnline(this, Utils.OnlineAction.GENERAL)) {
				Utils.sendNotOnlineBroadcast(this, null);
				success = false;
			} else {
				// check if the analysis host is reachable
				try {
					// Only an exception stops the setup here: the boolean returned by isReachable,
					// with its 10 ms timeout, is not checked.
					InetAddress addr = InetAddress
							.getByName("sandbox.example");
					addr.isReachable(10);
				} catch (UnknownHostException e) {
					Log.e(LogConst.ERROR, e.getMessage());
					Utils.sendConnectionAbortionBroadcast(this);
					return false;
				} catch (IOException e) {
					Log.e(LogConst.ERROR, e.getMessage());
					Utils.sendConnectionAbortionBroadcast(this);
					return false;
				}

				// check if WiFi is enabled
				if (!Utils.isWifiEnabled(this)) {
					Utils.sendWifiWarningBroadcast(this);
					success = false;
				} else {
					try {
						// Certificates stored on the device are used first; when there are none
						// they are fetched from the server, turned into a key store and saved, so
						// later setups skip the fetch.
						KeyStore keyStore = SSLUtils
								.createKeyStoreFromLocalCertificates(this);
						if (keyStore == null) {
							List<X509Certificate> certificates = SSLUtils
									.getCertificatesFromServer();
							// No certificates from the server means HTTPS cannot be set up, and
							// listeners are told through an InvalidCertificate broadcast.
							if (certificates == null) {
								// send invalid certificate intent
								Intent intent = new Intent();
								intent.setAction(AndrubisIntent.InvalidCertificate.ACTION);
								this.sendBroadcast(intent);
								return false;
							}
							keyStore = SSLUtils.createKeyStore(certificates);
							SSLUtils.storeCertificates(this, certificates);
						}

						schReg.register(new Scheme("https",
								new AdditionalKeyStoresSSLSocketFactory(
										keyStore), 443));
					} catch (KeyManagementException e) {
						Log.e(LogConst.ERROR, e.getMessage());
					} catch (UnrecoverableKeyException e) {
						Log.e(LogConst.ERROR, e.getMessage());
					} catch (NoSuchAlgorithmException e) {
						Log.e(LogConst.ERROR, e.getMessage());
					} catch (KeyStoreException e) {
						Log.e(LogConst.ERROR, e.getMessage());
					}

					// A thread-safe connection manager is needed because the AsyncTask threads and
					// the worker threads all use this one client.
					ThreadSafeClientConnManager tsccm = new ThreadSafeClientConnManager(
							params, schReg);
					httpclient = new DefaultHttpClient(tsccm, params);
					// The user agent is the persistent ID from getUserAgent, so every request from
					// this install carries the same agent.
					httpclient.getParams().setParameter("http.useragent",
							getUserAgent());
				}
			}
		}
		// Here success is false only when the device is offline or Wi-Fi is disabled; in both
		// cases httpclient stays null.
		return success;
	}

	/**
	 * Keeps a per-install ID in the private file config.properties: it is read when present,
	 * otherwise a fresh prefix-plus-UUID value is created and written. On an I/O error the error
	 * is logged and the value reached so far is returned, which may be null.
	 */
	private String getUserAgent() {
		String userAgent = null;
		Properties properties = new Properties();
		try {
			if (this.getFileStreamPath("config.properties").exists()) {
				FileInputStream sourceFileInputStream = openFileInput("config.properties");
				properties.load(sourceFileInputStream);
				sourceFileInputStream.close();
				if (properties.containsKey("id")) {
					userAgent = properties
							.getProperty("id");
				} else {
					// openFileOutput with MODE_PRIVATE replaces the file, so the properties loaded
					// above are written back together with the new id.
					FileOutputStream destinationFileOutputStream = openFileOutput(
							"config.properties", MODE_PRIVATE);
					userAgent = "Andrubis+"
							+ UUID.randomUUID().toString();
					properties.setProperty(
							"id", userAgent);
					properties.store(destinationFileOutputStream,
							null);
					destinationFileOutputStream.close();
				}
			} else {
				FileOutputStream destinationFileOutputStream = openFileOutput(
						"config.properties", MODE_PRIVATE);
				userAgent = "Andrubis+" + UUID.randomUUID().toString();
				properties.setProperty("id",
						userAgent);
				properties.store(destinationFileOutputStream, null);
				destinationFileOutputStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(LogConst.ERROR, e.getMessage());
		} catch (IOException e) {
			Log.e(LogConst.ERROR, e.getMessage());
		}
		return userAgent;
	}

	/**
	 * Reduces a report response to one of three error markers, the XML report itself, or null.
	 * Markers are checked before the XML prefix, so a body that starts with <?xml but contains a
	 * marker becomes the marker; an HTML page with no marker becomes null.
	 */
	private class XMLReportResponseHandler implements ResponseHandler<String> {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String xmlReport = null;
			if (response == null) {
				Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
			} else {
				xmlReport = EntityUtils.toString(response.getEntity());
				if (xmlReport.contains(ERROR_NO_EXECUTABLE_FILE)) {
					xmlReport = ERROR_NO_EXECUTABLE_FILE;
				} else if (xmlReport.contains(ERROR_INTERNAL_ANUBIS_ERROR)) {
					xmlReport = ERROR_INTERNAL_ANUBIS_ERROR;
				} else if (xmlReport.contains(ERROR_EXCESSIVE_USAGE)) {
					xmlReport = ERROR_EXCESSIVE_USAGE;
				} else if (!xmlReport.startsWith("<?xml")) {
					xmlReport = null;
				}
			}
			return xmlReport;
		}

	}

	/**
	 * Opens the backend's web report for a task ID in the browser, after a fresh login.
	 */
	private class OpenWebReportTask extends AsyncTask<Void, Void, Boolean> {
		private String taskID;

		private OpenWebReportTask(String taskID) {
			this.taskID = taskID;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread because createHttpClient resolves a host name and may
			// fetch certificates.
			return createHttpClient();
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				// onPostExecute runs on the main thread, where Android does not allow network
				// calls, so the login runs on a new thread.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// login returns null when the credentials are rejected, false on a
						// connection error and true after a successful login.
						Boolean ret = login();
						if (ret == null) {
							Utils.sendInvalidCredentialsBroadcast(AndrubisService.this);
							setAllCheckingAppsToRetry();
						} else if (ret == false) {
							Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
						} else {
							// Stored task IDs lack the first character that follows task_id=
							// (submit stores substring(1), sendRequest skips past task_id=1), so
							// the literal 1 in this URL comes before them.
							String linkURL = "https://sandbox.example?action=result&task_id=1"
									+ taskID;
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(linkURL));
							// Starting an activity from a Service context requires
							// FLAG_ACTIVITY_NEW_TASK.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Uploads one app, found by MD5 hash, to the backend and follows the submission until a report
	 * is stored or the app is set to RETRY.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
		private String md5Hash;

		private SubmitTask(String md5Hash) {
			this.md5Hash = md5Hash;
		}

		protected Boolean doInBackground(Void... params) {
			return createHttpClient();
		}

		/**
		 * The client is ready only when result is true; otherwise createHttpClient has already
		 * broadcast why, and the app keeps its current status.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						submit(md5Hash);
					}

				});
				thread.start();
			}
		}

		/**
		 * Nothing happens for a hash that is not in the cache. Offline, the app goes to RETRY;
		 * otherwise the APK at publicSourceDir is posted as a multipart form with the credentials
		 * and the notification field.
		 */
		private void submit(String md5Hash) {
			App app = cache.getCache().get(md5Hash);
			if (app != null) {
				if (!Utils.isOnline(AndrubisService.this, Utils.OnlineAction.SUBMIT)) {
					Utils.sendNotOnlineBroadcast(AndrubisService.this,
							AndrubisIntent.NoConnection.SUBMISSION);
					app.setStatus(SubmissionStat.RETRY);
				} else {
					HttpPost httppost = new HttpPost("https://sandbox.example/?action=analyze");
					MultipartEntity reqEntity = new MultipartEntity();
					FileBody fileBody = new FileBody(
							new File(app.publicSourceDir));

					reqEntity.addPart("executable", fileBody);
					try {
						reqEntity.addPart(
								"username",
								new StringBody(
										"demo_user",
										Charset.defaultCharset()));
						reqEntity
								.addPart(
										"password",
										new StringBody(
												new StringBuilder("PASSWORD_PLACEHOLDER")
														.reverse()
														.append(AndrubisService.this.it)
														.toString(), Charset
														.defaultCharset()));
						reqEntity
								.addPart(
										"notification",
										new StringBody(
												"browser", Charset
														.defaultCharset()));
					} catch (UnsupportedEncodingException e) {
						Log.e(LogConst.ERROR, e.getMessage());
					}
					httppost.setEntity(reqEntity);

					String responseBody = null;
					try {
						// The handler turns the body into ERROR_SUBMIT, ERROR_MAINTENANCE or the
						// result of HTMLParser.parseSubmitResponse, which may be null.
						responseBody = httpclient.execute(httppost,
								new SubmitResponseHandler());

						// something went wrong with the submission
						if (responseBody == null) {
							Utils.sendSubmissionErrorBroadcast(AndrubisService.this);
							handleError(app, false);
						} else if (responseBody.equals(ERROR_SUBMIT)) {
							Utils.sendInvalidCredentialsBroadcast(AndrubisService.this);
							app.setStatus(SubmissionStat.RETRY);
							cache.triggerListRedraw();
						} else if (responseBody
								.startsWith(ERROR_MAINTENANCE)) {
							Log.e(LogConst.ERROR, "An(dr)ubis is down for maintenance.");
							Utils.sendMaintenanceBroadcast(AndrubisService.this);
							handleError(app, false);
						} else {
							// The parsed response is either a report URL ending with the XML
							// suffix or, in the else branch, a task ID to poll.
							if (responseBody.endsWith(PROGRESS_URL_XML_SUFFIX)) {
								// the response is a link to the XML report
								responseBody = AndrubisService.this
										.getXmlReport(responseBody);
								// A null report goes to RETRY with a connection-failure broadcast;
								// the early returns here skip the redraw below because handleError
								// already redraws.
								if (responseBody == null) {
									handleError(app, true);
									return;
								} else if (ERROR_EXCESSIVE_USAGE
										.equals(responseBody)) {
									Utils.sendExcessiveUsageBroadcast(AndrubisService.this);
									handleError(app, false);
									return;
								} else {
									// A page with a Time Remaining cell means the app is still
									// queued, so its task ID and queue details are read from it.
									if (responseBody
											.contains("<td><b>Time Remaining: </b></td>")) {
										// this is a submission response
										String taskId = HTMLParser
												.getTaskId(responseBody);
										if (taskId == null) {
											Utils.sendSubmissionErrorBroadcast(AndrubisService.this);
											handleError(app, false);
											return;
										} else {
											// The first character of the task ID is dropped before
											// it is stored, matching the stored form used by
											// sendRequest and OpenWebReportTask.
											app.taskID = taskId.substring(1);
											int jobsInQueue = HTMLParser
													.getJobsInQueue(responseBody);
											long timeInMillis = HTMLParser
													.getEstimatedTimeInMs(responseBody);

											Intent intent = new Intent();
											intent.setAction(AndrubisIntent.SubmissionTracking.ACTION);
											intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_STATE,
													AndrubisIntent.SubmissionTracking.STATE_INFO_AVAILABLE);
											intent.putExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH,
													md5Hash);
											intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_JOBS_IN_QUEUE,
													jobsInQueue);
											intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_ESTIMATED_TIME_IN_MS,
													timeInMillis);
											AndrubisService.this
													.sendBroadcast(intent);

											// track the progress using the
											// app's task ID
											trackProgress(app,
													taskId);
										}
									} else {
										// the report is already available
										app.xmlReport = responseBody;
										// The report was ready at once, so it is scored and saved
										// without polling.
										Log.e(LogConst.ERROR, "have xml report");
										AndrubisService.this.computeAppStatus(app);
										AndrubisService.this.appDatasource
												.update(app);
									}
								}
							} else {
								// the progress is being tracked using the
								// task ID available in the response body
								app.taskID = responseBody.substring(1);
								trackProgress(app,
										responseBody);
							}
							// Runs after every path through this block that did not return early.
							cache.triggerListRedraw();
						}

						// Returning here keeps the IOException handler below for real I/O
						// failures.
						return;
					} catch (IOException e) {
						handleError(app, true);
					}

				}
			}

		}

		/**
		 * Polls the result page for a task by re-sending the same POST once a minute. It stops
		 * when an error marker appears, when the page links to the XML report, or after 30 polls;
		 * each waiting poll broadcasts the queue length and estimated time.
		 */
		private void trackProgress(App app, String response)
				throws ParseException, IOException {
			if (response != null) {
				boolean resultsAvailable = false;
				long timeWaited = 0;
				String progressURL = "https://sandbox.example/?action=result&task_id="
						+ response;
				HttpResponse httpResponse;

				HttpPost httppost = new HttpPost(progressURL);

				do {
					try {
						// Any exception from execute ends tracking with the app set to RETRY and
						// the tracker dialog dismissed.
						httpResponse = httpclient.execute(httppost);
					} catch (IOException e) {
						handleTrackingError(app, true);
						return;
					} catch (Exception e) {
						handleTrackingError(app, true);
						return;
					}

					if (httpResponse == null) {
						handleTrackingError(app, true);
						return;
					}

					// sort through the returned HTML to find the estimated time
					// and number of jobs
					String progressBody = EntityUtils.toString(httpResponse
							.getEntity());

					// An error marker ends tracking at once: the marker is stored as the report,
					// so computeAppStatus gives INCOMPATIBLE_API_LEVEL or ERROR_ANDRUBIS_BACKEND.
					// If both markers appear, the internal-error one wins.
					if (progressBody
							.contains(AndrubisService.ERROR_NO_EXECUTABLE_FILE)
							|| progressBody
									.contains(ERROR_INTERNAL_ANUBIS_ERROR)) {
						if (progressBody
								.contains(ERROR_INTERNAL_ANUBIS_ERROR)) {
							app.xmlReport = ERROR_INTERNAL_ANUBIS_ERROR;
						} else {
							app.xmlReport = ERROR_NO_EXECUTABLE_FILE;
						}
						AndrubisService.this.computeAppStatus(app);
						cache.triggerListRedraw();
						AndrubisService.this.appDatasource.update(app);
						return;
					}

					// The results are ready when the parsed link is a backend URL that ends with
					// the XML suffix.
					String progressURLToXMLReport = HTMLParser
							.parseSubmitResponse(progressBody);

					if (progressURLToXMLReport
							.startsWith("https://sandbox.example")
							&& progressURLToXMLReport
									.endsWith(PROGRESS_URL_XML_SUFFIX)) {
						// Set before the fetch, so the loop ends after a single attempt even if
						// the report comes back null.
						resultsAvailable = true;
						progressURLToXMLReport = AndrubisService.this
								.getXmlReport(progressURLToXMLReport);
						if (progressURLToXMLReport != null) {
							app.xmlReport = progressURLToXMLReport;
							AndrubisService.this.computeAppStatus(app);
							AndrubisService.this.appDatasource.update(app);
						} else {
							handleTrackingError(app, true);
						}
					} else {
						// Not ready yet: the queue details are broadcast, then the thread waits
						// before polling again.
						int jobsInQueue = HTMLParser
								.getJobsInQueue(progressBody);
						long timeInMillis = HTMLParser
								.getEstimatedTimeInMs(progressBody);

						Intent intent = new Intent();
						intent.setAction(AndrubisIntent.SubmissionTracking.ACTION);
						intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_STATE,
								AndrubisIntent.SubmissionTracking.STATE_INFO_AVAILABLE);
						intent.putExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH, app.md5Hash);
						intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_JOBS_IN_QUEUE, jobsInQueue);
						intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_ESTIMATED_TIME_IN_MS,
								timeInMillis);
						AndrubisService.this.sendBroadcast(intent);
						try {
							// poll once a minute, give up after 30 minutes
							Thread.sleep(60000L);

							// timeWaited grows by 60000 ms after each wait; after the 30th wait it
							// reaches 1800000 ms and the loop breaks, about 30 minutes after the
							// first poll.
							timeWaited += 60000L;

							if (timeWaited >= 1800000L) {
								break;
							}
						} catch (InterruptedException e) {
							// An interrupted wait is not a network failure, so no
							// connection-failure broadcast is sent.
							handleTrackingError(app, false);
							return;
						}
					}
				} while (!resultsAvailable);

				// Reached only after the time limit, or after a failed report fetch; on a timeout
				// the app goes to RETRY and the database row is updated.
				if (!resultsAvailable) {
					app.setStatus(SubmissionStat.RETRY);
					cache.triggerListRedraw();
					appDatasource.update(app);
				}
			} else {
				// A null task ID means the submission could not be tracked at all.
				Utils.sendSubmissionErrorBroadcast(AndrubisService.this);
				handleTrackingError(app, false);
			}
		}

		/**
		 * Like handleError, and also tells the submission tracker dialog to hide itself for this
		 * app.
		 */
		private void handleTrackingError(App app,
				boolean broadcastConnectionFailure) {
			handleError(app, broadcastConnectionFailure);

			// send intent to submission tracker dialog to dismiss it
			Intent intent = new Intent();
			intent.setAction(AndrubisIntent.SubmissionTracking.ACTION);
			intent.putExtra(AndrubisIntent.SubmissionTracking.KEY_STATE,
					AndrubisIntent.SubmissionTracking.STATE_DO_NOT_DISPLAY);
			intent.putExtra(AndrubisIntent.CommandKey.KEY_MD5_HASH, app.md5Hash);
			AndrubisService.this.sendBroadcast(intent);
		}

		/**
		 * Sets the app to RETRY in the cache only; the database row is left unchanged.
		 */
		private void handleError(App app, boolean broadcastConnectionFailure) {
			if (broadcastConnectionFailure) {
				Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
			}
			app.setStatus(SubmissionStat.RETRY);
			cache.triggerListRedraw();
		}

	}

	/**
	 * Checks for the credential and maintenance markers first; any other body goes through
	 * HTMLParser.parseSubmitResponse, which yields a report URL or a task ID.
	 */
	private class SubmitResponseHandler implements ResponseHandler<String> {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String responseBody = null;
			if (response == null) {
				return null;
			} else {
				HttpEntity entity = response.getEntity();
				responseBody = EntityUtils.toString(entity);
				if (responseBody.contains(ERROR_SUBMIT)) {
					responseBody = ERROR_SUBMIT;
				} else if (responseBody.contains(ERROR_MAINTENANCE)) {
					responseBody = ERROR_MAINTENANCE;
				} else {
					responseBody = HTMLParser.parseSubmitResponse(responseBody);
				}
			}
			return responseBody;
		}

	}

	/**
	 * Asks the backend which of the installed apps it already knows and stores their reports and
	 * statuses.
	 */
	private class HashQueryTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... params) {
			return createHttpClient();
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						hashQuery();
					}

				});

				thread.start();
			}
		}

		/**
		 * Offline, any apps left CHECKING go to RETRY. After a successful login it checks whether
		 * scores changed, prunes stale database rows, marks apps waiting to submit as CHECKING and
		 * sends the hash list.
		 */
		private void hashQuery() {
			// check if there is an Internet connection available
			if (!Utils.isOnline(AndrubisService.this, Utils.OnlineAction.HASH_QUERY)) {
				Utils.sendNotOnlineBroadcast(AndrubisService.this,
						AndrubisIntent.NoConnection.HASH_QUERY);
				setAllCheckingAppsToRetry();
			} else {
				Boolean ret = login();
				if (ret == null) {
					Utils.sendInvalidCredentialsBroadcast(AndrubisService.this);
					setAllCheckingAppsToRetry();
				} else if (ret == true) {
					boolean retrainingHappened = false;

					// the report of this app itself shows whether the
					// backend's scores have changed
					App andrubisApp = cache.getAppByName(getString(R.string.app_name));
					// Without a stored report there is nothing to compare, so retrainingHappened
					// stays false and the report is only fetched.
					if (andrubisApp.xmlReport == null) {
						// no report yet, so fetch it
						andrubisApp.xmlReport = getXmlReport(andrubisApp);
					} else {
						// we have a report so check whether this has changed
						// since we last checked it
						retrainingHappened = checkRetrainingHappened(andrubisApp);
					}

					// All hashes are sent as a single string; sendRequest later splits what is
					// left of it on spaces.
					String nonFakeMD5Hashes = Utils
							.getAllNonFakeMD5Hashes(cache);

					// remove the apps in the db that are not on the device
					List<App> appsInDB = AndrubisService.this.appDatasource
							.getAllApps();
					for (App appInDB : appsInDB) {
						// The substring test on the combined string removes every row whose hash
						// is not in it.
						if (!nonFakeMD5Hashes.contains(appInDB.md5Hash)) {
							AndrubisService.this.appDatasource.delete(appInDB);
						}
					}

					// mark these apps as being checked
					for (App appOnDevice : cache.getCache().values()) {
						if (SubmissionStat.SUBMIT.name().equals(
								appOnDevice.getStatus())) {
							appOnDevice.setStatus(SubmissionStat.CHECKING);
						}
					}
					cache.triggerListRedraw();
					sendRequest(retrainingHappened, nonFakeMD5Hashes);
				} else {
					// login returned false, a connection failure; handleError() also clears
					// hashQueryExecuted so the query can run again.
					handleError();
				}
			}
		}

		/**
		 * Posts all hashes in one form field; the parsed response maps each known hash to its
		 * progress URL.
		 */
		private void sendRequest(boolean retrainingHappened,
				String nonFakeMD5Hashes) {
			Map<String, App> appsOnDevice = cache.getCache();
			HttpPost httppost = new HttpPost("https://sandbox.example/?action=hashquery");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair(
						"hashlist", nonFakeMD5Hashes));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response;
				try {
					response = httpclient.execute(httppost);

				} catch (IOException e) {
					handleError();
					return;
				}
				if (response != null) {
					Map<String, String> foundAppsMap = HTMLParser
							.parseHashQueryResponse(nonFakeMD5Hashes, EntityUtils.toString(response
								.getEntity()));

					boolean excessiveUsageDetected = false;
					// Starts as the full list; each fetched hash is cut out with replace, leaving
					// empty pieces after the split. For "a b c" with b fetched, "a  c" splits into
					// a, an empty string and c, and only a and c are scored below.
					String nonAnalyzedMD5Hashes = nonFakeMD5Hashes;

					// update the found apps in the unique app list
					for (String md5Hash : foundAppsMap.keySet()) {
						if (md5Hash.trim().length() != 0) {
							App andrubisApp = appsOnDevice.get(md5Hash);

							String progressURL = foundAppsMap.get(md5Hash);

							// The task ID is the 32 characters after task_id=1, trimmed; for
							// example, if task_id=1 begins at index 40, characters 49 to 80 are
							// taken.
							int beginTaskIdIndex = progressURL
									.indexOf("task_id=1") + 9;
							String currentTaskID = progressURL.substring(
									beginTaskIdIndex, beginTaskIdIndex + 32).trim();

							// only fetch the report if none is stored yet or
							// retraining has happened
							if (andrubisApp.xmlReport == null
									|| retrainingHappened) {
								andrubisApp.taskID = currentTaskID;
								String xmlReport = getXmlReport(progressURL);

								if (xmlReport != null) {
									// Excessive usage stops the loop; afterwards every app still
									// CHECKING is set to RETRY.
									if (ERROR_EXCESSIVE_USAGE
											.equals(xmlReport)) {
										andrubisApp
												.setStatus(SubmissionStat.RETRY);
										excessiveUsageDetected = true;
										break;
									} else {
										if (xmlReport
												.contains(AndrubisService.ERROR_INTERNAL_ANUBIS_ERROR)) {
											andrubisApp.xmlReport = AndrubisService.ERROR_INTERNAL_ANUBIS_ERROR;
										} else {
											andrubisApp.xmlReport = xmlReport;
										}
										computeAppStatus(andrubisApp);
										// Scored apps are stored with insert, not update.
										appDatasource.insert(andrubisApp);
									}
								} else {
									// A failed fetch still drops the hash from the remaining list,
									// so the loop below does not rescore this app.
									andrubisApp.setStatus(SubmissionStat.RETRY);
								}

								nonAnalyzedMD5Hashes = nonAnalyzedMD5Hashes
										.replace(md5Hash, "");

							} else if (getString(R.string.app_name)
									.equals(andrubisApp.applicationLabel)
									&& andrubisApp.taskID == null) {
								andrubisApp.taskID = currentTaskID;
								andrubisApp.setStatus(SubmissionStat.GOOD);
								appDatasource.insert(andrubisApp);
							}
						}
					}

					if (excessiveUsageDetected) {
						Utils.sendExcessiveUsageBroadcast(AndrubisService.this);
						setAllCheckingAppsToRetry();
					} else {
						// update the current state of the rest of the apps in
						// the database
						String[] nonAnalyzedMD5HashArray = nonAnalyzedMD5Hashes
								.split(" ");
						for (String nonAnalyzedMD5Hash : nonAnalyzedMD5HashArray) {
							if (nonAnalyzedMD5Hash.length() != 0) {
								App nonAnalyzedApp = appsOnDevice
										.get(nonAnalyzedMD5Hash);
								computeAppStatus(nonAnalyzedApp);
								appDatasource.insert(nonAnalyzedApp);
							}
						}
					}
				} else {
					handleError();
					return;
				}

				// A single redraw covers all the changes made by the query.
				cache.triggerListRedraw();
			} catch (ClientProtocolException e) {
				handleError();
			} catch (IOException e) {
				handleError();
			}
		}

	}

	/**
	 * Looks up a list of URLs with Google Safe Browsing and broadcasts the raw answer.
	 */
	private class GoogleSafeBrowsingTask extends
			AsyncTask<Void, Void, Boolean> {
		private List<String> urlList;

		private GoogleSafeBrowsingTask(List<String> urlList) {
			this.urlList = urlList;
		}

		protected Boolean doInBackground(Void... params) {
			return createHttpClient();
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						sendURLsToGoogle();
					}
				});
				thread.start();
			}

		}

		/**
		 * The body is the URL count on its own line followed by one URL per line; for two URLs it
		 * is "2\nurl1\nurl2\n". Each query name and value is URL-encoded as UTF-8.
		 */
		private void sendURLsToGoogle() {
			if (!Utils.isOnline(AndrubisService.this,
					Utils.OnlineAction.GOOGLE_SAFE_BROWSING)) {
				Utils.sendNotOnlineBroadcast(AndrubisService.this,
						AndrubisIntent.NoConnection.GOOGLE_SAFE_BROWSING);
			} else {
				try {
					StringBuilder bodyBuilder = new StringBuilder();
					bodyBuilder.append(urlList.size()).append("\n");
					for (String url : urlList) {
						bodyBuilder.append(url).append("\n");
					}
					String safeBrowsingKey = GoogleSafeBrowsingKey.get();

					String url = "https://sb-ssl.google.com"
							+ "/safebrowsing/api/lookup?"
							+ URLEncoder.encode("client",
									"UTF-8")
							+ "="
							+ URLEncoder.encode(
									"andrubis",
									"UTF-8")
							+ "&"
							+ URLEncoder.encode(
									"apikey",
									"UTF-8") + "=" + URLEncoder.encode(safeBrowsingKey, "UTF-8") + "&"
							+ URLEncoder.encode(
									"appver", "UTF-8")
							+ "="
							+ URLEncoder.encode(
									"1.5.2",
									"UTF-8") + "&"
							+ URLEncoder.encode(
									"pver", "UTF-8")
							+ "="
							+ URLEncoder.encode(
									"3.0",
									"UTF-8");

					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new StringEntity(bodyBuilder.toString()));

					// The handler broadcasts the result itself, so the return value is ignored.
					httpclient.execute(httppost,
							new GoogleSafeBrowsingTaskHandler());
				} catch (ClientProtocolException e) {
					Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
				} catch (IOException e) {
					Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
				}
			}
		}
	}

	/**
	 * Broadcasts the response body, when there is one, together with the HTTP status code, so the
	 * receiver can tell a found URL from an empty answer; it always returns null.
	 */
	private class GoogleSafeBrowsingTaskHandler implements
			ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			if (response == null) {
				Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
			} else {
				Intent intent = new Intent();
				intent.setAction(AndrubisIntent.GoogleSafeBrowsing.ACTION);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String result = EntityUtils.toString(entity);
					intent.putExtra(AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST_ANALYSIS, result);
				}
				intent.putExtra(AndrubisIntent.GoogleSafeBrowsing.KEY_URL_LIST_STATUS_CODE, response
						.getStatusLine().getStatusCode());
				AndrubisService.this.sendBroadcast(intent);
			}
			return null;
		}
	}

	/**
	 * Fetches a fresh report for the app and compares its score with the stored one; for example,
	 * 2.0 stored and 4.5 fetched gives true. A failed fetch gives false, and the fresh report is
	 * not stored.
	 */
	private boolean checkRetrainingHappened(App andrubisApp) {
		boolean retrainingHappened = false;
		String newXmlReport = getXmlReport(andrubisApp);
		if (newXmlReport != null) {
			double oldScore = XMLParser.getScore(andrubisApp.xmlReport);
			double newScore = XMLParser.getScore(newXmlReport);
			if (newScore != oldScore) {
				retrainingHappened = true;
			}
		}
		return retrainingHappened;
	}

	/**
	 * Runs a one-hash query for the app, then downloads the report from the progress URL the
	 * backend returns. An empty answer or an I/O error gives null.
	 */
	private String getXmlReport(App andrubisApp) {
		HttpPost httppost = new HttpPost("https://sandbox.example/?action=hashquery");
		String xmlReport = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			nameValuePairs.add(new BasicNameValuePair("hashlist",
					andrubisApp.md5Hash));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			if (response == null) {
				handleError();
			}

			String responseBody = EntityUtils.toString(response.getEntity());
			Map<String, String> foundAppsMap = HTMLParser.parseHashQueryResponse(
					andrubisApp.md5Hash, responseBody);
			if (!foundAppsMap.isEmpty()) {
				xmlReport = getXmlReport(foundAppsMap.get(andrubisApp.md5Hash));
			}
		} catch (IOException e) {
			handleError();
		}

		return xmlReport;
	}

	/**
	 * Clearing the flag lets executeHashQuery start a new query on the next HASH_QUERY command;
	 * apps waiting in CHECKING go to RETRY.
	 */
	private void handleError() {
		hashQueryExecuted.set(false);
		Utils.sendConnectionAbortionBroadcast(AndrubisService.this);
		setAllCheckingAppsToRetry();
	}

	/**
	 * Only CHECKING apps change, and the list is redrawn even when none did.
	 */
	private void setAllCheckingAppsToRetry() {
		for (App app : cache.getCache().values()) {
			if (SubmissionStat.CHECKING.name().equals(app.getStatus())) {
				app.setStatus(SubmissionStat.RETRY);
			}
		}
		cache.triggerListRedraw();
	}

	/**
	 * Posts the same credentials as submit. It returns null when the page contains ERROR_LOGIN,
	 * true for any other page and false on a protocol or I/O error, so callers must test null
	 * before unboxing.
	 */
	private Boolean login() {
		HttpPost httppost = new HttpPost("https://sandbox.example/?action=login");
		boolean ret;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair(
					"username", "demo_user"));
			nameValuePairs.add(new BasicNameValuePair(
					"password",
					new StringBuilder("PASSWORD_PLACEHOLDER")
							.reverse().append(it)
							.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			ret = EntityUtils.toString(response.getEntity()).contains(
					ERROR_LOGIN);
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		if (ret) {
			return null;
		} else {
			return true;
		}
	}

}
