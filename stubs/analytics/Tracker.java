// Stand-in for the remote analytics service, which can't be reached here: it keeps the hits it
// receives, in order, and logs each one. Nothing is sent over the network.
package analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public final List<String> hits = new ArrayList<String>();

    public synchronized void send(String hit) {
        hits.add(hit);
        Log.i("Analytics", hit);
    }
}
