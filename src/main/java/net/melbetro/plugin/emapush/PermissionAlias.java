/*
 * Models a named permission as an alias with a resolver callback, and decides for each request
 * whether to answer at once or prompt. handlePermissionRequest passes GRANTED or DENIED straight
 * to the resolver and sends prompt states to the subclass's requestPermission.
 * SinglePermissionAlias reads the plugin's state for its name and hands prompts to a request
 * function, while FixedPermissionAlias subclasses use the no-op resolver. Companion.groupByAlias
 * merges aliases that share a name into a GroupPermissionAlias, whose state combines its members'
 * states. Its request prompts each non-granted member through one GroupRequestCallback, which
 * answers the original call once all of them have finished.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Base for a named permission whose current state decides whether a request is answered at once or
 * handed to requestPermission.
 */
public abstract class PermissionAlias {
    /**
     * Key used by groupByAlias, so every member of a group carries the same alias.
     */
    private final String alias;
    /**
     * Called with the call and a final state when no prompt is needed; a group takes its resolver
     * from its first member.
     */
    private final Function2 resolver;

    public static final Companion companion = new Companion(null);

    /**
     * Public entry that subclasses call with a null marker; it only forwards to the private
     * constructor.
     */
    public PermissionAlias(String alias, Function2 resolver, DefaultConstructorMarker marker) {
        this(alias, resolver);
    }

    public final String getAlias() {
        return alias;
    }

    protected final Function2 getResolver() {
        return resolver;
    }

