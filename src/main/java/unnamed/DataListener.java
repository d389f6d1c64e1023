package unnamed;

import java.util.Hashtable;

public interface DataListener {
    
    /**
     * Receives an error code, a message and a table of extra data.
     */
    public void onResult(int errorCode,String message,Hashtable userData);
    
}
