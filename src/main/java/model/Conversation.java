/*
 * Holds one private conversation; participants is left untyped, so readers cast its entries
 * themselves.
 */
package model;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date time;
    /** Keyed by participant name; each entry may hold "username" (bytes) and "icon_url". */
    public HashMap participants;
}
