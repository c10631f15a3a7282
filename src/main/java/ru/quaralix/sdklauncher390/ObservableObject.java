/*
 * One shared Observable; updateValue sets the changed flag, without which notifyObservers stays
 * silent, then passes the data to observers.
 */
package ru.quaralix.sdklauncher390;

import java.util.Observable;

public class ObservableObject extends Observable {
    private static ObservableObject m_instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return m_instance;
    }

    public void updateValue(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
