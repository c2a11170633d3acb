package app.core.iot.bridge;

/**
 * A failed call into the native bridge.
 */
public class IotException extends Exception {

    public IotException(String message) {
        super(message);
    }
}
