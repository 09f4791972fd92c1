// Stand-in for the host platform: a workflow signature on a document.
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.model.IModule;

public interface IDocumentWorkflowSignature extends IUniqueObject {
    IModule getWorkflowObject();
}
