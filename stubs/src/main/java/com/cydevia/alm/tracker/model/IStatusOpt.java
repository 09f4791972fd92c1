// Stand-in for the host platform: a status option (EnumOption.of("status", id, name) makes one).
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IStatusOpt extends IEnumOption {
}
