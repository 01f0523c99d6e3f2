package unnamed;

/**
 * Generic callback interface that receives int values.
 */
public interface IntCallback {
    void onResult(int value);
}
