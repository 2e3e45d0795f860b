/*
 * Lets the user pick one sign-in position from a JSON list passed in the intent and hands the
 * choice back: onCreate parses the string with fastjson into SignPositionCorrect objects shown
 * through SignPositionAdapter, and a row tap returns the chosen object under "Position" with
 * RESULT_OK.
 */
package com.calretor.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.calretor.attendance.adapter.SignPositionAdapter;
import com.calretor.attendance.bean.SignPositionCorrect;

import java.util.List;

public class SelectPositionActivity extends BaseActivity {

    private ImageView ivBack;
    private ImageView ivAdd;
    private String positionsJson;
    private List<SignPositionCorrect> positions;
    private SignPositionAdapter positionAdapter;
    private ListView lvPositions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pos);
        lvPositions = (ListView) findViewById(R.id.lv_positions);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        ivAdd.setVisibility(View.GONE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // The key is read as spelled, "postions"; the caller must use the same spelling.
            positionsJson = intent.getStringExtra("postions");

            positions = JSONArray.parseArray(positionsJson, SignPositionCorrect.class);
            positionAdapter = new SignPositionAdapter(positions, SelectPositionActivity.this);
            lvPositions.setAdapter(positionAdapter);
        }

        lvPositions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching intent itself becomes the result, so the caller gets its own
                // extras back along with "Position"; the tapped position indexes positions
                // directly.
                intent.putExtra("Position", positions.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
