/*
 * Gives an empty body for every callback, so a user can subclass it and override only the events
 * they need.
 */
package com.telmetro.dadpat.niosocketlib;

import android.support.annotation.MainThread;

/**
 * 使用时，用这个来回调
 */
@MainThread
public class OnXSocketCallImpl implements OnXSocketCallBack{
    /**
     * XSocket passes an empty serverIp for TCP messages.
     */
    @Override
    public void receiveMsg(String msg, String serverIp, ReceiveType type) {

    }

    @Override
    public void connectTcpSuccess() {

    }

    @Override
    public void connectTcpError() {

    }

    @Override
    public void disConnectTcp() {

    }
}
