/*
 * Renders a dynamic-analysis report as an expandable list. Each group is a section title, and each
 * child row shows one recorded event: a file write, SMS, phone call, data leak, DNS query, HTTP
 * conversation or TCP conversation. setData must be called with parallel lists before the list
 * view asks for rows, because every callback indexes parents and children by group position.
 * getGroupKind maps a group's title back to a row kind by comparing it with the same string
 * resources the fragment used to build the titles. getChildView and getChildrenCount switch on
 * that kind to cast the matching child list, and needsNewRow decides whether a recycled row is
 * returned as it is or a new one is inflated, tagged and filled.
 */
package org.telriza.andrubis.fragment.report.expandable;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.telriza.andrubis.R;
import org.telriza.andrubis.model.report.dyn.DNSQuery;
import org.telriza.andrubis.model.report.dyn.FileOperation;
import org.telriza.andrubis.model.report.dyn.HttpConversation;
import org.telriza.andrubis.model.report.dyn.HttpRequest;
import org.telriza.andrubis.model.report.dyn.Leak;
import org.telriza.andrubis.model.report.dyn.PhoneCall;
import org.telriza.andrubis.model.report.dyn.SMS;
import org.telriza.andrubis.model.report.dyn.TcpConversation;
import org.telriza.andrubis.preferences.Preferences;
import org.telriza.andrubis.utils.UIUtils;

import roboguice.inject.InjectResource;

public class DynamicAnalysisFragmentAdapter extends BaseExpandableListAdapter {
	/**
	 * Row kinds returned by getGroupKind. They are only compared in switches, so they need
	 * to be distinct but are not list positions.
	 */
	static final int FILE_WRITE = 0;
	static final int PHONE_CALLS = 1;
	static final int SMS = 2;
	static final int LEAKS = 3;
	static final int NTA_DNS_QUERY = 4;
	static final int NTA_HTTP_CONVERSATION = 5;
	static final int NTA_TCP_CONVERSATION = 6;
	/**
	 * Prefix removed from leak tags before display, so a tag such as "TAINT_X" is shown as "X".
	 */
	private static final String TAINT = "TAINT_";
	/**
	 * Parallel to children: parents.get(i) is the section title and children.get(i) is the list of
	 * model objects shown under it, whose element type is chosen by that title.
	 */
	public List<String> parents;
	public List<Object> children;
	/**
	 * Serves as the context for every text view built for a row and for the host and port
	 * resources read in the leak rows.
	 */
	public Activity activity;
	@Inject
	public LayoutInflater minflater;
	/**
	 * Shared by all rows to print seconds without a fractional part, so a value of 12.6 is printed
	 * as "13" in the default locale's digit style.
	 */
	private NumberFormat decimalFormat;
	@InjectResource(R.string.dynamic_file_write)
	private String fileWriteTxt;
	@InjectResource(R.string.dynamic_phone_calls)
	private String phoneCallsTxt;
	@InjectResource(R.string.dynamic_sms)
	private String smsTxt;
	@InjectResource(R.string.dynamic_data_leaks)
	private String dataLeaksTxt;
	@InjectResource(R.string.dynamic_dns_queries)
	private String dnsQueriesTxt;
	@InjectResource(R.string.dynamic_http_conversations)
	private String httpConversations;
	@InjectResource(R.string.dynamic_tcp_conversations)
	private String tcpConversations;
	@InjectResource(R.string.dynamic_sent_after)
	private String sentAfterTxt;
	@InjectResource(R.string.dynamic_called_after)
	private String calledAfterTxt;
	@InjectResource(R.string.dynamic_number)
	private String numberTxt;
	@InjectResource(R.string.dynamic_seconds)
	private String secondsTxt;
	@InjectResource(R.string.dynamic_message)
	private String messageTxt;
	@InjectResource(R.string.dynamic_kind)
	private String kindTxt;
	@InjectResource(R.string.dynamic_timestamp)
	private String timestampTxt;

