package d.q.a;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.PermissionX;

import d.q.a.h.f_2;

/** PermissionX's entry class under its obfuscated names: a(activity) = init, Mediator.b(...) = permissions. */
public class b {
    public static Mediator a(FragmentActivity activity) {
        return new Mediator(PermissionX.init(activity));
    }

    public static class Mediator {
        private final PermissionMediator mediator;

        Mediator(PermissionMediator mediator) {
            this.mediator = mediator;
        }

        public f_2 b(String... permissions) {
            return new f_2(mediator.permissions(permissions));
        }
    }
}
