package cn.cyvetia.util;

/**
 * The app's event bus, which is greenrobot's default bus. BaseActivity already registers every
 * activity on it, so register skips an object that is registered; unregister of an object that
 * is not registered only logs.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
    }
}
