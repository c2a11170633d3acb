/*
 * Holder for a mutable list of DelayThread instances, empty when created.
 */
package app.api;

import java.util.ArrayList;

public class ThreadList {
    public ArrayList<DelayThread> threads = new ArrayList<DelayThread>();
}
