/*
 * Lifecycle whose cancel deactivates the attached DialogPanel when one is set; setListener swaps
 * the panel and awaitMillis does nothing.
 */
package unnamed;

public final class ListenerHolder implements Lifecycle {

    private DialogPanel listener;

    public final void setListener(DialogPanel param) {
        if(this.listener != param) {
           this.listener = param;
        }
    }

    public final void cancel() throws Exception {
        if(this.listener != null) {
           this.listener.setActive(false);
        }
    }

    public final void awaitMillis(long param) throws Exception {
    }
}
