/*
 * Holds forum counts as boxed Integers, so any one of them can be null.
 */
package model;

public class StatisticsData {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
