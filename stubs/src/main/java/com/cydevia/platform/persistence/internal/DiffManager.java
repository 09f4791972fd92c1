// Stand-in for the host platform: compares the field values of two versions; for collections it gives
// the added and removed elements.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public class DiffManager implements IDiffManager {

    record Change(String getRevision, Date getTime, IFieldDiff[] getDiffs) implements IChange {
        @Override
        public List<String> getChangedFields() {
            List<String> names = new ArrayList<String>();
            for (IFieldDiff d : getDiffs) {
                names.add(d.getFieldName());
            }
            return names;
        }
    }

    record FieldDiff(String getFieldName, boolean isCollection, Collection getAdded, Collection getRemoved,
            Object getBefore, Object getAfter) implements IFieldDiff {
    }

    @Override
    public IChange generateChange(String user, Date time, @Nullable String revision, IPObject before, IPObject after,
            java.util.Set ignoredFields, String[] fieldOrder) {
        TreeSet<String> names = new TreeSet<String>(PObjects.handler(before).fieldNames());
        names.addAll(PObjects.handler(after).fieldNames());
        names.removeAll(ignoredFields);
        List<String> order = Arrays.asList(fieldOrder);
        List<IFieldDiff> diffs = new ArrayList<IFieldDiff>();
        for (String name : names) {
            Object b = before.getValue(name);
            Object a = after.getValue(name);
            if (a instanceof Collection || b instanceof Collection) {
                Collection<?> bc = b instanceof Collection ? (Collection<?>) b : List.of();
                Collection<?> ac = a instanceof Collection ? (Collection<?>) a : List.of();
                List<Object> added = new ArrayList<Object>(ac);
                added.removeAll(bc);
                List<Object> removed = new ArrayList<Object>(bc);
                removed.removeAll(ac);
                if (!added.isEmpty() || !removed.isEmpty()) {
                    diffs.add(new FieldDiff(name, true, added, removed, b, a));
                }
            } else if (!Objects.equals(b, a)) {
                diffs.add(new FieldDiff(name, false, List.of(), List.of(), b, a));
            }
        }
        diffs.sort(Comparator.comparingInt(d -> order.contains(d.getFieldName()) ? order.indexOf(d.getFieldName()) : order.size()));
        return new Change(revision != null ? revision : after.getRevision(), time, diffs.toArray(new IFieldDiff[0]));
    }
}
