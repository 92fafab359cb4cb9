/*
 * Exposes SmartRefreshLayout's RefreshLayout interface under this package's name.
 */
package modules.refresh.smart.kernel.layout.api

typealias RefreshLayout = com.scwang.smart.refresh.layout.api.RefreshLayout
