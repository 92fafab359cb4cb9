package d.q.a.f;

import java.util.List;

import d.q.a.h.c_2;

/** PermissionX's ExplainReasonCallback under its obfuscated name. */
public interface a {
    void a(c_2 scope, List<String> deniedList);
}
