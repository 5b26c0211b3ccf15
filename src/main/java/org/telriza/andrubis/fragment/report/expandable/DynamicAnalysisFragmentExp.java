/*
 * Shows the dynamic-analysis report passed in the fragment's arguments. onViewCreated reads the
 * parcelable report, adds one titled section for each non-empty event list, and hands the titles
 * and lists to the adapter before attaching it to the expandable list. Each insert method appends
 * a title and its list at the same index, which keeps the two lists parallel. The titles come from
 * the same string resources the adapter compares against to choose row layouts. An empty report
 * shows the error view instead, and no adapter is attached.
 */
package org.telriza.andrubis.fragment.report.expandable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.telriza.andrubis.R;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.model.report.dyn.DNSQuery;
import org.telriza.andrubis.model.report.dyn.DynamicAnalysis;
import org.telriza.andrubis.model.report.dyn.FileOperation;
import org.telriza.andrubis.model.report.dyn.HttpConversation;
import org.telriza.andrubis.model.report.dyn.Leak;
import org.telriza.andrubis.model.report.dyn.PhoneCall;
import org.telriza.andrubis.model.report.dyn.SMS;
import org.telriza.andrubis.model.report.dyn.TcpConversation;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class DynamicAnalysisFragmentExp extends RoboSherlockFragment {
	/**
	 * Kept parallel with childItems: the list at index i in childItems belongs to the title at
	 * index i here, which is the pairing the adapter relies on.
	 */
	private List<String> parentItems = new ArrayList<String>();
	private List<Object> childItems = new ArrayList<Object>();

	@Inject
	DynamicAnalysisFragmentAdapter adapter;
	@InjectView(R.id.dyn_exp_list)
	private ExpandableListView elv;
	@InjectView(R.id.dyn_exp_error)
	private TextView errorView;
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
	private String httpConversationsTxt;
	@InjectResource(R.string.dynamic_tcp_conversations)
	private String tcpConversationTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is inflated for this fragment.
		if (null == container)
			return null;
		return inflater.inflate(
				R.layout.tab_dyn_anal_frag_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both lists live as long as the fragment, so they are cleared first to keep a recreated
		// view from listing every section twice.
		parentItems.clear();
		childItems.clear();
		// The report is expected in the arguments under this key.
		DynamicAnalysis dAnal = getArguments().getParcelable(
				AndrubisIntent.CommandKey.KEY_DYNAMIC_ANALSYIS);
		if (dAnal.isEmpty()) {
			errorView.setVisibility(View.VISIBLE);
		} else {
			// The order of these calls sets the order of the sections: file writes, phone calls,
			// SMS, leaks, DNS queries, HTTP and then TCP conversations.
			insertFileDetails(view, dAnal.fileOperations);
			insertPhoneCalls(view, dAnal.phoneCalls);
			insertSMS(view, dAnal.sms);
			insertDataLeaks(view, dAnal.leaks);
			insertDNSQueries(view, dAnal.nta.dnsQueries);
			insertHttpTraffic(view, dAnal.nta.httpTraffic);
			insertUnknownTcpTraffic(view, dAnal.nta.unknownTcpTraffic);
			// The data is set before the adapter is attached, so the first group count the list
			// asks for already covers all sections.
			adapter.setData(parentItems, childItems);
			elv.setClickable(true);
			// Removes the default group arrow; the checked state of each group row shows expansion
			// instead.
			elv.setGroupIndicator(null);
			elv.setAdapter(adapter);
		}
	}

	private void insertPhoneCalls(View view, List<PhoneCall> pCalls) {
		// Each insert method skips an empty list, so the adapter never receives a section with
		// zero children.
		if (!pCalls.isEmpty()) {
			parentItems.add(phoneCallsTxt);
			childItems.add(pCalls);
		}
	}

	private void insertFileDetails(View view, List<FileOperation> fAcc) {
		if (!fAcc.isEmpty()) {
			parentItems.add(fileWriteTxt);
			childItems.add(fAcc);
		}
	}

	private void insertSMS(View view, List<SMS> s) {
		if (!s.isEmpty()) {
			parentItems.add(smsTxt);
			childItems.add(s);
		}
	}

	private void insertDataLeaks(View view, List<Leak> dLeaks) {
		if (!dLeaks.isEmpty()) {
			parentItems.add(dataLeaksTxt);
			childItems.add(dLeaks);
		}
	}

	private void insertDNSQueries(View view, List<DNSQuery> dnyQueries) {
		if (!dnyQueries.isEmpty()) {
			parentItems.add(dnsQueriesTxt);
			childItems.add(dnyQueries);
		}
	}

	private void insertHttpTraffic(View view, List<HttpConversation> httpTraffic) {
		if (!httpTraffic.isEmpty()) {
			parentItems.add(httpConversationsTxt);
			childItems.add(httpTraffic);
		}
	}

	private void insertUnknownTcpTraffic(View view,
			List<TcpConversation> unknownTrafficTraffic) {
		if (!unknownTrafficTraffic.isEmpty()) {
			parentItems.add(tcpConversationTxt);
			childItems.add(unknownTrafficTraffic);
		}
	}
}
