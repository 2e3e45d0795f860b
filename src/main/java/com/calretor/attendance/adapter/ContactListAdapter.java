/*
 * Backs an alphabetised contact list with section headers, an index bar, a text filter and
 * optional check boxes. The adapter keeps two lists: members, which is handed to ArrayAdapter and
 * is what rows show, and allMembers, a copy of the starting contents that the filter searches.
 * Filtering rewrites members in place from allMembers, and getSections rebuilds its maps from
 * whatever members holds at that moment, so sections follow the current filter. Check states live
 * in a static map keyed by row position.
 */
package com.calretor.attendance.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calretor.attendance.DFApplication;
import com.calretor.attendance.R;
import com.calretor.attendance.bean.MemberInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter implements SectionIndexer {
    private LayoutInflater inflater;
    /**
     * Maps each section index to the first row position of that section; only getSections fills
     * it.
     */
    private SparseIntArray sectionPositions;
    /**
     * Maps each row position to its section index; only getSections fills it.
     */
    private SparseIntArray sectionIndexes;
    List<MemberInfo> members;
    List<MemberInfo> allMembers;
    List<String> headers;
    private boolean showCheckBox;
    /**
     * Static, so it is shared by all instances, and each new adapter replaces it for every one of
     * them. Keys are row positions, not members.
     */
    private static HashMap<Integer, Boolean> checkedStates;
    public ContactFilter filter;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = DFApplication.defaultDisplayOptions();

    @Override
    public Object getItem(int position) {
        return getMemberAt(position);
    }

    @SuppressLint("UseSparseArrays")
    public ContactListAdapter(Context context, List<MemberInfo> members, boolean showCheckBox) {
        // Passing members makes it ArrayAdapter's backing list, so clearing and refilling it in
        // publishResults changes what getCount and getItem return.
        super(context, 0, members);
        this.members = members;
        allMembers = new ArrayList<MemberInfo>();
        // A separate copy, so later clears of members leave the full set in place for filtering.
        allMembers.addAll(members);
        inflater = LayoutInflater.from(context);
        this.showCheckBox = showCheckBox;
        checkedStates = new HashMap<Integer, Boolean>();
        initCheckStates();

    }

    /**
     * Seeds false for each starting position 0 to size-1; getView reads the map by the position it
     * binds.
     */
    private void initCheckStates() {
        for (int i = 0; i < members.size(); i++) {
            getCheckedStates().put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.item_contact_list, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.headerText = (TextView) convertView.findViewById(R.id.header);
            holder.tempView = convertView.findViewById(R.id.view_temp);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            // Visibility is set only when a row is first inflated, which is enough because
            // showCheckBox does not change after construction.
            if (showCheckBox) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            convertView.setTag(holder);

        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        MemberInfo member = getMemberAt(position);

        if (member == null) {
                Log.d("attendance", position + "");
        }
        String header = member.getHeader();
        String text = member.getText();
        // The header is hidden when it is null or repeats the previous row's, and also when it is
        // empty; row 0 shows any non-empty header. E.g. headers A, A, B show A over row 0, nothing
        // over row 1 and B over row 2. tempView takes the header's place whenever the header is
        // hidden.
        if (position != 0 && (header == null || header.equals(getMemberAt(position - 1).getHeader()))) {
            holder.headerText.setVisibility(View.GONE);
            holder.tempView.setVisibility(View.VISIBLE);
        } else if ("".equals(header)) {
            holder.headerText.setVisibility(View.GONE);
            holder.tempView.setVisibility(View.VISIBLE);
        } else {
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(header);
            holder.tempView.setVisibility(View.GONE);
        }
        holder.nameText.setText(text);
        imageLoader.displayImage("", holder.avatar, displayOptions, null);
        // The box is set on every bind so a recycled row does not keep another position's tick.
        holder.checkBox.setChecked(getCheckedStates().get(position));
        return convertView;
    }

    public MemberInfo getMemberAt(int position) {
        return (MemberInfo) super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexes.get(position);
    }

    /**
     * getSections must run before getPositionForSection or getSectionForPosition, since only it
     * creates their two maps. Section 0 is the fixed "搜" entry pointing at row 0, and row 0's own
     * header is never read. With headers A, A, B, B at rows 0 to 3 the sections become 搜, A, B,
     * sectionPositions 0→0, 1→1, 2→3, and sectionIndexes 0→0, 1→1, 2→1, 3→2.
     */
    @Override
    public Object[] getSections() {
        sectionPositions = new SparseIntArray();
        sectionIndexes = new SparseIntArray();
        int count = getCount();
        headers = new ArrayList<String>();
        headers.add("搜");
        sectionPositions.put(0, 0);
        sectionIndexes.put(0, 0);
        for (int i = 1; i < count; i++) {
            String header = getMemberAt(i).getHeader();
            int index = headers.size() - 1;
            // A header that differs from the last one added opens a new section at row i; an equal
            // header leaves index on the current section.
            if (headers.get(index) != null && !headers.get(index).equals(header)) {
                headers.add(header);
                sectionPositions.put(++index, i);
            }
            sectionIndexes.put(i, index);
        }
        return headers.toArray(new String[headers.size()]);
    }


    @Override
    public Filter getFilter() {
        // Created once, and it always searches allMembers, not the list currently shown.
        if (filter == null) {
            filter = new ContactFilter(allMembers);
        }
        return filter;
    }

    private class ContactFilter extends Filter {
        List<MemberInfo> members = null;

        public ContactFilter(List<MemberInfo> members) {
            this.members = members;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence sequence) {
            FilterResults filterResults = new FilterResults();

            if (members == null) {
                members = new ArrayList<MemberInfo>();
            }
            if (sequence != null && sequence.length() != 0) {
                String filterString = sequence.toString();
                int memberSize = members.size();
                ArrayList<MemberInfo> tempList = new ArrayList<MemberInfo>();
                for (int i = 0; i < memberSize; i++) {
                    MemberInfo member = members.get(i);
                    String name = member.getText();
                    if (name.startsWith(filterString)) {
                        tempList.add(member);

                    } else {
                        String[] words = name.split(" ");
                        for (String word : words) {
                            if (word.startsWith(filterString)) {
                                tempList.add(member);
                                // Stops at the first matching word so a member is added only once.
                                break;
                            }
                        }
                    }
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();

            } else {
                filterResults.values = allMembers;
                filterResults.count = allMembers.size();
            }

            return filterResults;
        }

        @Override
        protected synchronized void publishResults(CharSequence sequence, FilterResults filterResults) {
            // Clears the displayed list and refills it from the results; for an empty query the
            // results are allMembers itself, so addAll copies them in instead of sharing that
            // list.
            ContactListAdapter.this.members.clear();
            ContactListAdapter.this.members.addAll((List<MemberInfo>) filterResults.values);
            // Any matches redraw the list; zero matches mark the data invalid instead.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public class ContactViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView headerText;
        View tempView;
        public CheckBox checkBox;
    }
}
