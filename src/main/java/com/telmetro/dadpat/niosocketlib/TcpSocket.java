/*
 * Runs a MINA TCP client on its own thread. run() builds a connector with a CRLF-delimited UTF-8
 * line codec and an optional heartbeat, then tries to connect up to maxConnectCount times and
 * reports the outcome once through OnTcpSocketCallBack. After that, the MINA handler forwards each
 * received line and the session close to the same callback, while sendMsg writes lines and blocks
 * until they are written. release() closes the session and disposes the connector under the same
 * lock that run() takes before each attempt.
 */
package com.telmetro.dadpat.niosocketlib;

import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 类说明：关于mina的连接，只需调用一次即可
 */

public class TcpSocket extends Thread  {

    //配置信息
    private XSocketConfig mConfig;

    //ip或者域名
    private String serverIp;
    //端口号
    private int serverPort;
    //最大连接次数
    private int maxConnectCount;
    //连接次数
    private int connectCounts;
    //超时时间
    private long connectTimeOut;
    //是否心跳
    private boolean isHeartBag;


    /**
     * Must be set before start() for the connect result to reach anyone; every use is
     * null-checked.
     */
    private OnTcpSocketCallBack mCallBack;

    //connector
    private IoConnector mConnector;
    //session
    private IoSession mSession;

    /**
     * 构造函数
     */
    protected TcpSocket(XSocketConfig config){
        this.mConfig = config;
        this.serverIp = mConfig.getServerIp();
        this.serverPort = mConfig.getServerPort();
        this.maxConnectCount = mConfig.getMaxConnectCount();
        this.connectTimeOut = mConfig.getConnectTimeOut();
        this.isHeartBag = mConfig.isHeartBag();
    }

    /**
     * 设置callback
     * @param callBack
     */
    public void setTcpSocketCallBack(OnTcpSocketCallBack callBack){
        this.mCallBack = callBack;
    }

    /**
     * 1. 初始化connector
     */
    private void  initConnector(){
        // A live connector is reused; a new one is built only when none exists or the old one was
        // disposed.
        if(mConnector == null || mConnector.isDisposed()){
            synchronized (this){
                mConnector = new NioSocketConnector();
                // Set connect timeout.
                mConnector.setConnectTimeoutMillis(connectTimeOut);

                // 添加编码和解码的过滤器
                mConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(
                        new TextLineCodecFactory(Charset.forName( "UTF-8" ),
                                LineDelimiter.WINDOWS.getValue(),
                                LineDelimiter.WINDOWS.getValue())));

                //缓冲区1024字节
                mConnector.getSessionConfig().setReadBufferSize(1024);

                //开启延迟发送（Nagle算法）
                ((SocketSessionConfig)mConnector.getSessionConfig()).setTcpNoDelay(false);

                //设置心跳
                if(isHeartBag){
                    ClientKeepAliveMessageFactory heartBeatFactory = new ClientKeepAliveMessageFactory();
                    // With READER_IDLE, heartbeat requests go out when nothing has been read for
                    // the request interval, which setRequestInterval gives in seconds (180 = 3
                    // minutes).
                    KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory, IdleStatus.READER_IDLE);
                    // Forward idle events to the next filter.
                    heartBeat.setForwardEvent(true);
                    // Set the heart beat to 3 minute.
                    heartBeat.setRequestInterval(180);
                    mConnector.getFilterChain().addLast("keepAlive", heartBeat);
                }

                mConnector.setHandler(new MyIoHandler());
            }
        }
    }

    /**
     * 判断是否已经连接
     * @return
     */
    public boolean isConnect(){
        // A session that is closing counts as disconnected here, while sendMsg checks only
        // isConnected().
        return mSession != null && mSession.isConnected() && !mSession.isClosing();
    }

    /**
     * 发送消息
     * @param msg
     */
    public boolean sendMsg(String msg){
        // Returns false when there is no connected session. Otherwise it blocks the calling thread
        // until MINA finishes the write and returns true only if the data was written.
        if(mSession != null && mSession.isConnected()){
            WriteFuture writeFuture = mSession.write(msg);
            if(writeFuture == null){
                return false;
            }
            writeFuture.awaitUninterruptibly();
            if (writeFuture.isWritten()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 释放操作
     */
    public synchronized void release(){

        if(mSession != null){
            // close(true) closes at once without waiting for pending writes to flush.
            mSession.close(true);
            mSession = null;
        }

        if(mConnector != null){
            // Because this runs under the lock that run() holds around connect, a later loop
            // iteration sees a null connector and stops retrying.
            mConnector.dispose();
            mConnector = null;
        }
    }

    @Override
    public void run() {
        //初始化连接器
        initConnector();
        // Example: with the default maxConnectCount of 3, attempts run at counts 0, 1 and 2, and
        // three failures end the loop with connectError. A limit of zero or less makes no attempt
        // and reports connectError straight away.
        connectCounts = 0;
        //循环调用
        while (connectCounts < maxConnectCount){

            // Create TCP/IP connection, unless release() has disposed the connector
            ConnectFuture future;
            // The null check and connect() share the lock, so release() cannot dispose the
            // connector between them.
            synchronized (this){
                if(mConnector == null){
                    break;
                }
                future = mConnector.connect(new InetSocketAddress(serverIp,serverPort));
            }

            // wait for connection completion
            future.awaitUninterruptibly();
            // get the session; getSession() throws when the connect failed
            mSession = future.isConnected() ? future.getSession() : null;

            Log.i("TAG","连接完成");

            if(mSession != null && mSession.isConnected()){
                //如果连接完成，则跳出来
                break;
            }

            connectCounts++;
        }

        // Exactly one of connectSuccess or connectError is reported per run, on this worker
        // thread; XSocket moves it to the main thread.
        if(mCallBack != null){
            if(mSession != null && mSession.isConnected()){
                mCallBack.connectSuccess();
            }else{
                mCallBack.connectError();
            }
        }

        // Thread.run() without a Runnable target does nothing, so the thread ends here while MINA
        // keeps the session on its own I/O threads.
        super.run();
    }



    /**
     * 处理会话事件
     */
    private class MyIoHandler extends IoHandlerAdapter {

        @Override
        public void exceptionCaught( IoSession session, Throwable cause ) throws Exception {
            cause.printStackTrace();
        }

        @Override
        public void messageReceived( IoSession session, Object message ) throws Exception {
            Log.i("TAG","MyIoHandler messageReceived:"+message);
            if(mCallBack != null){
                // trim drops surrounding whitespace, so " ok \t" is delivered as "ok".
                mCallBack.receiveMsg(((String)message).trim());
            }
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.i("TAG","MyIoHandler sessionClosed");
            if(mCallBack != null){
                // This is also reached when release() closes the session.
                mCallBack.disConnectServer();
            }
        }
    }


    /**
     * Events from TcpSocket to XSocket, called on the connect thread or MINA I/O threads.
     */
    interface OnTcpSocketCallBack{

        void connectSuccess();

        void connectError();

        void disConnectServer();

        void receiveMsg(String msg);

    }



}
