/*
 * Feeds an ExpandableListView with a static-analysis report split into groups of required
 * permissions, used permissions and broadcast receivers. setData must be called before the list
 * asks for anything, since every method reads the parallel lists parents and children, where
 * children.get(i) holds the item list for the title at parents.get(i). Each group's kind is found
 * by matching its title against the localized strings, and that kind decides how child counts are
 * read and how rows are built. Permission rows are sorted and inflated fresh on every call, while
 * broadcast receiver rows carry a position tag so a recycled row for the same child can be reused.
 */
package org.telriza.andrubis.fragment.report.expandable;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.telriza.andrubis.R;
import org.telriza.andrubis.model.report.stat.BroadcastReceiver;
import org.telriza.andrubis.model.report.stat.Permission;
import org.telriza.andrubis.utils.UIUtils;

import roboguice.inject.InjectResource;

public class StaticAnalysisFragmentAdapter extends BaseExpandableListAdapter {

    /**
     * These are group kinds, not list positions. getGroupKind maps a title to one of them.
     */
    static final int REQUIRED_PERMISSIONS = 0;
    static final int USED_PERMISSIONS = 1;
    static final int BROADCAST_RECEIVER = 2;
    /**
     * Groups with more than this many children never reuse a receiver row, even one tagged for the
     * same child.
     */
    private static final int ROW_CACHE_THRESHOLD = 8;
    /**
     * Context handed to UIUtils to build each text view placed in a row.
     */
    public Activity activity;
    @InjectResource(R.string.static_required_permissions)
    private String requiredPermissionsTxt;
    @InjectResource(R.string.static_used_permissions)
    private String usedPermissionsTxt;
    @InjectResource(R.string.static_broadcast_receivers)
    private String broadcastReceiversTxt;
    @InjectResource(R.string.static_intent_filter_label)
    private String filterLabelTxt;
    /**
     * Inflates both group and child rows; rows are inflated with no parent, so they are not
     * attached here.
     */
    @Inject LayoutInflater minflater;
    /**
     * Group titles in display order; getGroupCount returns its size and getGroupKind reads titles
     * from it.
     */
    public List<String> parents;
    /**
     * One list per group at the same index: Permission lists for the permission groups, a
     * BroadcastReceiver list for the receiver group.
     */
    public List<Object> children;
    private PermissionComparator permissionComparator = new PermissionComparator();

    @Inject
    public StaticAnalysisFragmentAdapter(Activity context) {
        this.activity = context;
    }

