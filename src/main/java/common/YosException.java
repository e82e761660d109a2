/*
 * Checked exception with a message and a consolelog flag, true unless the two-argument constructor
 * sets it.
 */
package common;

public class YosException extends Exception {

    public boolean consolelog = true;

    public YosException(String message) {
        super(message);
    }

    public YosException(boolean consolelog, String message) {
        super(message);
        this.consolelog = consolelog;
    }

}
