/*
 * Events that XSocket posts to the main thread: received TCP or UDP text and TCP connect, error
 * and disconnect.
 */
package com.telmetro.dadpat.niosocketlib;

/**
 * 类说明：关于xSocket的callback回调
 */

public interface  OnXSocketCallBack {

    void receiveMsg(String msg, String serverIp,ReceiveType type);

    void connectTcpSuccess();

    void connectTcpError();

    void disConnectTcp();

}
