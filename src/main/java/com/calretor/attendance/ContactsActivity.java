/*
 * Lists organisation members from an application-wide cache, fetching them page by page from the
 * server when the cache is empty or on pull-to-refresh. onCreate reads the showCheckBox flag,
 * builds the views and footer, then calls loadLocalMembers; fetchMembers calls itself for each
 * full page, appending into members, and on the last page stores the whole list in the database
 * and the cache before calling loadLocalMembers again to bind the adapter. In checkbox mode ticked
 * rows collect in selectedMembers, which go back to the caller under "selectList" with RESULT_OK
 * when the right-hand button is tapped.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.calretor.attendance.adapter.ContactListAdapter;
import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.PinyinUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.widget.Sidebar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 联系人页
 */
public class ContactsActivity extends BaseActivity {
    private Context context;
    private TextView totalView,titleView,rightButton;
    private ListView listView;
    private LayoutInflater inflater;
    private ContactListAdapter memberAdapter;
    /**
     * Rows shown in the list and the accumulator for paged fetches; refresh swaps in a new empty
     * list before paging restarts.
     */
    private List<MemberInfo> members = new ArrayList<MemberInfo>();
    /**
     * New MemberInfo copies (ID and text) of ticked rows, returned as "selectList".
     */
    private ArrayList<MemberInfo> selectedMembers = new ArrayList<MemberInfo>();
    private SwipeRefreshLayout refreshLayout;
    private Sidebar sidebar;
    /**
     * 1-based page number, advanced once per full page fetched.
     */
    private int pageIndex = 1;
    private boolean isShowCheckBox;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contactlist);
        context = this;
        // Read before initViews, because the title and the right-hand button depend on it.
        isShowCheckBox = getIntent().getBooleanExtra("showCheckBox",false);
        initViews();
        initFooter();

        members = new ArrayList<MemberInfo>();
        // onCreate runs on the main thread, so this Runnable runs straight away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadLocalMembers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the list is empty, and only toggle selection in checkbox
                // mode.
                if (members.size()!=0) {
                    final MemberInfo info = memberAdapter.getMemberAt(position);
                    if (isShowCheckBox) {
                        // Flips the row's checkbox and records its state by position in the
                        // adapter's checked-state map; unticking removes the matching entry
                        // through MemberInfo's equals.
                        ContactListAdapter.ContactViewHolder holder = (ContactListAdapter.ContactViewHolder) view.getTag();
                        holder.checkBox.toggle();
                        ContactListAdapter.getCheckedStates().put(position,holder.checkBox.isChecked());
                        if(holder.checkBox.isChecked()){
                            selectedMembers.add(new MemberInfo(info.getMemberId(),info.getText()));
                        } else {
                            selectedMembers.remove(new MemberInfo(info.getMemberId(),info.getText()));
                        }
                    }
                }

            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh clears the stored MemberInfo rows and the cached list, then fetches
                // again from page 1.
                DataSupport.deleteAll(MemberInfo.class);
                DFApplication.getInstance().setMemberList(null);
                members = new ArrayList<>();
                pageIndex = 1;
                fetchMembers();
            }
        });
    }

    private void initFooter() {
        inflater = LayoutInflater.from(ContactsActivity.this);
        View footView = inflater.inflate(R.layout.item_contact_list_footer, null);
        // Footer is added as non-selectable and shows the contact total.
        listView.addFooterView(footView, null, false);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        totalView = (TextView) footView.findViewById(R.id.tv_total);
    }

    private void initViews() {
        listView = (ListView)findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        backButton = (ImageView)findViewById(R.id.iv_back);
        titleView = (TextView)findViewById(R.id.tv_title);
        rightButton = (TextView)findViewById(R.id.tv_right);
        // Checkbox mode shows the confirm button that returns the selection; without it no result
        // is set.
        if(isShowCheckBox){
            titleView.setText("选择提醒的人");
            rightButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("选择审批人");
            rightButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the launching intent itself, carrying the ticked members.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("selectList", selectedMembers);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * A null or empty cache triggers a server fetch; otherwise a new adapter is bound and the
     * footer shows the count, e.g. 45 members give "45位联系人".
     */
    private void loadLocalMembers() {
        members = DFApplication.getInstance().getMemberList();
        if(members == null || members.size() == 0) {
            fetchMembers();
        } else {
            memberAdapter = new ContactListAdapter(this, members,isShowCheckBox);
            listView.setAdapter(memberAdapter);
            totalView.setText(String.valueOf(members.size())+"位联系人");
        }
    }

    /**
     * Requests one page of 20 members for the current pageIndex.
     */
    private void fetchMembers() {
        RequestParams params = new RequestParams();
        params.put("PageIndex",pageIndex);
        params.put("PageSize",20);
        params.put("accesstoken", TokenUtil.getAccessToken(this));
        AsyncHttpHelper.get("https://www.attendance.example/Member/Get", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance","response=="+response);

                boolean isError = response.optBoolean("IsError");
                // Errors or an empty Data stop the refresh spinner and keep members as they are.
                if(isError){
                    refreshLayout.setRefreshing(false);
                    return ;
                }
                String content = response.optString("Data");

                if(content == null || content.equals("")){
                    refreshLayout.setRefreshing(false);
                    return ;
                }
                // Renames every "id" key in the raw JSON text to "MemberId" so fastjson fills
                // MemberInfo's member-ID property.
                String replaceContent = content.replaceAll("\"id\"","\"MemberId\"");
                List<MemberInfo> list = JSONArray.parseArray(replaceContent,MemberInfo.class);

                if(list == null){
                    refreshLayout.setRefreshing(false);
                    return ;
                }
                int size = list.size();

                if(list.size() > 0){
                    for (int i = 0; i < size; i++) {
                        // Builds the sidebar index letter: a name starting with a digit gets "#",
                        // otherwise the first character's first pinyin entry supplies an uppercase
                        // letter, and anything outside a–z falls back to "#".
                        boolean isDigit = Character.isDigit(list.get(i).getText().charAt(0));
                        if(isDigit){
                            list.get(i).setHeader("#");
                        } else {
                            String headerPinyin = PinyinUtil.getInstance().toPinyinEntries(list.get(i).getText().substring(0,1)).get(0).pinyin.substring(0,1).toUpperCase();
                            list.get(i).setHeader(headerPinyin);
                            char header = list.get(i).getHeader().toLowerCase().charAt(0);
                            boolean fallInA2z = (header >= 'a' && header <= 'z');
                            if (!fallInA2z) {
                                list.get(i).setHeader("#");
                            }
                        }
                    }
                    members.addAll(list);
                    // A page shorter than 20 ends the fetch: 45 members arrive as 20, 20 and 5,
                    // and the third page triggers saving all 45; with exactly 40, the empty third
                    // page takes the else branch instead.
                    if(list.size() < 20){
                        DataSupport.saveAll(members);
                        DFApplication.getInstance().setMemberList(members);
                        refreshLayout.setRefreshing(false);
                        loadLocalMembers();
                    } else {
                        // A full page means more may follow, so the next page is requested from
                        // inside this callback.
                        pageIndex++;
                        fetchMembers();
                    }
                } else {
                    // An empty page also ends paging, storing whatever was collected.
                    DataSupport.saveAll(members);
                    DFApplication.getInstance().setMemberList(members);
                    refreshLayout.setRefreshing(false);
                    loadLocalMembers();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtil.log("attendance","errorResponse=="+errorResponse);
                // Failures stop the spinner; pages gathered so far stay in members but are neither
                // saved nor cached.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance","responseString=="+responseString);
                refreshLayout.setRefreshing(false);
            }

        });
    }




}
