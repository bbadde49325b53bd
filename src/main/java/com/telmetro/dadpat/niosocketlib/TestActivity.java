/*
 * A test activity that only inflates activity_test in onCreate and opens no sockets.
 */
package com.telmetro.dadpat.niosocketlib;

import android.app.Activity;
import android.os.Bundle;

//测试使用
public class TestActivity extends Activity  {

    private XSocket mXsocket;

    XSocketConfig config;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);


    }






}
