/*
 * Holds mutable settings with defaults, read by XSocket and TcpSocket. Setters return this for
 * chaining, e.g. setServerIp(ip).setServerPort(port). isHeartBag has no setter, so heartbeats stay
 * on.
 */
package com.telmetro.dadpat.niosocketlib;

/**
 * 类说明：关于socket的配置信息
 */

public class XSocketConfig {
    //ip地址
    private String serverIp = "0.0.0.0";
    //服务器tcp端口
    private int serverPort = 1000;

    /**
     * This is the destination port for packets sent by XSocket.sendMsg, whose source port is
     * receivePort.
     */
    private int sendPort = 1001;

    private boolean isHeartBag = true;
    //最大连接次数
    private int  maxConnectCount = 3;
    //连接超时时间
    private long connectTimeOut = 3000;
    //udp接收
    private int receivePort = 10002;
    //本地Ip地址
    private String localIpAddress;

    public XSocketConfig setServerIp(String serverIp) {
        this.serverIp = serverIp;
        return this;
    }

    public XSocketConfig setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    public XSocketConfig setSendPort(int sendPort) {
        this.sendPort = sendPort;
        return this;
    }


    public XSocketConfig setMaxConnectCount(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
        return this;
    }

    public XSocketConfig setConnectTimeOut(long connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    public XSocketConfig setReceivePort(int receivePort) {
        this.receivePort = receivePort;
        return this;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getSendPort() {
        return sendPort;
    }

    public boolean isHeartBag() {
        return isHeartBag;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    public long getConnectTimeOut() {
        return connectTimeOut;
    }

    public int getReceivePort() {
        return receivePort;
    }
}
