package d.q.a.h;

import com.permissionx.guolindev.request.PermissionBuilder;

/**
 * PermissionX's PermissionBuilder under its obfuscated names: e = onExplainRequestReason,
 * f = onForwardToSettings, g = request; the callbacks get the obfuscated scopes c_2 and d_2.
 */
public class f_2 {
    private final PermissionBuilder builder;

    public f_2(PermissionBuilder builder) {
        this.builder = builder;
    }

    public f_2 e(d.q.a.f.a callback) {
        builder.onExplainRequestReason((scope, deniedList) -> callback.a(new c_2(scope), deniedList));
        return this;
    }

    public f_2 f(d.q.a.f.c_2 callback) {
        builder.onForwardToSettings((scope, deniedList) -> callback.a(new d_2(scope), deniedList));
        return this;
    }

    public void g(d.q.a.f.d_2 callback) {
        builder.request(callback::a);
    }
}
