/*
 * Supplies MINA's keep-alive filter with a heartbeat. Outgoing requests are the text "heartbeat"
 * wrapped in a buffer, and an incoming message whose text equals it counts as the reply. Nothing
 * from the peer is treated as a request, so no response is ever built.
 */
package com.telmetro.dadpat.niosocketlib;

import android.util.Log;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * <p>Description:This class create keep alive message and recognize it.
 */
public class ClientKeepAliveMessageFactory implements KeepAliveMessageFactory {

    @Override
    public boolean isRequest(IoSession session, Object message) {
        Log.i("TAG","ClientKeepAliveMessageFactory isRequest:"+message.toString());

        // Returning false means an inbound "heartbeat" is never answered, so getResponse is not
        // consulted.
        return false;
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        Log.i("TAG","ClientKeepAliveMessageFactory isResponse:"+message.toString());
        // The comparison uses the message's toString().
        return message.toString().equals(heartBeat());
    }

    @Override
    public Object getRequest(IoSession session) {
        Log.i("TAG","ClientKeepAliveMessageFactory getRequest:");
        return IoBuffer.wrap(heartBeat().getBytes());
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        return null;
    }

    private String heartBeat(){
        return "heartbeat";
    }

}