	@InjectResource(R.string.dynamic_type)
	private String typeTxt;
	@InjectResource(R.string.dynamic_protocol)
	private String protocolTxt;
	@InjectResource(R.string.dynamic_result)
	private String resultTxt;
	@InjectResource(R.string.dynamic_leak_tag)
	private String leakTagTxt;
	@InjectResource(R.string.dynamic_to)
	private String toTxt;
	@InjectResource(R.string.dynamic_request)
	private String requestTxt;
	@InjectResource(R.string.dynamic_response)
	private String responseTxt;
	@InjectResource(R.string.dynamic_from_anubis)
	private String fromAnubisTxt;

	@InjectResource(R.string.dynamic_type_file)
	private String typeFileTxt;

	@InjectResource(R.string.dynamic_type_network)
	private String typeNetworkTxt;

	@InjectResource(R.string.dynamic_type_sms)
	private String typeSmsTxt;

	@InjectResource(R.string.dynamic_state)
	private String stateTxt;
	@InjectResource(R.string.dynamic_org_bytes_sent)
	private String orgBytesSent;
	@InjectResource(R.string.dynamic_res_bytes_sent)
	private String resBytesSent;

	/**
	 * Groups with more than this many children never hand back a recycled row as it is, so a group
	 * of 9 rebuilds each row it shows while a group of 8 can reuse one.
	 */
	private static final int ROW_CACHE_THRESHOLD = 8;

