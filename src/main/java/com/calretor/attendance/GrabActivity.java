/*
 * Shows a red-packet amount. onCreate sets up the title and back button, then displays the "money"
 * string extra exactly as passed.
 */
package com.calretor.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 红包抢页面
 */

public class GrabActivity extends RedPackageActivity {

    private ImageView ivBack;
    private TextView tvTitle;

    private TextView tvMoneyAmount;

    private String money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab);

        initViews();
        // A missing "money" extra gives null, and TextView shows null as empty text.
        if(getIntent()!=null){
            money=getIntent().getStringExtra("money");
            tvMoneyAmount.setText(money);
        }
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("红包");

        tvMoneyAmount = (TextView) findViewById(R.id.tv_money_amount);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
