/*
 * Calls XMLParser, HTMLParser and Report's parcel code directly, using a report XML from the app's
 * raw resources and small HTML fragments. The fragments rebuild the markers the parsers look for:
 * a task-id row with its remaining time, result links and repeated hashes.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telriza.andrubis.html.HTMLParser;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.xml.XMLParser;

/** The public parsing calls and the Report parcel (JOBS 23). */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    /**
     * The task id is "1" followed by a 32-character lowercase hex string, and the null check below
     * relies on the lowercase form.
     */
    private static final String ID = "1" + "0cc175b9c0f1b6a831c399e269772661";
    /**
     * The time cell reads 1 hour, 5 minutes and 3 seconds, that is 3600 + 300 + 3 = 3903 s or
     * 3903000 ms, with 12 jobs in queue.
     */
    private static final String TASK_PAGE = "<table><tr><td><b>Task ID: </b></td><td>" + ID + "</td></tr>\n"
            + "<tr><td><b>Time Remaining: </b></td><td>1 hour, 5 minutes and 3 seconds (12 jobs in queue)</td></tr>";

    private static String report() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        return new String(Files.readAllBytes(Paths.get("src/main/res/raw/report__index_dot_me_quick.xml")), "UTF-8");
    }

    /** The newest rating counts; unparsable text scores -1. */
    @Test
    public void xmlParserReadsReportAndNewestScore() throws Exception {
        Report report = XMLParser.getReport(report());
        assertEquals(8.5, report.rating.score, 0);
        assertEquals("2014-01-15", report.rating.modelVersion);
        assertEquals(8.5, XMLParser.getScore(report()), 0);
        // getScore returns -1 for text that is not a report.
        assertEquals(-1, XMLParser.getScore("Internal Anubis Error"), 0);
        assertEquals(524288, report.analysis.fileSize);
        assertEquals(2, report.staticAnalysis.requiredPermissions.size());
        assertEquals("Lorg/example/Net;->open", report.staticAnalysis.usedPermissions.get(0).calls.get(0).m1);
        assertEquals("GET http://ads.example.com/track?id=1",
                report.dynamicAnalysis.nta.httpTraffic.get(0).requests.get(0).request);
        // Input that is not XML still yields a Report whose static analysis is empty.
        assertTrue(XMLParser.getReport("not xml").staticAnalysis.isEmpty());
    }

    /** A full report comes back from a Parcel with every part. */
    @Test
    public void reportSurvivesParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(XMLParser.getReport(report()), 0);
        // Rewinds the parcel before reading; otherwise readParcelable would start after the
        // written data.
        parcel.setDataPosition(0);
        Report copy = parcel.readParcelable(Report.class.getClassLoader());
        assertEquals("0cc175b9c0f1b6a831c399e269772661", copy.analysis.md5);
        assertEquals(8.5, copy.rating.score, 0);
        assertEquals("android.permission.SEND_SMS", copy.staticAnalysis.requiredPermissions.get(0).name);
        assertEquals("Lorg/example/Net;->open", copy.staticAnalysis.usedPermissions.get(0).calls.get(0).m1);
        assertEquals("PREMIUM", copy.dynamicAnalysis.sms.get(0).data);
        assertEquals("5551234", copy.dynamicAnalysis.phoneCalls.get(0).number);
        assertEquals("leak.example.com", copy.dynamicAnalysis.leaks.get(0).host);
        assertEquals("ads.example.com", copy.dynamicAnalysis.nta.dnsQueries.get(0).name);
        assertEquals(1, copy.dynamicAnalysis.nta.unknownTcpTraffic.size());
        assertEquals("http://malware.example.net/payload", copy.staticAnalysis.urls.get(1));
        parcel.recycle();
    }

    /** Only a hash that appears twice gets a link, on the service's host. */
    @Test
    public void hashQueryResponseLinksSecondOccurrences() {
        // "aaa" appears twice and has a result link with task id 1aaa, while "bbb" appears only
        // once, so it gets no entry.
        String page = "<td>aaa</td><td>aaa</td><a\nhref=\"?action=result&task_id=1aaa\"\n>x</a>\n<td>bbb</td>\n";
        Map<String, String> links = HTMLParser.parseHashQueryResponse("aaa bbb", page);
        // The link is rebuilt on the service host with format=xml appended to it.
        assertEquals("https://sandbox.example?action=result&task_id=1aaa&format=xml", links.get("aaa"));
        assertFalse(links.containsKey("bbb"));
    }

    /** A finished page gives the XML link, a task page its id, anything else null. */
    @Test
    public void submitResponseGivesLinkOrTaskId() {
        assertEquals("https://sandbox.example?action=result&task_id=" + ID + "&format=xml", HTMLParser
                .parseSubmitResponse("<a href=\"https://sandbox.example/?action=result&task_id=" + ID + "\">r</a>"));
        // A task page yields the bare id.
        assertEquals(ID, HTMLParser.parseSubmitResponse(TASK_PAGE));
        // The same page with the id in uppercase yields null, so the id is matched only in
        // lowercase hex.
        assertNull(HTMLParser.parseSubmitResponse(TASK_PAGE.replace(ID, ID.toUpperCase())));
        // A page that complains about the login yields null.
        assertNull(HTMLParser.parseSubmitResponse("You did submit an user and password"));
    }

    /** Queue length and time left are read from the task page. */
    @Test
    public void taskPageGivesQueueAndTime() {
        assertEquals(12, HTMLParser.getJobsInQueue(TASK_PAGE));
        // 3903000 is the 1 h 5 min 3 s of TASK_PAGE expressed in milliseconds.
        assertEquals(3903000L, HTMLParser.getEstimatedTimeInMs(TASK_PAGE));
    }
}
