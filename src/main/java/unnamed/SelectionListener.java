package unnamed;

/**
 * Callback that receives the newly selected index.
 */
public interface SelectionListener {
    void onIndexChanged(int index);
}
