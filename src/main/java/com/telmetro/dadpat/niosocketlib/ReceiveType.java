/*
 * Tells a receiveMsg callback whether the text came over UDP or TCP.
 */
package com.telmetro.dadpat.niosocketlib;

/**
 * 类说明：关于xSocket的接受消息类型
 */

public enum ReceiveType {
    RECEIVE_TYPE_UDP,
    RECEIVE_TYPE_TCP

}
