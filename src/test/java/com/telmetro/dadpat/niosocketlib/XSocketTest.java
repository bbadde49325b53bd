/*
 * Tests XSocket's TCP connect, send, receive and disconnect callbacks, and its UDP receive and
 * send paths. Each test gets a freshly configured XSocket, a local ServerSocket and a UDP peer
 * bound to the send port. Every callback is recorded as a string in events. Callbacks show up only
 * while the Robolectric main looper is idled, so the helpers poll with sleeps and idle() until the
 * expected event appears or a time limit runs out. tearDown releases XSocket and closes the server
 * and the peer.
 */
package com.telmetro.dadpat.niosocketlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XSocket's TCP and UDP messaging against a server and peers opened here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class XSocketTest {

    /**
     * JUnit builds a new test instance for each test, so init() is called and configured once per
     * test.
     */
    private final XSocket xSocket = XSocket.init();
    private final List<String> events = new ArrayList<>();
    private ServerSocket server;
    private DatagramSocket peer;
    private int receivePort;
    private int sendPort;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port. The 10-second timeout makes accept() fail
        // instead of hanging when XSocket never connects.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        // Both sockets are open at the same time, so they get two distinct free ports. They are
        // closed again so XSocket can bind receivePort and the peer can bind sendPort.
        DatagramSocket first = new DatagramSocket(0);
        DatagramSocket second = new DatagramSocket(0);
        receivePort = first.getLocalPort();
        sendPort = second.getLocalPort();
        first.close();
        second.close();
        peer = new DatagramSocket(sendPort, InetAddress.getByName("127.0.0.1"));
        // The 200 ms timeout turns a datagram that never arrives into a SocketTimeoutException.
        peer.setSoTimeout(200);
        // A limit of 3 bounds the connect retries, so a refused connection ends in an error event
        // within await's time limit.
        xSocket.getXSocketConfig().setServerIp("127.0.0.1").setServerPort(server.getLocalPort())
                .setReceivePort(receivePort).setSendPort(sendPort).setMaxConnectCount(3);
        xSocket.setOnXSocketCallBack(new OnXSocketCallImpl() {
            @Override
            public void receiveMsg(String msg, String serverIp, ReceiveType type) {
                // TCP messages come in with an empty serverIp, as the expected strings
                // "RECEIVE_TYPE_TCP||..." below show.
                events.add(type + "|" + serverIp + "|" + msg);
            }

            @Override
            public void connectTcpSuccess() {
                events.add("connectTcpSuccess");
            }

            @Override
            public void connectTcpError() {
                events.add("connectTcpError");
            }

            @Override
            public void disConnectTcp() {
                events.add("disConnectTcp");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        xSocket.release();
        server.close();
        peer.close();
        // Lets events of this test's closing sockets arrive before the looper is reset.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about 10 seconds in total. The final assertion
     * prints the events seen so far if the condition never became true.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("events: " + events, done.getAsBoolean());
    }

    private Socket connect() throws Exception {
        xSocket.connectTcp();
        // This blocks until XSocket's connection reaches the server, or fails after the 10-second
        // accept timeout.
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        await(() -> events.contains("connectTcpSuccess"));
        return socket;
    }

    /** Sends msg to the receiver until it is handed on, as the receiver binds on its own thread. */
    private void sendToReceiver(DatagramSocket from, String msg) throws Exception {
        String event = "RECEIVE_TYPE_UDP|127.0.0.1|" + msg;
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        // Up to 100 sends, 50 ms apart, for about 5 seconds. Datagrams sent before the receiver
        // has bound are lost, so the message is sent again until its event shows up.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), receivePort));
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("events: " + events, events.contains(event));
    }

    private DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        return packet;
    }

    private static String text(DatagramPacket packet) {
        // Offset 0 is right here because the packet was built over a buffer starting at 0.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void connectTcpReportsSuccessOnceWhenCalledAgainWhileConnecting() throws Exception {
        // The first attempt is still pending when connect() calls connectTcp again, and the server
        // accepts only once, so exactly one success is expected.
        xSocket.connectTcp();
        connect();
        assertEquals(1, Collections.frequency(events, "connectTcpSuccess"));
        assertTrue(xSocket.isTcpConnect());
    }

    @Test
    public void connectTcpWithNothingListeningReportsOneErrorAndCannotSend() throws Exception {
        server.close();
        xSocket.connectTcp();
        await(() -> events.contains("connectTcpError"));
        // After the first error, the test waits 200 ms more and idles the looper, so any second
        // error would already be counted before asserting exactly one.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, Collections.frequency(events, "connectTcpError"));
        assertFalse(events.contains("connectTcpSuccess"));
        assertFalse(xSocket.isTcpConnect());
        assertFalse(xSocket.sendMsgByTcp("text"));
    }

    @Test
    public void sendMsgByTcpWritesUtf8LineEndedByCrlf() throws Exception {
        // Before any connection, sending reports false instead of queuing the message.
        assertFalse(xSocket.sendMsgByTcp("text"));
        InputStream in = connect().getInputStream();
        assertTrue(xSocket.sendMsgByTcp("tëxt"));
        // "tëxt" is 5 bytes in UTF-8 because ë takes two bytes, plus CR and LF makes 7.
        assertArrayEquals("tëxt\r\n".getBytes(StandardCharsets.UTF_8), in.readNBytes(7));
    }

    @Test
    public void linesFromServerAreReceivedTrimmedInOrder() throws Exception {
        connect().getOutputStream().write(" first \r\nsecond\r\n".getBytes(StandardCharsets.UTF_8));
        // The three events are connectTcpSuccess and then the two lines, with " first " arriving
        // trimmed.
        await(() -> events.size() == 3);
        assertEquals("RECEIVE_TYPE_TCP||first", events.get(1));
        assertEquals("RECEIVE_TYPE_TCP||second", events.get(2));
    }

    @Test
    public void heartbeatLineIsKeepAliveReplyNotMessage() throws Exception {
        connect().getOutputStream().write("heartbeat\r\nhello\r\n".getBytes(StandardCharsets.UTF_8));
        await(() -> events.contains("RECEIVE_TYPE_TCP||hello"));
        // Only connectTcpSuccess and hello are recorded, so the heartbeat line produced no message
        // event.
        assertEquals(2, events.size());
        // The keep-alive request the factory builds holds the same text the server just sent.
        IoBuffer request = (IoBuffer) new ClientKeepAliveMessageFactory().getRequest(null);
        assertEquals("heartbeat", request.getString(StandardCharsets.UTF_8.newDecoder()));
    }

    @Test
    public void serverCloseReportsDisconnect() throws Exception {
        connect().close();
        // The disconnect event and the isTcpConnect flag may change at different moments, so the
        // test waits for both.
        await(() -> events.contains("disConnectTcp") && !xSocket.isTcpConnect());
    }

    @Test
    public void startUdpReceiveHandsOnDatagramsAndKeepsReceiverWhenCalledAgain() throws Exception {
        xSocket.startUdpReceive();
        // The second call must leave a receiver that still hands on datagrams, as the send below
        // checks.
        xSocket.startUdpReceive();
        // The sender is bound to loopback, so the reported sender IP is 127.0.0.1.
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            sendToReceiver(sender, "hello");
        }
    }

    @Test
    public void sendMsgSendsToAddressFromReceivePort() throws Exception {
        xSocket.sendMsg("127.0.0.1", "direct");
        DatagramPacket packet = receive(peer);
        assertEquals("direct", text(packet));
        // The source port equals receivePort, so the direct send goes out from the receive port.
        assertEquals(receivePort, packet.getPort());
        xSocket.sendMsgByUdp("127.0.0.1", "pooled");
        assertEquals("pooled", text(receive(peer)));
    }

    @Test
    public void sendMsgByUdpGoesThroughReceiverOnlyWhenItRuns() throws Exception {
        // With no receiver running, nothing must reach the peer within its 200 ms timeout.
        xSocket.sendMsgByUdp("none");
        try {
            receive(peer);
            fail("sent with no receiver");
        } catch (SocketTimeoutException expected) {
        }
        xSocket.startUdpReceive();
        // Up to 50 tries at 200 ms each, because the receiver binds its port on its own thread.
        for (int i = 0; i < 50; i++) {
            xSocket.sendMsgByUdp("via receiver");
            try {
                DatagramPacket packet = receive(peer);
                assertEquals("via receiver", text(packet));
                assertEquals(receivePort, packet.getPort());
                return;
            } catch (SocketTimeoutException notBoundYet) {
            }
        }
        fail("nothing sent through the receiver");
    }

    @Test
    public void releaseClosesBothAndLaterStartsBuildNewOnes() throws Exception {
        InputStream in = connect().getInputStream();
        xSocket.startUdpReceive();
        sendToReceiver(peer, "before");
        xSocket.release();
        // -1 is end of stream on the server side, so release closed the TCP connection.
        assertEquals(-1, in.read());
        assertFalse(xSocket.isTcpConnect());
        // The closed socket frees its port once its blocked receive() has returned.
        await(() -> {
            try {
                // A plain bind with no address reuse succeeds only once the released socket has
                // let go of the port.
                new DatagramSocket(receivePort).close();
                return true;
            } catch (SocketException inUse) {
                return false;
            }
        });

        xSocket.startUdpReceive();
        sendToReceiver(peer, "after");
        xSocket.connectTcp();
        server.accept();
        // Two successes are expected: one from before release and one from the new connection.
        await(() -> Collections.frequency(events, "connectTcpSuccess") == 2);
    }

    @Test
    public void releaseWhileConnectRetriesEndsTheAttemptWithError() throws Exception {
        server.close();
        // A very high retry limit keeps the attempt retrying against the closed server, and the
        // 300 ms sleep lets it start, so release interrupts it partway through.
        xSocket.getXSocketConfig().setMaxConnectCount(20000);
        xSocket.connectTcp();
        Thread.sleep(300);
        xSocket.release();
        // Release must end the retrying attempt with an error callback rather than leaving it
        // silent.
        await(() -> events.contains("connectTcpError"));
    }
}
