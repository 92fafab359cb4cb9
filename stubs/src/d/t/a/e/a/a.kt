package d.t.a.e.a

import com.trello.rxlifecycle2.components.support.RxFragment

/** RxLifecycle's RxFragment under its obfuscated name. */
abstract class a : RxFragment()
