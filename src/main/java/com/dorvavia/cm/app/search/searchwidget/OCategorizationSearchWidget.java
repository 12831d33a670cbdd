/*
 * Search widget that builds one categorization selector per category source and turns the
 * selections into both Lucene clauses and a Solr query decorator. initSelf collects definitions
 * from numbered parameters on the enclosing CategorizedSearch policy, falls back to the global
 * department when none resolve, and then appends the user's working sites that carry category
 * dimensions; it creates an expandable, labelled selector for each. postDecode stores each
 * selector and rebuilds the decorator, while buildSearchQuery reads the selectors afresh at query
 * time. Both paths expand selections with the sub-category transformer created in initSelf, so
 * initSelf must run first. initRemoteSearch can replace the selectors with one for a supplied
 * provider and preload a categorization.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.CategorizedSearchPolicy;
import com.dorvavia.cm.app.search.OCategorizedSearch;
import com.dorvavia.cm.app.search.categorization.ArticleCategorizationPolicy;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationDepartmentPolicy;
import com.dorvavia.cm.app.search.categorization.CategorizationProvider;
import com.dorvavia.cm.app.search.categorization.CategorizationTransformer;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.OContentCategorizationPolicyWidget;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.app.widget.impl.CustomContentSession;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.indexer.CategorizationExpanderFactory;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderDimensionLucene;
import com.dorvavia.metadata.util.CategorizationToMetadata;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.querydecorators.WithCategorization;
import com.dorvavia.search.solr.querydecorators.WithDecorators;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class OCategorizationSearchWidget extends OWidgetBase implements
OSearchWidget, RemoteSearchWidget, QueryDecorator {

	private static Logger LOG = LogUtil.getLog();

	/**
	 * External id of the department whose category dimension list supplies the fallback
	 * departments when no numbered department parameter resolves.
	 */
	public final static String GLOBAL_CATEGORIZATION_DEPARTMENT = "p.GlobalCategoryDimensionDepartment";

	/**
	 * Pairs a source of category dimensions with an optional list of dimension ids; definitions
	 * from defaults and working sites carry null here, and the value is passed to
	 * setCategorizationDimensions unchanged.
	 */
	private class CategorizationDefinition {
		private final List<ContentId> dimensions;
		private final CategoryDimensionListProvider dimensionListProvider;

		public CategorizationDefinition(
				CategoryDimensionListProvider dimensionListProvider,
				List<ContentId> dimensions) {
			this.dimensionListProvider = dimensionListProvider;
			this.dimensions = dimensions;
		}

		public CategoryDimensionListProvider getDimensionListProvider() {
			return dimensionListProvider;
		}

		public List<ContentId> getDimensions() {
			return dimensions;
		}
	}

	/**
	 * Current selectors in creation order; the list is rebuilt as a whole by
	 * initCategorySelectWidgetsFromCategorizationFilterList and read by postDecode,
	 * updateQueryDecorator, buildSearchQuery and initRemoteSearch.
	 */
	List<OContentCategorizationPolicyWidget> categorySelectWidgets =
			new ArrayList<OContentCategorizationPolicyWidget>();

	/**
	 * Converts a categorization's metadata dimensions into Lucene query text in buildSearchQuery.
	 */
	private BuilderCategorization builderCategorization = new BuilderCategorization(
			new BuilderDimensionLucene());

	/**
	 * Expands a categorization to include its sub-categories; it stays null until initSelf assigns
	 * it, so transforming a selection earlier throws NullPointerException.
	 */
	CategorizationTransformer includeSubCategoriesTransform;
	/**
	 * Rebuilt by updateQueryDecorator; while it is still null, decorate returns the incoming query
	 * unchanged.
	 */
	private QueryDecorator queryDecorator = null;

	/**
	 * Assigned at the start of initSelf because the parameter and default lookups read it during
	 * the same call.
	 */
	private PolicyCMServer cmServer;

	@Override
	public void initSelf(@SuppressWarnings("rawtypes") OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		// Any failure here, including the OrchidException that wraps a CMException, is caught by
		// the outer handler and rethrown as an unchecked RuntimeException.
		try {
			cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
			try {
				CustomContentSession contentSession = createCustomContentSession(oc);
				initCategorySelectWidgets(cmServer, oc, contentSession);
			} catch (CMException e) {
				throw new OrchidException(e);
			}
			includeSubCategoriesTransform = new CategorizationExpanderFactory()
			.create(cmServer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Runs after the transformer exists, so the initial decorator reflects the selectors'
		// starting state.
		updateQueryDecorator();
	}

	private CustomContentSession createCustomContentSession(OrchidContext oc) {
		CustomContentSession contentSession = new CustomContentSession(
				oc);
		// Every session used to create selectors carries rendermode set to small.
		contentSession.setValue((Object) "rendermode", "small");
		return contentSession;
	}

	@SuppressWarnings("unchecked")
	private void initCategorySelectWidgets(PolicyCMServer cmServer,
			@SuppressWarnings("rawtypes") OrchidContext oc,
			CustomContentSession contentSession) throws CMException,
			OrchidException {

		// Parameter or default definitions come first and working-site definitions are appended
		// after them, so the selectors appear in that order.
		List<CategorizationDefinition> categorizationList =
				getCategorizationFiltersFromParameters(oc, contentSession);

		Policy userData = WidgetCMUserUtil.getUserDataPolicy(contentSession
				.getUser());

		// Only user data that exposes working sites adds definitions; other user data adds nothing
		// here.
		if (userData instanceof WorkingSitesProvider) {
			PolicyCMServer policyCMServer = contentSession.getPolicyCMServer();

			ContentId[] workingSites = ((WorkingSitesProvider) userData)
					.getWorkingSites();

			for (ContentId contentId : workingSites) {
				Policy site = policyCMServer.getPolicy(contentId);
				if (site instanceof CategoryDimensionListProvider) {

					ContentList categoryDimensions = ((CategoryDimensionListProvider) site)
							.getCategoryDimensions();

					// Sites with a null or empty dimension list are skipped, so no selector is
					// made for them.
					if (categoryDimensions != null && categoryDimensions.size() > 0) {

						CategorizationDefinition filter = new CategorizationDefinition(
								(CategoryDimensionListProvider) site, null);
						categorizationList.add(filter);
					}
				}

			}
		}

		initCategorySelectWidgetsFromCategorizationFilterList(oc, contentSession,
				categorizationList);

	}

	private void initCategorySelectWidgetsFromCategorizationFilterList(
			OrchidContext oc, CustomContentSession contentSession,
			List<CategorizationDefinition> categorizationFilters)
			throws CMException, OrchidException {
		// Each old selector's parent is discarded before the list is cleared, so reinitializing
		// from initRemoteSearch replaces the selectors shown instead of adding to them.
		for (OContentCategorizationPolicyWidget widget : categorySelectWidgets) {
			discardChild(widget.getParent());
		}
		categorySelectWidgets.clear();

		for (CategorizationDefinition categorizationFilter : categorizationFilters) {
			OContentCategorizationPolicyWidget widget = createAndAddCategorySelectWidget(
					this, categorizationFilter, oc, contentSession);

			categorySelectWidgets.add(widget);
		}
	}

	private List<CategorizationDefinition> getCategorizationFiltersFromParameters(
			OrchidContext oc, ContentSession contentSession)
					throws OrchidException {

		List<CategorizationDefinition> categorizationFilterList = new ArrayList<CategorizationDefinition>();

		CategorizedSearchPolicy categorizedSearchPolicy = findCategorizedSearchPolicy(
				oc, contentSession);

		// Reads the parameters named prefix plus .categorizationDepartment plus the index,
		// starting at 0 and stopping at the first index with no id. For example, ids at 0 and 1
		// and none at 2 give two passes, while a gap at 1 hides any id at 2. The id is looked up
		// twice per index, once for the test and once in the body.
		for (int i = 0; getCategorizationDeparmentFromParam(i, categorizedSearchPolicy) != null; i++) {
			ContentId categorizationDepartment = getCategorizationDeparmentFromParam(
					i, categorizedSearchPolicy);

			try {

				// A department whose lookup throws CMException is logged and skipped; a policy of
				// another type would raise ClassCastException, which this catch does not handle.
				CategorizationDepartmentPolicy categorizationDepartmentPolicy = (CategorizationDepartmentPolicy) cmServer
						.getPolicy(categorizationDepartment);

				// Null when the matching categorizationDimensions parameter lists no ids.
				List<ContentId> dimensions = getCategorizationDimensionIdsFromParam(
						i, categorizedSearchPolicy);

				CategorizationDefinition categorizationFilter = new CategorizationDefinition(
						categorizationDepartmentPolicy, dimensions);

				categorizationFilterList.add(categorizationFilter);

			} catch (CMException e) {
				LOG.log(Level.WARNING,
						"Unable to get category dimension department:"
								+ categorizationDepartment);
			}
		}

		// Defaults apply only when no numbered department produced a definition, which includes
		// the case where every lookup failed.
		if (categorizationFilterList.isEmpty()) {
			categorizationFilterList = getDefaultCategorizationFilterList(cmServer);
		}

		return categorizationFilterList;
	}

	// One definition per department listed in the global categorization department
	private List<CategorizationDefinition> getDefaultCategorizationFilterList(
			PolicyCMServer cmServer) {
		// If the global department cannot be read, the list is returned empty instead of throwing.
		List<CategorizationDefinition> categorizationFilterList = new ArrayList<CategorizationDefinition>();

		try {
			ContentId globalCategorization = new ExternalContentId(
					GLOBAL_CATEGORIZATION_DEPARTMENT);

			CategoryDimensionListProvider globalCategorizationPolicy = (CategorizationDepartmentPolicy) cmServer
					.getPolicy(globalCategorization);

			ContentList categorizations = globalCategorizationPolicy
					.getCategoryDimensions();

			Iterator<ContentReference> iterator = categorizations.getListIterator();

			while (iterator.hasNext()) {
				ContentReference ref = iterator.next();
				// The broad catch means any failure on one entry, including a wrong policy type,
				// drops only that entry while the rest are still read.
				try {
					CategorizationDepartmentPolicy categorizationDepartmentPolicy = (CategorizationDepartmentPolicy) cmServer
							.getPolicy(ref.getReferredContentId());
					categorizationFilterList.add(new CategorizationDefinition(
							categorizationDepartmentPolicy, null));
				} catch (Exception e) {
					LOG.log(Level.WARNING,
							"Unable to get CategorizationDepartmentPolicy form contentId, "
									+ ref.getReferredContentId());
				}
			}
		} catch (CMException e) {
			LOG.log(Level.WARNING,
					"Unable to get categorizations from global categorization department, "
							+ GLOBAL_CATEGORIZATION_DEPARTMENT);
		}

		return categorizationFilterList;
	}

	private List<ContentId> getCategorizationDimensionIdsFromParam(int i,
			CategorizedSearchPolicy policy) {
		String prefix = getParamPrefix();

		// For this class the name becomes OCategorizationSearchWidget.categorizationDimensions0
		// for index 0; a subclass reads the same keys under its own simple name.
		ContentListRead contentList = PolicyUtil.getIdParameterList(prefix
				+ ".categorizationDimensions"
				+ i, policy);

		List<ContentId> contentIdList = getContentListAsList(contentList);

		// An empty list becomes null, the same value that definitions from defaults and working
		// sites carry.
		return contentIdList.isEmpty() ? null : contentIdList;
	}

	private List<ContentId> getContentListAsList(ContentListRead contentList) {
		Iterator<ContentReference> iterator = contentList.getListIterator();

		List<ContentId> contentIdList = new ArrayList<ContentId>();

		while (iterator.hasNext()) {
			ContentReference ref = iterator.next();
			contentIdList.add(ref.getReferredContentId());
		}
		return contentIdList;
	}

	private CategorizedSearchPolicy findCategorizedSearchPolicy(OrchidContext oc,
			ContentSession contentSession) throws OrchidException {
		CategorizedSearchPolicy policy = null;
		OWidget parent = getParent();
		// The walk continues to the root without stopping, so when several ancestors are
		// OCategorizedSearch widgets the outermost one's policy is the one kept.
		while (parent != null) {
			if (parent instanceof OCategorizedSearch) {
				policy = (CategorizedSearchPolicy) ((OCategorizedSearch) parent).getPolicy();
			}
			parent = parent.getParent();
		}

		// With no such ancestor, a memory-backed p.CategorizedSearch widget is created and its
		// policy supplies the parameters instead.
		if (policy == null) {
			try {
				OCategorizedSearch categorizationPolicyWidget = (OCategorizedSearch) PolicyWidgetUtil
						.createMemoryBackedPolicyWidget(oc, contentSession, "p.CategorizedSearch", true);
				policy = (CategorizedSearchPolicy) categorizationPolicyWidget.getPolicy();
			} catch (CMException e) {
				throw new OrchidException(e);
			}
		}
		return policy;
	}

	private ContentId getCategorizationDeparmentFromParam(int i,
			Policy parentPolicy) {
		String prefix = getParamPrefix();

		return PolicyUtil.getIdParameter(prefix + ".categorizationDepartment"
				+ i,
				parentPolicy);
	}

	private String getParamPrefix() {
		// Uses the runtime class, so subclasses look up parameters under their own simple name.
		String className = this.getClass().getSimpleName();

		return className;
	}

	@Override
	public void postDecode(OrchidContext oc) throws OrchidException {
		super.postDecode(oc);

		// Selectors store their decoded state before the decorator is rebuilt, so decorate uses
		// the latest choices; a store failure is rethrown unchecked.
		try {
			for (OContentCategorizationPolicyWidget categorySelect : categorySelectWidgets) {
				categorySelect.store();
			}
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}

		updateQueryDecorator();
	}

	private void updateQueryDecorator() throws OrchidException {
		// The new decorator is assigned only after every selector is transformed, so a CMException
		// leaves the previous decorator in place.
		WithDecorators decorator = new WithDecorators();

		try {
			for (OContentCategorizationPolicyWidget widget : categorySelectWidgets) {
				// Reads the selection from the selector widget, while buildSearchQuery reads it
				// from the selector's policy.
				Categorization categorization = includeSubCategoriesTransform
						.transform(widget.getCategorization());
				decorator.add(new WithCategorization(categorization));
			}
		} catch (CMException e) {
			throw new OrchidException(e);
		}

		queryDecorator = decorator;
	}

	public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
			LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
		try {
			// Each selector contributes its own MUST clause, so a result has to match every
			// selector's expanded categorization.
			for (OContentCategorizationPolicyWidget categorySelect : categorySelectWidgets) {

				CategorizationProvider categorizationProvider = categorySelect
						.getPolicy();
				Categorization categorization = categorizationProvider
						.getCategorization();

				categorization = includeSubCategoriesTransform
						.transform(categorization);

				// The categorization is converted to metadata, its dimensions turned into query
				// text, and the text trimmed before the emptiness test.
				String query = builderCategorization
						.createQuery(
								CategorizationToMetadata.convert(categorization)
								.getDimensions()).trim();

				// A selector that yields only whitespace or nothing adds no clause.
				if (!"".equals(query)) {
					// The default field is empty, and KeywordAnalyzer keeps each term as a single
					// untokenized token.
					QueryParser queryParser = new QueryParser("",
							new KeywordAnalyzer());
					Query parse = queryParser.parse(query);

					topQuery.add(parse, BooleanClause.Occur.MUST);
				}
			}
		} catch (Exception e) {
			// Any failure, including a query parse error, is rethrown as an unchecked
			// CMRuntimeException.
			throw new CMRuntimeException(e);
		}
	}

	public String[] getJSScriptDependencies() {
		return null;
	}

	/**
	 * Rebuilds the selectors for the supplied provider, loads the same categorization into every
	 * current selector, and then refreshes the decorator. With a null provider the existing
	 * selectors are kept and only receive the categorization.
	 */
	public void initRemoteSearch(OrchidContext oc,
			Categorization categorization,
			CategoryDimensionListProvider dimensionListProvider)
					throws OrchidException {
		initCategorySelectWidgetsFromRemoteCategorization(oc, categorization,
				dimensionListProvider);

		try {
			for (OContentCategorizationPolicyWidget categorySelect : categorySelectWidgets) {
				categorySelect.setCategorization(categorization);
			}
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}

		updateQueryDecorator();
	}

	private void initCategorySelectWidgetsFromRemoteCategorization(
			OrchidContext oc, Categorization categorization,
			CategoryDimensionListProvider dimensionListProvider)
					throws OrchidException {

		if (dimensionListProvider != null) {
			CustomContentSession contentSession = createCustomContentSession(oc);
			// Each dimension id is treated as an external id and translated to a content id, so
			// the single definition is limited to the dimensions present in the categorization.
			Collection<Dimension> dimensions = categorization.getDimensions();
			List<ContentId> dimensionList = new ArrayList<ContentId>();

			try {
				for (Dimension dimension : dimensions) {
					ExternalContentId dimensionExternalId = new ExternalContentId(
							dimension.getId());
					VersionedContentId dimensionContentId = contentSession
							.getPolicyCMServer().translateSymbolicContentId(
									dimensionExternalId);

					dimensionList.add(dimensionContentId.getContentId());
				}

				CategorizationDefinition categorizationFilter = new CategorizationDefinition(
						dimensionListProvider, dimensionList);
				List<CategorizationDefinition> categorizationFilters = new ArrayList<CategorizationDefinition>();
				categorizationFilters.add(categorizationFilter);

				// Passing a one-element list replaces all previous selectors with a single
				// selector.
				initCategorySelectWidgetsFromCategorizationFilterList(oc,
						contentSession, categorizationFilters);

			} catch (CMException e) {
				throw new CMRuntimeException(e);
			}
		}
	}

	private OContentCategorizationPolicyWidget createAndAddCategorySelectWidget(
			OCategorizationSearchWidget parent,
			CategorizationDefinition categorizationDefinition, OrchidContext oc,
			ContentSession contentSession) throws CMException, OrchidException {

		String inputTemplateExternalId = "p.ContentCategorization";

		// Article dimension providers get the p.ArticleCategorization template; every other
		// provider uses p.ContentCategorization.
		if (categorizationDefinition.getDimensionListProvider() instanceof ArticleCategorizationPolicy) {
			inputTemplateExternalId = "p.ArticleCategorization";

		}

		OContentCategorizationPolicyWidget categorySelect = (OContentCategorizationPolicyWidget) PolicyWidgetUtil
				.createMemoryBackedPolicyWidget(
						oc,
						contentSession,
						inputTemplateExternalId,
						true);

		// The provider and the dimension list, possibly null, are set on the new selector's
		// policy.
		categorySelect.getPolicy().setDimensionListProvider(
				categorizationDefinition.getDimensionListProvider());

		categorySelect.getPolicy().setCategorizationDimensions(
				categorizationDefinition.getDimensions());

		categorySelect.hideResourceSearchButton();

		// The selector goes inside an expandable pane labelled with the provider's name, and the
		// pane, not the selector, becomes this widget's child.
		OExpandableSearchWidgetPane expander =
				new OExpandableSearchWidgetPane();
		expander.setLabel(categorizationDefinition.getDimensionListProvider().getName());

		expander.addChildToExpandablePane(oc, categorySelect);

		parent.addAndInitChild(oc, expander);

		return categorySelect;
	}

	public SolrQuery decorate(SolrQuery sourceQuery) {
		// Delegates to the decorator built from the selectors at the last initSelf, postDecode or
		// initRemoteSearch.
		if (queryDecorator != null) {
			return queryDecorator.decorate(sourceQuery);
		}

		return sourceQuery;
	}
}