    /**
     * Stores the given lists themselves, not copies, so later changes by the caller show up on the
     * next redraw.
     */
    public void setData(List<String> parents, List<Object> children){
        this.parents  = parents;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        switch (getGroupKind(groupPosition)) {
        case REQUIRED_PERMISSIONS:
            List<Permission> requiredPermissions =
                (ArrayList<Permission>) this.children.get(groupPosition);
            // Sorting in place on each call fixes the order before indexing, so child 0 is the
            // permission whose toString sorts first; it also reorders the caller's list.
            Collections.sort(requiredPermissions, permissionComparator);
            // convertView is ignored and a new row is inflated each time, so a recycled row never
            // shows a stale name.
            convertView = minflater.inflate(
                    R.layout.row_stat_required_permission, null);
            LinearLayout rpLayout = (LinearLayout) convertView
                .findViewById(R.id.row_stat_required_permission_layout);
            rpLayout.addView(UIUtils.getNormalTextView(activity,
                        requiredPermissions.get(childPosition).name));
            break;
        case USED_PERMISSIONS:
            List<Permission> usedPermissions =
                (ArrayList<Permission>) this.children.get(groupPosition);
            // Same sort-then-index step as for required permissions, applied to the used list.
            Collections.sort(usedPermissions, permissionComparator);
            convertView = minflater.inflate(
                    R.layout.row_stat_used_permission, null);
            LinearLayout upLayout = (LinearLayout) convertView
                .findViewById(R.id.row_stat_used_permission_layout);
            upLayout.addView(UIUtils.getNormalTextView(activity,
                        usedPermissions.get(childPosition).name));
            break;
        case BROADCAST_RECEIVER:
            // The row is rebuilt only when needsNewRow returns true. Otherwise the recycled
            // view, this child's own row, is returned as it is.
            if (needsNewRow(groupPosition, childPosition, convertView,
                        R.id.row_stat_broadcast_receiver_layout)) {
                List<BroadcastReceiver> broadcastReceivers =
                    (ArrayList<BroadcastReceiver>) this.children.get(
                            groupPosition);
                convertView = minflater.inflate(
                        R.layout.row_stat_broadcast_receiver, null);
                // A tag such as "2:3" for group 2, child 3 is what needsNewRow compares the next
                // time this child is drawn.
                convertView.setTag(groupPosition + ":" + childPosition);
                LinearLayout brLayout = (LinearLayout) convertView
                    .findViewById(R.id.row_stat_broadcast_receiver_layout);
                BroadcastReceiver broadcastReceiver =
                    broadcastReceivers.get(childPosition);
                // Set name
                TextView bNameView = UIUtils.getBoldTextView(activity,
                        broadcastReceiver.name);
                brLayout.addView(bNameView);
                // Set intent-filter actions
                for (String filter: broadcastReceiver.intentFilter) {
                    TextView filterActionView = UIUtils.getNormalTextView(activity, filter);
                    brLayout.addView(filterActionView);
                }
            }
            break;
        default:
            // A title matching none of the three strings yields no row.
            convertView = null;
            break;
        }
        return convertView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getChildrenCount(int groupPosition) {
        int size;
        // Counts come from the same per-group list that getChildView indexes into, so child
        // positions stay within that list.
        switch (getGroupKind(groupPosition)) {
        case REQUIRED_PERMISSIONS:
            size = ((ArrayList<Permission>) this.children.get(groupPosition)).size();
            break;
        case USED_PERMISSIONS:
            size = ((ArrayList<Permission>) this.children.get(
                    groupPosition)).size();
            break;
        case BROADCAST_RECEIVER:
            size = ((ArrayList<BroadcastReceiver>) this.children.get(
                    groupPosition)).size();
            break;
        default:
            // Unknown titles report no children, so the list requests no child rows for them.
            size = 0;
            break;
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // parents is null until setData runs, so calling this earlier throws.
        return this.parents.size();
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
        // Group rows are plain CheckedTextViews, so any recycled group view can be reused once its
        // text and checked state are reset.
        if (convertView == null) {
            convertView = minflater.inflate(R.layout.row_group, null);
        }
        ((CheckedTextView) convertView).setText(this.parents.get(groupPosition));
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Every id is 0, so the list must not treat ids as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are display-only and cannot be selected.
        return false;
    }

    /**
     * Matches by text equality with the injected resource strings, so the titles must be these
     * same strings; any other title gives -1.
     */
    private int getGroupKind(int groupPosition) {
        String parent = this.parents.get(groupPosition);
        return requiredPermissionsTxt.equals(parent) ? REQUIRED_PERMISSIONS
            : usedPermissionsTxt.equals(parent) ? USED_PERMISSIONS
            : broadcastReceiversTxt.equals(parent) ? BROADCAST_RECEIVER
            : -1;
    }

    private class PermissionComparator implements Comparator<Permission> {

        @Override
        public int compare(Permission lhs, Permission rhs) {
            // Orders by the strings Permission.toString returns, compared lexicographically.
            return lhs.toString().compareTo(rhs.toString());
        }
    }

    /**
     * Returns true when a fresh row is needed: there is no recycled view, the recycled view has
     * another id or was built for another child, or the group has more than ROW_CACHE_THRESHOLD
     * (8) children.
     */
    private boolean needsNewRow(int groupPosition, int childPosition, View convertView,
            int layoutID) {
        // Example: in a group of 5 receivers, a recycled row tagged "2:3" with a matching id that
        // is offered again for group 2, child 3 is returned unchanged, while the same row offered
        // for child 4 is rebuilt; in a group of 9, every call rebuilds.
        return convertView == null || (convertView != null &&
                convertView.getId() != layoutID) ||
            !(groupPosition + ":" + childPosition).equals(convertView.getTag()) ||
            this.getChildrenCount(groupPosition) > ROW_CACHE_THRESHOLD;
    }

}