    /**
     * GRANTED and DENIED are reported through the resolver without prompting. Both prompt states
     * go to requestPermission. Any other state throws.
     */
    public final void handlePermissionRequest(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // getPermissionState must not return null here, because switching on a null enum throws
        // NullPointerException.
        switch (getPermissionState()) {
            case GRANTED:
                resolver.invoke(call, PermissionState.GRANTED);
                break;
            case DENIED:
                resolver.invoke(call, PermissionState.DENIED);
                break;
            case PROMPT:
            case PROMPT_WITH_RATIONALE:
                requestPermission(call);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    protected abstract void requestPermission(PluginCall call);

    public abstract PermissionState getPermissionState();

    private PermissionAlias(String alias, Function2 resolver) {
        this.alias = alias;
        this.resolver = resolver;
    }

    public static final class SinglePermissionAlias extends PermissionAlias {
        private final Plugin plugin;
        private final Function2 requestHandler;

        public SinglePermissionAlias(String alias, Plugin plugin, Function2 resolve, Function2 request) {
            super(alias, resolve, null);
            Intrinsics.checkNotNullParameter(alias, "alias");
            Intrinsics.checkNotNullParameter(plugin, "plugin");
            Intrinsics.checkNotNullParameter(resolve, "resolve");
            Intrinsics.checkNotNullParameter(request, "request");
            this.plugin = plugin;
            this.requestHandler = request;
        }

        @Override
        protected void requestPermission(PluginCall call) {
            Intrinsics.checkNotNullParameter(call, "call");
            // Passes the alias name, not an Android permission string, to the request function.
            requestHandler.invoke(call, getAlias());
        }

        @Override
        public PermissionState getPermissionState() {
            // Both PROMPT_WITH_RATIONALE and a missing state are reported as PROMPT, so this class
            // never returns null or PROMPT_WITH_RATIONALE.
            PermissionState permissionState = plugin.getPermissionState(getAlias());
            if (PermissionState.PROMPT_WITH_RATIONALE.equals(permissionState)) {
                permissionState = null;
            }
            return permissionState == null ? PermissionState.PROMPT : permissionState;
        }
    }

    public static abstract class FixedPermissionAlias extends PermissionAlias {
        public FixedPermissionAlias(String alias) {
            // With the no-op singleton as resolver, a GRANTED or DENIED answer from
            // handlePermissionRequest leaves the call unanswered.
            super(alias, NoOpResultCallback.instance, null);
            Intrinsics.checkNotNullParameter(alias, "alias");
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Example: [camera single, notify single, notify fixed] gives {camera: the single alias,
         * notify: a GroupPermissionAlias of both notify aliases using the single's resolver}, with
         * keys kept in first-seen order.
         */
        public final Map groupByAlias(PermissionAlias[] permissionAliasArr) {
            Intrinsics.checkNotNullParameter(permissionAliasArr, "<this>");
            LinkedHashMap result = new LinkedHashMap();
            // First pass collects aliases for each name in encounter order.
            for (PermissionAlias permissionAlias : permissionAliasArr) {
                String key = permissionAlias.getAlias();

                Object group = result.get(key);
                if (group == null) {
                    group = new ArrayList();
                    result.put(key, group);
                }
                ((List) group).add(permissionAlias);
            }

            // Aliases that occur more than once are merged into one group alias
            Map map = new LinkedHashMap(MapsKt.mapCapacity(result.size()));
            for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
                String alias = (String) entry.getKey();
                List aliases = (List) entry.getValue();
                // An alias that occurs once is returned as itself, not wrapped in a group.
                map.put(alias, aliases.size() > 1 ? new GroupPermissionAlias(alias, ((PermissionAlias) aliases.get(0)).getResolver(), (PermissionAlias[]) aliases.toArray(new PermissionAlias[0])) : (PermissionAlias) aliases.get(0));
            }
            return map;
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class GroupPermissionAlias extends PermissionAlias {
        private final PermissionAlias[] permissions;

        public GroupPermissionAlias(String alias, Function2 resolve, PermissionAlias... permissionAliasArr) {
            super(alias, resolve, null);
            Intrinsics.checkNotNullParameter(alias, "alias");
            Intrinsics.checkNotNullParameter(resolve, "resolve");
            Intrinsics.checkNotNullParameter(permissionAliasArr, "permissions");
            this.permissions = permissionAliasArr;
        }

        @Override
        protected void requestPermission(PluginCall call) {
            Intrinsics.checkNotNullParameter(call, "call");
            // Holds the first failure any member reports; GroupRequestCallback reads it when the
            // last member answers.
            Ref.ObjectRef failureResult = new Ref.ObjectRef();
            ArrayList pending = new ArrayList();
            for (PermissionAlias permissionAlias : permissions) {
                // Granted members are skipped, and the size of pending fixes how many answers the
                // shared callback waits for.
                if (permissionAlias.getPermissionState() != PermissionState.GRANTED) {
                    pending.add(permissionAlias);
                }
            }
            JSObject data = new JSObject();
            // One callback is shared by every pending member, so the count and the first failure
            // are common to all of them.
            GroupRequestCallback groupCallback = new GroupRequestCallback(new AtomicInteger(0), pending, failureResult, call,
                    call.getPluginId(), call.getCallbackId(), call.getMethodName(), data);
            Iterator it = pending.iterator();
            while (it.hasNext()) {
                ((PermissionAlias) it.next()).handlePermissionRequest(groupCallback);
            }
        }

        @Override
        public PermissionState getPermissionState() {
            List states = new ArrayList(permissions.length);
            for (PermissionAlias permissionAlias : permissions) {
                states.add(permissionAlias.getPermissionState());
            }
            // The first member that is not GRANTED decides: DENIED gives DENIED, anything else
            // PROMPT. Example: [GRANTED, PROMPT, DENIED] gives PROMPT because PROMPT comes first;
            // an empty group, or one where every member is GRANTED, gives GRANTED.
            if (!states.isEmpty()) {
                Iterator it = states.iterator();
                while (it.hasNext()) {
                    PermissionState state = (PermissionState) it.next();
                    if (state == PermissionState.DENIED) {
                        return PermissionState.DENIED;
                    }
                    if (state == PermissionState.GRANTED) {
                        continue;
                    }
                    return PermissionState.PROMPT;
                }
            }
            return PermissionState.GRANTED;
        }
    }
}
