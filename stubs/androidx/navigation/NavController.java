/*
 * Stand-in for androidx.navigation (its support-library release is not served): reads a navigation graph
 * (fragment destinations by id, and the start one) and shows a destination's fragment in its host.
 */
package androidx.navigation;

import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import org.xmlpull.v1.XmlPullParser;

public class NavController {
    private final Fragment host;
    private final SparseArray<String> destinations = new SparseArray<>();
    private int startDestination;

    public NavController(Fragment host, int graphId) {
        this.host = host;
        try (XmlResourceParser parser = host.getResources().getXml(graphId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                int id = 0;
                String name = null;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    switch (parser.getAttributeName(i)) {
                        case "startDestination": startDestination = parser.getAttributeResourceValue(i, 0); break;
                        case "id": id = parser.getAttributeResourceValue(i, 0); break;
                        case "name": name = parser.getAttributeValue(i); break;
                    }
                }
                // Only fragment elements become destinations, and a later startDestination
                // attribute overwrites an earlier one; the library also handles activity
                // destinations and nested graphs, each keeping its own start.
                if (parser.getName().equals("fragment")) destinations.put(id, name);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read navigation graph", e);
        }
    }

    public int getStartDestination() {
        return startDestination;
    }

    public void navigate(int destinationId) {
        String name = destinations.get(destinationId);
        if (name == null) throw new IllegalArgumentException("No destination " + destinationId);
        host.getChildFragmentManager().beginTransaction()
                .replace(host.getId(), Fragment.instantiate(host.getContext(), name)).commit();
    }
}
