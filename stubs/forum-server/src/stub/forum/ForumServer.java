// Stand-in forum server used by the tests and the README in place of a real forum: it answers the app's
// XML-RPC calls (those api.ForumApi makes) over HTTP on loopback (127.0.0.1) from an in-memory forum (ForumData) seeded
// from the class path resource /forum-seed.txt.
package stub.forum;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer implements XmlRpcHandlerMapping {
    private final WebServer web;
    private final ForumData data;

    private ForumServer(WebServer web, ForumData data) {
        this.web = web;
        this.data = data;
    }

    public static ForumServer start(int port) throws Exception {
        ForumData data;
        try (InputStream in = ForumServer.class.getResourceAsStream("/forum-seed.txt")) {
            data = ForumData.load(in);
        }
        ForumServer s = new ForumServer(new WebServer(port, InetAddress.getLoopbackAddress()) {
            // WebServer.shutdown leaves its listener in accept() until a call or the accept timeout comes,
            // and may serve that call; closing the socket here refuses every call once stop() returns.
            @Override
            public synchronized void shutdown() {
                super.shutdown();
                try { serverSocket.close(); } catch (IOException e) { log(e); }
            }

            // The listener's accept() then fails with "Socket closed", which is the stop and no error.
            @Override
            public void log(Throwable t) {
                if (!serverSocket.isClosed()) super.log(t);
            }
        }, data);
        s.web.getXmlRpcServer().setHandlerMapping(s);
        s.web.start();
        return s;
    }

    public int getPort() { return web.getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() { web.shutdown(); }

    public ForumData data() { return data; }

    @Override
    public XmlRpcHandler getHandler(String name) { return this::call; }

    private Object call(XmlRpcRequest r) throws XmlRpcException {
        XmlRpcHttpRequestConfig c = (XmlRpcHttpRequestConfig) r.getConfig();
        String u = data.userFor(c.getBasicUserName(), c.getBasicPassword());
        Object[] p = new Object[r.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = r.getParameter(i);
        return switch (r.getMethodName()) {
            case "get_config" -> data.config();
            case "login" -> data.login(s(p, 0), s(p, 1));
            case "get_user_info" -> data.userInfo(u);
            case "get_forums" -> data.forums(u);
            case "get_topics" -> data.topics(u, s(p, 0), n(p, 1), n(p, 2), s(p, 3));
            case "get_subscribed_topics" -> data.subscribedTopics(u, n(p, 0), n(p, 1));
            case "get_subscribed_forums" -> data.subscribedForums(u);
            case "get_unread_topics" -> data.unreadTopics(u, n(p, 0), n(p, 1));
            case "get_latest_topics" -> data.latestTopics(u, n(p, 0), n(p, 1));
            case "get_participated_topics" -> data.participatedTopics(u, n(p, 0), n(p, 1), s(p, 2), s(p, 3));
            case "get_user_topics" -> data.userTopics(u, s(p, 0), s(p, 1), false);
            case "get_user_reply_topics" -> data.userTopics(u, s(p, 0), s(p, 1), true);
            case "search_topics" -> data.search(u, s(p, 0), n(p, 1), n(p, 2));
            case "subscribe_topic" -> data.subscribe(u, s(p, 0), true);
            case "unsubscribe_topic" -> data.subscribe(u, s(p, 0), false);
            case "new_topic" -> data.newTopic(u, s(p, 0), s(p, 1), s(p, 2));
            case "get_conversations" -> data.conversations(u, n(p, 0), n(p, 1));
            case "new_conversation" -> data.newConversation(u, (Object[]) p[0], s(p, 1), s(p, 2));
            case "get_board_stat" -> data.boardStat();
            default -> throw new XmlRpcNoSuchHandlerException("No such method: " + r.getMethodName());
        };
    }

    private static String s(Object[] p, int i) { return i < p.length ? p[i].toString() : ""; }

    private static int n(Object[] p, int i) { return ((Number) p[i]).intValue(); }

    public static void main(String[] args) throws Exception {
        ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Forum server on " + s.getUrl());
        Thread.currentThread().join();
    }
}
