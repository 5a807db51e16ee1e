package api;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiResponse.ActionResult;
import api.ApiResponse.ApiResult;
import model.Conversation;
import model.ConversationList;
import model.Forum;
import model.ForumModule;
import model.StatisticsData;
import model.Topic;

/**
 * The forum client: each call is an XML-RPC call to the module's URL. Signed-in calls carry the
 * token and secret as HTTP basic credentials.
 */
public class ForumApi {
    private final ApplicationContext context;
    private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    private String userKey;
    private String userSecret;

    public ForumApi(ApplicationContext context) {
        this.context = context;
    }

    /** The module's forum state; a token kept from an earlier sign-in is loaded with it. */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule forum = modules.get(moduleId);
        if (forum == null) {
            forum = new ForumModule();
            forum.moduleId = moduleId;
            forum.url = context.moduleService.getModule(moduleId).url;
            forum.accessToken = context.authHelper.getUserKey(forum);
            modules.put(moduleId, forum);
        }
        return forum;
    }

    private Object call(long moduleId, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(getForumModule(moduleId).url));
        if (userKey != null) {
            config.setBasicUserName(userKey);
            config.setBasicPassword(userSecret);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static <T extends ActionResult> T outcome(T result, Map<String, Object> answer) {
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    // Sign-in

    public void loadAccessToken(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        forum.accessToken = context.authHelper.getUserKey(forum);
    }

    public boolean isAuthorized() {
        return userKey != null;
    }

    public void storeCredentials(String key, String secret) {
        userKey = key;
        userSecret = secret;
    }

    /** Asks the server who the credentials belong to; does nothing without credentials. */
    @SuppressWarnings("unchecked")
    public void loadUserProfile(long moduleId) throws Exception {
        if (!isAuthorized())
            return;
        Map<String, Object> answer = (Map<String, Object>) call(moduleId, "get_user_info");
        if (Boolean.TRUE.equals(answer.get("result")))
            getForumModule(moduleId).userProfile = answer;
    }

    @SuppressWarnings("unchecked")
    public ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        Map<String, Object> answer = (Map<String, Object>) call(moduleId, "login", userName, password);
        ActionResult result = outcome(new ActionResult(), answer);
        if (result.success) {
            ForumModule forum = getForumModule(moduleId);
            String key = (String) answer.get("token");
            String secret = (String) answer.get("secret");
            context.authHelper.saveUser(forum, key, secret);
            forum.accessToken = key;
            storeCredentials(key, secret);
            loadUserProfile(moduleId);
        }
        return result;
    }

    // Forums

    private static Forum toForum(Object value) {
        Map<?, ?> m = (Map<?, ?>) value;
        Forum forum = new Forum();
        forum.forumId = text(m.get("forum_id"));
        forum.parentId = text(m.get("parent_id"));
        forum.name = (String) m.get("name");
        forum.description = (String) m.get("description");
        forum.logoUrl = (String) m.get("logo_url");
        forum.subOnly = Boolean.TRUE.equals(m.get("sub_only"));
        forum.newPost = Boolean.TRUE.equals(m.get("new_post"));
        return forum;
    }

    private static List<Forum> toForums(Object value) {
        List<Forum> forums = new ArrayList<Forum>();
        for (Object item : (Object[]) value)
            forums.add(toForum(item));
        return forums;
    }

    /** Loads the whole forum tree into the module. */
    public List<Forum> loadForums(long moduleId) throws Exception {
        List<Forum> forums = toForums(call(moduleId, "get_forums"));
        getForumModule(moduleId).forums = forums;
        return forums;
    }

    /** A forum of the loaded tree, or null. */
    public Forum getForum(long moduleId, String forumId) {
        for (Forum forum : getForumModule(moduleId).forums) {
            if (forum.forumId.equals(forumId))
                return forum;
        }
        return null;
    }

    public void clearSubscriptions(long moduleId) {
        getForumModule(moduleId).subscribedForums = null;
    }

    /** Loads the subscribed forums, and the forum tree when it is not loaded yet. */
    public void loadSubscriptions(long moduleId) throws Exception {
        ForumModule forum = getForumModule(moduleId);
        if (forum.forums.isEmpty())
            loadForums(moduleId);
        forum.subscribedForums = toForums(call(moduleId, "get_subscribed_forums"));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        return getForumModule(moduleId).subscribedForums;
    }

    // Topics

    private static int number(Object value) {
        return value == null ? 0 : (Integer) value;
    }

    private static Topic toTopic(Object value) {
        Map<?, ?> m = (Map<?, ?>) value;
        Topic topic = new Topic();
        topic.topicId = text(m.get("topic_id"));
        topic.forumId = text(m.get("forum_id"));
        topic.title = (String) m.get("title");
        topic.authorName = (String) m.get("author_name");
        topic.lastReplyAuthorName = (String) m.get("last_reply_author_name");
        topic.shortContent = (String) m.get("short_content");
        topic.iconUrl = (String) m.get("icon_url");
        topic.replyCount = number(m.get("reply_count"));
        topic.viewCount = number(m.get("view_count"));
        topic.likeCount = number(m.get("like_count"));
        topic.postTime = (Date) m.get("post_time");
        topic.lastReplyTime = (Date) m.get("last_reply_time");
        topic.sticky = Boolean.TRUE.equals(m.get("sticky"));
        topic.announcement = Boolean.TRUE.equals(m.get("announcement"));
        topic.closed = Boolean.TRUE.equals(m.get("closed"));
        topic.deleted = Boolean.TRUE.equals(m.get("deleted"));
        topic.newPost = Boolean.TRUE.equals(m.get("new_post"));
        topic.subscribed = Boolean.TRUE.equals(m.get("subscribed"));
        topic.canSubscribe = Boolean.TRUE.equals(m.get("can_subscribe"));
        return topic;
    }

    private List<Topic> topics(long moduleId, String method, Object... params) throws Exception {
        List<Topic> topics = new ArrayList<Topic>();
        for (Object item : (Object[]) call(moduleId, method, params))
            topics.add(toTopic(item));
        return topics;
    }

    /** Page p of size n asks for items p*n .. p*n+n-1; this is the last of them. */
    private static int last(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return topics(moduleId, "get_topics", forumId, page * pageSize, last(page, pageSize), mode);
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_subscribed_topics", page * pageSize, last(page, pageSize));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_unread_topics", page * pageSize, last(page, pageSize));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_latest_topics", page * pageSize, last(page, pageSize));
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return topics(moduleId, "get_participated_topics", page * pageSize, last(page, pageSize),
                text(userName), text(userId));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(moduleId, "search_topics", text(query), page * pageSize, last(page, pageSize));
    }

    /** Topics the user started; without a user given, the signed-in user's. */
    public ApiResult<List<Topic>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_topics", userName, userId);
    }

    /** Topics the user replied to; without a user given, the signed-in user's. */
    public ApiResult<List<Topic>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_reply_topics", userName, userId);
    }

    @SuppressWarnings("unchecked")
    private ApiResult<List<Topic>> userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        Map<String, Object> profile = getForumModule(moduleId).userProfile;
        if (userName == null && userId == null && profile != null)
            userId = text(profile.get("user_id"));
        Map<String, Object> answer = (Map<String, Object>) call(moduleId, method, text(userName), text(userId));
        ApiResult<List<Topic>> result = outcome(new ApiResult<List<Topic>>(), answer);
        if (result.success) {
            result.data = new ArrayList<Topic>();
            for (Object item : (Object[]) answer.get("topics"))
                result.data.add(toTopic(item));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return outcome(new ActionResult(), (Map<String, Object>) call(moduleId, "subscribe_topic", topicId));
    }

    @SuppressWarnings("unchecked")
    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return outcome(new ActionResult(), (Map<String, Object>) call(moduleId, "unsubscribe_topic", topicId));
    }

    @SuppressWarnings("unchecked")
    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return outcome(new ActionResult(), (Map<String, Object>) call(moduleId, "new_topic", forumId, subject, body));
    }

    // Conversations

    @SuppressWarnings("unchecked")
    public ApiResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> answer = (Map<String, Object>) call(moduleId, "get_conversations",
                page * pageSize, last(page, pageSize));
        ApiResult<ConversationList> result = outcome(new ApiResult<ConversationList>(), answer);
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = new ArrayList<Conversation>();
            for (Object item : (Object[]) answer.get("conversations")) {
                Map<?, ?> m = (Map<?, ?>) item;
                Conversation conversation = new Conversation();
                conversation.id = text(m.get("conversation_id"));
                conversation.title = (String) m.get("title");
                conversation.author = (String) m.get("author");
                conversation.time = (Date) m.get("time");
                conversation.participants = (HashMap) m.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        return outcome(new ActionResult(), (Map<String, Object>) call(moduleId, "new_conversation",
                recipients, subject, body));
    }

    // Board

    @SuppressWarnings("unchecked")
    public void loadForumInfo(long moduleId) throws Exception {
        getForumModule(moduleId).forumInfo = (Map<String, Object>) call(moduleId, "get_config");
    }

    /** The board statistics; a failed call answers its message. */
    public ApiResult<StatisticsData> getStatistics(long moduleId) {
        ApiResult<StatisticsData> result = new ApiResult<StatisticsData>();
        try {
            Map<?, ?> m = (Map<?, ?>) call(moduleId, "get_board_stat");
            result.data = new StatisticsData();
            result.data.totalThreads = (Integer) m.get("total_threads");
            result.data.totalPosts = (Integer) m.get("total_posts");
            result.data.totalMembers = (Integer) m.get("total_members");
            result.data.activeMembers = (Integer) m.get("active_members");
            result.data.totalOnline = (Integer) m.get("total_online");
            result.data.guestOnline = (Integer) m.get("guest_online");
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }
}
