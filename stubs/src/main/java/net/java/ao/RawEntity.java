// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao;

import java.beans.PropertyChangeListener;

public interface RawEntity<T> {
    void init();

    void save();

    EntityManager getEntityManager();

    <X extends RawEntity<T>> Class<X> getEntityType();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
