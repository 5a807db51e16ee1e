/*
 * One forum node; parentId names the forumId of the forum above it.
 */
package model;

public class Forum {
    public String forumId;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean subOnly;
    public boolean newPost;
}