	@Inject
	public DynamicAnalysisFragmentAdapter(final Activity c) {
		activity = c;
		decimalFormat = DecimalFormat.getInstance();
		decimalFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Stores the given lists themselves, so later changes the caller makes to them show up on the
	 * next query from the list view.
	 */
	public void setData(List<String> parentItems, List<Object> childItems) {
		parents = parentItems;
		children = childItems;
	}

	/**
	 * Rows read their data straight from children inside getChildView, so no child object is
	 * handed out here.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A title that matches no known kind falls through to the final return null.
		switch (getGroupKind(groupPosition)) {
		case FILE_WRITE:
			// If needsNewRow is false, the recycled row is this child's own row and is returned
			// with the content it already holds. Rows are filled only right after a new inflate.
			// Rows are inflated with a null parent, so layout params on the row's root element are
			// not applied.
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_stat_required_permission_layout)) {
				List<FileOperation> fileAccesses = (ArrayList<FileOperation>) children
						.get(groupPosition);
				convertView = minflater.inflate(
						R.layout.row_stat_required_permission, null);
				// The tag records which child the row was built for, for example "2:5" for group
				// 2, child 5, and needsNewRow compares it on the next request.
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout fwLayout = (LinearLayout) convertView
						.findViewById(R.id.row_stat_required_permission_layout);
				FileOperation fileAccess = fileAccesses.get(childPosition);
				fwLayout.addView(UIUtils.getNormalTextView(activity,
						fileAccess.path));
			}
			return convertView;
		case SMS:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_sms_layout)) {
				List<SMS> smsArray = (ArrayList<SMS>) children.get(groupPosition);
				convertView = minflater.inflate(R.layout.row_dyn_sms, null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout smsLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_sms_layout);
				SMS sms = smsArray.get(childPosition);
				// Builds two lines: the number together with how long after the start it was sent,
				// then the message text, each added as its own text view.
				StringBuilder builder = new StringBuilder();
				builder.append(numberTxt);
				builder.append(" " + sms.number + ", ");
				builder.append(sentAfterTxt);
				builder.append(decimalFormat.format(sms.seconds) + " ");
				builder.append(secondsTxt);
				smsLayout.addView(UIUtils.getNormalTextView(activity,
						builder.toString()));
				builder = new StringBuilder();
				builder.append(messageTxt);
				builder.append(" " + sms.data);
				smsLayout.addView(UIUtils.getNormalTextView(activity,
						builder.toString()));
			}
			return convertView;
		case PHONE_CALLS:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_phone_call_layout)) {
				List<PhoneCall> calls = (ArrayList<PhoneCall>) children
						.get(groupPosition);
				convertView = minflater.inflate(R.layout.row_dyn_phone_call,
						null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout pcLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_phone_call_layout);
				PhoneCall call = calls.get(childPosition);
				// One line with the number and the call time, for example a 12.6-second value
				// printed as "13" between the called-after and seconds labels.
				StringBuilder builder = new StringBuilder();
				builder.append(numberTxt);
				builder.append(" " + call.number + ", ");
				builder.append(calledAfterTxt);
				builder.append(" " + decimalFormat.format(call.seconds) + " ");
				builder.append(secondsTxt);
				pcLayout.addView(UIUtils.getNormalTextView(activity,
						builder.toString()));
			}
			return convertView;
		case LEAKS:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_data_leak_layout)) {
				List<Leak> leaks = (ArrayList<Leak>) children.get(groupPosition);
				convertView = minflater.inflate(R.layout.row_dyn_data_leak, null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout leakLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_data_leak_layout);
				Leak leak = leaks.get(childPosition);
				// Each known leak type gets a header made of the timestamp, the seconds label and
				// the type label, followed by one detail line. Any other type adds nothing in this
				// switch but can still receive the tag line below.
				StringBuilder timeStampleak = null;
				switch (leak.type) {
				case FILE:
					timeStampleak = new StringBuilder();
					timeStampleak.append(timestampTxt);
					timeStampleak.append(" " + decimalFormat.format(leak.seconds) + " ");
					timeStampleak.append(secondsTxt
							+ " , " + typeFileTxt);
					// timestamp, seconds, Type:File
					leakLayout.addView(UIUtils.getCategoryHeader(activity,
							timeStampleak.toString()));
					leakLayout.addView(UIUtils.getNormalTextView(activity,
							leak.path));
					break;
				case NETWORK:
					timeStampleak = new StringBuilder();
					timeStampleak.append(timestampTxt);
					timeStampleak.append(" " + decimalFormat.format(leak.seconds) + " ");
					timeStampleak.append(secondsTxt + " , " + typeNetworkTxt);
					leakLayout.addView(UIUtils.getCategoryHeader(activity,
							timeStampleak.toString()));
					StringBuilder builder = new StringBuilder();
					builder.append(activity.getResources().getString(
							R.string.dynamic_host));
					builder.append(" " + leak.host + ", ");
					builder.append(activity.getResources().getString(
							R.string.dynamic_port));
					builder.append(" " + leak.port);
					leakLayout.addView(UIUtils.getNormalTextView(activity,
							builder.toString()));
					break;
				case SMS:
					timeStampleak = new StringBuilder();
					timeStampleak.append(timestampTxt);
					timeStampleak.append(" " + decimalFormat.format(leak.seconds) + " ");
					timeStampleak.append(secondsTxt + " , " + typeSmsTxt);
					leakLayout.addView(UIUtils.getCategoryHeader(activity,
							timeStampleak.toString()));
					StringBuilder tmpStringBuilder = new StringBuilder();
					// Only a leading TAINT_ is cut here, so "TAINT_X" becomes "X". The full tag
					// line further down runs through getLeakTag instead.
					String kinds = leak.tag;
					if (leak.tag.startsWith(TAINT))
						kinds = kinds.substring(TAINT.length());
					tmpStringBuilder.append(numberTxt);
					tmpStringBuilder.append(" " + leak.number + ", ");
					tmpStringBuilder.append(kindTxt);
					tmpStringBuilder.append(" " + kinds);
					leakLayout.addView(UIUtils.getNormalTextView(activity,
							tmpStringBuilder.toString()));
					break;
				default:
					break;
				}
				// The tag line is added for every leak type whenever the tag is non-empty, so an
				// SMS leak shows its tag both as the kind and again here in tag format.
				if (leak.tag != null && leak.tag.length() != 0) {
					StringBuilder taintBuilder = new StringBuilder();
					taintBuilder.append(leakTagTxt);
					taintBuilder.append(" " + getLeakTag(leak.tag));
					leakLayout.addView(UIUtils.getNormalTextView(activity,
							taintBuilder.toString()));
				}

			}
			return convertView;
		case NTA_DNS_QUERY:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_dns_query_layout)) {
				List<DNSQuery> dnsQueries = (ArrayList<DNSQuery>) children
						.get(groupPosition);
				convertView = minflater.inflate(R.layout.row_dyn_dns_query, null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout dnsLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_dns_query_layout);
				DNSQuery query = dnsQueries.get(childPosition);
				StringBuilder builder = new StringBuilder();
				builder.append(query.name + ", ");
				builder.append(typeTxt);
				builder.append(" " + query.type + ", ");
				builder.append(protocolTxt);
				builder.append(" " + query.protocol);
				dnsLayout.addView(UIUtils.getCategoryHeader(activity,
						builder.toString()));
				// The result line is left out when the query returned an empty result, leaving
				// just the header.
				if (query.result.length() != 0) {
					StringBuilder resultBuilder = new StringBuilder();
					resultBuilder.append(resultTxt);
					resultBuilder.append(" " + query.result);
					dnsLayout.addView(UIUtils.getNormalTextView(activity,
							resultBuilder.toString()));
				}
			}
			return convertView;
		case NTA_HTTP_CONVERSATION:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_http_conversation_layout)) {
				List<HttpConversation> conversations = (ArrayList<HttpConversation>) children
						.get(groupPosition);
				convertView = minflater.inflate(
						R.layout.row_dyn_http_conversation, null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout httpLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_http_conversation_layout);
				HttpConversation con = conversations.get(childPosition);
				// The header has the form "<from label>:<source port> <to label> <destination
				// ip>:<destination port> - [<hostname>]". A request line and a response line
				// follow for each request in list order, so a conversation with no requests shows
				// only the header.
				String firstRow = fromAnubisTxt + ":" + con.srcPort + " "
						+ toTxt + " " + con.destIp + ":" + con.destPort
						+ " - [" + con.hostname + "]";
				httpLayout.addView(UIUtils.getCategoryHeader(activity, firstRow));
				for (HttpRequest httpRequest : con.requests) {
					StringBuilder reqBuilder = new StringBuilder();
					reqBuilder.append(requestTxt);
					reqBuilder.append(" " + httpRequest.request);
					httpLayout.addView(UIUtils.getNormalTextView(activity,
							reqBuilder.toString()));
					StringBuilder resBuilder = new StringBuilder();
					resBuilder.append(responseTxt);
					resBuilder.append(" " + httpRequest.response);
					httpLayout.addView(UIUtils.getNormalTextView(activity,
							resBuilder.toString()));
				}

			}
			return convertView;
		case NTA_TCP_CONVERSATION:
			if (needsNewRow(groupPosition, childPosition, convertView,
					R.id.row_dyn_tcp_conversation_layout)) {
				List<TcpConversation> conversations = (ArrayList<TcpConversation>) children
						.get(groupPosition);
				convertView = minflater.inflate(
						R.layout.row_dyn_tcp_conversation, null);
				convertView.setTag(groupPosition + ":" + childPosition);
				LinearLayout httpLayout = (LinearLayout) convertView
						.findViewById(R.id.row_dyn_tcp_conversation_layout);
				TcpConversation con = conversations.get(childPosition);
				// Same header as the HTTP case but without the hostname. It is followed by a state
				// line and one line giving the bytes sent by each side.
				String firstRow = fromAnubisTxt + ":" + con.srcPort + " "
						+ toTxt + " " + con.destIp + ":" + con.destPort;
				httpLayout.addView(UIUtils.getCategoryHeader(activity, firstRow));
				StringBuilder stateBuilder = new StringBuilder();
				stateBuilder.append(stateTxt);
				stateBuilder.append(" " + con.state);

				httpLayout.addView(UIUtils.getNormalTextView(activity,
						stateBuilder.toString()));

				StringBuilder byteBuilder = new StringBuilder();
				byteBuilder.append(orgBytesSent);
				byteBuilder.append(" " + con.orgBytesSent + ", ");
				byteBuilder.append(resBytesSent);
				byteBuilder.append(" " + con.resBytesSent);

				httpLayout.addView(UIUtils.getNormalTextView(activity,
						byteBuilder.toString()));

			}
			return convertView;
		}
		// Reached only for a title that getGroupKind does not recognise.
		return null;
	}

	/**
	 * A tag containing ", " is split, and each part becomes a line starting with "\r\n\t\t- ", so
	 * "TAINT_A_B, TAINT_C" yields "\r\n\t\t- A B\r\n\t\t- C", with the list starting below the
	 * label. A single tag "TAINT_A_B" yields "A B". In both cases every TAINT_ is removed and
	 * underscores become spaces.
	 */
	private String getLeakTag(String tag) {
		String leakTag = "";
		if (tag.contains(", ")) {
			String[] tags = tag.split(", ");
			for (String taggie : tags) {
				leakTag += "\r\n\t\t- "
						+ replaceTaintWithSpace(taggie).replace("_", " ");
			}
		} else
			leakTag = replaceTaintWithSpace(tag).replace("_", " ");

		return leakTag;

	}

	/**
	 * replaceAll takes TAINT as a regular expression, but it has no special characters, so every
	 * literal occurrence is removed, not just a leading one.
	 */
	private String replaceTaintWithSpace(String tag) {
		return tag.contains(TAINT) ? tag.replaceAll(TAINT, "") : tag;
	}

	/**
	 * Upper-cases the first character and lower-cases the rest using the app's locale, so "hELLO"
	 * becomes "Hello". The input needs at least one character for substring(0, 1).
	 */
	private String capitalizeFirstLetter(String tag) {
		return new StringBuilder(tag.substring(0, 1).toUpperCase(Preferences.GeneralPrefs.LOCALE))
				.append(tag.substring(1).toLowerCase(Preferences.GeneralPrefs.LOCALE)).toString();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Unknown titles count as zero children. needsNewRow calls this for every child row it
		// builds.
		switch (getGroupKind(groupPosition)) {
		case FILE_WRITE:
			return ((ArrayList<FileOperation>) children.get(groupPosition)).size();
		case PHONE_CALLS:
			return ((ArrayList<PhoneCall>) children.get(groupPosition)).size();
		case SMS:
			return ((ArrayList<SMS>) children.get(groupPosition)).size();
		case LEAKS:
			return ((ArrayList<Leak>) children.get(groupPosition)).size();
		case NTA_DNS_QUERY:
			return ((ArrayList<DNSQuery>) children.get(groupPosition)).size();
		case NTA_HTTP_CONVERSATION:
			return ((ArrayList<HttpConversation>) children.get(groupPosition)).size();
		case NTA_TCP_CONVERSATION:
			return ((ArrayList<TcpConversation>) children.get(groupPosition)).size();
		default:
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Needs setData to have been called first, because it reads the size of the stored parents
		// list.
		return parents.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled group row is reused as it is, and the root of row_group must be a
		// CheckedTextView for the casts below. Its checked state mirrors whether the group is
		// expanded.
		if (convertView == null)
			convertView = minflater.inflate(R.layout.row_group, null);
		((CheckedTextView) convertView).setText(parents.get(groupPosition));
		((CheckedTextView) convertView).setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	// Maps the group title to its row type, or -1 if the title is unknown.
	private int getGroupKind(int groupPosition) {
		// Titles are matched by exact text against the localized resources. If two of these
		// resources had the same text, the earlier check would decide the kind.
		String parent = parents.get(groupPosition);
		if (fileWriteTxt.equals(parent))
			return FILE_WRITE;
		if (phoneCallsTxt.equals(parent))
			return PHONE_CALLS;
		if (smsTxt.equals(parent))
			return SMS;
		if (dataLeaksTxt.equals(parent))
			return LEAKS;
		if (dnsQueriesTxt.equals(parent))
			return NTA_DNS_QUERY;
		if (httpConversations.equals(parent))
			return NTA_HTTP_CONVERSATION;
		if (tcpConversations.equals(parent))
			return NTA_TCP_CONVERSATION;
		return -1;
	}

	/**
	 * Returns true if getChildView() has to inflate and fill a new row instead
	 * of returning convertView as it is. A new row is built when there is no
	 * convertView, when it belongs to another layout or another child, or when
	 * the group has more than ROW_CACHE_THRESHOLD children.
	 */
	private boolean needsNewRow(int groupPosition, int childPosition,
			View convertView, int layoutID) {
		// The row's root view must carry the inner layout's id for reuse to happen. For example, a
		// row tagged "1:3" with a matching id, requested again for group 1, child 3 in a group of
		// 5, returns false and is reused. The same request in a group of 9 returns true.
		return convertView == null
				|| (convertView != null && convertView.getId() != layoutID)
				|| !(groupPosition + ":" + childPosition).equals(convertView.getTag())
				|| getChildrenCount(groupPosition) > ROW_CACHE_THRESHOLD;
	}
}
