/*
 * Scans the installed apps in the background, skipping those under /system/, and builds an App
 * entry for each one keyed by its md5 hash, then hands the map to the shared AppsCache. The
 * fragment is retained, starts a LoadingTask when its activity is created, and forwards the task's
 * progress and completion to whichever ProgressListener is currently set. Completion is marked by
 * result leaving NaN, so an activity that attaches after the callback can still check hasResult.
 */
package org.telriza.andrubis.fragment;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.db.AppDatasource;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.Utils;

import roboguice.fragment.RoboFragment;

public class DataLoaderFragment extends RoboFragment
{
  @Inject
  private AppsCache cache;
  
  @Inject
  private AppDatasource appDataSource;
  
  /**
   * NaN means no load has finished yet; the task always returns 0.0, so any completed load makes
   * hasResult true.
   */
  private Double result = Double.NaN;
  /**
   * A null listener means progress and completion callbacks are dropped, though the result is
   * still stored.
   */
  private ProgressListener progressListener;
  /**
   * Holds the running task and is set back to null in onPostExecute.
   */
  private LoadingTask task;
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Retained so the loaded result and listener survive activity recreation, but every attach
    // still starts a new loading task, once the injected fields are set.
    this.setRetainInstance(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    startLoading();
  }
  
  public Double getResult()
  {
    return result;
  }
  
  public boolean hasResult()
  {
    // isNaN is needed because NaN never equals itself, so comparing result with Double.NaN would
    // always be false.
    return !Double.isNaN(result);
  }
  
  public void removeProgressListener()
  {
    this.progressListener = null;
  }

  public void setProgressListener(ProgressListener listener)
  {
    this.progressListener = listener;
  }
  
  private void startLoading()
  {
    task = new LoadingTask();
    task.execute();
  }
  
  public interface ProgressListener
  {
    void onProgressUpdate(int percent);
    void onCompletion(Double result);
  }
  
  private class LoadingTask extends AsyncTask<Void, Integer, Double>
  {
    @Override
    protected Double doInBackground(Void... params)
    {
      // Opened before getFootprintToMD5Map is called on it below.
      appDataSource.open();
      Map<String, App> appMap = new HashMap<String, App>();
      PackageManager pm = getActivity().getPackageManager();
      List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      // Set the progress step
      int totalProgress = 0;
      // Progress is counted in hundredths of a percent: each package adds 10000 / size, and the
      // published value is totalProgress / 100. With 40 packages the step is 250, so the first
      // update is 2 and the last is 100. The size check avoids dividing by zero when no packages
      // are returned.
      int PROGRESS_STEP = 10000;
      if (packages.size() != 0)
        PROGRESS_STEP /= packages.size();
      // Loaded once before the loop, so an app whose footprint is already stored skips rereading
      // its apk.
      Map<String, String> footprintToMD5Map = appDataSource.getFootprintToMD5Map();
      for (ApplicationInfo packageInfo : packages)
      {
        // System apps still advance the progress count, so the total keeps its scale even though
        // they are not listed.
        if (packageInfo.publicSourceDir.startsWith("/system/"))
        {
          // skip system apps
          totalProgress += PROGRESS_STEP;
          publishProgress(totalProgress / 100);
          continue;
          
        }
        App app = new App();
        app.applicationLabel = pm.getApplicationLabel(packageInfo).toString();
        app.icon = packageInfo.loadIcon(pm);
        app.publicSourceDir = packageInfo.publicSourceDir;
        File apkFile = new File(app.publicSourceDir);
        app.fileSizeInKB = apkFile.length() / 1024;
        app.lastModified = apkFile.lastModified();
        app.generateFootprint();
        app.targetSdkVersion = packageInfo.targetSdkVersion;
        // Apps larger than 8 MB are marked as too big and get a placeholder hash
        if (app.fileSizeInKB > 8192)
        {
          app.setStatus(SubmissionStat.FILE_TOO_BIG);
          app.md5Hash = "FAKE_MD5_HASH_" + app.footPrint;
          app.xmlReport = AndrubisService.ERROR_NO_EXECUTABLE_FILE;
        }
        else
        {
          // Reuse the stored md5 hash for a known footprint, otherwise hash the apk
          app.setStatus(SubmissionStat.CHECKING);
          String md5Hash = footprintToMD5Map.get(app.footPrint);
          if (md5Hash != null)
            app.md5Hash = md5Hash;
          else
            app.md5Hash = Utils.getMD5Hash(apkFile);
        }
        // Keyed by hash, so when two apps share an md5 only the later one is kept.
        appMap.put(app.md5Hash, app);
        totalProgress += PROGRESS_STEP;
        publishProgress(totalProgress / 100);
      }
      // The whole map is handed to the cache in one call after the loop, not app by app.
      cache.updateCache(appMap);
      return 0.0d;
    }
    
    @Override
    protected void onPostExecute(Double result)
    {
      // Runs on the UI thread; the result is stored before the listener is notified, so a listener
      // set later can still read it through getResult.
      DataLoaderFragment.this.result = result;
      DataLoaderFragment.this.task = null;
      if (progressListener != null)
      {
        progressListener.onCompletion(result);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      if (progressListener != null)
      {
        progressListener.onProgressUpdate(values[0]);
      }
    }
  }
}
