/*
 * Exposes SmartRefreshLayout's OnRefreshListener under this package's name.
 */
package modules.refresh.smart.kernel.layout.listener

typealias OnRefreshListener = com.scwang.smart.refresh.layout.listener.OnRefreshListener
