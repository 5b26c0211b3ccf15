/*
 * Singleton helper for testing and maintenance: it removes the app database and private files,
 * fills the AppsCache from XML reports bundled as raw resources, writes a map of apps to a log
 * file, and builds the app map straight from the package manager when the cache is empty.
 * importXMLReports and getLoadedApps both build a map keyed by md5 hash and pass it to
 * cache.updateCache. Imported apps get their status from computeAppStatus, which sorts the report
 * score into SubmissionStat bands.
 */
package org.telriza.andrubis.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telriza.andrubis.R;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.Utils;
import org.telriza.andrubis.xml.XMLParser;

@Singleton
public class TestManager
{
  @Inject
  private AppsCache cache;
  @Inject
  private Context context;
  
  public boolean deleteDB()
  {
    // Returns false if the database could not be deleted, for example when it does not exist.
    return context.deleteDatabase("andrubis.db");
  }
  
  public void deleteFilesDir()
  {
    // Only the contents are removed and the files directory itself is kept; listFiles returns null
    // on an I/O error, hence the check.
    File[] files = context.getFilesDir().listFiles();
    if (files != null)
    {
      for (File f : files)
      {
        if (f.isDirectory())
        {
          deleteDir(f);
        } 
        else
          f.delete();
      }
    }
  }
  
  private void deleteDir(File fileDir)
  {
    File[] files = fileDir.listFiles();
    if (files != null)
    {
      for (File f : files)
      {
        if (f.isDirectory())
        {
          deleteDir(f);
        }
        else
          f.delete();
      }
    }
    // Called last because File.delete fails on a directory that still has entries.
    fileDir.delete();
  }
  
