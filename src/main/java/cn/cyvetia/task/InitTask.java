package cn.cyvetia.task;

/**
 * First job of a process (posted by MainService and CoreService when they start): load the API
 * catalogue, so that the first API calls find their endpoints.
 */
public class InitTask implements Runnable {

    @Override
    public void run() {
        new LoadApiInfoTask().run();
    }
}
