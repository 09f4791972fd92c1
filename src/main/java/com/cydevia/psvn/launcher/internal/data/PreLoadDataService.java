/*
 * Warms platform caches after startup on a background daemon thread, so later requests find
 * configuration, enumerations, roles and calendars already loaded. Control runs start → startImpl
 * → executeAsSystemUser, which by default nests a thread-dump-suppression context and a location
 * caching context around preload(), then refreshes enumerations. preload() first loads
 * repository-wide data, then data for every project context, and each step touches objects only
 * for their loading effect and discards the results. The fields tick and name time the current
 * step for debug logging. context2controlKeys caches the work item types of each context for the
 * duration of preload and is cleared and nulled when preload ends.
 */
package com.cydevia.psvn.launcher.internal.data;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PreLoadDataService
{

	@NotNull
	private static final Logger log = Logger.getLogger(PreLoadDataService.class);

	@NotNull
	private final ITrackerService trackerService;

	@NotNull
	private final IProjectService projectService;

	@NotNull
	private final IContextService contextService;

	@NotNull
	private final IDataService dataService;

	@NotNull
	private final ISecurityService securityService;

	@NotNull
	private final IRepositoryConfigService configService;

	@NotNull
	private final IRepositoryService repoService;

	@NotNull
	private final ICustomFieldsService customFieldsService;

	@Nullable
	private MeasureTime tick;

	@Nullable
	private String name;

	/**
	 * Lazily filled by getControlKeys: context id → work item type options of that context, used
	 * as control keys for option and custom field lookups.
	 */
	private Map<IContextId, Set<Object>> context2controlKeys = new HashMap<IContextId, Set<Object>>();

	/**
	 * Folders relative to a context's root location; preloadConfigLocations lists the
	 * sub-locations of each one under every context.
	 */
	@NotNull
	private final List<String> projectConfigLocs = Arrays.asList(".cydevia/builder", //$NON-NLS-1$
			".cydevia/documents/fields", // //$NON-NLS-1$
			".cydevia/documents/merge", // //$NON-NLS-1$
			".cydevia/documents/workflow", // //$NON-NLS-1$
			".cydevia/hats/_default/portal", // //$NON-NLS-1$
			".cydevia/hats/_default/tracker", // //$NON-NLS-1$
			".cydevia/jobs", // //$NON-NLS-1$
			".cydevia/notifications", // //$NON-NLS-1$
			".cydevia/notifications/layout", // //$NON-NLS-1$
			".cydevia/oslc", // //$NON-NLS-1$
			".cydevia/portal", // //$NON-NLS-1$
			".cydevia/reports", // //$NON-NLS-1$
			".cydevia/security", // //$NON-NLS-1$
			".cydevia/synchronizer", // //$NON-NLS-1$
			".cydevia/testing/configuration", // //$NON-NLS-1$
			".cydevia/testing/configuration/workflow", // //$NON-NLS-1$
			".cydevia/tracker", // //$NON-NLS-1$
			".cydevia/tracker/fields", // //$NON-NLS-1$
			".cydevia/tracker/workflow", // //$NON-NLS-1$
			".cydevia/user-management", // //$NON-NLS-1$
			".cydevia/wiki"); //$NON-NLS-1$

	/**
	 * All services are resolved at construction, so the platform must already be running; the data
	 * and custom fields services come through the tracker service.
	 */
	public PreLoadDataService()
	{
		this.trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
		this.projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
		this.contextService = PlatformContext.getPlatform().lookupService(IContextService.class);
		this.securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
		this.configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
		this.repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
		this.dataService = trackerService.getDataService();
		this.customFieldsService = dataService.getCustomFieldsService();
	}

	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() {
				startImpl();
			}
		} , "PreLoadDataService"); //$NON-NLS-1$
		// As a daemon the preload thread does not keep the JVM alive, and start() returns without
		// waiting for it.
		t.setDaemon(true);
		t.start();
	}

	private void startImpl()
	{
		final MeasureTime measureTime = new MeasureTime();
		// Boolean.getBoolean is true only when the system property equals "true" (ignoring case);
		// skipping also skips the enumeration refresh.
		if (Boolean.getBoolean("skip.data.preloading")) { //$NON-NLS-1$
			log.info("Preloading data skipped"); //$NON-NLS-1$
			return;
		}
		log.info("Preloading data ..."); //$NON-NLS-1$
		// Any Exception is caught below, so blockEnded and the summary run after both success and
		// failure.
		TxLogger.blockBegan("PreloadDataService"); //$NON-NLS-1$
		try
		{
			executeAsSystemUser();
			log.info("Preloading data FINISHED took " + measureTime); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			log.info("Preloading data FAILED took " + measureTime, ex); //$NON-NLS-1$
		}
		TxLogger.blockEnded();
		TxLogger.logGlobalSummary("Summary after preload"); //$NON-NLS-1$
	}

	private void executeAsSystemUser() // NO_UCD (use private)
	{
		dataService.getSecurityService().doAsSystemUser(new PrivilegedAction()
		{
			public Object run()
			{
				// The older path runs preload() directly, without the thread-dump and location
				// caching contexts.
				if (Boolean.getBoolean("use.old.data.preloading")) { //$NON-NLS-1$
					log.info("Using old data preloading"); //$NON-NLS-1$
					preload();
					refreshEnumerations();
					return null;
				}
				executeInDoNotDumpThreadsContext();
				// The enumeration refresh runs after the caching contexts have closed, in both
				// branches.
				refreshEnumerations();
				return null;
			}
		});
	}

	private void executeInDoNotDumpThreadsContext(){
		// try-with-resources closes the context even when preload throws.
		try(DoNotDumpThreadsContext ctx = new DoNotDumpThreadsContext();
		    ) {
			executeInLocationCacheContext();
		}
	}

	private void executeInLocationCacheContext()
	{
		// The single-element array is a shared holder: the same array is passed to the results
		// caching context and to LocationCacheContext.
		final Object[] cacheRef = new Object[1];
		configService.executeInDataHandlerResultsCachingContext(cacheRef, new RunnableWEx()
	    {
	        @Override
	        public Object runWEx() throws Exception
	        {
	            try(LocationCacheContext ctx = new LocationCacheContext(cacheRef, true)) {
	                preload();
	            }
	            return null;
	        }
	    });
	}

	private void preload()
	{
		// Statistics are printed before and after, so the log shows the cache's growth during
		// preload.
		LocationCacheContext.printStatistics();
		preloadContextIndependentPart();
		preloadContextDependentPart();
		// Cleared only after both parts, because both use the per-context control keys;
		// nextTick(null) then logs the last step's time.
		context2controlKeys.clear();
		context2controlKeys = null;
		nextTick(null);
		LocationCacheContext.printStatistics();
	}

	private void refreshEnumerations()
	{
		if (Configuration.getInstance().database().refreshEnumsInDataPreloading())
			dataService.refreshEnumerations(null);
	}

	@NotNull
	private IContextId getRepoContextId()
	{
		// The repository context is that of the project group at "/" in repository "default".
		return projectService.getProjectGroupAtLocation(
				Location.getLocation("default", "/", null)).getContextId(); //$NON-NLS-1$ //$NON-NLS-2$
	}

    private void preloadConfigLocationForProjectGroups()
    {
        TransactionExecuter.execute(new RunnableWEx<Void>()
        {
            @Override
            public Void runWEx() throws Exception
            {
                // Every project group gets its whole root listed, since passing null configLocs
                // skips the folder list.
                List<IProjectGroup> projectGroups = dataService.searchInstances("ProjectGroup", null, "name");
                projectGroups.stream().forEach(projectGroup -> preloadConfigLocations(
                        projectGroup.getContextId(), null));
                return null;
            }
        });
    }

	@NotNull
	private IContextId[] getAllContextIds()
	{
		Set<IContextId> contextIds = new HashSet<IContextId>();
		// A null entry is kept in the set; preloadUsers receives it among the role contexts,
		// preloadContext is never called for it, and the context count log subtracts one for it.
		contextIds.add(null);
		contextIds.add(getRepoContextId());
		IPObjectList projects = projectService.searchProjects(null);
		for (Object obj : projects)
		{
			IProject project = (IProject) obj;
			try
			{
				// A project that throws here is left out of the context set, and the remaining
				// projects are still processed.
				project.resolve();
				contextIds.add(project.getContextId());
				project.forget();
			}
			catch (RuntimeException ex)
			{
			} // NOSONAR
		}
		return contextIds.toArray(new IContextId[0]); // NOSONAR
	}

	private void preloadContextIndependentPart()
	{
		final IContextId repoContextId = getRepoContextId();
		TransactionExecuter.execute(new RunnableWEx<Void>()
		{
			@Override
			public Void runWEx() throws Exception
			{
				// Each nextTick call logs the time of the step before it and starts timing the
				// named step.
				nextTick("caching configuration locations"); //$NON-NLS-1$
				preloadConfigLocations(repoContextId, projectConfigLocs);
				nextTick("loading time points"); //$NON-NLS-1$
				preloadInstances("TimePoint"); //$NON-NLS-1$
				nextTick("loading categories"); //$NON-NLS-1$
				preloadInstances("Category"); //$NON-NLS-1$
				nextTick("loading roles for repository level"); //$NON-NLS-1$
				securityService.getGlobalRoles();
				nextTick("loading shortcuts for repository level"); //$NON-NLS-1$
				preloadShortcuts(repoContextId);
				return null;
			}
		});
	}

	private void preloadConfigLocations(@NotNull IContextId contextId, @Nullable List<String> configLocs)
	{
		ILocation location = contextService.getContextforId(contextId).getLocation();

		// Contexts without a location are skipped entirely.
		if (location == null)
			return;

		if (configLocs == null)
		{
			getSubLocations(location);
			return;
		}

		configLocs.forEach(configLoc -> {
			ILocation loc = location.append(configLoc);
			getSubLocations(loc);
		});
	}

	private void getSubLocations(@NotNull ILocation loc)
	{
		IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection(loc);
		// The returned sub-locations are discarded; the call is made for its loading effect.
		connection.getSubLocations(loc, false);
	}

	private void preloadUsers(@NotNull IContextId ... contextIds)
	{
		List<IPObject> users = dataService.searchInstances(dataService.getPrototype("User"), null, null); //$NON-NLS-1$ // NOSONAR
		log("number of users is " + users.size()); //$NON-NLS-1$

		// Calendars are loaded only when the license is activated; the default calendar is loaded
		// once before the per-user loop.
		boolean preloadCalendars = LicenseSecurityManager.getLicenseManager().isActivated();
		if (!preloadCalendars)
			log("skipping preloading of user calendars (product not activated)"); //$NON-NLS-1$

		IPlanningManager planningManager = trackerService.getPlanningManager();

		if (preloadCalendars)
			planningManager.getDefaultWorkingCalendar();

		for (IPObject user : users)
		{
			try
			{
				user.resolve();
				String userId = user.getLocalId().getObjectName();
				// Roles for each user are requested across all contexts at once, including the
				// null entry.
				securityService.getRolesForUser(userId, contextIds);

				if (preloadCalendars)
					planningManager.getWorkingCalendarForUser(userId, false);

				user.forget();
			}
			catch (RuntimeException ex)
			{
				// A failing user is logged and skipped, and the loop goes on with the next user.
				log.warn("cannot load roles: " + ex.getLocalizedMessage() + " for user " + user.getUri(), ex); //$NON-NLS-1$ //$NON-NLS-2$ // NOSONAR
			}
		}
	}

	private void preloadContextDependentPart()
	{
		nextTick("preloading project groups"); //$NON-NLS-1$
		preloadConfigLocationForProjectGroups();
		nextTick("getting all contexts"); //$NON-NLS-1$
		final IContextId[] contextIds = getAllContextIds();
		// For example, the repository plus three projects give {null, repo, p1, p2, p3}, so the
		// log reports 4.
		log("number of contexts is " + (contextIds.length - 1)); //$NON-NLS-1$

		// Users are loaded in one execute call; afterwards each non-null context gets its own
		// execute call.
		TransactionExecuter.execute(new RunnableWEx<Void>()
		{
			@Override
			public Void runWEx() throws Exception
			{
				nextTick("loading users"); //$NON-NLS-1$
				preloadUsers(contextIds);
				nextTick(null);
				return null;
			}
		});

		for (final IContextId contextId : contextIds)
			if (contextId != null)
				TransactionExecuter.execute(new RunnableWEx<Void>()
				{
					@Override
					public Void runWEx() throws Exception
					{
						preloadContext(contextId);
						return null;
					}
				});
	}

	private void preloadContext(@NotNull IContextId contextId)
	{
		long t1 = System.currentTimeMillis();
		log("loading for context: " + contextId); //$NON-NLS-1$
		nextTick("caching configuration locations"); //$NON-NLS-1$
		// The steps below run in a fixed order; only failures in options, shortcuts and custom
		// fields are caught per step, inside those helpers.
		preloadConfigLocations(contextId, projectConfigLocs);

		nextTick("loading shortcuts"); //$NON-NLS-1$
		preloadShortcuts(contextId);

		nextTick("loading workitem types"); //$NON-NLS-1$
		preloadOptions(contextId, "work-item-type"); //$NON-NLS-1$

		nextTick("loading severities"); //$NON-NLS-1$
		preloadOptions(contextId, "severity"); //$NON-NLS-1$

		nextTick("loading statuses"); //$NON-NLS-1$
		preloadOptions(contextId, "status"); //$NON-NLS-1$

		nextTick("loading resolutions"); //$NON-NLS-1$
		preloadOptions(contextId, "resolution"); //$NON-NLS-1$

		nextTick("loading priority"); //$NON-NLS-1$
		preloadOptions(contextId, "priority"); //$NON-NLS-1$

		nextTick("loading approval status"); //$NON-NLS-1$
		preloadOptions(contextId, "approval-status"); //$NON-NLS-1$

		nextTick("loading workitem link role"); //$NON-NLS-1$
		preloadOptions(contextId, "wi-link-role"); //$NON-NLS-1$

		nextTick("loading builder workitem link role"); //$NON-NLS-1$
		preloadOptions(contextId, "build-wi-link-role"); //$NON-NLS-1$

		nextTick("loading hyperlink role"); //$NON-NLS-1$
		preloadOptions(contextId, "hyperlink-role"); //$NON-NLS-1$

		nextTick("loading planning constraints"); //$NON-NLS-1$
		preloadOptions(contextId, "planning-constrains"); //$NON-NLS-1$

		nextTick("loading custom fields"); //$NON-NLS-1$
		preloadCustomAttributes(contextId);

		nextTick(null);
		long t2 = System.currentTimeMillis();
		log("Context was processed: " + (t2 - t1) + "ms."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void log(@NotNull String message)
	{
		log.debug("\t" + message); //$NON-NLS-1$
	}

	private void nextTick(@Nullable String next)
	{
		// For example, nextTick("a") then nextTick("b") logs "a TOOK …" and "b ...";
		// nextTick(null) logs the last time and resets both fields.
		if (tick != null)
			log.debug("\t" + name + " TOOK " + tick); //$NON-NLS-1$ //$NON-NLS-2$
		if (next != null)
		{
			name = next;
			tick = new MeasureTime();
			log.debug("\t" + name + " ... "); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			name = null;
			tick = null;
		}
	}

	@NotNull
	@SuppressWarnings("unchecked")
	private Set<Object> getControlKeys(@NotNull IContextId contextId)
	{
		// The first call for a context reads the WorkItem "type" enumeration and copies its
		// options into a LinkedHashSet, keeping their order; later calls reuse that set.
		Set<Object> result = context2controlKeys.get(contextId);
		if (result == null)
		{
			IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", "type", contextId); //$NON-NLS-1$ //$NON-NLS-2$
			result = new LinkedHashSet(enumeration.getAllOptions());
			context2controlKeys.put(contextId, result);
		}
		return result;
	}

	private void preloadOptions(@NotNull IContextId contextId, @NotNull String enumerationId)
	{
		try
		{
			preloadOptions(contextId, TypeFactory.getInstance().getEnumType(enumerationId));
		}
		catch (RuntimeException ex)
		{
			// The failure is logged per enumeration, so the remaining steps for the context still
			// run.
			log.warn("cannot load options: " + ex.getLocalizedMessage() + " in project " + contextId.toNormalizedString() //$NON-NLS-1$ //$NON-NLS-2$ // NOSONAR
					, ex);
		}
	}

	private void preloadOptions(@NotNull IContextId contextId, @NotNull IEnumType enumType)
	{
		IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, contextId);
		// Object-backed enumerations are not touched.
		if (enumeration instanceof IObjectEnumeration)
			return;
		// All options are loaded first, then the subset available for each work item type.
		touchOptions(enumeration.getAllOptions());

		Set<Object> controlKeys = getControlKeys(contextId);

		for (Object controlKey : controlKeys)
			touchOptions(enumeration.getAvailableOptions(controlKey));
	}

	private static void touchOptions(@NotNull List<IEnumOption> options)
	{
		for (IEnumOption option : options)
			option.getSequenceNumber();
	}

	private void preloadShortcuts(@NotNull IContextId contextId)
	{
		try
		{
			IConfig projectConfiguration = configService.getReadConfiguration("com.cydevia.shortcuts", contextId); //$NON-NLS-1$
			// The configuration data is read only to load it, and the result is dropped.
			projectConfiguration.getData();
		}
		catch (RuntimeException ex)
		{
			log.warn("cannot load shortcuts: " + ex.getLocalizedMessage() + " in project " + contextId.toNormalizedString() //$NON-NLS-1$ //$NON-NLS-2$ // NOSONAR
					, ex);
		}
	}

	private void preloadInstances(@NotNull String proto)
	{
		List<IPObject> pObjects = dataService.searchInstances(dataService.getPrototype(proto), null, null); // NOSONAR
		for (IPObject pObject : pObjects)
		{
			try
			{
				pObject.resolve();
				pObject.forget();
			}
			catch (RuntimeException ex)
			{
			} // NOSONAR
		}
	}

	private void preloadCustomAttributes(@NotNull IContextId contextId)
	{
		Set<IEnumType> types = new LinkedHashSet<IEnumType>();
		try
		{
			// Enum types are collected from all WorkItem custom fields plus those defined per work
			// item type; the set keeps each type once, so each is preloaded once.
			collectTypesFromCustomFields(customFieldsService.getAllCustomFields("WorkItem", contextId), types); //$NON-NLS-1$
			Set<Object> controlKeys = getControlKeys(contextId);
			for (Object controlKey : controlKeys)
				collectTypesFromCustomFields(customFieldsService.getDefinedCustomFields("WorkItem", contextId, //$NON-NLS-1$
						controlKey), types);
			for (IEnumType type : types)
				preloadOptions(contextId, type);
		}
		catch (RuntimeException ex)
		{
			log.warn("cannot load custom fields: " + ex.getLocalizedMessage() + " in project " //$NON-NLS-1$ //$NON-NLS-2$
							+ contextId.toNormalizedString(), ex); // NOSONAR
		}
	}

	private static void collectTypesFromCustomFields(@NotNull List<ICustomField> fields, @NotNull Set<IEnumType> types)
	{
		for (ICustomField field : fields)
		{
			IType type = field.getType();
			// List fields are unwrapped, so a list-of-enum field adds its item enum type; other
			// types are ignored.
			if (type instanceof IListType)
				type = ((IListType) type).getItemType();
			if (type instanceof IEnumType)
				types.add((IEnumType) type);
		}
	}
}
