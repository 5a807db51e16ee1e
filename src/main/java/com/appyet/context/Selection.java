/*
 * Lives in the shared application context; tapping a conversation row stores that conversation in
 * selectedConversation.
 */
package com.appyet.context;

import model.Conversation;
import model.ForumItem;

/** What the user last opened, for the screen that shows it. */
public class Selection {
    public ForumItem item;
    public Conversation selectedConversation;
}
