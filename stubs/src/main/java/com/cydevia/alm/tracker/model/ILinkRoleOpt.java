// Stand-in for the host platform: a work item link role option (EnumOption.of("wi-link-role", id, name)).
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface ILinkRoleOpt extends IEnumOption {
}
