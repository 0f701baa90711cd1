package net.melbetro.plugin.emapush;

import Z0.p_2;

import a1.k_2;
import a1.q_2;

import com.getcapacitor.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PermissionAliases {
    /**
     * Creates one SinglePermissionAlias per key of the plugin's permission states, in that map's
     * iteration order. All of them share the same resolve and request handlers. No states gives an
     * empty list.
     */
    public static final List createSinglePermissionAliases(Plugin plugin, p_2 resolve, p_2 request) {
        k_2.e(plugin, "<this>");
        k_2.e(resolve, "resolve");
        k_2.e(request, "request");
        Map permissionStates = plugin.getPermissionStates();
        k_2.d(permissionStates, "permissionStates");
        Set entrySet = permissionStates.entrySet();
        ArrayList arrayList = new ArrayList(entrySet.size());
        Iterator it = entrySet.iterator();
        while (it.hasNext()) {
            String str = (String) ((Map.Entry) it.next()).getKey();
            k_2.d(str, "it.key");
            PermissionAlias.SinglePermissionAlias singlePermissionAlias = new PermissionAlias.SinglePermissionAlias(str, plugin, resolve, request);
            arrayList.add(singlePermissionAlias);
        }
        return arrayList;
    }

    /**
     * Single aliases come first, followed by the fixed ones in array order. Nothing is
     * deduplicated here, so a name present in both appears twice; only groupByAlias merges such
     * entries.
     */
    public static final PermissionAlias[] createAllPermissionAliases(Plugin plugin, PermissionAlias.FixedPermissionAlias[] fixedPermissionAliasArr, p_2 resolve, p_2 request) {
        k_2.e(plugin, "<this>");
        k_2.e(fixedPermissionAliasArr, "synthetic");
        k_2.e(resolve, "resolve");
        k_2.e(request, "request");
        q_2 builder = new q_2(2);
        builder.a(createSinglePermissionAliases(plugin, resolve, request).toArray(new PermissionAlias.SinglePermissionAlias[0]));
        builder.a(fixedPermissionAliasArr);
        return (PermissionAlias[]) builder.c(new PermissionAlias[builder.b()]);
    }
}
