/*
 * Holds one label with its value, both kept as text.
 */
package item;

public class StatisticItem {
    public String label;
    public String value;
}
