package unnamed;

import java.util.Hashtable;

public interface DataListener {
    
    /**
     * Receives a CommandTask mode, its value and a table of extra data.
     */
    public void onResult(int mode,String value,Hashtable params);
    
}
