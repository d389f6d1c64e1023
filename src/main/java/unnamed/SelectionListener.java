package unnamed;

/**
 * Callback of TickThread that receives the held key's game action on each repeat.
 */
public interface SelectionListener {
    void onKeyRepeat(int action);
}
