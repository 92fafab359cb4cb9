package d.q.a.h;

import java.util.List;

import com.permissionx.guolindev.request.ExplainScope;

/** PermissionX's ExplainScope under its obfuscated name: a = showRequestReasonDialog (explain, then ask again). */
public class c_2 {
    private final ExplainScope scope;

    public c_2(ExplainScope scope) {
        this.scope = scope;
    }

    public void a(List<String> permissions, String message, String positiveText, String negativeText) {
        scope.showRequestReasonDialog(permissions, message, positiveText, negativeText);
    }
}
