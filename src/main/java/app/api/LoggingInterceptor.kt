/*
 * Times each OkHttp call and writes the decoded request line, any form POST fields and the full
 * response text to the debug log. It then passes on a copy of the response, rebuilt with a fresh
 * body.
 */
package app.api

import app.util.LogUtils
import java.io.IOException
import java.net.URLDecoder
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class LoggingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        //这个chain里面包含了request和response，所以你要什么都可以从这里拿
        val request = chain.request()

        // Milliseconds are measured across proceed, so the logged time covers the whole downstream
        // call.
        val t1 = System.currentTimeMillis()

        val response = chain.proceed(chain.request())

        //获取访问间隔
        val t3 = System.currentTimeMillis() - t1

        //读取服务器返回的结果
        val responseBody = response.body!!
        val contentType = responseBody.contentType()
        // string() consumes the body, which is why a new body is built from content before
        // returning. The body must be non-null, or the assertion above throws.
        val content = responseBody.string()

        // 打印日志

        LogUtils.instance.debug("Response","\n")
        LogUtils.instance.debug("Response","----------请求开始----------------")

        LogUtils.instance.debug("Response","| " + URLDecoder.decode(request.toString(), "UTF-8"))

        if ("POST" == request.method) {
            val sb = StringBuilder()
            if (request.body is FormBody) {
                val body = request.body as FormBody?
                if (body != null) {
                    // Rejoins the still-encoded fields and decodes the result once; for example,
                    // fields a=1 and b=2 give a=1&b=2.
                    for (i in 0 until body.size) {
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i))
                        if (i < body.size - 1) {
                            sb.append("&")
                        }
                    }
                    val params = URLDecoder.decode(sb.toString(), "utf-8")
                    LogUtils.instance.debug("Response","| RequestParams:{$params}")
                }
            }
        }
        LogUtils.instance.debug("Response","| Response:$content")

        LogUtils.instance.debug("Response","----------请求结束，用时:$t3----------")
        return response.newBuilder()
            .body(ResponseBody.create(contentType, content))
            .build()
    }
}
