/*
 * Builds a plugin's permission aliases: one SinglePermissionAlias for each name in the plugin's
 * permission-state map, followed by the given fixed aliases. The single aliases all share the same
 * resolve and request functions.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SpreadBuilder;

public abstract class PermissionAliases {
    /**
     * One alias per key, in the map's iteration order; each alias reads its state from the plugin
     * later, when asked.
     */
    public static final List createSinglePermissionAliases(Plugin plugin, Function2 resolve, Function2 request) {
        Intrinsics.checkNotNullParameter(plugin, "<this>");
        Intrinsics.checkNotNullParameter(resolve, "resolve");
        Intrinsics.checkNotNullParameter(request, "request");
        Map permissionStates = plugin.getPermissionStates();
        Intrinsics.checkNotNullExpressionValue(permissionStates, "permissionStates");
        Set entrySet = permissionStates.entrySet();
        ArrayList aliases = new ArrayList(entrySet.size());
        Iterator it = entrySet.iterator();
        while (it.hasNext()) {
            String alias = (String) ((Map.Entry) it.next()).getKey();
            Intrinsics.checkNotNullExpressionValue(alias, "it.key");
            aliases.add(new PermissionAlias.SinglePermissionAlias(alias, plugin, resolve, request));
        }
        return aliases;
    }

    /**
     * Fixed aliases keep their own no-op resolver; resolve and request apply only to the single
     * aliases built here.
     */
    public static final PermissionAlias[] createAllPermissionAliases(Plugin plugin, PermissionAlias.FixedPermissionAlias[] fixedPermissionAliasArr, Function2<PluginCall, PermissionState, Unit> resolve, Function2<PluginCall, String, Unit> request) {
        Intrinsics.checkNotNullParameter(plugin, "<this>");
        Intrinsics.checkNotNullParameter(fixedPermissionAliasArr, "synthetic");
        Intrinsics.checkNotNullParameter(resolve, "resolve");
        Intrinsics.checkNotNullParameter(request, "request");
        // Capacity 2 covers the two spread parts; single aliases come first, then fixed ones, and
        // a name present in both appears twice until groupByAlias merges it.
        SpreadBuilder builder = new SpreadBuilder(2);
        builder.addSpread(createSinglePermissionAliases(plugin, resolve, request).toArray(new PermissionAlias.SinglePermissionAlias[0]));
        builder.addSpread(fixedPermissionAliasArr);
        return (PermissionAlias[]) builder.toArray(new PermissionAlias[builder.size()]);
    }
}
