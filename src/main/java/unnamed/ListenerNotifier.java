/*
 * Runnable that, when run, reports an ErrorWrapper built with code 3 to the stored listener's
 * onError.
 */
package unnamed;

public final class ListenerNotifier implements Runnable {
    public final ResultListener target;

    public ListenerNotifier(ResultListener target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.onError(new ErrorWrapper(3));
    }
}
