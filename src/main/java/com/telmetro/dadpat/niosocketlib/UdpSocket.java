/*
 * Runs a thread that receives UDP datagrams on the configured receive port and passes each one,
 * decoded to a string with the sender's host address, to the callback on this same thread. sendMsg
 * reuses that bound socket on a pool thread to reach the configured server IP and send port, so
 * replies leave from the receive port. The run() bind block and release() lock on this object and
 * share isReleased, so a release that comes before binding stops the bind, and one that comes
 * after closes the socket. Closing the socket ends the blocked receive() with an IOException,
 * which is what stops the loop.
 */
package com.telmetro.dadpat.niosocketlib;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 类说明：UDP消息的接收，并通过同一端口发送
 */

public class UdpSocket extends Thread {

    //配置信息
    private XSocketConfig mConfig;

    //socket，在run()中绑定receivePort
    private volatile DatagramSocket mSocket;

    //是否已经释放
    private boolean isReleased;

    /**
     * Called on this receive thread, never on the main thread here.
     */
    private OnUdpReceiveCallBack mCallBack;

    /**
     * 构造函数
     */
    protected UdpSocket(XSocketConfig config){
        // The config is not copied: server IP and send port are read through it on every send.
        this.mConfig = config;
    }

    /**
     * 设置callback
     * @param callBack
     */
    public void setOnUdpReceiveCallBack(OnUdpReceiveCallBack callBack){
        this.mCallBack = callBack;
    }

    /**
     * 通过接收端口向serverIp:sendPort发送消息
     * @param msg
     */
    public void sendMsg(final String msg){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The volatile field is read once, so the null check and the send use the same
                // socket. Until run() has bound it, the message is dropped without any error.
                DatagramSocket socket = mSocket;
                if(socket == null){
                    return;
                }
                try {
                    // getBytes() uses the platform default charset, and so does the String
                    // decoding in run().
                    byte[] sendData = msg.getBytes();
                    // The host name is resolved again on every send, on the pool thread rather
                    // than the caller's.
                    socket.send(new DatagramPacket(sendData, sendData.length,
                            InetAddress.getByName(mConfig.getServerIp()), mConfig.getSendPort()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 释放操作：关闭socket，接收线程随之结束
     */
    public synchronized void release(){
        // Because this is set under the same lock as run()'s bind block, run() either sees it and
        // never binds, or has already stored a socket that is then closed here.
        isReleased = true;
        if(mSocket != null){
            mSocket.close();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this){
                if(isReleased){
                    return;
                }
                // Reuse-address is set before bind, as XSocket.sendMsg binds the same port.
                mSocket = new DatagramSocket(null);
                mSocket.setReuseAddress(true);
                mSocket.bind(new InetSocketAddress(mConfig.getReceivePort()));
            }
            // A datagram longer than 1024 bytes is cut to the buffer size, and the excess is
            // discarded.
            byte[] buffer = new byte[1024];
            while (!mSocket.isClosed()){
                // A fresh packet restores the full buffer length each time. A reused packet would
                // keep the previous datagram's length and truncate the next one.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
                Log.i("TAG","udp receiveMsg:"+msg);
                if(mCallBack != null){
                    // The callback runs on this receive thread, so a slow callback delays the next
                    // receive().
                    mCallBack.receiveMsg(msg, packet.getAddress().getHostAddress());
                }
            }
        } catch (IOException e) {
            // release() closes the socket, which ends receive() with an exception.
            Log.i("TAG","UdpSocket closed:"+e.getMessage());
        }
    }

    interface OnUdpReceiveCallBack{

        void receiveMsg(String msg, String ip);

    }

}
