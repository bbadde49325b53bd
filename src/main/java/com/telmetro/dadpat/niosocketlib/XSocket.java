/*
 * Serves as the single entry point, owning one config, one UdpSocket thread and one TcpSocket
 * thread, with start, send and release calls for both. Callbacks from the socket threads are
 * reposted through a main-looper Handler, so OnXSocketCallBack runs on the main thread. TCP
 * settings must be made through getXSocketConfig() before connectTcp(), since TcpSocket copies
 * them when built. Direct UDP sends use a short-lived DatagramSocket on the shared ThreadPool.
 */
package com.telmetro.dadpat.niosocketlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 类说明：1. 与UDP，TCP进行交互的类
 * 2. 只需在主类中初始化后，引用该类即可使用全部方法。
 *
 * 注意：onDestroy()时需要调用release方法
 */

public class XSocket{

    //配置信息
    private XSocketConfig mConfig = new XSocketConfig();

    //udp实例
    private UdpSocket mUdpSocket;
    //tcp实例
    private TcpSocket mTcpSocket;

    //主线程
    private Handler mMainHandler;

    private OnXSocketCallBack mCallBack;

    //单例
    private static XSocket instance;

    /**
     * 获取单例
     */
    public static XSocket init(){
        if(instance == null){
            synchronized (XSocket.class){
                if(instance == null){
                    instance = new XSocket();
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数，私有
     */
    private XSocket() {
        // The Handler is bound to the main looper, so posts from any worker thread land on the
        // main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置相关callback接口
     * @param callBack
     */
    public void setOnXSocketCallBack(OnXSocketCallBack callBack){
        this.mCallBack = callBack;
    }

    /**
     * 开启udp消息接收
     */
    public void startUdpReceive(){
        // A still-running UDP thread only gets notify() on its monitor; otherwise a new one is
        // built from the current config and started.
        if(mUdpSocket != null && mUdpSocket.isAlive()){
            synchronized (mUdpSocket){
                mUdpSocket.notify();
            }
        }else{
            mUdpSocket = new UdpSocket(mConfig);
            mUdpSocket.setOnUdpReceiveCallBack(udpCallBack);
            mUdpSocket.start();
        }
    }

    /**
     * 开启Tcp连接
     */
    public void connectTcp(){
        // While the previous connect thread still runs, no new attempt starts. Once it has
        // finished, the old instance is released and a fresh thread connects with the current
        // config.
        if(mTcpSocket != null && mTcpSocket.isAlive()){
            synchronized (mTcpSocket){
                mTcpSocket.notify();
            }
        }else{
            // Releasing first closes any session left open by the old instance before it is
            // replaced.
            if(mTcpSocket != null)
                mTcpSocket.release();
            mTcpSocket = new TcpSocket(mConfig);
            mTcpSocket.setTcpSocketCallBack(tcpCallBack);
            mTcpSocket.start();
        }
    }
    /**
     * 通过UDP发送消息
     */
    public void sendMsgByUdp(final String serverIp, final String msg){

        // Runs on the pool because Android forbids network I/O, including the host lookup, on the
        // main thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                sendMsg(serverIp,msg);
            }
        });
    }

    /**
     * 通过UDP向指定地址发送消息（允许广播）
     * @param serverIp
     * @param msg
     */
    public void sendMsg( String serverIp,  String msg){
        DatagramSocket socket = null;
        try {
            Log.i("TAG","udp sendMsg....sendMsg:"+serverIp);
            // The socket is created unbound so SO_REUSEADDR can be set before bind. Binding to
            // receivePort makes that the packet's source port, so replies sent back to it arrive
            // there.
            socket = new DatagramSocket(null);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(this.mConfig.getReceivePort()));
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] sendData = msg.getBytes();
            DatagramPacket send = new DatagramPacket(sendData, 0, sendData.length);
            send.setAddress(InetAddress.getByName(serverIp));
            send.setPort(this.mConfig.getSendPort());
            socket.send(send);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(socket != null)
                socket.close();
        }
    }

    /**
     * 发送消息
     * @param msg
     */
    public void sendMsgByUdp(String msg){
        // Does nothing if startUdpReceive() has not run or after release().
        if(mUdpSocket != null)
            mUdpSocket.sendMsg(msg);
    }

    /**
     * 通过TCP发送消息
     */
    public boolean sendMsgByTcp(String msg){
        // Returns false when connectTcp() was never called or after release().
        if(mTcpSocket != null)
            return mTcpSocket.sendMsg(msg);
        return false;
    }

    /**
     * 判断是否已经连接
     * @return
     */
    public boolean isTcpConnect(){
        if(mTcpSocket != null)
            return mTcpSocket.isConnect();
        return  false;
    }


    /**
     * 释放
     */
    public void release(){
        // Both sockets are dropped so the next start builds new ones, while the callback and
        // config are kept.
        if(mUdpSocket != null){
            mUdpSocket.release();
            mUdpSocket = null;
        }

        if(mTcpSocket != null){
            mTcpSocket.release();
            mTcpSocket = null;
        }
    }

    /**
     * 获取配置config
     * @return
     */
    public XSocketConfig getXSocketConfig(){
        return this.mConfig;
    }

    /**
     * tcp的callbck
     */
    private TcpSocket.OnTcpSocketCallBack tcpCallBack = new TcpSocket.OnTcpSocketCallBack(){

        @Override
        public void connectSuccess() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null)
                        mCallBack.connectTcpSuccess();
                }
            });
        }

        @Override
        public void connectError() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null)
                        mCallBack.connectTcpError();
                }
            });
        }

        @Override
        public void disConnectServer() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null)
                        mCallBack.disConnectTcp();
                }
            });
        }

        @Override
        public void receiveMsg(final String msg) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null)
                        mCallBack.receiveMsg(msg,"",ReceiveType.RECEIVE_TYPE_TCP);
                }
            });
        }
    };

    /**
     * udp的callback
     */
    private UdpSocket.OnUdpReceiveCallBack udpCallBack = new UdpSocket.OnUdpReceiveCallBack(){

        @Override
        public void receiveMsg(final String msg, final String ip) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallBack != null)
                        mCallBack.receiveMsg(msg,ip,ReceiveType.RECEIVE_TYPE_UDP);
                }
            });
        }

    };

}
