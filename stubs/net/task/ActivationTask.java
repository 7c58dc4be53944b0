// Stand-in for the activation service (not available): it always refuses.
package net.task;

public class ActivationTask {

    public boolean start() {
        return false;
    }
}
