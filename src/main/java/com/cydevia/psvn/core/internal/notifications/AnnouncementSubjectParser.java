/*
 * Replaces $KEY$ placeholders in a notification subject with text computed from an
 * INotificationEvent. Each enum constant is one placeholder key, and its parse method reads the
 * event's name, its user id or its IPObjectNotificationData (before and after snapshots, field
 * diffs, target object) and returns a display string. When the data is missing or of another type,
 * parse falls back to NO_VALUE, NO_USER or an empty string. parseSubject scans the raw text and
 * passes each key to an IParsedValueFinder; the default finder maps the key to a constant by name
 * and leaves unknown keys as they were. The project and configuration services are looked up once,
 * in the static initializer, and only if the platform was initialized at that point.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A subject "template" is a string with replaceable elements in the form
 * of $<define-name>$ that get replaced by server program.
 * It is used to make the resulting announcement subject more informative.
 */
public enum AnnouncementSubjectParser {
	/*
	 * General definitions.
	 */
	SERVER_PREFIX {
		// Reads the subject prefix from the global SMTP notification settings through rcs, which
		// the static block sets only when PlatformContext was initialized at class load.
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getNotificationSettings().getSubjectPrefix().trim();
		}
	},
	/*
	 * Work-Item definitions defined as WI_<keyword>, which have their source/context in a
	 * certain Work Item.
	 */
	WI_EVENT_NAME {
		// Uses the event's localized name unless the after snapshot is a work item whose change
		// includes a "status" diff; then the new status name is used, so a work item moved to a
		// status named "Done" yields "Done".
		@Override
		String parse(final INotificationEvent notifEvent) {
			IPObjectNotificationData nData;
			if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
				return NO_VALUE;
			}

			String eventSub = notifEvent.getName();
			if (nData.getAfter() instanceof IWorkItem && isStatusChange(nData)) {
				eventSub = ((IWorkItem) nData.getAfter()).getStatus().getName();
			}

			return eventSub;
		}
	},
	/**
	 * The work item comes from getInformativeWorkItem, so for watch or vote changes the id may be
	 * that of the item taken from the diff rather than the changed item.
	 */
	WI_ID {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IWorkItem wi;
			IPObjectNotificationData nData;
			if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
				return NO_VALUE;
			}

			if ((wi = getInformativeWorkItem(nData)) == null) {
				return NO_VALUE;
			}

			return wi.getId();
		}
	},
	WI_TITLE {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IWorkItem wi;
			IPObjectNotificationData nData;
			if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
				return NO_VALUE;
			}

			// A missing work item or title yields an empty string here, while WI_ID yields
			// NO_VALUE in the same case.
			if ((wi = getInformativeWorkItem(nData)) == null || wi.getTitle() == null) {
				return "";
			}

			return wi.getTitle();
		}
	},
	WI_BY_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getUserByName(notifEvent);
		}
	},
	/**
	 * Joins assignee labels with ", ", so assignees named A and B give "A, B"; a null or empty
	 * list gives the localized "definition.none" text.
	 */
	WI_ASSIGNEES {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IWorkItem wi;
			IPObjectNotificationData nData;
			if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
				return NO_VALUE;
			}

			if ((wi = getInformativeWorkItem(nData)) == null) {
				return NO_VALUE;
			}

			IPObjectList assignees = wi.getAssignees();
			if (assignees != null && !assignees.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (Iterator iter = assignees.iterator(); iter.hasNext();) {
					IUser assignee = (IUser) iter.next();
					String label;

					// Short-circuit order gives the fallback chain: the id is read only when the
					// name is null, and the local object name only when both are null.
					if ((label = assignee.getName()) == null && (label = assignee.getId()) == null) {
						label = assignee.getLocalId().getObjectName();
					}

					sb.append(label);

					// The separator is added only when another assignee follows, so there is no
					// trailing comma.
					if (iter.hasNext()) {
						sb.append(", ");
					}
				}

				return sb.toString();
			}
			return Localization.getString("definition.none");
		}
	},
	EVENT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return notifEvent.getName();
		}
	},
	/**
	 * Resolves through getUserByName, so it yields the acting user's display name, or NO_USER when
	 * the event has no user id, not the raw id.
	 */
	EVENT_USER_ID {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getUserByName(notifEvent);
		}
	},
	USER_BY_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getUserByName(notifEvent);
		}
	},
	USER_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			// getObject returns the after snapshot (or the before one when after is null) only if
			// its prototype is named "User"; otherwise the subject gets an empty string.
			IUser user = (IUser) getObject("User", notifEvent);
			if (user != null) {
				return user.getName();
			} else {
				return "";
			}
		}
	},
	USER_EVENT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return notifEvent.getName();
		}
	},
	/*
	 * Room for Build-specific definitions. defined as BUILD_<keyword>, which have their source/context in a
	 * certain Build.
	 */
	BUILD_BY_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			// The build is the data's target object, and the name shown is the build's author
			// rather than the user who raised the event.
			IBuild build = getBuild(notifEvent);
			return build != null ? getUserByName(build.getAuthor()) : NO_VALUE;
		}
	},
	BUILD_STATUS {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IBuild build = getBuild(notifEvent);
			if (build == null) {
				return NO_VALUE;
			}
			// Shows the name of the build status's type, not a per-build status text.
			return build.getBuildStatus().getType().getName();
		}
	},
	BUILD_PROJECT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			// The project comes from the notification data, not from the build itself.
			IPObjectNotificationData nData;
			if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
				return NO_VALUE;
			}
			// TODO is this correct? what about 'unknown' project?
			return nData.getProject().getName();
		}
	},
	BUILD_ARTIFACT_LABEL {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IBuild build = getBuild(notifEvent);
			if (build == null) {
				return NO_VALUE;
			}

			return build.getBuildArtifact().getLabel();
		}
	},
	BUILD_STAMP {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IBuild build = getBuild(notifEvent);
			if (build == null) {
				return NO_VALUE;
			}

			return build.getBuildStamp();
		}
	},
	/*
	 * Room for Module-specific definitions defined as MODULE_<keyword>, which have their source/context in a
	 * certain Module.
	 */
	MODULE_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IModule module = null;
			IPObjectNotificationData data = getIPObjectNotificationData(notifEvent);
			if (data == null) {
				return NO_VALUE;
			}
			// For "module-deleted" the module is read from the before snapshot; for other events,
			// or when before is not a module, the target object is used if it is a module.
			if ("module-deleted".equals(notifEvent.getId()) && data.getBefore() instanceof IModule) {
				module = (IModule) data.getBefore();
			} else if (data.getTargetObject() instanceof IModule) {
				module = (IModule) data.getTargetObject();
			}

			if (module != null) {
				return module.getModuleName();
			}
			return NO_VALUE;
		}
	},
	MODULE_BY_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getUserByName(notifEvent);
		}
	},
	MODULE_EVENT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return notifEvent.getName();
		}
	},
	/*
	 * Room for Document-specific definitions defined as DOCUMENT_<keyword>, which have their source/context in a
	 * certain Document.
	 */
	DOCUMENT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			IModule module = null;
			IPObjectNotificationData data = getIPObjectNotificationData(notifEvent);
			if (data == null) {
				return NO_VALUE;
			}
			if ("document-deleted".equals(notifEvent.getId()) && data.getBefore() instanceof IModule) {
				module = (IModule) data.getBefore();
			} else if (data.getTargetObject() instanceof IModule) {
				module = (IModule) data.getTargetObject();
			}

			if (module != null) {
				// Unlike MODULE_NAME, the name is built from the module's local id through
				// ModuleUtils, using the "document-deleted" event to choose the before snapshot.
				return ModuleUtils.getModuleNameWithSpace(module.getLocalId());
			}
			return NO_VALUE;
		}
	},
	DOCUMENT_BY_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return getUserByName(notifEvent);
		}
	},
	DOCUMENT_EVENT_NAME {
		@Override
		String parse(final INotificationEvent notifEvent) {
			return notifEvent.getName();
		}
	},
    PROJECT{
        @Override
        String parse(final INotificationEvent notifEvent){
            String projectLabel = "";
            // Each step is null-checked, so a missing event, data or project yields an empty
            // label.
            if(notifEvent != null && notifEvent.getNotificationData() != null && notifEvent.getNotificationData().getProject() != null) {
            IProject project = notifEvent.getNotificationData().getProject();
                // An unresolvable project is shown by its id instead of its name.
                projectLabel = project.isUnresolvable()?project.getId():project.getName();
            }
            return projectLabel;
        }
    },
    TESTRUN_STATUS {
        @Override
        String parse(final INotificationEvent notifEvent) {
           // All TESTRUN_ keys resolve the run through getObject with prototype "TestRun" and give
           // an empty string when the event does not carry one.
           ITestRun testRun = (ITestRun)getObject("TestRun", notifEvent);
           if(testRun != null) {
               IEnumOption status = testRun.getStatus();
               if(status != null) {
                   return status.getName();
               }
           }
            return "";
        }
    },
    TESTRUN_ID {
        @Override
        String parse(final INotificationEvent notifEvent) {
            ITestRun testRun = (ITestRun)getObject("TestRun", notifEvent);
            if(testRun != null) {
                return testRun.getId();
            }
            return "";
        }
    },
    TESTRUN_LABEL {
        @Override
        String parse(final INotificationEvent notifEvent) {
            ITestRun testRun = (ITestRun)getObject("TestRun", notifEvent);
            if(testRun != null) {
                return testRun.getLabel();
            }
            return "";
        }
    },
    TESTRUN_GROUP_ID {
        @Override
        String parse(final INotificationEvent notifEvent) {
            ITestRun testRun = (ITestRun)getObject("TestRun", notifEvent);
            if(testRun != null && testRun.getGroupId() != null) {
                return testRun.getGroupId();
            }
            return "";
        }
    },
    TESTRUN_EVENT_NAME {
        @Override
        String parse(final INotificationEvent notifEvent){
            ITestRun testRun = (ITestRun)getObject("TestRun", notifEvent);
            if(testRun != null) {
                // Only status-changed and finished events use the parameterized name: for id
                // "testrun-finished" the key is
                // "notifications.event.testrun-finished.nameWithParam", filled with the status
                // name; every other case returns the plain event name.
                if("testrun-status-changed".equals(notifEvent.getId()) || "testrun-finished".equals(notifEvent.getId())) {
                    IStatusOpt status = testRun.getStatus();
                    if (status != null) {
                        String key = String.format("notifications.event.%s.nameWithParam", notifEvent.getId());
                        return Localization.getString(key, new String[]{status.getName()});
                    }
                }
                return notifEvent.getName();
            }
            return "";
        }
    },
    PLAN_STATUS {
        @Override
        String parse(final INotificationEvent notifEvent) {
            IPlan plan = (IPlan)getObject("Plan", notifEvent);
            if(plan != null) {
                IEnumOption status = plan.getStatus();
                if(status != null) {
                    return status.getName();
                }
            }
            return "";
        }
    },
    PLAN_ID {
        @Override
        String parse(final INotificationEvent notifEvent) {
            IPlan plan = (IPlan)getObject("Plan", notifEvent);
            if(plan != null) {
                return plan.getId();
            }
            return "";
        }
    },
    PLAN_LABEL {
        @Override
        String parse(final INotificationEvent notifEvent) {
            IPlan plan = (IPlan)getObject("Plan", notifEvent);
            if(plan != null) {
               return getLabel(plan);
            }
            return "";
        }

        @NotNull
        private String getLabel(@NotNull IPlan plan){
            DateOnly dateOnly = plan.getDueDate();
            if(dateOnly != null) {
                return plan.getLabel() + " (" + dateOnly.toString() + ")";
            }
            return plan.getLabel();
        }
    },
    PLAN_EVENT_NAME {
        @Override
        String parse(final INotificationEvent notifEvent){
            IPlan plan = (IPlan)getObject("Plan", notifEvent);
            if(plan != null) {
                // Only "plan-status-changed" with a known status uses the parameterized
                // localization key; other plan events keep the plain event name.
                if("plan-status-changed".equals(notifEvent.getId())) {
                    IStatusOpt status = plan.getStatus();
                    if (status != null) {
                        String key = String.format("notifications.event.%s.nameWithParam", notifEvent.getId());
                        return Localization.getString(key, new String[]{status.getName()});
                    }
                }
                return notifEvent.getName();
            }
            return "";
        }
    };

    /**
     * Invoked through the default IParsedValueFinder with the event given to parseSubject; the
     * result replaces the $KEY$ text in the subject.
     */
    abstract String parse(INotificationEvent notifEvent);

    /**
     * Stays null when the platform was not initialized as the class loaded, and every constant
     * that reads a user through it depends on it being set.
     */
    private static IProjectService ps;
    private static IRepositoryConfigService rcs;
    /**
     * Both fallback texts are localized once, when the enum class is initialized.
     */
    private static final String NO_VALUE = Localization.getString("definition.noValue");
    private static final String NO_USER = Localization.getString("definition.noUser");
    /**
     * The finder used by the two-argument parseSubject; it maps a placeholder key to the constant
     * of the same name.
     */
    private static final IParsedValueFinder parsedValueFinder;

    static {
        if (PlatformContext.isInitialized()) {
            ps = PlatformContext.getPlatform().lookupService(IProjectService.class);
            rcs = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        }
        parsedValueFinder = new IParsedValueFinder() {
            @Override
            @Nullable
            public String getValue(@NotNull String key, @NotNull INotificationEvent notifEvent) {
                try {
                    // valueOf needs the exact, case-sensitive constant name; an unknown key throws
                    // IllegalArgumentException, which becomes null so parseSubject keeps "$key$"
                    // in the text.
                    AnnouncementSubjectParser asp = Enum.valueOf(AnnouncementSubjectParser.class, key);
                    return asp.parse(notifEvent);
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
        };
    }

    /*
     * FUNCTIONS (USED BY ENUM IMPLEMENTING CLASSES)
     */

    private static IBuild getBuild(final INotificationEvent notifEvent) {
        // Returns a build only when the event carries object data whose target object is an
        // IBuild; every BUILD_ key except BUILD_PROJECT_NAME yields NO_VALUE otherwise.
        IPObjectNotificationData nData;
        IPObject targetObject;
        if ((nData = getIPObjectNotificationData(notifEvent)) == null) {
            return null;
        }

        if ((targetObject = nData.getTargetObject()) instanceof IBuild) {
            return (IBuild) targetObject;
        }
        return null;
    }

    private static IPObject getObject(final String proto, final INotificationEvent notifEvent) {
        IPObjectNotificationData notifData = getIPObjectNotificationData(notifEvent);
        if (notifData != null) {
            // Prefers the after snapshot so creations and updates show the new state, using the
            // before snapshot only when after is null.
            IPObject object = notifData.getAfter() != null ? notifData.getAfter() : notifData.getBefore();
            if (object.getPrototype().getName().equals(proto)) {
                return object;
            }
        }
        return null;
    }

    @NotNull
    private static String getUserByName(@NotNull final INotificationEvent notifEvent) {
        // Without a user id the result is NO_USER; otherwise the user is fetched through the
        // project service and formatted by the overload below.
        String userId = notifEvent.getUserId();
        return userId != null ? getUserByName(ps.getUser(userId)) : NO_USER;
    }

    @NotNull
    private static String getUserByName(@Nullable IUser user) {
        String byName = NO_USER;

        if (user != null) {
            // An unresolvable user has no readable name, so its local object name is shown
            // instead.
            if (user.isUnresolvable()) {
                byName = user.getLocalId().getObjectName();
            } else {
                byName = user.getName();
            }
        }

        return byName;
    }

    private static IPObjectNotificationData getIPObjectNotificationData(final INotificationEvent notifEvent) {
        INotificationData nData = notifEvent.getNotificationData();
        // instanceof is also false for null, so an event without data returns null here as well.
        if (!(nData instanceof IPObjectNotificationData)) {
            return null;
        }

        return (IPObjectNotificationData) nData;
    }

    private static NotificationSettings getNotificationSettings() {
        // Settings are read from the global "default" context under the SMTP configuration id, and
        // the result is cast to NotificationSettings.
        IConfig readConfiguration = rcs.getReadConfiguration(NotificationEventHandler.SMTP_CONFIG_ID, ContextId.getGlobalContextId("default"));
        return (NotificationSettings) readConfiguration.getData();
    }

    private static boolean isStatusChange(IPObjectNotificationData data) {
        // True as soon as any diff in the change is on the field "status"; a missing change or
        // diff array means no status change.
        if (data.getChange() != null) {
            IFieldDiff[] diffs = data.getChange().getDiffs();
            if (diffs != null) {
                for (IFieldDiff diff : diffs) {
                    if ("status".equals(diff.getFieldName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static IWorkItem getInformativeWorkItem(IPObjectNotificationData data) {
        IPObject before;
        IPObject after;
        boolean isUpdate, isCreate;

        before = data.getBefore();
        after = data.getAfter();
        // Both snapshots mean an update and only an after snapshot means a creation; a deletion,
        // with only a before snapshot, yields null.
        isUpdate = before != null && after != null;
        isCreate = before == null && after != null;

        IWorkItem informative = null;
        if (isUpdate) {
            // For updates, the first diff on "watches" or "votes" supplies the informative item:
            // its first removed element, or else its first added one, cast to IWorkItem. The loop
            // stops at that diff even when both of its sets are empty.
            IFieldDiff[] diffs = data.getChange().getDiffs();
            for (IFieldDiff diff : diffs) {
                if ("watches".equals(diff.getFieldName()) || "votes".equals(diff.getFieldName())) {
                    if (diff.getRemoved() != null && diff.getRemoved().size() != 0) {
                        informative = (IWorkItem) diff.getRemoved().iterator().next();
                    } else if (diff.getAdded() != null && diff.getAdded().size() != 0) {
                        informative = (IWorkItem) diff.getAdded().iterator().next();
                    }
                    break;
                }
            }

            // In this branch after is non-null, so without a watch or vote item the after snapshot
            // is returned.
            IPObject changed = data.getAfter() != null ? data.getAfter() : data.getBefore();
            return (IWorkItem) (informative == null ? changed : informative);
        } else if (isCreate) {
            return (IWorkItem) after;
        }

        return null;

    }

    /**
     * Uses the default finder, so keys resolve to enum constants of the same name.
     */
    public static String parseSubject(String rawText, INotificationEvent notifEvent) {
        return parseSubject(rawText, notifEvent, parsedValueFinder);
    }

    public static String parseSubject(String rawText, INotificationEvent notifEvent, IParsedValueFinder parsedValueFinder) {
        StringBuilder resultText = new StringBuilder();
        int varIndex = -1;
        /*
         * Adding text before $ + $ and after $ + $.
         */
        int fromPos = 0;
        // Each pair of "$" marks one key, and the text between the previous key and the opening
        // "$" is copied verbatim; "[$SERVER_PREFIX$] $WI_ID$" gives "[" + prefix + "] " + id.
        while ((varIndex = rawText.indexOf("$", fromPos)) != -1) {
            int varEnd = rawText.indexOf("$", varIndex + 1);
            // An opening "$" without a closing one ends the scan, and the tail after the loop
            // copies it through unchanged.
            if (varEnd == -1) {
                break;
            }

            resultText.append(rawText.substring(fromPos, varIndex));
            String var = rawText.substring(varIndex + 1, varEnd);
            String parsedVar = parsedValueFinder.getValue(var, notifEvent);
            // Unknown keys are written back with their delimiters; "$$" gives an empty key, no
            // constant matches it, and "$$" stays in the text.
            if (parsedVar == null) {
                parsedVar = "$" + var + "$";
            }
            resultText.append(parsedVar);
            // Scanning resumes after the closing "$", so it cannot open the next key: in "$A$B$"
            // the key is A, and "B$" has no closing "$" and is copied as is.
            fromPos = varEnd + 1;
        }
        if (fromPos < rawText.length()) {
            resultText.append(rawText.substring(fromPos));
        }
        return resultText.toString();
    }

    /**
     * Resolves one placeholder key for an event; returning null marks the key as unknown so that
     * parseSubject keeps it literally.
     */
    public interface IParsedValueFinder {
        @Nullable
        String getValue(@NotNull String key, @NotNull INotificationEvent notifEvent);
    }

}
