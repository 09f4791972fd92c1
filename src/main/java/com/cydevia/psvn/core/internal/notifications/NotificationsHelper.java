/*
 * Wraps an optional IChange and answers questions about its field diffs: all diffs keyed by field
 * name, a single diff by name, and two checks that decide whether a plan change or a generic
 * change is worth notifying. A null change is treated as having no changed fields.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationsHelper {

    @Nullable
    private IChange change;

    public NotificationsHelper(@Nullable IChange change) {
        this.change = change;
    }

    @NotNull
    public Map<String, IFieldDiff> getFieldDiffs() {
        Map<String, IFieldDiff> map = new HashMap<String, IFieldDiff>();
        if (this.change != null) {
            IFieldDiff[] diffs;
            int length = (diffs = this.change.getDiffs()).length;

            for(int i = 0; i < length; ++i) {
                IFieldDiff diff = diffs[i];
                String fieldName = diff.getFieldName();
                if(fieldName.equals("testRunParametersInHistory")) {
                    fieldName = "testParameters";
                }
                map.put(fieldName, diff);
            }

            return map;
        } else {
            return map;
        }
    }

    @Nullable
    public IFieldDiff getFieldDiff(@NotNull String fieldName) {
        if (this.change == null) {
            return null;
        } else {
            IFieldDiff[] diffs;
            int length = (diffs = ObjectUtils.notNull(this.change).getDiffs()).length;

            for(int i = 0; i < length; ++i) {
                IFieldDiff diff = diffs[i];
                if (fieldName.equals(diff.getFieldName())) {
                    return diff;
                }
            }

            return null;
        }
    }

    /**
     * A started plan is never skipped. Otherwise the plan is skipped when there is no change, or
     * when each changed field is "updated" or "records". For example, ["updated","records"] or an
     * empty list give true, ["updated","name"] gives false, and any three fields give false.
     */
    public boolean skipPlanNotification(@NotNull IPlan plan) {
        if(plan.wasStarted()) return false;
        if(change == null) return true;
        List<String> fields = change.getChangedFields();
        if(fields.size() > 2) return false;
        else {
            for(String field : fields) {
                if(field.equals("updated") || field.equals("records")) continue;
                else return false;
            }
        }

        return true;
    }

    /**
     * True when there is no change or its changed-field list is empty.
     */
    public boolean skipEmptyFieldsNotification(){
        if(change != null && !change.getChangedFields().isEmpty())
            return false;
        else
            return true;
    }
}
