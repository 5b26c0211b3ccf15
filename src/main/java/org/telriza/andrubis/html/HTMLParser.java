/*
 * Pulls values out of HTML pages returned by the sandbox service using plain substring searches
 * rather than a real parser. Report links are rebuilt as absolute addresses on the service host
 * with an XML format parameter added, taken either from an href found in the page or from a task
 * id. Queue length and remaining time are read from the text that follows the "Time Remaining"
 * table cell. All methods are static and keep no state.
 */
package org.telriza.andrubis.html;

import java.util.HashMap;
import java.util.Map;

public class HTMLParser {

    public static final String TASK_ID = "<td><b>Task ID: </b></td>";
    public static final String TD_START = "<td>";
    public static final String TD_END = "</td>";
    /**
     * A valid task id must have exactly this many characters; getTaskId rejects any other length.
     */
    public static final int TASK_ID_LEN = 33;
    public static final String TASK_TIME_REMAINING = "<td><b>Time Remaining: </b></td>";
    public static final String TASK_AVAILABLE_REPORT_FORMATS =
        "Available Report Formats:";
    public static final String HREF_ACTION_RESULT =
        "href=\"?action=result&task_id=";

    public static Map<String, String> parseHashQueryResponse(String md5String,
            String response) {
        Map<String, String> hashToReportMap = new HashMap<>();
        // Hashes are separated by single spaces, and each one that is found gets its own entry
        // keyed by the hash.
        for (String md5: md5String.split(" ")) {
            // The second occurrence of the hash is used, searching from one past the first; a hash
            // found only once, or not at all, gives -1 and is left out of the map.
            int index = response.indexOf(md5,
                    response.indexOf(md5) + 1);
            if (index != -1) {
                index = response.indexOf(HREF_ACTION_RESULT, index);
                if (index != -1) {
                    // The href runs to the end of its line; the text from its "?" up to, but not
                    // including, the line's last character becomes the query appended to the host.
                    String l = response.substring(index, response.indexOf("\n", index));
                    String link = "https://sandbox.example" +
                        l.substring(l.indexOf("?"), l.length() - 1) + "&format=xml";
                    hashToReportMap.put(md5, link);
                }
            }
        }
        return hashToReportMap;
    }

    public static String parseSubmitResponse(final String response) {
        final String ANUBIS_IP = "https://sandbox.example";
        final String ANUBIS_REPORT_FORMAT = "&format=xml";
        String link;
        // The first choice is an absolute result link already in the page; its query is cut from
        // the "?" to the character before the closing ">".
        int index = response.indexOf("<a href=\"" + ANUBIS_IP + "/?action=result");
        // Try to search for the link attribute first
        if (index != -1) {
            String l = response.substring(index, response.indexOf(">", index));
            link = ANUBIS_IP + l.substring(l.indexOf("?"), l.length() - 1) +
                ANUBIS_REPORT_FORMAT;
        } else if (response.contains(TASK_AVAILABLE_REPORT_FORMATS)) {
            // Build the link from the task id
            String taskId = getTaskId(response);
            // A page that lists report formats but has no valid task id yields null.
            link = (taskId == null) ? null :
                ANUBIS_IP + "/?action=result&task_id=" + taskId + ANUBIS_REPORT_FORMAT;
        } else {
            // Try to locate the task_id
            link = getTaskId(response);
        }
        return link;
    }

    public static String getTaskId(final String response) {
        int index = response.indexOf(TASK_ID);
        // The id is the first table cell after the "Task ID" header cell.
        int tdIndex = response.indexOf(TD_START, index + TASK_ID.length());
        try {
            String _taskId =
                response.substring(tdIndex + TD_START.length(),
                        response.indexOf(TD_END, tdIndex)).trim();
            // Only 33 lowercase hex characters pass; anything else, including an uppercase id,
            // returns null. Invalid bounds, as when no closing cell follows, are caught and also
            // give null.
            return (_taskId.length() == TASK_ID_LEN && _taskId.matches("^[0-9a-f]*$")) ?
                _taskId : null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public static int getJobsInQueue(final String response) {
        // Example: "(12 jobs in queue)" after the header gives the text between "(" and the space
        // before "jobs", so "12" parses to 12.
        int index = response.indexOf(TASK_TIME_REMAINING) + TASK_TIME_REMAINING.length();
        int beforeJobsNumber = response.indexOf("(", index);
        int afterJobsNumber = response.indexOf("jobs in queue", beforeJobsNumber);
        return Integer.valueOf(
                response.substring(beforeJobsNumber + 1,
                    afterJobsNumber - 1) .trim());
    }

    public static long getEstimatedTimeInMs(final String response) {
        final String[] WORDS = { "day", "hour", "minute", "second" };
        final int[] VALUES = new int[WORDS.length];
        long milliseconds = 0;
        int index = response.indexOf(TASK_TIME_REMAINING) + TASK_TIME_REMAINING.length();
        int beforeTime = response.indexOf(TD_START, index);
        int afterTime = response.indexOf("(", beforeTime);
        // The text runs from the cell start to one character before the "(" that opens the queue
        // count.
        String time = response.substring(beforeTime + TD_START.length(), afterTime - 1);
        // Dropping commas and "and" leaves number-unit pairs separated by spaces.
        time = time.trim().replace(",", "").replace("and", "");
        // First, extract all time units
        int lastIndex = 0;
        // Example: "2 hours, 5 minutes and 3 seconds" becomes "2 hours 5 minutes  3 seconds";
        // units are searched in the order day, hour, minute, second, giving 0, 2, 5 and 3, and
        // 2*3600000 + 5*60000 + 3000 = 7503000 ms.
        for (int i = 0; i < WORDS.length; i++) {
            String word = WORDS[i];
            index = time.indexOf(word);
            if (index != -1) {
                // index - 1 skips the space before the unit word, and lastIndex jumps one past the
                // word to skip a plural "s" or a space; any unit not found stays 0.
                VALUES[i] = Integer.valueOf(time.substring(lastIndex, index - 1).trim());
                lastIndex = index + word.length() + 1;
            }
        }
        // Convert all time units to ms
        milliseconds += (VALUES[0] * 24L * 60 * 60 * 1000);
        milliseconds += (VALUES[1] * 60L * 60 * 1000);
        milliseconds += (VALUES[2] * 60L * 1000);
        milliseconds += (VALUES[3] * 1000L);

        return milliseconds;
    }

}
