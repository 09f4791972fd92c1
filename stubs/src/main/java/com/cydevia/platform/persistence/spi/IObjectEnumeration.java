// Stand-in for the host platform: an enumeration whose options are objects (users, plans, ...).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumeration;

public interface IObjectEnumeration extends IEnumeration {
}
