// Stand-in for the host platform: the in-memory, versioned data service. Each commit is a new revision
// (shared with the repository stand-in) and makes a Revision object; EventManager delivers its changes.
//
// Host API (tests and runs play the host with it):
//   ds.create(author, "User", null, "alice", "name", "Alice", "email", "alice@localhost");
//   IPObject wi = ds.create(author, "WorkItem", "P", "WI-1", "title", "Bug", "status", EnumOption.of("status", "open", "Open"));
//   ds.update(author, wi, "assignees", List.of(alice));   ds.delete(author, wi);
//   ds.commit(author, "message", tx -> { tx.create(...); tx.update(...); tx.delete(...); });  // one revision
// Objects of a project live in its context and get field "project"; every object gets "id", "created"
// and "location", every update "updated".
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.internal.PObjects.LocalId;
import com.cydevia.platform.persistence.internal.PObjects.ObjectId;
import com.cydevia.platform.persistence.internal.PObjects.PObjectList;
import com.cydevia.platform.persistence.internal.events.EventManager;
import com.cydevia.platform.persistence.model.IObjectId;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.location.Location;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class InMemoryDataService implements IDataService {
    private static final Map<String, List<String>> DEFAULT_LISTS = Map.of("User", List.of("votes", "watches"),
            "WorkItem", List.of("linkedRevisions", "linkedRevisionsDerived"));
    private static final Pattern TERM = Pattern.compile("(\\w+):(\"[^\"]*\"|\\S+)");
    private static int headRevision;

    private final Map<ObjectId, List<Version>> store = new LinkedHashMap<ObjectId, List<Version>>();
    private final Map<String, IPrototype> prototypes = new ConcurrentHashMap<String, IPrototype>();
    private final DiffManager diffManager = new DiffManager();
    private final EventManager eventManager = new EventManager();

    private record Version(int revision, @Nullable Map<String, Object> fields) {
    }

    /** The last committed revision (0 before the first commit). */
    public static synchronized int getHeadRevision() {
        return headRevision;
    }

    // ---- host API ----

    public IPObject create(String author, String prototype, @Nullable String project, String id, Object... fieldValues) {
        IPObject[] created = new IPObject[1];
        commit(author, "", tx -> created[0] = tx.create(prototype, project, id, fieldValues));
        return load(PObjects.handler(created[0]).id, null);
    }

    public IPObject update(String author, IPObject object, Object... fieldValues) {
        commit(author, "", tx -> tx.update(object, fieldValues));
        return load(PObjects.handler(object).id, null);
    }

    public void delete(String author, IPObject object) {
        commit(author, "", tx -> tx.delete(object));
    }

    /** Runs the work as one commit; its changes then go to the event manager. Returns the revision. */
    public int commit(String author, String message, Consumer<Tx> work) {
        List<ChangeInfo> changes = new ArrayList<ChangeInfo>();
        int rev;
        synchronized (this) {
            Tx tx = new Tx(headRevision + 1);
            work.accept(tx);
            if (tx.pending.isEmpty()) {
                return headRevision;
            }
            synchronized (InMemoryDataService.class) {
                rev = ++headRevision;
            }
            ObjectId revId = new ObjectId("Revision", ContextId.getGlobalContextId("default"), new LocalId(String.valueOf(rev), null));
            tx.pending.put(revId, fields("name", String.valueOf(rev), "message", message, "created", new Date(),
                    "author", new PObjects.Ref(userId(author))));
            Map<ObjectId, Boolean> existed = new LinkedHashMap<ObjectId, Boolean>();
            for (Map.Entry<ObjectId, Map<String, Object>> e : tx.pending.entrySet()) {
                existed.put(e.getKey(), live(e.getKey()) != null);
                store.computeIfAbsent(e.getKey(), k -> new ArrayList<Version>()).add(new Version(rev, e.getValue()));
            }
            IRevision revMeta = (IRevision) load(revId, String.valueOf(rev));
            for (Map.Entry<ObjectId, Boolean> e : existed.entrySet()) {
                IPObject before = e.getValue() ? load(e.getKey(), String.valueOf(rev - 1)) : null;
                IPObject after = tx.pending.get(e.getKey()) == null ? null : load(e.getKey(), String.valueOf(rev));
                if (before != null || after != null) {
                    changes.add(new ChangeInfo(before, after, load(e.getKey(), null), author, revMeta));
                }
            }
        }
        eventManager.process(changes);
        return rev;
    }

    /** The changes of one commit. */
    public class Tx {
        private final int revision;
        private final Map<ObjectId, Map<String, Object>> pending = new LinkedHashMap<ObjectId, Map<String, Object>>();

        Tx(int revision) {
            this.revision = revision;
        }

        public IPObject create(String prototype, @Nullable String project, String id, Object... fieldValues) {
            ObjectId oid = new ObjectId(prototype, ContextId.getContextId(project), new LocalId(id, null));
            if (state(oid) != null) {
                throw new IllegalArgumentException(oid.uri() + " exists");
            }
            Map<String, Object> f = fields("id", id, "created", new Date(),
                    "location", Location.getLocation("default", (project == null ? "" : project) + "/" + prototype + "/" + id, null));
            if (project != null && !prototype.equals("Project")) {
                f.put("project", new PObjects.Ref(new ObjectId("Project", oid.getContextId(), new LocalId(project, null))));
            }
            for (String list : DEFAULT_LISTS.getOrDefault(prototype, List.of())) {
                f.put(list, new ArrayList<Object>());
            }
            for (Method m : PObjects.interfaceOf(prototype).getMethods()) {
                if (Modifier.isAbstract(m.getModifiers()) && m.getParameterCount() == 0 && m.getName().startsWith("get")
                        && Collection.class.isAssignableFrom(m.getReturnType())) {
                    f.putIfAbsent(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), new ArrayList<Object>());
                }
            }
            f.putAll(fields(fieldValues));
            pending.put(oid, f);
            return view(oid, f);
        }

        public IPObject update(IPObject object, Object... fieldValues) {
            ObjectId oid = PObjects.handler(object).id;
            Map<String, Object> f = state(oid);
            if (f == null) {
                throw new IllegalArgumentException(oid.uri() + " does not exist");
            }
            f = new LinkedHashMap<String, Object>(f);
            f.put("updated", new Date());
            f.putAll(fields(fieldValues));
            pending.put(oid, f);
            return view(oid, f);
        }

        public void delete(IPObject object) {
            ObjectId oid = PObjects.handler(object).id;
            if (state(oid) == null) {
                throw new IllegalArgumentException(oid.uri() + " does not exist");
            }
            pending.put(oid, null);
        }

        private Map<String, Object> state(ObjectId oid) {
            return pending.containsKey(oid) ? pending.get(oid) : live(oid);
        }

        private IPObject view(ObjectId oid, Map<String, Object> f) {
            return PObjects.proxy(InMemoryDataService.this, oid, f, String.valueOf(revision), null);
        }
    }

    private static Map<String, Object> fields(Object... fieldValues) {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            f.put((String) fieldValues[i], PObjects.toStored(fieldValues[i + 1]));
        }
        return f;
    }

    private static ObjectId userId(String userId) {
        return new ObjectId("User", ContextId.getGlobalContextId("default"), new LocalId(userId, null));
    }

    @Nullable
    private synchronized Map<String, Object> live(ObjectId id) {
        List<Version> versions = store.get(id);
        return versions == null ? null : versions.get(versions.size() - 1).fields();
    }

    /** The object as of the revision (null: the head). */
    synchronized IPObject load(ObjectId id, @Nullable String revision) {
        int rev = revision == null ? Integer.MAX_VALUE : Integer.parseInt(revision);
        Version found = null;
        for (Version v : store.getOrDefault(id, List.of())) {
            if (v.revision() <= rev) {
                found = v;
            }
        }
        if (found == null || found.fields() == null) {
            return PObjects.proxy(this, id, null, revision, revision);
        }
        return PObjects.proxy(this, id, found.fields(), String.valueOf(found.revision()), revision);
    }

    /** References to the Comment objects whose "workItem" is the work item, as of the revision (null: the head). */
    synchronized List<Object> commentRefs(ObjectId workItem, @Nullable String revision) {
        List<Object> refs = new ArrayList<Object>();
        for (ObjectId id : store.keySet()) {
            Map<String, Object> f = id.prototype().equals("Comment") ? PObjects.handler(load(id, revision)).fields : null;
            if (f != null && new PObjects.Ref(workItem).equals(f.get("workItem"))) {
                refs.add(new PObjects.Ref(id));
            }
        }
        return refs;
    }

    /** The object of a URI ("WorkItem:P/WI-1"), at the head. */
    public IPObject getInstanceByUri(String uri) {
        int colon = uri.indexOf(':');
        int slash = uri.lastIndexOf('/');
        String ctx = uri.substring(colon + 1, slash);
        return load(new ObjectId(uri.substring(0, colon), ContextId.getContextId(ctx.isEmpty() ? null : ctx),
                new LocalId(uri.substring(slash + 1), null)), null);
    }

    // ---- IDataService ----

    @Override
    public IPrototype getPrototype(String name) {
        return prototypes.computeIfAbsent(name, PObjects.Prototype::new);
    }

    @Override
    public IPObject getVersionedInstance(IObjectId objectId, @Nullable String revision) {
        return load((ObjectId) objectId, revision);
    }

    @Override
    public synchronized IPObjectList getObjectHistory(IPObject object) {
        PObjectList result = new PObjectList();
        for (Version v : store.getOrDefault(PObjects.handler(object).id, List.of())) {
            if (v.fields() != null) {
                result.add(PObjects.proxy(this, PObjects.handler(object).id, v.fields(), String.valueOf(v.revision()),
                        String.valueOf(v.revision())));
            }
        }
        return result;
    }

    @Override
    public IPObjectList searchInstances(IPrototype prototype, @Nullable String query, @Nullable String sort) {
        return searchInstances(prototype.getName(), query, sort);
    }

    @Override
    public IPObjectList searchInstances(String prototype, @Nullable String query, @Nullable String sort) {
        List<ObjectId> ids;
        synchronized (this) {
            ids = new ArrayList<ObjectId>(store.keySet());
        }
        Predicate<IPObject> filter = parse(query);
        PObjectList result = new PObjectList();
        for (ObjectId id : ids) {
            if (id.prototype().equals(prototype) && live(id) != null) {
                IPObject o = load(id, null);
                if (filter.test(o)) {
                    result.add(o);
                }
            }
        }
        if (sort != null) {
            result.sort((a, b) -> compare(((IPObject) a).getValue(sort), ((IPObject) b).getValue(sort)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return a instanceof Comparable && b != null && a.getClass() == b.getClass() ? ((Comparable<Object>) a).compareTo(b)
                : String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** "field:value AND field:"quoted value" ..."; a value matches a field's value, any element of a list,
     *  an option's id, or an object's "name" or "project/name"; field id also takes "project/id". */
    private static Predicate<IPObject> parse(@Nullable String query) {
        Predicate<IPObject> result = o -> true;
        if (query == null || query.isBlank()) {
            return result;
        }
        for (String term : query.trim().split("\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported query term: " + term);
            }
            String field = m.group(1);
            String value = m.group(2).replace("\"", "");
            result = result.and(o -> field.equals("id") ? matches(o, value) : matches(o.getValue(field), value));
        }
        return result;
    }

    private static boolean matches(Object actual, String value) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(e -> matches(e, value));
        }
        if (actual instanceof IPObject) {
            IPObject o = (IPObject) actual;
            String name = o.getLocalId().getObjectName();
            return value.equals(name) || value.equals(o.getContextId().getContextName() + "/" + name);
        }
        if (actual instanceof IEnumOption) {
            return value.equals(((IEnumOption) actual).getId());
        }
        return actual != null && value.equalsIgnoreCase(String.valueOf(actual));
    }

    @Override
    public IDiffManager getDiffManager() {
        return diffManager;
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public ISecurityService getSecurityService() {
        return PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    @Override
    public ICustomFieldsService getCustomFieldsService() {
        return PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
    }

    @Override
    public IEnumeration getEnumerationForKey(String prototype, String key, @Nullable IContextId contextId) {
        return options(o -> o.getPrototype().getName().equals(prototype), key, null, contextId);
    }

    @Override
    public IEnumeration getEnumerationForEnumId(IEnumType enumType, @Nullable IContextId contextId) {
        return options(o -> true, null, enumType.getEnumId(), contextId);
    }

    private IEnumeration options(Predicate<IPObject> objects, @Nullable String key, @Nullable String enumId, @Nullable IContextId ctx) {
        Set<IEnumOption> found = new LinkedHashSet<IEnumOption>();
        List<ObjectId> ids;
        synchronized (this) {
            ids = new ArrayList<ObjectId>(store.keySet());
        }
        for (ObjectId id : ids) {
            if (live(id) != null && (ctx == null || ctx.equals(id.getContextId()))) {
                IPObject o = load(id, null);
                if (objects.test(o)) {
                    for (String f : key != null ? Set.of(key) : PObjects.handler(o).fieldNames()) {
                        Object v = o.getValue(f);
                        for (Object e : v instanceof Collection ? (Collection<?>) v : List.of(Objects.requireNonNullElse(v, ""))) {
                            if (e instanceof IEnumOption && (enumId == null || !(e instanceof EnumOption)
                                    || enumId.equals(((EnumOption) e).getEnumId()))) {
                                found.add((IEnumOption) e);
                            }
                        }
                    }
                }
            }
        }
        List<IEnumOption> all = new ArrayList<IEnumOption>(found);
        return new IEnumeration() {
            @Override
            public List<IEnumOption> getAllOptions() {
                return all;
            }

            @Override
            public List<IEnumOption> getAvailableOptions(@Nullable Object controlKey) {
                return all;
            }
        };
    }

    @Override
    public void refreshEnumerations(@Nullable IContextId contextId) {
        // enumerations are computed on each call
    }

    @Override
    public void clearCaches() {
        // nothing is cached
    }
}
