package d.q.a.f;

import java.util.List;

/** PermissionX's RequestCallback under its obfuscated name. */
public interface d_2 {
    void a(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
