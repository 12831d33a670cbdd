/*
 * Lets the user restrict a search to one language variant. initSelf builds a select starting with
 * a preselected, localized "any" option, followed by one option per variant of the "language"
 * localization type. Each variant option is labelled with the variant name and valued with its id.
 * buildSearchQuery adds a required term on the variant field only when a real language is chosen.
 * Setup errors are logged and can leave the widget partly built.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.search.index.builder.LocalizationDocumentBuilder;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class OLanguageSelectSearchWidget extends OWidgetBase implements
		OSearchWidget {
	private static String CLASS = OLanguageSelectSearchWidget.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * A variant whose id equals this value would also be treated as no restriction.
	 */
	private static final String ANY = "any";

	private OSelect languageSelect;

	private LocalizationType languageType;

	/**
	 * The field name LocalizationDocumentBuilder reports for the language type; it is queried with
	 * the selected variant id.
	 */
	private String fieldName;

	public void initSelf(OrchidContext oc) throws OrchidException {
		try {
			languageSelect = new OSelect();
			addAndInitChild(oc, languageSelect);

			languageType = LocalizationEngine.getLocalizationType("language");

			Iterator variantIter = LocalizationUtil
					.findLocalizationVariants(languageType, DorvaviaApplication
							.getApplication(oc).getCMServer());

			languageSelect.addOption(LocaleUtil.format("cm.label.Any", oc
					.getMessageBundle()), ANY);
			languageSelect.setSelectedValue(ANY);

			fieldName = LocalizationDocumentBuilder
					.getVariantFieldName(languageType);

			while (variantIter.hasNext()) {
				LocalizationVariant variant = (LocalizationVariant) variantIter.next();
				languageSelect.addOption(variant.getVariantName(), variant
						.getVariantId());
			}

		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "initSelf",
					"Exception when initializing index selector ", e);
		}
	}

	public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery,
                      LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
		if (languageSelect != null) {
			String selectedLanguage = languageSelect.getSelectedValue();

			// Example: choosing a variant with id sv adds a MUST TermQuery for sv on fieldName, so
			// only documents with that variant match.
			if (selectedLanguage != null && !ANY.equals(selectedLanguage)) {
				parentQuery.add(new TermQuery(new Term(fieldName,
						selectedLanguage)), BooleanClause.Occur.MUST);
			}
		}
	}

	/**
	 * Renders nothing when the select was not created.
	 */
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		if (languageSelect != null) {
			Device device = oc.getDevice();

			device.print("<h2 class='inline'>");
			device.printLocalized("cm.label.SearchInLanguage");
			device.print("</h2><div>");

			languageSelect.render(oc);

			device.print("</div>");
		}
	}
}
