package d.q.a.h;

import java.util.List;

import com.permissionx.guolindev.request.ForwardScope;

/** PermissionX's ForwardScope under its obfuscated name: a = showForwardToSettingsDialog (send to the app's settings). */
public class d_2 {
    private final ForwardScope scope;

    public d_2(ForwardScope scope) {
        this.scope = scope;
    }

    public void a(List<String> permissions, String message, String positiveText, String negativeText) {
        scope.showForwardToSettingsDialog(permissions, message, positiveText, negativeText);
    }
}
