// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
