/*
 * Shows the static-analysis part of a report as an expandable list. The StaticAnalysis object is
 * read from the fragment arguments once the view exists. If it is empty, only the error view is
 * made visible; otherwise each non-empty section becomes one group, with its title and item list
 * added to two parallel lists at the same index. Those lists reach the injected adapter through
 * setData before the adapter is attached, and the adapter resolves group kinds from the same
 * resource strings used as titles here.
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
import org.telriza.andrubis.model.report.stat.BroadcastReceiver;
import org.telriza.andrubis.model.report.stat.Permission;
import org.telriza.andrubis.model.report.stat.StaticAnalysis;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class StaticAnalysisFragmentExp extends RoboSherlockFragment {

    /**
     * Receives the two lists built here and renders them.
     */
    @Inject StaticAnalysisFragmentAdapter adapter;

    @InjectView(R.id.stat_exp_list) private ExpandableListView elv;
    @InjectView(R.id.stat_exp_error) private TextView errorView;
    @InjectResource(R.string.static_required_permissions) private String requiredPermissionsTxt;
    @InjectResource(R.string.static_used_permissions) private String usedPermissionsTxt;
    @InjectResource(R.string.static_broadcast_receivers) private String broadcastReceiverTxt;

    /**
     * Parallel to childItems: entry i is the title for the list at childItems index i.
     */
    private List<String> parentItems = new ArrayList<String>();
    private List<Object> childItems = new ArrayList<Object>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is created and
        // onViewCreated is not called.
        return (container == null) ? null :
            inflater.inflate(R.layout.tab_stat_anal_frag_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clear everything
        parentItems.clear();
        // The lists are fields that outlive the view, so without clearing them a recreated view
        // would show each group twice.
        childItems.clear();

        // Get data
        StaticAnalysis staticAnalysis = getArguments()
            .getParcelable(AndrubisIntent.CommandKey.KEY_STATIC_ANALSYIS);

        // An empty analysis leaves the list without an adapter, so only the error text is shown.
        if (staticAnalysis.isEmpty()) {
            // Show error
            this.errorView.setVisibility(View.VISIBLE);
        } else {
            // Load data
            this.insertRequiredPermissionDetails(view, staticAnalysis.requiredPermissions);
            // Call order sets group order: required permissions first, then used permissions, then
            // receivers.
            this.insertUsedPermissionDetails(view, staticAnalysis.usedPermissions);
            this.insertBroadcastReceivers(view, staticAnalysis.broadcastReceivers);
            // Set data in the adapter
            adapter.setData(parentItems, childItems);

            // Set adapter in the view
            this.elv.setClickable(true);
            // Removing the default arrow leaves the expanded state to the adapter's checked group
            // rows.
            this.elv.setGroupIndicator(null);
            this.elv.setAdapter(adapter);
        }
    }

    private void insertBroadcastReceivers(View view, List<BroadcastReceiver> broadcastReceivers) {
        // Empty sections are skipped so no group with zero children appears; the two methods below
        // follow the same rule.
        if (!broadcastReceivers.isEmpty()) {
            parentItems.add(broadcastReceiverTxt);
            childItems.add(broadcastReceivers);
        }
    }

    private void insertUsedPermissionDetails(View view, List<Permission> usedPermissions) {
        if (!usedPermissions.isEmpty()) {
            parentItems.add(usedPermissionsTxt);
            childItems.add(usedPermissions);
        }
    }

    private void insertRequiredPermissionDetails(View view, List<Permission> requiredPermissions) {
        if (!requiredPermissions.isEmpty()) {
            parentItems.add(requiredPermissionsTxt);
            childItems.add(requiredPermissions);
        }
    }

}
