/*
 * toString delegates to getValue, so a null value throws NullPointerException.
 */
package model;

public abstract class ValueHolder {
    public abstract Object getValue();

    @Override
    public String toString() {
        return getValue().toString();
    }
}
