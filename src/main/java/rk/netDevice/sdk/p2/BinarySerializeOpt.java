package rk.netDevice.sdk.p2;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads an object from a file written with java.io object serialization.
 */
class BinarySerializeOpt<T> {
    /**
     * Returns null when the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public T deserialize(String path) {
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(path))) {
            return (T) input.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