  public void importXMLReports()
  {
    Map<String, App> appMap = new HashMap<String, App>();
    // Every raw resource is found by reflection on R.raw. Only names containing a double
    // underscore count as reports, and the part after the last one becomes the label.
    Field[] fields = R.raw.class.getFields();
    for (int count = 0; count < fields.length; count++)
    {
      try
      {
        String name = fields[count].getName();
        if (name.contains("__"))
        {
          name = name.substring(name.lastIndexOf("__") + 2);
          String displayName = "";
          // some names are complicated, e.g. index_dot_me_quick; convert that into nice words
          if (name.contains("_"))
          {
            // Each underscore-separated word is capitalised and followed by a space, so foo_bar
            // becomes "Foo Bar " with a trailing space. A single word such as maps becomes "Maps"
            // with no space.
            for (String n : name.split("_"))
              displayName += n.substring(0, 1).toUpperCase(Preferences.GeneralPrefs.LOCALE) + n.substring(1).toLowerCase(Preferences.GeneralPrefs.LOCALE) + " ";
          }
          else
            displayName += name.substring(0, 1).toUpperCase(Preferences.GeneralPrefs.LOCALE) + name.substring(1).toLowerCase(Preferences.GeneralPrefs.LOCALE);

          name = displayName;
          // Reads the static int resource id; for a static field the object passed to getInt is
          // ignored.
          int rid = fields[count].getInt(fields[count]);
          BufferedReader r = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rid)));
          StringBuilder total = new StringBuilder();
          String line;
          try
          {
            // readLine strips line breaks, so the stored report is the lines joined with nothing
            // between them.
            while ((line = r.readLine()) != null)
            {
              total.append(line);
            }
            r.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          String xmlReport = total.toString();
          Report report = XMLParser.getReport(xmlReport);
          App app = new App();
          app.icon = context.getResources().getDrawable(R.drawable.ic_launcher_android);
          app.applicationLabel = name;
          // The hash and size come from the parsed report rather than from an apk, and the hash
          // becomes the map key.
          app.md5Hash = report.analysis.md5;
          app.fileSizeInKB = report.analysis.fileSize / 1024;
          app.xmlReport = xmlReport;
          computeAppStatus(app);
          appMap.put(app.md5Hash, app);
        }
      }
      catch (Exception e)
      {
        // A failure on one resource, such as a parse error, is logged and skips only that report;
        // the others still reach the cache.
        e.printStackTrace();
      }
    }
    cache.updateCache(appMap);
  }

  public void dumpAppMap(Map<String, App> appMap)
  {
    PrintWriter out = null;
    try
    {
      File dir = new File(context.getFilesDir() + "/logs/");
      if (!dir.exists())
        dir.mkdirs();
      File file = new File(dir, "apps.txt");
      // The file is opened without append, so each dump overwrites the previous apps.txt;
      // autoflush is on.
      out = new PrintWriter(new FileOutputStream(file), true);
      out.print("MD5 Hash;Application Label;Public Source Dir;Target SDK Verion;File Size in KB\r\n");
      for (App a : appMap.values())
      {
        // One semicolon-separated row per app with CRLF endings, in the same column order as the
        // header.
        out.print(a.md5Hash + ";" + a.applicationLabel + ";" + a.publicSourceDir + ";" + a.targetSdkVersion + ";" + a.fileSizeInKB + "\r\n");
      }
      out.flush();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (out != null)
        out.close();
    }
  }
  
  private synchronized void computeAppStatus(App app)
  {
    if (app.xmlReport != null)
    {
      // A report equal to the no-executable marker is not parsed for a score.
      if (AndrubisService.ERROR_NO_EXECUTABLE_FILE.equals(app.xmlReport))
        app.setStatus(SubmissionStat.INCOMPATIBLE_API_LEVEL);
      else
      {
        // Map the report score to a status
        double score = XMLParser.getScore(app.xmlReport);
        // A score of -1 means no score could be read. Each band includes its upper bound: 3 is
        // GOOD, 4.5 is NOTICEABLE, 7 is SUSPICIOUS, 9 is OBTRUSIVE, and anything above 9, such as
        // 9.5, is MALICIOUS. A negative score other than -1 falls into GOOD.
        if (score == -1)
          app.setStatus(SubmissionStat.ERROR);
        else if (score <= 3)
          app.setStatus(SubmissionStat.GOOD);
        else if (score > 3 && score <= 5)
          app.setStatus(SubmissionStat.NOTICEABLE);
        else if (score > 5 && score <= 7)
          app.setStatus(SubmissionStat.SUSPICIOUS);
        else if (score > 7 && score <= 9)
          app.setStatus(SubmissionStat.OBTRUSIVE);
        else
          app.setStatus(SubmissionStat.MALICIOUS);
      }
    }
    else
    {
      // An app with no report yet is marked for submission.
      app.setStatus(SubmissionStat.SUBMIT);
    }
  }
  
  public Map<String, App> getLoadedApps()
  {
    // The package manager is scanned only when the cache holds nothing; otherwise the cached map
    // is returned as it is. Unlike the background loader, this path includes system apps and does
    // not consult stored hashes.
    if (cache.getCache() == null)
    {
      Map<String, App> appMap = new HashMap<String, App>();
      PackageManager pm = context.getPackageManager();
      List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      for (ApplicationInfo packageInfo : packages)
      {
        // Create and set listViewRow attributes
        final App listViewRow = new App();
        listViewRow.icon = packageInfo.loadIcon(pm);
        listViewRow.applicationLabel = pm.getApplicationLabel(packageInfo).toString();
        listViewRow.setStatus(SubmissionStat.CHECKING);
        listViewRow.publicSourceDir = packageInfo.publicSourceDir;
        listViewRow.targetSdkVersion = packageInfo.targetSdkVersion;
        File apk = new File(listViewRow.publicSourceDir);
        listViewRow.fileSizeInKB = apk.length() / 1024;
        // Apps larger than 8 MB are marked as too big and not hashed
        if (listViewRow.fileSizeInKB > 8192)
        {
          listViewRow.setStatus(SubmissionStat.FILE_TOO_BIG);
          // The footprint is generated only for oversized apps, where it makes each placeholder
          // hash distinct.
          listViewRow.generateFootprint();
          listViewRow.md5Hash = "FAKE_MD5_HASH_" + listViewRow.footPrint;
        }
        else
        {
          // Generates the md5 hash
          listViewRow.md5Hash = Utils.getMD5Hash(apk);
        }
        // Apps with the same md5 overwrite each other, so only the last one scanned remains.
        appMap.put(listViewRow.md5Hash, listViewRow);
      }
      cache.updateCache(appMap);
      return appMap;
    }
    else
    {
      return cache.getCache();
    }
  }
}
