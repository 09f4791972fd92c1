// Stand-in for the host platform: the one field-map proxy behind every model interface.
//
// THE MODEL CONVENTION (every model interface of the stand-ins follows it):
// - A model interface I<Prototype> extends IPObject and lives in one of PACKAGES below; the prototype
//   name is its simple name without the leading I (IWorkItem -> "WorkItem").
// - Each object version is one java.lang.reflect.Proxy implementing that interface over its own copy
//   of the version's field map.
// - An abstract no-arg getFoo()/isFoo() returns field "foo": primitives give false/0 for null, a method
//   returning a collection type gives an empty list for null; a list is the proxy's own mutable copy.
// - IPObject's methods (also when an interface redeclares one), equals/hashCode (prototype, context and
//   object name; the revision does not count) and toString (the object name) are answered here;
//   anything else is a default method of the interface (run by InvocationHandler.invokeDefault) built on
//   getValue(..) and getDataSvc().
// - Values: strings, numbers, Dates, options (EnumOption.of), structs (e.g. IApprovalStruct.of), lists,
//   and objects. A referenced object (also inside a list) is stored by id and read back resolved as of
//   the revision the referring version is seen at (the head for head versions).
// - As in the host, a work item version also has field "comments": the Comment objects whose "workItem"
//   is it, as of the revision the version is seen at (the head for head versions).
// - URI: "<Prototype>:<project or empty>/<object name>", e.g. "WorkItem:P/WI-1", "User:/alice".
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.ILocalId;
import com.cydevia.platform.persistence.model.IObjectId;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class PObjects {
    static final String[] PACKAGES = {"com.cydevia.alm.tracker.model.", "com.cydevia.alm.tracker.model.signatures.",
            "com.cydevia.alm.projects.model.", "com.cydevia.alm.builder.model.", "com.cydevia.platform.persistence.model."};
    private static final Set<String> OBJECT_METHODS = Set.of("getPrototype", "getObjectId", "getLocalId", "getContextId",
            "getUri", "getRevision", "getDataSvc", "getValue", "isUnresolvable", "resolve", "forget");
    private static final Map<String, Class<?>> interfaces = new ConcurrentHashMap<String, Class<?>>();

    private PObjects() {
    }

    public record Prototype(String getName) implements IPrototype {
        @Override
        public String toString() {
            return getName;
        }
    }

    public record LocalId(String getObjectName, @Nullable String getRevision) implements ILocalId {
        @Override
        public ILocalId removeRevision() {
            return new LocalId(getObjectName, null);
        }

        @Override
        public String toString() {
            return getRevision == null ? getObjectName : getObjectName + "@" + getRevision;
        }
    }

    public record ObjectId(String prototype, IContextId getContextId, LocalId getLocalId) implements IObjectId {
        public String uri() {
            String ctx = getContextId.getContextName();
            return prototype + ":" + (ctx == null ? "" : ctx) + "/" + getLocalId.getObjectName();
        }

        @Override
        public String toString() {
            return uri();
        }
    }

    /** A stored reference to an object. */
    record Ref(ObjectId id) {
    }

    public static class PObjectList extends ArrayList implements IPObjectList {
    }

    /** The model interface of a prototype (IPObject when there is none). */
    static Class<?> interfaceOf(String prototype) {
        return interfaces.computeIfAbsent(prototype, p -> {
            for (String pkg : PACKAGES) {
                try {
                    return Class.forName(pkg + "I" + p);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            return IPObject.class;
        });
    }

    /** A version's proxy; null fields make it unresolvable. */
    static IPObject proxy(InMemoryDataService ds, ObjectId id, @Nullable Map<String, Object> fields,
            @Nullable String revision, @Nullable String viewRevision) {
        if (fields != null && id.prototype().equals("WorkItem")) {
            fields = new LinkedHashMap<String, Object>(fields);
            fields.put("comments", ds.commentRefs(id, viewRevision));
        }
        Class<?> type = interfaceOf(id.prototype());
        return (IPObject) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new Handler(ds, id, fields, revision, viewRevision));
    }

    static Handler handler(Object object) {
        return (Handler) Proxy.getInvocationHandler(object);
    }

    /** The stored form of a value: objects become references. */
    static Object toStored(Object value) {
        if (value instanceof IPObject) {
            return new Ref(handler(value).id);
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (Collection<?>) value) {
                list.add(toStored(o));
            }
            return list;
        }
        return value;
    }

    static final class Handler implements InvocationHandler {
        final InMemoryDataService ds;
        final ObjectId id;
        @Nullable
        final Map<String, Object> fields;
        final Map<String, Object> resolved = new HashMap<String, Object>();
        final String revision;
        final String viewRevision;

        Handler(InMemoryDataService ds, ObjectId id, @Nullable Map<String, Object> fields, String revision, String viewRevision) {
            this.ds = ds;
            this.id = id;
            this.fields = fields == null ? null : new LinkedHashMap<String, Object>(fields);
            this.revision = revision;
            this.viewRevision = viewRevision;
        }

        Set<String> fieldNames() {
            return fields == null ? Set.of() : fields.keySet();
        }

        synchronized Object getValue(String field) {
            if (fields == null || !fields.containsKey(field)) {
                return resolved.get(field);
            }
            if (!resolved.containsKey(field)) {
                resolved.put(field, resolve(fields.get(field)));
            }
            return resolved.get(field);
        }

        private Object resolve(Object stored) {
            if (stored instanceof Ref) {
                return ds.load(((Ref) stored).id(), viewRevision);
            }
            if (stored instanceof Collection) {
                PObjectList list = new PObjectList();
                for (Object o : (Collection<?>) stored) {
                    list.add(resolve(o));
                }
                return list;
            }
            return stored;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            int argc = args == null ? 0 : args.length;
            if (name.equals("equals") && argc == 1) {
                return args[0] instanceof IPObject && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Handler && handler(args[0]).id.equals(id);
            } else if (name.equals("hashCode") && argc == 0) {
                return id.hashCode();
            } else if (name.equals("toString") && argc == 0) {
                return id.getLocalId().getObjectName();
            }
            if (OBJECT_METHODS.contains(name) && argc == (name.equals("getValue") ? 1 : 0)) {
                switch (name) {
                    case "getPrototype": return ds.getPrototype(id.prototype());
                    case "getObjectId": return id;
                    case "getLocalId": return new LocalId(id.getLocalId().getObjectName(), getRevision());
                    case "getContextId": return id.getContextId();
                    case "getUri": return id.uri();
                    case "getRevision": return getRevision();
                    case "getDataSvc": return ds;
                    case "getValue": return getValue((String) args[0]);
                    case "isUnresolvable": return fields == null;
                    default: return null; // resolve, forget: all is in memory
                }
            }
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, m, args);
            }
            String field = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
            if (argc > 0 || field.isEmpty()) {
                throw new UnsupportedOperationException(id.prototype() + "." + name);
            }
            field = Character.toLowerCase(field.charAt(0)) + field.substring(1);
            Object value = getValue(field);
            Class<?> type = m.getReturnType();
            if (value == null && Collection.class.isAssignableFrom(type)) {
                synchronized (this) {
                    resolved.put(field, value = new PObjectList());
                }
            } else if (value == null && type == boolean.class) {
                return false;
            } else if (value == null && type.isPrimitive()) {
                return 0;
            }
            return value;
        }

        private String getRevision() {
            return viewRevision != null ? viewRevision : revision;
        }
    }
}
