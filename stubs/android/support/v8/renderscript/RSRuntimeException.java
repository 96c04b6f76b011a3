package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.RSRuntimeException (renderscript support
 * library, not served).
 */
public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
