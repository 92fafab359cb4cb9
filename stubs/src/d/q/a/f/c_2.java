package d.q.a.f;

import java.util.List;

import d.q.a.h.d_2;

/** PermissionX's ForwardToSettingsCallback under its obfuscated name. */
public interface c_2 {
    void a(d_2 scope, List<String> deniedList);
}
