/*
 * Wraps one list of conversations; the list starts out null.
 */
package model;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
