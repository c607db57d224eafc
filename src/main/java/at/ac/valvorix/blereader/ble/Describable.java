/*
 * Holds the nested Labeled interface, through which an object supplies a text description of
 * itself.
 */
package at.ac.valvorix.blereader.ble;

public interface Describable {

    public interface Labeled {
        String describe();
    }

}
