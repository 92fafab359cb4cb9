package i.a.a

/** Obfuscated name of EventBus's @Subscribe. */
typealias l = org.greenrobot.eventbus.Subscribe
